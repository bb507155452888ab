package com.alrefen.imcreader.util;

import android.os.CountDownTimer;

/**
 * Singleton holding one 10-minute countdown (600,000 ms, ticking every second). totalTime holds
 * the milliseconds remaining at the last tick.
 */
public class TimerHelper 
{
	private static TimerHelper instance = null;
	protected CountDownTimer timer;
	protected long totalTime;
	
	protected TimerHelper()
	{
	}
	
	public static TimerHelper getInstance()
	{
		if(instance == null)
		{
			// Create and return our single instance.
			instance = new TimerHelper();
		}
		
		return instance;
	}
	
	public void startTimer()
	{
		// The timer is created only once. It starts only while totalTime <= 0, meaning no tick has
		// happened yet, the countdown has finished or pauseTimer reset it, so this call starts it again.
		if(timer == null && totalTime <= 0)
		{
			timer = new CountDownTimer(600000, 1000) 
			{
			    public void onTick(long millisUntilFinished) 
			    {
			       totalTime = millisUntilFinished;
			    }

			    public void onFinish()
			    {
			       timer.cancel();
			       totalTime = 0;
			    }
			 };
		}
		
		if(timer != null && totalTime <= 0)
		{
			timer.start();
		}
	}
	
	public void pauseTimer()
	{
		if(timer != null)
		{
			timer.cancel();
			totalTime = 0;
		}
	}
}
