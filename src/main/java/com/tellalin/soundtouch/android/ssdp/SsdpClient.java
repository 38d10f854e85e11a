/*
 * Runs SSDP discovery over the shared MulticastNetwork. searchDevices sends M-SEARCH requests for
 * media renderers and servers, while a background thread started by the constructor reads each
 * packet from the socket. Replies and NOTIFY messages are classified, their USN and LOCATION
 * headers are parsed, and the results are added to or removed from SoundTouchDevice for renderers
 * or ServerRegistry for servers. A repeating timer resends the searches every 10 seconds and ages
 * out stale entries in both registries. close cancels the timers, tells the reader to stop and
 * closes the socket, which also releases a blocked receive.
 */
package com.tellalin.soundtouch.android.ssdp;

import android.content.Context;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.android.ssdp.SsdpConstants.NotifyType;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsdpClient {

    /**
     * Shared socket from AppContainer; close sets it to null, and both searchDevices and the
     * periodic task check for null before sending.
     */
    private MulticastNetwork network;

    /**
     * close writes this under the messageReader monitor and the reader reads it under the same
     * monitor, so the reader thread sees the change.
     */
    private boolean stopped = false;

    /**
     * Field initializers, messageReader included, run before this body, so the runnable already
     * exists when the thread starts. Listeners are registered only when none is held yet, so this
     * client's listeners are ignored while an earlier client's listeners remain.
     */
    public SsdpClient(Context context, DeviceListener listener, ServerListener serverListener) throws IOException {

        SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::CSsdp *");

        network = AppContainer.getInstance().getSsdpService();

        stopped = false;

        //Register the listener only once to avoid duplication
        if (!SoundTouchDevice.isListening())
            SoundTouchDevice.registerListener(listener);
        if (!ServerRegistry.isListenerRegistered())
            ServerRegistry.registerListener(serverListener);

        new Thread(messageReader).start();
    }

    /**
     * The message reader runnable that reads the received SSDP messages
     */
    private Runnable messageReader = new Runnable() {

        // receive blocks, so a stop set by close is seen only after the next packet arrives or
        // when closing the socket makes receive return null. An IOException is logged and the
        // outer loop resumes reading; only stopped or a null packet end the thread.
        @Override
        public void run()
        {
            SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::mReadSsdpMessages::run *");

            SsdpConstants.NotifyType type;
            String message;
            DatagramPacket msg;

            // keep reading after an I/O error until stopped or the socket is closed
            while (true)
            {
                try
                {
                    while (true)
                    {
                        synchronized (messageReader)
                        {
                            if (stopped) {
                                return;
                            }
                        }

                        msg = network.receive();

                        if (msg == null)
                        {
                            return;
                        }
                        // A 200 OK reply is classified by getNotifyType. A reply carrying the
                        // music server banner counts as a server. Otherwise any reply that does
                        // not mention MediaServer:1 counts as a renderer, and MediaServer:1
                        // replies from other servers are dropped.
                        if(SsdpMessages.isHttpReply(msg))
                        {
                            message = new String(msg.getData(), 0, msg.getLength());

                            type = SsdpMessages.getNotifyType(message);

                            switch (type)
                            {
                                case DEVICE_NONE:
                                    break;

                                case HELLO_FROM_ST_SERVER:

                                    SoundTouchLogger.logInfo("GBO-SSDP", "200 OK from Server");

                                    processMessage(msg,false, SsdpConstants.NotifyType.HELLO_FROM_ST_SERVER);
                                    break;

                                case HELLO_FROM_RENDERER:

                                    SoundTouchLogger.logInfo("GBO-SSDP", "200 OK from Renderer");

                                    processMessage(msg,false,SsdpConstants.NotifyType.HELLO_FROM_RENDERER);
                                    break;

                                // Byebye is acted on in handleNotify; here it is ignored.
                                case BYEBYE_FROM_SERVER:
                                    break;

                                default:
                                    break;
                            }
                        }

                        else if(SsdpMessages.isNotify(msg))
                        {
                            // Other NOTIFY messages go through handleNotify; packets that are
                            // neither replies nor NOTIFY are dropped.
                            handleNotify(msg);
                        }
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

    };

    /**
     * Only advertisements carrying LOCATION and a CACHE-CONTROL of the form max-age=N with N > 0
     * are stored; anything else returns silently. For example, "max-age = 1800" splits at "=" into
     * "max-age" and 1800 after trimming. A non-numeric value makes parseInt throw
     * NumberFormatException, which processMessage catches. lastSeen is the current time in whole
     * seconds, the same unit removeExpiredServers compares against.
     */
    private void addDeviceIfNotExpired(DatagramPacket msg, String uuid, String address,NotifyType nType) {

        SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::addDeviceIfAdvNotExpired *" );

        String loc = SsdpParser.getPacketHeader(msg, "LOCATION");
        if(loc == null) return;

        String cacheControlHeader = SsdpParser.getPacketHeader(msg, "CACHE-CONTROL");
        if(cacheControlHeader == null) return;

        int offset = cacheControlHeader.indexOf("=");
        if(offset == -1) return;
        else if(!cacheControlHeader.substring(0, offset).trim().equalsIgnoreCase("max-age")) return;

        int maxAge = Integer.parseInt(cacheControlHeader.substring(offset+1).trim()); //we are expecting the string in the format "max-age=xxxx"
        if(maxAge <=0 ) return;

        //get current time in seconds
        long currentTime = System.currentTimeMillis()/1000;

        // Only the two HELLO types are stored: renderers go to SoundTouchDevice and servers to
        // ServerRegistry.
        switch(nType){

            case HELLO_FROM_ST_SERVER:
                SoundTouchLogger.logInfo("GBO-SSDP", "* CSsdp::addDeviceIfAdvNotExpired: Media Server *" );
                ServerRegistry.addServer(loc, uuid, maxAge, address, currentTime);
                break;

            case HELLO_FROM_RENDERER:

                SoundTouchLogger.logInfo("GBO-SSDP", "* CSsdp::addDeviceIfAdvNotExpired: Media Renderer *" );

                SoundTouchDevice.addDevice(loc, uuid, maxAge,address,currentTime);

                break;

            default:

                SoundTouchLogger.logInfo("GBO-SSDP", "* CSsdp::addDeviceIfAdvNotExpired: Device not supported *" );
                break;
        }
    }

    /**
     * It gets the DeviceId and Location and adds or removes the device or server accordingly.
     *
     * @param msg
     */
    private void processMessage(DatagramPacket msg, boolean isNotify, NotifyType nType)
    {
        try
        {
            // A message whose USN yields no id is dropped before anything else is looked at.
            String uuid = extractUuid(msg, nType);
            if(uuid == null) return;

            String address;
            if(nType == NotifyType.HELLO_FROM_ST_SERVER)
            {
                address = extractLocation(msg);
                if(address == null) return;
            }

            else address = msg.getAddress().toString().substring(1);

            if (isNotify)
            {
                if (SsdpMessages.isAlive(msg))
                {
                    //Add devices if the advertisement has not expired
                    addDeviceIfNotExpired(msg, uuid, address, nType);

                }
                else if(SsdpMessages.isByeBye(msg))
                {

                    // A renderer byebye arrives here with nType HELLO_FROM_RENDERER, because
                    // handleNotify picks that type from the NT header alone, so the else branch
                    // removes it from SoundTouchDevice.
                    if(nType == NotifyType.BYEBYE_FROM_SERVER)
                    {
                        //Server Byebye

                        ServerRegistry.removeServer(uuid);

                    }

                    else
                    {
                        //Renderer Byebye
                        SoundTouchDevice.removeDevice(uuid);

                    }
                }
            }

            else
            {
                //its probably a HTTP Reply
                //Add to the devices list
                addDeviceIfNotExpired(msg, uuid, address, nType);
            }
        }

        catch(Exception e)
        {
            // Parse errors, such as a bad max-age number, are logged and the packet is dropped;
            // the reader loop keeps running.
            e.printStackTrace();
        }
    }

    /**
     * This method returns the uuid from a received SSDP message
     *
     * @param msg The SSDP message
     * @return the uuid extracted from the SSDP message
     */
    private String extractUuid(DatagramPacket msg, NotifyType nType)
    {
        SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::getDeviceId *" );

        int offset;

        // Expects a USN like "uuid:ABC-123::urn:schemas-upnp-org:device:MediaServer:1". The text
        // before the first ":" must be "uuid" in any case, and the id runs from after that colon
        // up to the first "::", here "ABC-123". A missing header, colon or "::" returns null.
        String uuid = SsdpParser.getPacketHeader(msg, "USN");
        if (uuid == null)
        {
            return null;
        }

        SoundTouchLogger.logWarning("GBO-SSDP", "usn: " + uuid);

        offset = uuid.indexOf(':');
        if (offset == -1)
        {
            return null;
        }

        String uuidString = uuid.substring(0, offset).trim();

        if (!uuidString.equalsIgnoreCase("uuid"))
        {
            return null;
        }

        offset++;
        if (uuid.substring(offset).indexOf("::") == -1)
        {
            return null;
        }
        //this is our udn
        uuid = uuid.substring(offset, uuid.indexOf("::"));

        // Server ids are upper-cased so they match the key ServerRegistry stores and the id
        // removeServer looks up.
        if ((nType == NotifyType.HELLO_FROM_ST_SERVER || nType == NotifyType.BYEBYE_FROM_SERVER))
        {
            SoundTouchLogger.logInfo("GBO-SSDP","Message from SoundTouchMusicServer - Type:"+nType+", UUID:"+uuid);
            return uuid.toUpperCase();
        }
        else
        {
            // Renderer ids must contain one of the known prefixes, and the returned id is the text
            // after that prefix, so prefix + "0123456789AB" yields "0123456789AB". An unrecognized
            // id returns null.
            String uuidPrefix = getDeviceTypePrefix(uuid);

            if (uuidPrefix.equals("XXXXXXXX-XXXX-XXXX-XXXX-")) return null;

            offset = uuid.indexOf(uuidPrefix);
            return uuid.substring(offset + uuidPrefix.length());
        }
    }
    /**
     * This method returns the UUID prefix for a certain device type
     *
     * @param uuid The uuid from a SSDP message
     * @return the uuid prefix relative to the uuid given as a parameter
     */
    private String getDeviceTypePrefix(String uuid) {
        SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::getDeviceType *" );

        // Returns the first prefix that matches, in the order checked, or the all-X sentinel that
        // extractUuid treats as unknown.
        String uuidPrefix = "FEEDBO5E-5AFE-F00D-FEED-";

        if (uuid.contains("FEEDBO5E-5AFE-F00D-FEED-"))
        {
            SoundTouchLogger.logInfo("GBO-SSDP", "Its a SCM device");
        }
        else if (uuid.contains("BO5EBO5E-F00D-F00D-FEED-"))
        {
            SoundTouchLogger.logInfo("GBO-SSDP", "Its a SCM device");
            uuidPrefix = "BO5EBO5E-F00D-F00D-FEED-";

        }

        else
        {
            SoundTouchLogger.logInfo("GBO-SSDP", "Device Not recognized!");
            uuidPrefix = "XXXXXXXX-XXXX-XXXX-XXXX-";
        }

        return uuidPrefix;
    }

    private String extractLocation(DatagramPacket msg) {

        try {
            String url = SsdpParser.getPacketHeader(msg, "LOCATION");

            if (url == null) return null;

            SoundTouchLogger.logWarning("GBO-SSDP", "location url: "+url);

            Pattern pattern  = Pattern.compile("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}:(\\d{1,5})\\b",Pattern.CASE_INSENSITIVE); //pattern to match URLs with port

            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) return matcher.group(0);
            else return null;

        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private void handleNotify(DatagramPacket msg)
    {
        SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::handleNotifyMsg *" );

        String message;
        SsdpConstants.NotifyType type;
        // A NOTIFY whose NT is MediaRenderer is handled as a renderer whether it is alive or
        // byebye. Other notifies are classified by getNotifyType, and only server hello and server
        // byebye are acted on. A notify that classifies as HELLO_FROM_RENDERER matches no case and
        // is dropped.
        if (SsdpMessages.isMediaRenderer(msg))
        {
            processMessage(msg,true, SsdpConstants.NotifyType.HELLO_FROM_RENDERER);
        }
        else
        {
            message = new String(msg.getData(), 0, msg.getLength());

            type = SsdpMessages.getNotifyType(message);

            switch (type)
            {
                case DEVICE_NONE:
                    break;

                case HELLO_FROM_ST_SERVER:

                    processMessage(msg, true, SsdpConstants.NotifyType.HELLO_FROM_ST_SERVER);
                    break;

                case BYEBYE_FROM_SERVER:

                    processMessage(msg, true, SsdpConstants.NotifyType.BYEBYE_FROM_SERVER);
                    break;

            }
        }
    }

    /**
     * Closes the UPnP subsystem as well as the underlying SSDP subsystem
     */
    public void close(){

        SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::close *" );

        //Close the network
        TimerManager.cancelTimer("ST:urn:schemas-upnp-org:device:MediaRenderer:1");
        TimerManager.cancelTimer("ST:urn:schemas-upnp-org:device:MediaServer:1");
        TimerManager.cancelTimer("MSEARCH_TIMER");

        // stopped is set before the socket is closed, so the reader thread exits when the blocked
        // receive returns null instead of reading on. The two search-target ids above are
        // cancelled as well; TimerManager ignores ids that have no timer.
        synchronized (messageReader){
            stopped = true;
        }

        // With the field null, searchDevices and the periodic MSEARCH task stop sending.
        if (network!=null)
        {
            SoundTouchLogger.logWarning("GBO-SSDP", "Closing SSDP native MulticastSocket");

            network.close();
            network=null;
        }
    }

    /**
     * Sends out M-SEARCH messages searching for Media Renderers and Media Servers
     */
    public void searchDevices() throws IOException {

        SoundTouchLogger.logWarning("GBO-SSDP", "* CSsdp::searchDevices *" );

        final SearchRequest rendererSearch = new SearchRequest("ST:urn:schemas-upnp-org:device:MediaRenderer:1");
        final SearchRequest serverSearch = new SearchRequest("ST:urn:schemas-upnp-org:device:MediaServer:1");

        SoundTouchLogger.logInfo("GBO-SSDP", "Search Message: Device \n" + rendererSearch.toString());
        SoundTouchLogger.logInfo("GBO-SSDP", "Search Message: Server \n" + serverSearch.toString());

        // Both searches are sent three times, 500 ms apart, blocking the calling thread for about
        // 1.5 s. An interrupt ends the burst early, but the timer below is still scheduled.
        for (int i = 0; i<3;i++)
        {
            try
            {
                if (network == null) return;

                network.send(rendererSearch.toString());
                network.send(serverSearch.toString());

                Thread.sleep(500);

            }
            catch (InterruptedException e)
            {
                break;
            }
        }

        // Runs every 10 s, first after 10 s, and replaces any MSEARCH_TIMER from an earlier call.
        // Each run also ages out renderers and servers whose max-age has passed, even when network
        // is null.
        TimerManager.schedule("MSEARCH_TIMER", 10, false, new TimerTask(){

            @Override
            public void run()
            {
                try
                {
                    SoundTouchLogger.logInfo("GBO-SSDP", "Periodic MSEARCH message!");

                    if (network != null)
                    {
                        network.send(rendererSearch.toString());
                        network.send(serverSearch.toString());
                    }

                    SoundTouchDevice.ageOutDevices();

                    ServerRegistry.removeExpiredServers();
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
