/*
 * Reads the optional artist and track values from the inherited object JSON, then decides how
 * audio starts: with autoPlay set, it either opens the hosting RendererActivity's overlay player
 * (when showControls is set) or plays the file inline. Touches do the same routing without needing
 * autoPlay. All playback goes through the RendererActivity context, so this view only works inside
 * that activity.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import com.alrefen.imcreader.renderer.RendererActivity;

public class AudioObject extends MediaObject {

	public int currentPosition = 0;
	public String fileArtist;
	public String fileTrack;

	public AudioObject(Context context) {
		super(context);
	}

	@Override
	public void setUpStandardProperties() {
		super.setUpStandardProperties();
			
		// Check for additional object properties.
		if (objectJson.get("artist") != null && !objectJson.get("artist").isJsonNull()) {
			fileArtist = objectJson.get("artist").getAsString();
		}
		
		if (objectJson.get("track") != null && !objectJson.get("track").isJsonNull()) {
			fileTrack = objectJson.get("track").getAsString();
		}
		
			setupView();
	}
	
	public void setupView() {
		
		// Looper.prepare may only run once per thread, so it is called only when the current
		// thread has no Looper yet.
		if (Looper.myLooper() == null) {
			Looper.myLooper();
			Looper.prepare();
		}
		
		// If the audio has autoPlay and showControls set to true, we
		// need to show the controls in the overlay.
		if (autoPlay && showControls) {
			((RendererActivity) getContext()).startOverlayAudioPlayer(this);
		}
		else if (showControls == false && autoPlay == true) { 
			playAudio();
		}
	}
	
	/**
	 * Every intercepted touch starts the overlay or inline playback, and returning false still
	 * lets the touch reach child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	if (showControls) {
			((RendererActivity) getContext()).startOverlayAudioPlayer(this);
		}
	else if(showControls == false){ 
		playAudio();
		
	}
		return false;
	}
	
	private void playAudio() {
		
		if (loop) {
			((RendererActivity) getContext()).playInlineAudioWithLoop(path, isUrl);
		} else {
			((RendererActivity) getContext()).playInlineAudio(path, isUrl);
		}
	}
	
	/**
	 * Stops inline audio before the views are removed, so sound does not keep playing after the
	 * object is cleared.
	 */
	@Override
	public void removeAllViews() {
		((RendererActivity) getContext()).stopInlineAudio();
		
		super.removeAllViews();
	}
}
