/*
 * Keeps one java.util.Timer per string id, so callers can schedule, replace and cancel tasks by
 * name. All three methods synchronize on the class, and scheduling an id first cancels any timer
 * already held under it.
 */
package com.tellalin.soundtouch.android.ssdp;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
	    
		public static HashMap<String, Timer> timers = new HashMap<String, Timer>();


		public synchronized static void cancelTimer(String timerID)
		{
			Timer timer = timers.get(timerID);

			if (null != timer) {

				timer.cancel();

				SoundTouchLogger.logInfo("GBO-TIMER","Timer cancelled for " + timerID);

				timers.remove(timerID);
			}
		}

		public synchronized static void scheduleOnce(String timerID, int periodInS, TimerTask task) 
		{

			schedule(timerID,periodInS,true,task);

		}
		
		public synchronized static void schedule(String timerID, int periodInS, boolean timerOnce, TimerTask task) 
		{

			cancelTimer(timerID);

			Timer timer = new Timer();
			
			// Periods are given in seconds and multiplied into milliseconds: 10 gives a 10000 ms
			// delay and, when repeating, a 10000 ms period.
			if(timerOnce)
			{
				timer.schedule(task, periodInS*1000);
			}
			else
			{
				timer.schedule(task, periodInS*1000, periodInS*1000);
			}
			
			SoundTouchLogger.logInfo("GBO-TIMER","Timer started for " + timerID);

			timers.put(timerID, timer);
		}
    }
