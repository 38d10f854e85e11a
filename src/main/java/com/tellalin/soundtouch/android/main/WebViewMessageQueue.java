/*
 * Collects JSON messages for the web page and hands them over as one batch. Producers call
 * enqueue; drainMessages returns {"messages": [...]} and empties the queue, or returns null when
 * nothing is waiting. A one-shot timer set up in the constructor signals the web view if messages
 * are still queued when it fires.
 */
package com.tellalin.soundtouch.android.main;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tellalin.soundtouch.android.ssdp.TimerManager;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

public class WebViewMessageQueue
{
    private ConcurrentLinkedQueue<JSONObject> messageQueue;
    String timerTag;

    public WebViewMessageQueue()
    {
        messageQueue = new ConcurrentLinkedQueue<>();
        timerTag = "WebViewSignalTimer";

        // Scheduled once under the tag "WebViewSignalTimer" with argument 2; cancelTimer cancels
        // it by the same tag.
        TimerManager.scheduleOnce(timerTag, 2, new TimerTask()
        {
            @Override
            public void run()
            {
                WebAppBridge sessionHelper = AppContainer.getInstance().getSessionHelper();

                if ( hasMessages() )
                {
                    sessionHelper.signalToWebView();
                    SoundTouchLogger.logError("GBO-BRIDGE", "$$$ Found message in queue from Timer callback!");
                }
            }
        });
    }

    public void enqueue(JSONObject message)
    {
        synchronized ( messageQueue )
        {
            messageQueue.add(message);
        }
    }

    public void clear()
    {
         synchronized (messageQueue)
         {
             messageQueue.clear();
         }
    }

    public void cancelTimer()
    {
        TimerManager.cancelTimer(timerTag);
    }

    public JSONObject drainMessages()
    {
        // The lock is held while the messages are copied and the queue is cleared, so a message
        // enqueued in the meantime waits for the next batch instead of being cleared unsent.
        synchronized ( messageQueue )
        {
            JSONObject json = new JSONObject();

            try
            {
                JSONArray array = new JSONArray();
                for ( JSONObject message : messageQueue )
                {
                    array.put(message);
                }

                // An empty queue returns null rather than an empty batch, so callers can test for
                // null.
                if ( array.length() == 0 )
                {
                    return null;
                }

                messageQueue.clear();
                json.put("messages", array);
            }
            catch ( JSONException e )
            {
                json = null;

                SoundTouchLogger.logDebug("GBO-BRIDGE", e.getMessage());
            }

            return json;
        }
    }

    public boolean hasMessages()
    {
        synchronized ( messageQueue )
        {
            return !messageQueue.isEmpty();
        }
    }
}
