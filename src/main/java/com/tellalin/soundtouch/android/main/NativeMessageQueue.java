package com.tellalin.soundtouch.android.main;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import com.tellalin.soundtouch.android.ssdp.TimerManager;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

/**
 * Buffers JSON messages bound for the native side. Every access locks the queue object, so logging
 * and adding happen as one step with respect to dequeue and clear.
 */
public class NativeMessageQueue {

	/*
	 * Holds the messages waiting for the native side. Access is synchronized on the queue itself.
	 */
	private ConcurrentLinkedQueue<JSONObject> messageQueue = new ConcurrentLinkedQueue<JSONObject>();

	/**
	 * Name under which TimerManager knows this queue's timer; cancelTimer uses it.
	 */
	public String timerName = "NativeSignalTimer";

	public void enqueue(JSONObject message) {
		synchronized (messageQueue) {
			if (message != null) {
				try {
					// A message without "method" or "id" throws here, before the add, so it is
					// dropped and only the stack trace is printed.
					SoundTouchLogger.logInfo("GBO-NATIVIE-QUEUE", "addMessageToNativeQueue: methodName = " + (String)message.get("method"));
					SoundTouchLogger.logInfo("GBO-NATIVIE-QUEUE", "addMessageToNativeQueue: id = " + message.getLong("id"));
					messageQueue.add(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clears the message queue.
	 */
	public void clear() {
		synchronized (messageQueue) {
			messageQueue.clear();
		}
	}

	/**
	 * Cancels the associated timer.
	 */
	public void cancelTimer() {
		TimerManager.cancelTimer(timerName);
	}

	/**
	 * Gets the oldest message and removes it from the queue.
	 */
	public JSONObject dequeue() {
		synchronized (messageQueue) {
			JSONObject oldestMessage = null;

			try {
				// The loop runs at most once. It removes and returns the head, or returns null
				// when the queue is empty.
				Iterator<JSONObject> iterator = messageQueue.iterator();

				while (iterator.hasNext()) {
					oldestMessage = iterator.next();
					iterator.remove();
					break;
				}
			} catch (Exception e) {
				SoundTouchLogger.logDebug("GBO-NATIVIE-QUEUE", e.getMessage());
			}
			return oldestMessage;
		}
	}

	/**
	 * Indicates if the queue has messages waiting to be processed
	 *
	 */
	public boolean hasPending() {
		synchronized (messageQueue) {
			return !messageQueue.isEmpty();
		}
	}
}
