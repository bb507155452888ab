/*
 * Shows a draggable overlay media controller and plays the audio described by audioObject. The
 * caller must hand in the AudioObject through setupFragmentFromAudioObject before the view is
 * created, because onCreateView finds the controls and then calls setupAudioPlayer, which reads
 * it. setupAudioPlayer resets the shared MediaPlayer, sets its source and prepares it
 * asynchronously. When preparation ends, onPrepared starts playback and a ProgressMonitor thread.
 * Once a second that thread copies the position into audioObject.currentPosition and updates the
 * seek bar and the elapsed time. The overlay is removed through RendererActivity when the stop
 * button is pressed, when the track ends without looping, or when the source fails; onDestroy
 * releases the player.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Fragment;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class OverlayAudioObject extends Fragment implements MediaPlayer.OnCompletionListener,View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	public static String OVERLAY_AUDIO_FRAGMENT = "com.alrefen.imcreader.renderer.objects.overlayaudiowidget";

	private LinearLayout collapsibleProgressBar,mediaControllerContainer;
	private ImageView buttonPlayPause;
	private ImageView buttonStop;
	private ImageView buttonCollapseExpand;
	private SeekBar mediaSeekBar;
    private TextView textArtistInfo, textSongInfo, textTimeElapsed, textTimeRemaining;
    /**
     * Its currentPosition is written by the monitor thread and by looping completion, and read
     * again on the next prepare.
     */
    public AudioObject audioObject;
    private  MediaPlayer mediaPlayer;
	/**
	 * firstX and firstY are the touch-down point in the controller's own coordinates; currentX and
	 * currentY hold the latest move.
	 */
	private float firstX, firstY, currentX, currentY;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View overlayMediaController =  inflater.inflate(R.layout.overlay_media_controller, container, false);
        
        // Inflated with attachToRoot false, so the returned view is placed by the container and
        // not added here.
        if(overlayMediaController != null) {
        	
        	mediaControllerContainer = (LinearLayout) overlayMediaController.findViewById(R.id.media_controller_container);
        	
        	if(mediaControllerContainer!= null) {
        		
                // If the theme is null, tv stays empty, its data is 0 and the offset below comes
                // out as 0, leaving the controller at the top.
                TypedValue tv = new TypedValue();
                
                if(getActivity().getTheme()!=null) {
            		getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            	}
           
                // 1. Get the actionBarSize attribute
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
             
                // 2. Move the media controller down
                mediaControllerContainer.setY(actionBarHeight);	

        	}
        	
        	collapsibleProgressBar = (LinearLayout) overlayMediaController.findViewById(R.id.collapsible_progress_bar);
        	
	    	buttonPlayPause = (ImageView) overlayMediaController.findViewById(R.id.media_controller_play);
	
	    	buttonStop = (ImageView) overlayMediaController.findViewById(R.id.media_controller_stop);
	    	
	    	buttonCollapseExpand = (ImageView) overlayMediaController.findViewById(R.id.media_controller_expand_collapse);
	
	    	mediaSeekBar = (SeekBar) overlayMediaController.findViewById(R.id.media_controller_seek_bar);
	    	
	    	textArtistInfo = (TextView) overlayMediaController.findViewById(R.id.media_controller_artist);
	
	    	textSongInfo = (TextView) overlayMediaController.findViewById(R.id.media_controller_song);
            
	    	textTimeElapsed = (TextView) overlayMediaController.findViewById(R.id.media_controller_time_elapsed);
	    	
	    	textTimeRemaining = (TextView) overlayMediaController.findViewById(R.id.media_controller_time_remaining);

            // Order matters: the listeners and the audio setup both use the views found above.
            setupListeners();
            setupAudioPlayer();

	    }
	        
		return overlayMediaController;	        

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stopping before release avoids a release mid-playback; setting mediaPlayer to null
        // afterwards is what makes the ProgressMonitor loop end on its next check.
        stopAudio();
        mediaPlayer.release();
        mediaPlayer = null;
        audioObject = null;
        collapsibleProgressBar = null;
        buttonPlayPause = null;
        buttonStop = null;
        buttonCollapseExpand = null;
        mediaSeekBar = null;
        textArtistInfo = null;
        textSongInfo = null;
        textTimeElapsed = null;
        textTimeRemaining = null;



    }
    public void setupAudioPlayer(){
       // Looper.prepare throws if the thread already has a looper, so it is only called when
       // myLooper returns null.
       if (Looper.myLooper() == null)
       {
           Looper.myLooper();
           Looper.prepare();
       }

        // The player is created once and kept, so a retry after an IllegalStateException reuses
        // the same instance and listeners.
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
        }

        // The setup runs on the UI thread, where the text and button changes below must happen.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // reset inside stopAudio returns the player to its idle state; setDataSource
                    // is only valid there and throws IllegalStateException otherwise.
                    stopAudio();
                    // A URL is given to the player as a plain string, and a local path is parsed
                    // as a URI and opened with the activity as context.
                    if(audioObject.isUrl){
                        mediaPlayer.setDataSource(audioObject.path);
                    } else {
                        mediaPlayer.setDataSource(getActivity(), Uri.parse(audioObject.path));
                    }

                    textArtistInfo.setText(audioObject.fileArtist);
                    textSongInfo.setText(audioObject.fileTrack);
                    // prepareAsync returns at once, so a URL buffers off the UI thread; playback
                    // starts in onPrepared, and the play button waits for it.
                    buttonPlayPause.setEnabled(false);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            buttonPlayPause.setEnabled(true);
                            buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
                            mediaPlayer.start();
                            mediaSeekBar.setProgress(audioObject.currentPosition);
                            // The seek bar range is the duration in milliseconds, so its progress
                            // values can go straight to seekTo.
                            mediaSeekBar.setMax(mediaPlayer.getDuration());
                            // The remaining-time label is set once to the full duration; the
                            // monitor only updates the elapsed label.
                            textTimeRemaining.setText(SupportUtilities.getTimeFromMilliseconds(mediaPlayer.getDuration()));
                            // Each successful prepare starts a new monitor thread.
                            new ProgressMonitor().start();
                        }
                    });
                    // A source that fails while preparing closes the overlay, as an unreadable one does.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            ((RendererActivity)getActivity()).removeAudioOverlayPlayer();
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // go on to call onCompletion for it.
                            return true;
                        }
                    });
                    mediaPlayer.prepareAsync();
                } catch (IllegalStateException e){
                    // The player is reset and the whole setup runs again, which posts a fresh
                    // runnable to the UI thread.
                    stopAudio();
                    setupAudioPlayer();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The overlay has nothing to play, so it goes.
                    ((RendererActivity)getActivity()).removeAudioOverlayPlayer();
                }
            }
        });

    }

    /**
     * Polls playback on its own thread and stops as soon as mediaPlayer is null or any call on it
     * throws.
     */
    private class ProgressMonitor extends Thread{
        @Override
        public void run(){
            while (mediaPlayer != null){
                try {
                    Thread.sleep(1000);
                    // Sleeping first means the first position is read one second after playback
                    // starts.
                    audioObject.currentPosition = mediaPlayer.getCurrentPosition();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e){
                    e.printStackTrace();
                    return;
                }

                mediaSeekBar.setProgress(audioObject.currentPosition);
                final String currentTimeString = SupportUtilities.getTimeFromMilliseconds(audioObject.currentPosition);
                // getActivity is null once the fragment is detached; then no UI update is posted,
                // but the loop goes on until mediaPlayer is null.
                if (getActivity() != null){

                    // The TextView is passed inside a SoftReference rather than directly.
                    getActivity().runOnUiThread(new MediaObject.ChangeElapsedTime(currentTimeString, new SoftReference<TextView>(textTimeElapsed)));
                }
            }
        }
    }

    private void setupListeners() {
    	
        buttonPlayPause.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        buttonCollapseExpand.setOnClickListener(this);
        mediaSeekBar.setOnSeekBarChangeListener(this);
        
     // Draggable media controller        
        mediaControllerContainer.setOnTouchListener(new View.OnTouchListener() {
        	
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		  
        		switch (event.getAction()) {
            	
        				case MotionEvent.ACTION_DOWN:
        	            // save the X + Y coordinates
        	            firstX = event.getX();
        	            firstY = event.getY();
        	            		
        	            return true;
        	        case MotionEvent.ACTION_MOVE:
        	            
        	            // Get the current X + Y coordinates
        	            currentX = event.getX();
        	            currentY = event.getY();
        	            
        	            // Figure out the delta from the initial position
        	            float deltaX = currentX - firstX;
        	            float deltaY = currentY - firstY;
        	            
        	            // Set the new position for the view
        	            v.setX(v.getX() + deltaX);
        	            v.setY(v.getY() + deltaY);

        	            return true; 
        	            
        	        }
        		
        		// Other actions, such as ACTION_UP, are not consumed.
        		return false;
        		
        	}

        });
    	
    }
    
    /**
     * Must be called before the fragment's view is created, since onCreateView starts playback
     * from this object.
     */
    public void setupFragmentFromAudioObject(AudioObject audioObject) {
    	
    	this.audioObject = audioObject;

    }
    
    public void stopAudio() {
    	if(mediaPlayer != null) {
            // stop is only valid while playing, but reset runs either way so the player can take a
            // new data source.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
    	}

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from the monitor also reach this method with fromUser false, so
            // only drags by the user seek.
            if (fromUser){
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
                // A looping track has its stored position set to 0 before restarting, so the next
                // seek bar update starts from the beginning.
                if (audioObject.loop){
                    audioObject.currentPosition = 0;
                    mp.seekTo(audioObject.currentPosition);
                    mp.start();
                } else {
                    mp.stop();
                    // After detach there is no activity to remove the overlay from, so the player
                    // is only stopped.
                    if (getActivity() != null){
                        ((RendererActivity)getActivity()).removeAudioOverlayPlayer();
                    }
                }
            }

    @Override
    public void onClick(View v) {
    	
        switch (v.getId()) {
        case R.id.media_controller_play:
            			// One button toggles between pause and play, and its icon shows the action
            			// the next press will do.
            			if(mediaPlayer.isPlaying()){
            				mediaPlayer.pause();
            				buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);
            			} else {
            				mediaPlayer.start();
            				buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
            			}
	               	break;
        case R.id.media_controller_stop:
			    		stopAudio();
			    		((RendererActivity)getActivity()).removeAudioOverlayPlayer();
			    	break;
        case R.id.media_controller_expand_collapse:
			    		// INVISIBLE keeps the bar's space in the layout, so the controller does
			    		// not change size when collapsed.
			    		if(collapsibleProgressBar.getVisibility()==LinearLayout.VISIBLE) {
			    			buttonCollapseExpand.setBackgroundResource(R.drawable.ic_action_expand);
			    			collapsibleProgressBar.setVisibility(LinearLayout.INVISIBLE);; 
			    		} else {
			    			buttonCollapseExpand.setBackgroundResource(R.drawable.ic_action_collapse);
			    			collapsibleProgressBar.setVisibility(LinearLayout.VISIBLE);
			    		}
			    	break;
        }
        
    }
}
