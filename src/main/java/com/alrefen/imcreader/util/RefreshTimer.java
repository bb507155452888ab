package com.alrefen.imcreader.util;

import android.os.CountDownTimer;

import com.alrefen.imcreader.MainActivity;

/**
 * Single shared countdown for the storefront refresh, reached through getInstance.
 */
public class RefreshTimer {

	private static RefreshTimer instance = null;
	protected CountDownTimer timer;
	protected long totalTime;

	protected RefreshTimer() {
		// Exists only to defeat instantiation.
	}
	
	/** Singleton constructor allowing other classes to access the only instance of this class. */
	public static RefreshTimer getInstance() {
		if(instance == null) {
			instance = new RefreshTimer();
		}
		return instance;
	}
	
	/** Starts the 15 minute storefront refresh countdown if it is not already counting down. */
	public void startTimer() {
		// totalTime above zero means a countdown is in progress. The CountDownTimer is created
		// once and reused afterwards.
		if (timer == null && totalTime <= 0) {
			// 15 * 60000 ms is 900000 ms, with one tick per second.
			timer = new CountDownTimer((15*60000), 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					totalTime = millisUntilFinished;
				}
				
				@Override
				public void onFinish() {
					// Resetting totalTime to 0 lets the next startTimer call start the same timer
					// again.
					MainActivity.needsStorefrontRefresh = true;
					timer.cancel();
					totalTime = 0;
				}
			};
		}
		
		// A paused timer has totalTime reset to zero, so this call starts it again.
		if (timer != null && totalTime <= 0) {
			timer.start();
		}
	}
	
	/** Pauses the timer. */
	public void pauseTimer() {
		// cancel stops the ticks without calling onFinish, so needsStorefrontRefresh is not set.
		// totalTime goes back to zero so that the next startTimer starts the countdown again.
		if (timer != null) {
			timer.cancel();	
			totalTime = 0;
		}
	}
}
