package fr.aldalio.app.view

import android.os.Bundle
import android.widget.Toast
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import fr.aldalio.app.R

/**
 * Gestion de l'affichage d'un lecteur youtube simple
 */
class YoutubeActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {
    /**
     * Declaration des variables pour l'affichage du lecteur
     */
    private var youTubePlayer: YouTubePlayer? = null

    /**
     * Gestion la creation de l'activite
     * @param savedInstanceState : Etat sauvegarde de l'activite
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube)
        initView()
    }

    //Gestion du chargement de la video
    public override fun onLoaded(s: String?) {
        // Called once the cued video has loaded. cueVideo alone does not start playback, so
        // playback starts here.
        if (youTubePlayer != null) {
            youTubePlayer!!.play()
        }
    }


    //Gestion du debut de la video
    public override fun onAdStarted() {}
    public override fun onVideoStarted() {}
    public override fun onVideoEnded() {}
    public override fun onLoading() {}
    //Gestion des erreurs du lecteur
    public override fun onError(errorReason: YouTubePlayer.ErrorReason?) {}
    //Gestion de lancement du player youtube
    public override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
        // On a restored player youTubePlayer stays null, so nothing is cued and onLoaded never
        // calls play.
        if (!wasRestored) {
            youTubePlayer = player
            initPlayer()
        }
    }

    //Gestion de l'echec de lancement du player youtube
    public override fun onInitializationFailure(provider: YouTubePlayer.Provider?, errorReason: YouTubeInitializationResult?) {
        // Only a toast is shown; the player view stays on screen without a video.
        Toast.makeText(this, "Failed to initialize.", Toast.LENGTH_LONG).show()
    }

    //Gestion de l'initialisation de l'affichage
    private fun initView() {
        //Recuperation de la clef youtube
        val api_key = getString(R.string.google_maps_key)
        //Ajout du lecteur youtube
        (findViewById(R.id.youtube_view) as YouTubePlayerView).initialize(api_key, this)
    }

    //Gestion du lancement du lecteur youtube
    private fun initPlayer() {
        if (youTubePlayer != null) {
            // The video is cued before the state listener is attached.
            youTubePlayer!!.cueVideo("$VIDEO_ID")
        }
        if (youTubePlayer != null) {
            youTubePlayer!!.setPlayerStateChangeListener(this)
        }
    }

    companion object {
        //identifiant de la video
        private const val VIDEO_ID = "89Z8NGhXPXE"
    }
}
