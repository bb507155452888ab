/*
 * Plays a video full screen from a file path or URI passed in VideoObject's intent extras, with a
 * media_controller overlay added on top of the layout. Once the player is prepared, playback
 * starts from a stored time. A ProgressMonitor thread then copies the position into
 * currentPosition every second and mirrors it on the seek bar and the elapsed-time label.
 * currentPosition is the shared state: the prepare callback, the monitor, onSaveInstanceState and
 * onRestoreInstanceState all read or write it. When the clip ends, the looping extra decides
 * whether it restarts from zero or the activity finishes.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.SupportUtilities;

import java.lang.ref.SoftReference;

public class FullscreenVideoView extends Activity implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener
{
    private VideoView videoView;
    private FrameLayout mediaController;
    private ImageView buttonPlayPause;
    private SeekBar mediaSeekBar;
    private TextView textTimeElapsed;
    private TextView textTimeRemaining;
    /**
     * Position in milliseconds, used both as the resume point and as the seek bar value.
     */
    private int currentPosition;
    private boolean loop;


    public FullscreenVideoView()
    {

        this.currentPosition = 0;

        this.loop = false;
    }

    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);

        // Keeps the display awake during playback.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.fullscreen_video_view);

        this.videoView = (VideoView) this.findViewById(R.id.videoActivityFullScreen);

        final Intent intent = this.getIntent();

        final String videoFile = intent.getStringExtra(VideoObject.VIDEO_FILE);
        final boolean videoUri = intent.getBooleanExtra(VideoObject.VIDEO_URI, false);

        this.loop = intent.getBooleanExtra(VideoObject.VIDEO_LOOPING, false);
        // Starting time from the caller. A saved CURRENT_TIME below takes precedence, so after a
        // recreation playback resumes where it was rather than at the caller's offset.
        this.currentPosition = intent.getIntExtra(VideoObject.VIDEO_TIME, 0);

        if (bundle != null && bundle.containsKey("CURRENT_TIME"))
        {
            this.currentPosition = bundle.getInt("CURRENT_TIME");
        }

        // The flag decides how videoFile is read: as a URI string for setVideoURI, or as a plain
        // file path.
        if (videoUri)
        {
            final Uri videoUrl = Uri.parse(videoFile);
            this.videoView.setVideoURI(videoUrl);
        }
        else
        {
            this.videoView.setVideoPath(videoFile);
        }

        // Inflated without a parent, so its layout params are given when it is added.
        this.mediaController = (FrameLayout) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.media_controller, null);

        if (this.mediaController != null)
        {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            this.addContentView(this.mediaController, params);

            this.buttonPlayPause = (ImageView) this.mediaController.findViewById(R.id.media_controller_play);
            this.mediaSeekBar = (SeekBar) this.mediaController.findViewById(R.id.media_controller_seek_bar);
            this.textTimeElapsed = (TextView) this.mediaController.findViewById(R.id.media_controller_time_elapsed);
            this.textTimeRemaining = (TextView) this.mediaController.findViewById(R.id.media_controller_time_remaining);

            this.mediaSeekBar.setOnSeekBarChangeListener(this);
        }

        this.setListeners(this);

        // Without the overlay no prepare listener is set, so the stored position is not applied
        // and playback is not started here.
        if (this.mediaSeekBar != null)
        {
            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                public void onPrepared(final MediaPlayer mediaPlayer)
                {
                    FullscreenVideoView.this.mediaSeekBar.setProgress(FullscreenVideoView.this.currentPosition);
                    // The max is the duration in milliseconds, so seek bar progress is directly a
                    // playback time. For a 90 000 ms clip, progress 45 000 is the midpoint.
                    FullscreenVideoView.this.mediaSeekBar.setMax(mediaPlayer.getDuration());
                    FullscreenVideoView.this.textTimeRemaining
                            .setText(SupportUtilities.getTimeFromMilliseconds(mediaPlayer.getDuration()));

                    // A new monitor is started on each prepare, and it runs until videoView is
                    // cleared.
                    new ProgressMonitor().start();

                    // Seeks before starting, so playback does not begin at zero and then jump.
                    FullscreenVideoView.this.videoView.seekTo(FullscreenVideoView.this.currentPosition);

                    FullscreenVideoView.this.buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
                    FullscreenVideoView.this.videoView.start();
                }
            });
        }
    }

    public void onSaveInstanceState(final Bundle bundle)
    {
        // Stores the last sampled position, which can trail the real one by up to a second.
        bundle.putInt("CURRENT_TIME", this.currentPosition);
    }

    public void onRestoreInstanceState(final Bundle bundle)
    {
        this.currentPosition = bundle.getInt("CURRENT_TIME", this.currentPosition);
        // Resumes at once from the restored time and sets the button to show pause.
        this.videoView.seekTo(this.currentPosition);

        this.buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
        this.videoView.start();
    }

    /**
     * Clearing videoView ends every ProgressMonitor, so none outlives the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.videoView = null;
    }

    /**
     * activity is this same instance, and the full-screen button uses it to close the screen.
     */
    private void setListeners(final FullscreenVideoView activity)
    {
        this.buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
        this.buttonPlayPause.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View view)
            {
                // Both branches require the position to be below the duration, so a tap at the
                // very end does nothing. Otherwise a tap toggles between pause and play and swaps
                // the icon to match.
                if (FullscreenVideoView.this.videoView.isPlaying()
                        && FullscreenVideoView.this.videoView.getCurrentPosition() < FullscreenVideoView.this.videoView
                        .getDuration())
                {
                    FullscreenVideoView.this.videoView.pause();

                    view.setBackgroundResource(R.drawable.ic_action_play);
                }
                else if (!FullscreenVideoView.this.videoView.isPlaying()
                        && FullscreenVideoView.this.videoView.getCurrentPosition() < FullscreenVideoView.this.videoView
                        .getDuration())
                {
                    FullscreenVideoView.this.videoView.start();

                    view.setBackgroundResource(R.drawable.ic_action_pause);
                }
            }
        });

        final ImageView buttonFullScreen = (ImageView) this.mediaController
                .findViewById(R.id.media_controller_full_screen);

            // Here the full-screen button shows the return icon and simply finishes the activity.
            buttonFullScreen.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
            buttonFullScreen.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(final View view)
                {

                        activity.finish();

                }
            });

        this.videoView.setOnCompletionListener(this);
    }

    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        // Only user drags seek. The monitor's own setProgress calls arrive with fromUser false, so
        // they cause no seeks.
        if (fromUser)
        {
            this.videoView.seekTo(progress);
        }
    }

    public void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    public void onStopTrackingTouch(final SeekBar seekBar)
    {
    }

    public void onCompletion(final MediaPlayer mediaPlayer)
    {
        // Looping restarts from zero and keeps the pause icon; without looping, the screen closes
        // when the clip ends.
        if (this.loop)
        {
            this.videoView.seekTo(0);

            this.buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
            this.videoView.start();
        }
        else
        {

                this.finish();

        }
    }

    /**
     * Background loop that samples the playback position once per second and pushes it to the
     * overlay. It stops once onDestroy clears videoView, on interrupt, or on any exception while
     * reading the position.
     */
    private class ProgressMonitor extends Thread
    {
        public void run()
        {
            while (FullscreenVideoView.this.videoView != null)
            {
                if (FullscreenVideoView.this.mediaController != null)
                {
                    // Shows the value sampled on the previous pass, so the first pass shows the
                    // starting position.
                    FullscreenVideoView.this.mediaSeekBar.setProgress(FullscreenVideoView.this.currentPosition);

                    String timeElapsed = SupportUtilities.getTimeFromMilliseconds(FullscreenVideoView.this.currentPosition);

                    // The label change is posted to the UI thread, and it holds the TextView only
                    // through a SoftReference.
                    FullscreenVideoView.this.runOnUiThread(new MediaObject.ChangeElapsedTime(timeElapsed,
                            new SoftReference<TextView>(FullscreenVideoView.this.textTimeElapsed)));
                }

                try
                {
                    Thread.sleep(1000L);

                    // Read after the sleep, so a pass that finds videoView cleared during the
                    // sleep ends through the catch.
                    FullscreenVideoView.this.currentPosition = FullscreenVideoView.this.videoView.getCurrentPosition();
                }
                catch (InterruptedException ex)
                {
                    break;
                }
                catch (Exception ex)
                {
                    break;
                }
            }
        }
    }
}
