/*
 * Plays one video full screen from the path in the launching intent and pings tracking URLs from
 * an optional map at points in playback. onCreate reads the extras, registers this activity as the
 * VideoView's prepared, completion and error listener, and attaches a MediaController. onPrepared
 * then starts playback and sends the Start ping. onPause sends one progress ping chosen from how
 * far playback got, and onCompletion sends Complete and, for web TV, hands the position back to
 * the caller. Every ping goes through log, which skips null URLs and ignores the HTTP reply.
 */
package fr.aldalio.app.controller.catalogue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.aldalio.app.BasicAppCompatActivity;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioClient;
import fr.aldalio.app.helper.TraceHelper;

import java.util.HashMap;

public class AldalioVideoPlayerActivity extends BasicAppCompatActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private VideoView videoView;

    /**
     * Keys read here are Start, Complete, FirstQuartile, SecondQuartile and ThirdQuartile, and
     * each value is a URL requested with GET.
     */
    private HashMap<String, String> logging;
    private String videoType;
    /**
     * Received as webTVPosition, with -1 when the extra is absent, and returned unchanged in the
     * result when a webTV video completes.
     */
    private int videoPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Log
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        // Must come before setContentView, because window features can no longer be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_player);


        videoType = getIntent().getStringExtra("videoType");
        videoPos = getIntent().getIntExtra("webTVPosition", -1);

        String url = getIntent().getCharSequenceExtra("VideoIntent").toString();

        logging = (HashMap<String, String>) getIntent().getSerializableExtra("VideoLogIntent");
        // A response without a Logging block for the chosen Url sends no map: nothing is tracked.
        if (logging == null) {
            logging = new HashMap<>();
        }

        videoView = (VideoView) findViewById(R.id.vv_produit_video_player);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        MediaController ctlr = new MediaController(this);
        ctlr.setAnchorView(videoView);
        ctlr.setMediaPlayer(videoView);
        videoView.setMediaController(ctlr);
        videoView.setVideoPath(url);

        // Any touch shows the system bars, and they are dimmed again after 3 seconds without a
        // touch.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            private final Handler handler = new Handler(getMainLooper());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("webTV", "onTouch");
                v.performClick();

                getWindow().getDecorView().setSystemUiVisibility(0);

                // Drops any pending dim so that each touch restarts the 3-second countdown instead
                // of stacking timers.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }, 3000L);
                // Not consuming the touch lets it reach the media controller and the other views.
                return false;
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp){
        findViewById(R.id.pb_produit_video_player).setVisibility(View.GONE);
        videoView.seekTo(0);
        videoView.start();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        log(logging.get("Start"));
    }

    @Override
    public void onCompletion(MediaPlayer mp){
        log(logging.get("Complete"));
        if ( videoType.equals("webTV") ){
            Intent intent = new Intent();
            intent.putExtra("webTVPosition", videoPos);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returning true tells VideoView the error is handled, so it shows no error dialog of its own
     * and the activity just closes.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        return true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Starts at 5 so that when duration or position is unknown (zero or less), the
        // FirstQuartile ping is chosen.
        float quartile = 5;
        int duration = videoView.getDuration();
        int current = videoView.getCurrentPosition();
        if ( current > 0 && duration > 0) {
            // Ratio of total length to position reached. For a 100 s video, stopping at 20 s gives
            // 5, at 40 s gives 2.5 and at 60 s gives about 1.67.
            quartile = ((float) duration / (float) current);
        }
        String url;
        // Above 4 means under a quarter watched (FirstQuartile), 2 to 4 inclusive means a quarter
        // to a half (SecondQuartile), and below 2 means more than half (ThirdQuartile). The
        // example values 5, 2.5 and 1.67 map to these three keys in order.
        if ( quartile > 4 ){
            url = logging.get("FirstQuartile");
        } else if ( quartile <= 4 && quartile >= 2 ){
            url = logging.get("SecondQuartile");
        } else {
            url = logging.get("ThirdQuartile");
        }
        log(url);
    }

    /**
     * Sends a fire-and-forget GET; success and failure are both ignored, so a failed ping is never
     * retried.
     */
    private void log(String url){
        if (url == null) {
            return;
        }
        Log.d("kd","Log : "+url);
        AldalioClient.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
}
