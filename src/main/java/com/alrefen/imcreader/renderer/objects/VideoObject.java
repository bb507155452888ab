/*
 * Embeds a video in a rendered page as a MediaObject view, either playing it inline through a
 * MediaPlayer drawn onto a TextureView or handing it to FullscreenVideoView.
 * setUpStandardProperties scales the JSON size and calls setupView, which adds the TextureView at
 * once for inline autoplay videos; for other inline videos the first click adds it. When the
 * texture's surface becomes available, the listener creates the player, wires its listeners,
 * optionally inflates the control overlay and prepares asynchronously. onPrepared starts playback
 * when autoplay or a click asked for it, and starts a ProgressMonitor thread that runs while the
 * player field is non-null. removeAllViews releases the player and clears that field.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class VideoObject extends MediaObject
		implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnVideoSizeChangedListener,
		View.OnClickListener {
	
	/**
	 * Added to objectId to form the TextureView's view id; for example, objectId 3 gives id 60.
	 */
	private static int VIDEO_IDENTIFIER = 57;
	/**
	 * Both tags get objectId appended, so each video object and its texture carry distinct tags.
	 */
	private static final String TEXTURE_VIEW_TAG = "com.alrefen.texture_view";
	private static final String VIDEO_OBJECT_TAG = "com.alrefen.video_object";
	private MediaPlayer mediaPlayer;
    private TextureView textureView;
	private FrameLayout mediaController;
	private SeekBar mediaSeekBar;
	private ImageView buttonPlayPause, fullScreenButton;
	private TextView textTimeElapsed, textTimeRemaining;
	/**
	 * Set by the first click on a non-autoplay video, so onPrepared starts playback once the
	 * player is ready; onPrepared clears it.
	 */
	private boolean startVideo = false;
    /**
     * Stays true until playback has started once, so the first tap that reveals the controls also
     * starts the video.
     */
    private boolean firstPlay = true;

    /**
     * Scaled pixel size taken from the JSON, used for the TextureView and the controller overlay;
     * both stay 0 if either JSON size is missing or null.
     */
    private int width, height;

	/**
	 * Keys for the extras put on the full-screen intent in startFullScreenVideo.
	 */
	public static String VIDEO_FILE = "videoFile";
    public static String VIDEO_URI = "videoUri";
	public static String VIDEO_LOOPING = "videoLoop";
	public static String VIDEO_TIME = "videoTime";

    public VideoObject(Context context) {
		super(context);
	}
	
	@Override
	public void setUpStandardProperties() {
		super.setUpStandardProperties();
		if (objectJson.get("objectWidth") != null
				&& objectJson.get("objectHeight") != null
				&& !objectJson.get("objectWidth").isJsonNull()
				&& !objectJson.get("objectHeight").isJsonNull()) {

			// Example: objectWidth 400 with objectScale 0.5 gives width 200, with Math.round
			// rounding the float product.
			width = Math.round(objectJson.get("objectWidth").getAsInt()
					* objectScale);
			height = Math.round(objectJson
					.get("objectHeight").getAsInt()
					* objectScale);
		}
		bringToFront();

		// Runs after width and height are set, because the TextureView's layout params use them.
		setupView();
	}
	
	public void setupView() {
		// Looper.prepare throws if the thread already has a looper, so it is prepared only when
		// missing.
		if(Looper.myLooper() == null) {
			Looper.myLooper();
			Looper.prepare();
		}
		// Views must be built on the UI thread, so the TextureView is added through runOnUiThread.
		// Full-screen or click-to-play objects only get a tag here and wait for onClick.
		if(!isFullScreen && autoPlay) {
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					textureView = new TextureView(getContext());
					if (textureView != null) {
						textureView.setTag(TEXTURE_VIEW_TAG + objectId);
						textureView.setSurfaceTextureListener(mTextureListener);
						textureView.setLayoutParams(new LinearLayout.LayoutParams(width,height));
						addView(textureView);
                        setFitToFillAspectRatio(mediaPlayer, width, height);
					}
				}
			});
		} else {
            setTag(VIDEO_OBJECT_TAG + objectId);
		}
		setOnClickListener(this);
	}

    /**
     * Fits the view to the screen along the video's longer side, keeping its ratio. Example: a
     * 1080-wide screen and a 640x360 video give width 1080 and height 1080*360/640 = 607 with
     * integer division. It does nothing when mp is null.
     */
    @SuppressWarnings("deprecation")
    private void setFitToFillAspectRatio(MediaPlayer mp, int videoWidth, int videoHeight)
        {
            if(mp != null) {
                Integer screenWidth = ((Activity) context)
                        .getWindowManager().getDefaultDisplay().getWidth();
                Integer screenHeight = ((Activity) context)
                        .getWindowManager().getDefaultDisplay().getHeight();

                ViewGroup.LayoutParams videoParams = getLayoutParams();
                if (videoWidth > videoHeight) {
                    videoParams.width = screenWidth;
                    videoParams.height = screenWidth * videoHeight / videoWidth;
                } else {
                    videoParams.width = screenHeight * videoWidth / videoHeight;
                    videoParams.height = screenHeight;
                }

                setLayoutParams(videoParams);
            }
        }


	/**
	 * Listeners are set and the controller is inflated before prepareAsync, so onPrepared reaches
	 * this object and finds the seek bar.
	 */
	private void setupVideoListeners() {
		// Taps on the texture are handled when controls are shown, or for a looping inline video
		// that does not autoplay.
		if(showControls || (!autoPlay && loop && !isFullScreen)) {
			textureView.setOnClickListener(this);
		}

		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);

		if (showControls) {
			mediaController = (FrameLayout) ((LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.media_controller, null);
			if(mediaController != null) {
				mediaSeekBar = (SeekBar) mediaController.findViewById(R.id.media_controller_seek_bar);
				textTimeElapsed = (TextView) mediaController.findViewById(R.id.media_controller_time_elapsed);
				textTimeRemaining = (TextView) mediaController.findViewById(R.id.media_controller_time_remaining);
				buttonPlayPause = (ImageView) mediaController.findViewById(R.id.media_controller_play);
				fullScreenButton = (ImageView) mediaController.findViewById(R.id.media_controller_full_screen);

				// The overlay starts hidden; tapping the texture toggles it.
				mediaController.setVisibility(View.INVISIBLE);
				mediaController.setLayoutParams(new ViewGroup.LayoutParams(
						width, height));
				// This layout lines children up, so the controller is moved back over the video.
				mediaController.setTranslationX(-width);

				setupControllerListeners();
				addView(mediaController);
			}
		}

		mediaPlayer.prepareAsync();
	}

	private void setupControllerListeners() {
		if(mediaSeekBar != null)
			mediaSeekBar.setOnSeekBarChangeListener(this);
		if(buttonPlayPause != null)
			buttonPlayPause.setOnClickListener(this);
		if(fullScreenButton != null)
			fullScreenButton.setOnClickListener(this);
	}

	/**
	 * Only onSurfaceTextureAvailable acts. Returning false from onSurfaceTextureDestroyed tells
	 * TextureView not to release the SurfaceTexture itself.
	 */
	TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height) {

			Surface playerSurface = new Surface(surface);
			// The player is created once; when a surface becomes available again while a player
			// exists, the player is left as it is.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				try {
					mediaPlayer.reset();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // URLs are passed as strings; other paths are parsed to a Uri and resolved
                    // through the context.
                    if(isUrl) {
                        mediaPlayer.setDataSource(path);
                    }  else {
                        mediaPlayer.setDataSource(getContext(),
                                Uri.parse(path));
                    }
					mediaPlayer.setSurface(playerSurface);
					mediaPlayer.setLooping(loop);

					textureView.setId(VIDEO_IDENTIFIER + objectId);

					setupVideoListeners();

				} catch (IOException e) {
					e.printStackTrace();
					// The unopened player goes, so the next available surface tries again.
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	};

	/**
	 * Dispatches on what was clicked: the object itself, its TextureView, or a controller button
	 * matched by id.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof VideoObject) {
			// Full-screen objects never play inline; a click opens the full-screen activity.
			if (isFullScreen) {
                startFullScreenVideo();
			} else {
				// Only the first click builds the TextureView; later clicks reuse it.
				if(!autoPlay && textureView == null) {
					textureView = new TextureView(getContext());
					if(textureView != null) {
						startVideo = true;
						textureView.setTag(TEXTURE_VIEW_TAG + objectId);
						textureView.setSurfaceTextureListener(mTextureListener);
						textureView.setLayoutParams(new ViewGroup.LayoutParams(
								width, height));
						textureView.setVisibility(View.VISIBLE);
						addView(textureView);
					}
				}
				// Without controls, each click toggles pause and play, and the texture is hidden
				// while the video is paused.
				if (!autoPlay && !showControls) {
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							textureView.setVisibility(View.INVISIBLE);
							mediaPlayer.pause();
						} else {
							textureView.setVisibility(View.VISIBLE);
							mediaPlayer.start();
						}
					}
				}
			}
		} else if (v instanceof TextureView ){
			if(mediaPlayer != null) {
				// With controls, a tap toggles the overlay, and the first reveal also starts
				// playback and switches the icon to pause.
				if (mediaController != null && showControls) {
					if (mediaController.getVisibility() == View.VISIBLE) {
						mediaController.setVisibility(View.INVISIBLE);
					} else if (mediaController.getVisibility() == View.INVISIBLE) {
						mediaController.setVisibility(View.VISIBLE);
						if(firstPlay) {
							mediaPlayer.start();
							if(buttonPlayPause != null)
								buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
							firstPlay = false;
						}
					}
				} else if (!autoPlay) {
					if (mediaPlayer.isPlaying()) {
						v.setVisibility(View.INVISIBLE);
						mediaPlayer.pause();
					} else {
						v.setVisibility(View.VISIBLE);
						mediaPlayer.start();
					}
				}
			}
		} else {
			// Any other clicked view is one of the controller buttons registered in
			// setupControllerListeners.
			switch (v.getId()) {
				case R.id.media_controller_play:
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						v.setBackgroundResource(R.drawable.ic_action_play);
					} else if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
						v.setBackgroundResource(R.drawable.ic_action_pause);
					}
					break;
				case R.id.media_controller_full_screen:
					startFullScreenVideo();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Polls the position once a second on its own thread, so the seek bar shows, for example,
	 * 65000 of a 120000 ms maximum. An exception from sleep or from the player ends the thread.
	 * The elapsed-time text is set on the UI thread through a SoftReference.
	 */
	private class ProgressMonitor extends Thread {
		@Override
		public void run() {
			while (mediaPlayer != null) {
				int currentPosition;
				try {
					Thread.sleep(1000);
					currentPosition = mediaPlayer.getCurrentPosition();
				} catch (Exception e) {
					return;
				}

				if (mediaController != null) {
					mediaSeekBar.setProgress(currentPosition);
					String currentTime = SupportUtilities
							.getTimeFromMilliseconds(currentPosition);
					if (getContext() != null) {
						((Activity) getContext())
								.runOnUiThread(new ChangeElapsedTime(
										currentTime,
										new SoftReference<TextView>(textTimeElapsed)));
					}
				}
			}
		}
	}

    /**
     * Pauses inline playback and passes the path, the looping and URL flags, and the current
     * position, so the full-screen view gets the point reached.
     */
    private void startFullScreenVideo() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if(buttonPlayPause != null) {
                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);
            }
        }

        Intent intent = new Intent(getContext(), FullscreenVideoView.class);
        intent.putExtra(VIDEO_FILE, path);
        intent.putExtra(VIDEO_LOOPING, loop);
        intent.putExtra(VIDEO_URI, isUrl);
        if(mediaPlayer != null) {
            intent.putExtra(VIDEO_TIME,
                    mediaPlayer.getCurrentPosition());
        }
        getContext().startActivity(intent);
    }

	/**
	 * The player is stopped and released before its reference is dropped. Clearing mediaPlayer
	 * also ends ProgressMonitor's loop, and super.removeAllViews runs last.
	 */
	@Override
	public void removeAllViews() {
		removeObjects();
		mediaController = null;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = null;
		mediaController = null;
		mediaSeekBar = null;
		textTimeElapsed = null;
		textTimeRemaining = null;
		buttonPlayPause = null;
		fullScreenButton = null;
		if (textureView != null) {
			textureView.invalidate();
			textureView.clearAnimation();
			textureView.clearFocus();
		}
		textureView = null;
		super.removeAllViews();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek; progress that ProgressMonitor sets arrives with fromUser false, so
		// it causes no seek.
		if (fromUser) {
			// Seek to an particular time
			mediaPlayer.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When a non-looping video ends, the controls show the play icon; for an autoplay video
		// without controls, the texture is hidden instead.
		if(!loop) {
			if(showControls && buttonPlayPause != null)
                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);
			else if (autoPlay && !showControls)
                textureView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startFullScreenVideo is not involved here: playback starts only if autoplay is set or a
		// click requested it, and firstPlay is cleared so the first overlay tap will not start it
		// again.
		if(startVideo || autoPlay) {
			startVideo = false;
			firstPlay = false;
			if(mediaPlayer != null) {
				mediaPlayer.start();
				if(showControls && buttonPlayPause != null)
					buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
			}

		}

		// The seek bar's maximum is the duration in milliseconds, matching the positions
		// ProgressMonitor feeds it; the monitor starts only when controls exist.
		if(mediaSeekBar != null) {
			mediaSeekBar.setProgress(0);
			mediaSeekBar.setMax(mp.getDuration());
			textTimeRemaining.setText(SupportUtilities
					.getTimeFromMilliseconds(mp.getDuration()));
			new ProgressMonitor().start();
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	/**
	 * Clamps each scaled side to the patch maximum independently, so the aspect ratio can change.
	 * Example: width 800 with maxWidth 600 becomes 800 * (600/800) = 600. The layout is applied
	 * only when a patch is set.
	 */
	@Override
	public void setLayout() {
		if (objectJson.get("objectWidth") != null
				&& objectJson.get("objectHeight") != null
				&& !objectJson.get("objectWidth").isJsonNull()
				&& !objectJson.get("objectHeight").isJsonNull()) {
			float width = Float.valueOf(objectJson.get("objectWidth")
					.getAsString()) * objectScale;
			float height = Float.valueOf(objectJson
					.get("objectHeight").getAsString()) * objectScale;
			if (patch != null) {
				if (patch.maxWidth > 0 && width > patch.maxWidth) {
					width *= patch.maxWidth / width;
				}
				if (patch.maxHeight > 0 && height > patch.maxHeight) {
					height *= patch.maxHeight / height;
				}
				setLayoutParams(new LinearLayout.LayoutParams(Math.round(width),
						Math.round(height)));
			}
		}
		bringToFront();
	}
	
	@Override
	public void resetView() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * The first intercepted touch on a full-screen object opens the activity once, as hasTouched
	 * records. Returning false lets the touch still reach the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isFullScreen && !hasTouched) {
            startFullScreenVideo();
            hasTouched = true;
        }
		return false;
	}
}
