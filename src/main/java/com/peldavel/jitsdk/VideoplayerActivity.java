/*
 * Plays a remote video full screen in a VidstaPlayer, taking the URL from the "videourl" intent
 * extra and sending the SDK user's JWT as a Bearer Authorization header with the source. Listeners
 * on the player stop it, release its layout, clear its source and finish the activity on back, or
 * when playback starts or buffers while the activity is stopped; completion just finishes. The
 * static active flag, set true in onStart and false in onStop, is the shared state those listeners
 * read. A playback error or a missing URL shows a dialog whose single OK action closes the
 * activity.
 */
package com.peldavel.jitsdk;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavel.jitsdk.helper.Constants;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import java.util.HashMap;
import java.util.Map;

import uk.co.jakelee.vidsta.VidstaPlayer;
import uk.co.jakelee.vidsta.listeners.OnBackCalledListener;
import uk.co.jakelee.vidsta.listeners.VideoStateListeners;

public class VideoplayerActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity. It is true only between onStart
     * and onStop, which lets the playback listeners detect events that arrive after the screen has
     * gone to the background.
     */
    static boolean active = false;
    /**
     * Set to null after teardown in the back and start listeners, so a later call to those
     * listeners skips the stop/release steps instead of repeating them.
     */
    private VidstaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        // Hides the status bar so the player fills the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Null when the activity is launched without this extra; the else branch handles that case
        // with an error dialog and never configures the player.
        String videoUrl = getIntent().getStringExtra("videourl");

        if (videoUrl != null) {

            if (Constants.DEBUG)
                Log.d("VIDEOPLAYER", "URL: " + videoUrl);

            Map<String, String> headers = new HashMap<>();

            // The header map is handed to setVideoSource together with the URI, so the player's
            // requests for the video carry the current user token.
            headers.put("Authorization", "Bearer " + JitSDK.getInstance(this).getUserJwt());
            player = findViewById(R.id.videoplayer);
            player.setVideoSource(Uri.parse(videoUrl), headers);

            // Back from the player's own controls: stop, release the layout and clear the source
            // before finishing, then null the field so other callbacks see no player.
            player.setOnBackCalled(new OnBackCalledListener() {
                @Override
                public void onBackCalled() {
                    if (player != null) {
                        player.stop();
                        player.onLayoutDestroyed();
                        player.setVideoSource("");
                    }
                    player = null;
                    finish();
                }
            });

            // active is false once onStop has run, so a start that lands after that would play
            // with no visible screen; the player is torn down and the activity closed instead.
            player.setOnVideoStartedListener(new VideoStateListeners.OnVideoStartedListener() {
                @Override
                public void OnVideoStarted(VidstaPlayer vidstaPlayer) {
                    // the activity went to background before playback started
                    if (!active) {
                        if (player != null) {
                            player.stop();
                            player.onLayoutDestroyed();
                            player.setVideoSource("");
                        }
                        player = null;
                        finish();
                    }
                }
            });

            // Buffering can also be reported after onStop; the same teardown runs, but here the
            // field is left set after finishing.
            player.setOnVideoBufferingListener(new VideoStateListeners.OnVideoBufferingListener() {
                @Override
                public void OnVideoBuffering(VidstaPlayer vidstaPlayer, int i) {
                    if (!active) {
                        if (player != null) {
                            player.stop();
                            player.onLayoutDestroyed();
                            player.setVideoSource("");
                        }
                        finish();
                    }
                }

            });

            // The what and extra codes are not used; every error shows the same general message.
            player.setOnVideoErrorListener(new VideoStateListeners.OnVideoErrorListener() {
                @Override
                public void OnVideoError(final int what, final int extra) {
                    // runOnUiThread makes sure the dialog is built and shown on the UI thread,
                    // whichever thread delivered the error.
                    VideoplayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Only the negative action is configured (labelled Ok), and its
                                // click finishes the activity; the positive override just calls
                                // super.
                                SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                        VideoplayerActivity.this.finish();
                                    }
                                };
                                builder.message(VideoplayerActivity.this.getString(R.string.ErrorGeneral))
                                        .title(VideoplayerActivity.this.getString(R.string.Error))
                                        .negativeAction(VideoplayerActivity.this.getString(R.string.Ok));
                                // Any exception while building or showing the dialog is caught and
                                // ignored, leaving the activity open with no dialog.
                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                fragment.show(VideoplayerActivity.this.getSupportFragmentManager(), null);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    });
                }
            });

            // End of playback closes the screen, returning to whatever launched it.
            player.setOnVideoFinishedListener(new VideoStateListeners.OnVideoFinishedListener() {
                @Override
                public void OnVideoFinished(VidstaPlayer vidstaPlayer) {

                    VideoplayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoplayerActivity.this.finish();
                        }
                    });
                }
            });
        } else {

            // No URL was supplied: the same kind of dialog is shown with the ErrorStrange message,
            // and OK closes the activity.
            VideoplayerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                super.onPositiveActionClicked(fragment);
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {
                                super.onNegativeActionClicked(fragment);
                                VideoplayerActivity.this.finish();
                            }
                        };
                        builder.message(VideoplayerActivity.this.getString(R.string.ErrorStrange))
                                .title(VideoplayerActivity.this.getString(R.string.Error))
                                .negativeAction(VideoplayerActivity.this.getString(R.string.Ok));
                        DialogFragment fragment = DialogFragment.newInstance(builder);
                        fragment.show(VideoplayerActivity.this.getSupportFragmentManager(), null);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        Log.d("VIDEOACTIVITY", "onStart active: " + active);
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        Log.d("VIDEOACTIVITY", "onStop active: " + active);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
