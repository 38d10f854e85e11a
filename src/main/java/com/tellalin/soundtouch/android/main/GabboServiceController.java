/*
 * Starts and binds the SoundTouch service, then turns its device and server lists into JSON
 * messages for the page. Once onServiceConnected stores the binder and registers this object as
 * its listener, list changes arrive as callbacks. Each callback builds a message and passes it to
 * the MainActivityHelper saved by initialize. initialize must run before startService, because
 * startService uses the application context that initialize saves. The static exiting flag, set by
 * prepareForExit and cleared by initialize, stops list messages during shutdown. Every binder use
 * is skipped while the binder is null.
 */
package com.tellalin.soundtouch.android.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tellalin.soundtouch.android.services.DiscoveryListener;
import com.tellalin.soundtouch.android.services.SoundTouchBinder;
import com.tellalin.soundtouch.android.services.SoundTouchService;
import com.tellalin.soundtouch.android.ssdp.DeviceListener;
import com.tellalin.soundtouch.android.ssdp.ServerListener;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to the SoundTouch service and forwards device and server list changes to the UI.
 */
public class GabboServiceController implements ServiceConnection, DiscoveryListener, DeviceListener,
        ServerListener
{
    private static final String LOG_TAG = "GBO-SVCON";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, discovery
     * calls do nothing and message building returns null.
     */
    private SoundTouchBinder binder = null;
    private MainActivityHelper uiListener;
    /**
     * Static, so the flag is shared by every instance of this controller.
     */
    private static boolean exiting;

    private Context context;
    private AppContainer appContainer;

    GabboServiceController()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::GabboServiceController *");
    }

    /**
     * Close all WebSockets
     *
     * @throws IOException Socket connection error
     */
    private void closeWebSockets() throws IOException
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::closeWebSockets *");
        WebAppBridge.closeSockets();
        SoundTouchLogger.logInfo(LOG_TAG, "Done closing all the websockets");
    }

    private void exit()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::exit *");
    }

    /**
     * Builds {"method": method, "params": [{"uID": ..., "ip": ...}, ...]} from the binder's device
     * list, where each entry holds the id at index 0 and the address at index 1. Returns null when
     * the binder or its list is null; if a JSONException is thrown, the object built so far is
     * returned.
     */
    private JSONObject buildDeviceListMessage(String method)
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::updateLocalDeviceList *");
        JSONObject msg = null;

        if ( binder == null )
        {
            SoundTouchLogger.logWarning(LOG_TAG, "* mBinder is null *");
            return msg;
        }

        try
        {
            msg = new JSONObject();
            JSONArray devList = new JSONArray();
            List<String[]> list = binder.getDeviceList();
            if ( list == null )
            {
                return null;
            }

            for ( String[] device : list )
            {
                JSONObject obj = new JSONObject();
                obj.put("uID", device[0]);
                obj.put("ip", device[1]);

                devList.put(obj);
            }

            msg.put("method", method);
            msg.put("params", devList);
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Builds the same shape as the device message, plus a "port" field for each server. Returns
     * null when the binder or its list is null.
     */
    private JSONObject buildServerListMessage(String method)
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::updateLocalServerList *");
        JSONObject msg = null;
        if ( binder == null )
        {
            SoundTouchLogger.logWarning(LOG_TAG, "* mBinder is null *");
            return msg;
        }

        try
        {
            msg = new JSONObject();
            JSONArray serverList = new JSONArray();
            List<String[]> list = binder.getServerList();
            if ( list == null )
            {
                return null;
            }

            for ( String[] server : list )
            {
                JSONObject obj = new JSONObject();
                obj.put("uID", server[0]);

                String[] ipAddr = server[1].split(":");
                obj.put("ip", ipAddr[0]);
                obj.put("port", ipAddr[1]);

                serverList.put(obj);
            }

            msg.put("method", method);
            msg.put("params", serverList);
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Server list callback: it sends only when the app is not exiting and the bridge reports that
     * the page may receive server lists.
     */
    @Override
    public void onChange()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::onServerListChanged *");
        if ( !exiting && WebAppBridge.canSendServerListToJs() )
        {
            JSONObject msg = buildServerListMessage("servers");
            if ( msg != null && uiListener != null )
            {
                uiListener.sendJsonToPage(msg);
            }
        }
        else
        {
            SoundTouchLogger.logWarning(LOG_TAG, "Do not send the server list to UI");
        }
    }

    @Override
    public void onCallbackCode(int code)
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::callback *");
        AppLifecycle.notifyCallback(code);
    }

    /**
     * Device list callback: unlike onChange, only the exiting flag decides whether the message is
     * sent.
     */
    @Override
    public void onDeviceChanged()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::onDeviceListChanged *");
        if ( !exiting )
        {
            JSONObject msg = buildDeviceListMessage("devices");
            if ( msg != null && uiListener != null )
            {
                uiListener.sendJsonToPage(msg);
            }
        }
        else
        {
            SoundTouchLogger.logWarning(LOG_TAG,"preparing for exit is true. Call to refreshUiWithDeviceList() not honored!");
        }
    }

    /**
     * Resets the exiting flag, so a controller initialised after prepareForExit sends list
     * messages again.
     */
    void initialize(MainActivityHelper mainActivityHelper)
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::initialize *");
        exiting = false;
        appContainer = AppContainer.getInstance();

        // Save parameters
        uiListener = mainActivityHelper;
        Context mainActivityContext = appContainer.getMainActivity();

        // save the application context
        context = mainActivityContext.getApplicationContext();
    }

    protected void onDestroy()
    {
        SoundTouchLogger.logWarning(LOG_TAG,"* GabboServiceController::onDestroy *");
        exit();
    }

    /**
     * exiting is set first, so any list callback that arrives while the sockets close is dropped.
     * IOException and every other exception from closing are caught and printed, so shutdown
     * carries on.
     */
    void prepareForExit()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::prepareForExit *");

        exiting = true;

        try
        {
            closeWebSockets();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Only logs while the binder is null, that is, before the service connects or after it
     * disconnects.
     */
    public void startDeviceDiscovery()
    {
        if ( binder == null )
        {
            SoundTouchLogger.logWarning(LOG_TAG, "* mBinder is null *");
            return;
        }

        SoundTouchLogger.logWarning(LOG_TAG, "* Starting device discovery *");
        binder.startDeviceDiscovery();
    }

    void startService()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::startService *");

        // start the service
        Intent intent = new Intent(context, SoundTouchService.class);
        // The service is started before binding because bindService below passes flags 0, without
        // BIND_AUTO_CREATE, so the binding does not create the service itself and the started
        // service keeps running apart from it.
        ComponentName startedService = context.startService(intent);
        SoundTouchLogger.logInfo(LOG_TAG, "Started service " + startedService);

        // bind to the service
        boolean bound = context.bindService(intent, this, 0);
        SoundTouchLogger.logWarning(LOG_TAG, "*********** bindService returned " + Boolean.toString(bound));
    }

    /** The page asks for the speakers: discovery starts and the known ones are sent. */
    void requestDeviceList()
    {
        // If the binder is null, neither call sends anything, because buildDeviceListMessage then
        // returns null.
        startDeviceDiscovery();
        onDeviceChanged();
    }

    /** The page asks for the music servers: discovery starts and the known ones are sent. */
    void requestServerList()
    {
        // The reply still depends on the exiting flag and on the bridge check inside onChange.
        startDeviceDiscovery();
        onChange();
    }

    public void stopDeviceDiscovery()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::stopDeviceDiscovery *");
        if ( binder == null )
        {
            SoundTouchLogger.logWarning(LOG_TAG, "* mBinder is null *");
            return;
        }
        binder.stopDeviceDiscovery();
    }

    /**
     * Unbinds before stopping. unbindService throws when this connection is not bound; that
     * failure is only logged, so stopService is still attempted.
     */
    void stopService()
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::stopService *");

        // Unbind
        SoundTouchLogger.logWarning(LOG_TAG, "Attempting to Unbind service");
        try
        {
            context.unbindService(this);
        }
        catch (Exception e)
        {
            SoundTouchLogger.logWarning(LOG_TAG, "WARNING: Unbinding of Service failed. Error: " + e.getMessage());
        }

        //Stop service
        SoundTouchLogger.logWarning(LOG_TAG, "Attempting to Stop service");
        try
        {
            Intent intent = new Intent(context, SoundTouchService.class);
            context.stopService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The cast succeeds only when the service hands back a SoundTouchBinder. This object is
     * registered in all three listener roles, and then the app lifecycle is notified of a state
     * change.
     */
    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::onServiceConnected *");

        // save the binder
        binder = (SoundTouchBinder) ibinder;

        // register the listeners with the binder
        binder.registerListener(this, this, this);
        SoundTouchLogger.logWarning(LOG_TAG, "*********** binder GOT " + binder);

        AppLifecycle.notifyState(71);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname)
    {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceController::onServiceDisconnected *");
        binder = null;
    }
}
