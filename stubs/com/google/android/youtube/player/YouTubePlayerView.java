// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubePlayerView):
// no video is played; the view shows "YouTube: <videoId>" for the video it was asked to play.
// Driver hooks: getVideoId(), isPlaying().
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView label;
    private String videoId;
    private boolean playing;
    private YouTubePlayer.PlayerStateChangeListener stateListener;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xffffffff);
        setBackgroundColor(0xff000000);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Readies the player; the listener hears of it on the main thread. */
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // Succeeds for any non-empty key without contacting any service, unlike the real view,
        // which binds to the YouTube app and can fail for other reasons.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
                }
            }
        });
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return playing;
    }

    private final class Player implements YouTubePlayer {

        @Override
        public void cueVideo(final String id) {
            videoId = id;
            playing = false;
            // Shows the id as text, unlike the real player, which loads the video's thumbnail.
            label.setText("YouTube: " + id);
            // The state listener hears of the loading after the call returns, as on a device.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener == null || !same(id, videoId)) return;
                    if (id == null || id.isEmpty()) {
                        stateListener.onError(ErrorReason.NOT_PLAYABLE);
                        return;
                    }
                    stateListener.onLoading();
                    stateListener.onLoaded(id);
                }
            });
        }

        @Override
        public void play() {
            if (videoId == null || playing) return;
            playing = true;
            // Reports the start before play returns and plays nothing, unlike the real player.
            if (stateListener != null) stateListener.onVideoStarted();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        private boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
