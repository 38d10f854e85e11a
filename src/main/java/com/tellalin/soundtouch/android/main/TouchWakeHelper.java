package com.tellalin.soundtouch.android.main;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

/**
 * 
 * Helper class that dispatches a synthetic touch on Android API levels 14 and 15.
 */
public class TouchWakeHelper {

	/**
	 * Static entry point for the helper.
	 */
	public static void runTouchWakeWorkaround() {
		// Runs only on API 14 and 15 (ICE_CREAM_SANDWICH to ICE_CREAM_SANDWICH_MR1); every other
		// level does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			
			// ignore return value as at this point it is async
			new TouchWakeTask().execute((Void) null);
		}
	}
	
	/**
	 * Task that waits briefly in the background, then dispatches a synthetic touch on the main activity.
	 */
	private static class TouchWakeTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Perform a sleep in a separate thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			SoundTouchLogger.logWarning("GBO-RLOAD", "* CScreenTouch::doInBackground *");
			try {
				// The 300 ms wait runs off the main thread. An interrupt only shortens it, and the
				// touch is still sent.
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Dispatch a touch event after the sleep.
		 */
		@Override
		@SuppressLint("Recycle")
		protected void onPostExecute(Void param) {
			SoundTouchLogger.logWarning("GBO-RLOAD", "* CScreenTouch::onPostExecute *");
			// onPostExecute runs on the main thread, so dispatching to the activity here is
			// allowed.
			long downTime = SystemClock.uptimeMillis();
			long eventTime = SystemClock.uptimeMillis();
			
			float x = 100.0f;
			float y = 100.0f;
			
			int metaState = 0;
			// DOWN and UP at (100, 100) share downTime, so they form one tap.
			MotionEvent motionEvent = MotionEvent.obtain(downTime,eventTime,MotionEvent.ACTION_DOWN,x,y,metaState);
			
			AppContainer.getInstance().getMainActivity().dispatchTouchEvent(motionEvent);
			AppContainer.getInstance().getMainActivity().dispatchTouchEvent(MotionEvent.obtain(downTime,SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,x,y,metaState));
		}
	}
}
