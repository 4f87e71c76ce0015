/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerView: no YouTube
 * service and no playback. initialize() succeeds at once; the player records the loaded video id (getVideoId) and
 * reports onPlaying to its listener once the video is loaded.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private String videoId;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Called before initialize returns, key ignored; the real view answers later.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    /** The id of the video last loaded into this view's player, or null. */
    public String getVideoId() {
        return videoId;
    }

    private final class Player implements YouTubePlayer {
        private PlaybackEventListener listener;

        @Override
        public void addFullscreenControlFlag(int flag) {
        }

        @Override
        public void loadVideo(String id, int timeMillis) {
            videoId = id;
            post(() -> {
                if (listener != null) {
                    listener.onPlaying();
                }
            });
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            this.listener = listener;
        }
    }
}
