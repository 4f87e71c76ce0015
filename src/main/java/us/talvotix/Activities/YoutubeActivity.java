/*
 * Plays one YouTube trailer full screen and resumes it near where an earlier viewing stopped. The
 * trailer id comes from the TRAILER_URI extra; the player is initialised in each onResume, and
 * onInitializationSuccess loads the video from the stored offset. onPlaying records when playback
 * started and onDestroy records when the activity went away, and the next successful
 * initialisation turns that gap into extra offset. The timing fields are static, so they survive
 * across instances until setAllCounterToNull clears them.
 */
package us.talvotix.Activities;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class YoutubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Intent extra key for the trailer id that is passed to loadVideo.
     */
    public static final String TRAILER_URI = "TRAILER_URI";

    private YouTubePlayerView youtubeView;
    private String trailerUri;

    // Playback position carried over when the player is reopened
    private static long sStopTime = 0;
    /**
     * Offset in milliseconds handed to loadVideo as the start time.
     */
    private static int sTimePlayback = 0;
    private static long sStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreen();

        TalvoTixSystem.getInstance().setTaskDescription(this);

        setContentView(R.layout.activity_youtube);

        setFinishOnTouchOutside(false);

        // Without the extra the activity is asked to close; onResume also closes it when the value
        // is empty.
        if (!getIntent().hasExtra(TRAILER_URI)) {
            finish();
        }

        trailerUri = getIntent().getStringExtra(TRAILER_URI);

        youtubeView = (YouTubePlayerView) findViewById(R.id.youtubeView);
    }

    private void setFullScreen(){
        // Hides the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        }
    }

    /**
     * Clears the stored offset and timestamps so the next trailer starts from the beginning.
     */
    public static void setAllCounterToNull() {
        sTimePlayback = 0;
        sStartTime = 0;
        sStopTime = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(trailerUri) && youtubeView != null) {
            // Initialised on each resume with the key string from resources; the result arrives in
            // onInitializationSuccess or onInitializationFailure.
            youtubeView.initialize(getString(R.string.google_app_id), this);
        } else {
            finish();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);

        if (!TextUtils.isEmpty(trailerUri)) {

            // Example: playback started at 10,000 ms and the activity was destroyed at 40,000 ms,
            // so 30,000 - 1,500 = 28,500 ms is added and playback resumes 1.5 s before the
            // recorded stop; a total that goes negative is clamped to 0.
            if (sStopTime > 0 && sStopTime >= sStartTime) {

                sTimePlayback += (int) (sStopTime - sStartTime) - 1500;

                if (sTimePlayback < 0) {
                    sTimePlayback = 0;
                }
                // Counted once: a later initialisation adds only a newer session.
                sStopTime = 0;
            }

            youTubePlayer.loadVideo(trailerUri, sTimePlayback);

            youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                @Override
                public void onPlaying() {
                    // Each start of playback moves the start mark, so only the last stretch before
                    // destruction is counted.
                    sStartTime = System.currentTimeMillis();
                }

                @Override
                public void onPaused() {
                }

                @Override
                public void onStopped() {
                }

                @Override
                public void onBuffering(boolean b) {
                }

                @Override
                public void onSeekTo(int i) {
                }
            });

        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // The failure reason is shown in a long toast and the activity closes.
        String errorMessage = String.format(getString(R.string.error_player), youTubeInitializationResult.toString());
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stop time is recorded here so the next initialisation can compute the offset.
        sStopTime = System.currentTimeMillis();
    }

}
