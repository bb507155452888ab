package com.alrefen.imcreader.util;

import android.os.CountDownTimer;

import com.alrefen.imcreader.MainActivity;

public class SplashscreenTimer {

    private static SplashscreenTimer instance = null;
    protected CountDownTimer timer;
    protected long totalTime = 0;

    protected SplashscreenTimer() {
    }

    public static SplashscreenTimer getInstance() {
        if (instance == null) {
            instance = new SplashscreenTimer();
        }
        return instance;
    }

    /**
     * Counts down 900000 ms (15 minutes) in one-second ticks. The timer starts only while
     * totalTime is zero or below, that is before the first tick, after onFinish or after pauseTimer.
     */
    public void startTimer() {
        if (timer == null && totalTime <= 0) {
            timer = new CountDownTimer(900000, 1000) {
                public void onTick(long millisUntilFinished) {
                    totalTime = millisUntilFinished;
                }

                public void onFinish() {
                    MainActivity.buildAppStoreFront = true;
                    timer.cancel();
                    // Reset so a later startTimer call can run the countdown again.
                    totalTime = 0;
                }
            };
        }

        if (timer != null && totalTime <= 0) {
            timer.start();
        }
    }

    public void pauseTimer() {
        if (timer != null) {
            timer.cancel();
            totalTime = 0;
        }
    }

}
