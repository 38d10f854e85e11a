package com.tellalin.soundtouch.android.ssdp;

import android.net.wifi.WifiManager;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Owns the SSDP multicast socket on the active interface and the Wi-Fi multicast lock; close()
 * releases both.
 */
public class MulticastNetwork
{

    private InetAddress groupAddress;
    private CNetworkUtilities networkUtilities;
    NetworkInterface networkInterface;

    /**
     * The socket address of the SSDP multicast group
     */
    SocketAddress groupSocketAddress;

    /**
     * The current socket that creates communication with the multicast group
     */
    MulticastSocket socket;

    WifiManager.MulticastLock multicastLock = null;

    public MulticastNetwork() throws IOException
    {
        SoundTouchLogger.logWarning("GBO-NETWK", "* CNetwork::CNetwork *");

        networkUtilities = AppContainer.getInstance().getNetworkUtilities();

        networkInterface = networkUtilities.getActiveNetworkInterface();

        // Construction fails when there is no active interface, so every instance has a non-null
        // networkInterface.
        if (networkInterface == null)
        {
            throw new IOException("Neither WiFi OR Ethernet is enabled.");
        }

        // INADDR_MCAST
        groupAddress = InetAddress.getByAddress(SsdpConstants.MULTICAST_GROUP_ADDRESS);

        // Android filters incoming multicast on Wi-Fi unless a multicast lock is held. If creating
        // or acquiring the lock throws UnsupportedOperationException, the failure is logged and
        // the socket is opened without it.
        try
        {
            multicastLock = networkUtilities.getWifiManager().createMulticastLock("lock");

            multicastLock.acquire();

            SoundTouchLogger.logInfo("GBO-NETWK", "Lock Acquire Status: " + multicastLock.isHeld());

        }
        catch (UnsupportedOperationException exception)
        {
            SoundTouchLogger.logDebug("GBO-NETWK", "Exception during the acquisition of the multicast lock" );
        }

        /************************************************************************************************************************
         * Open a socket backed by the native system socket, and bind it to the "INADDR_ANY address and port 1900"
         ************************************************************************************************************************/
        socket = new MulticastSocket(1900);
        // If any socket setup step fails, the lock and the socket are released before rethrowing,
        // so a failed constructor holds neither.
        try
        {
            // A TTL of 2 keeps outgoing searches within a couple of router hops.
            socket.setTimeToLive(2);
            socket.setReuseAddress(true);

            //Direct the multicast write to the selected interface
            socket.setNetworkInterface(networkInterface);

            // Joining the group is what delivers NOTIFY advertisements sent to the group to this
            // socket.
            socket.joinGroup(groupAddress);
        }
        catch (IOException e)
        {
            if (multicastLock != null && multicastLock.isHeld())
            {
                multicastLock.release();
            }
            socket.close();
            throw e;
        }

        // Destination of every send(), and the group that close() leaves.
        groupSocketAddress = new InetSocketAddress("239.255.255.250", 1900);

    }

    /**
     * Close the Socket connections
     *
     */
    public void close()
    {
        SoundTouchLogger.logWarning("GBO-NETWK", "* CNetwork::closeMulticastSocket *");


        // Setting the lock to null makes a second close() skip the release.
        if (multicastLock != null)
        {
            multicastLock.release();

            multicastLock = null;
        }

        if (socket != null)
        {
            try
            {
                // A failure to leave the group is only printed, and the socket is closed anyway.
                socket.leaveGroup(groupSocketAddress, networkInterface);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            socket.close();
        }
    }

    /**
     * Returns the IPv4 address associated with the active network interface
     */
    public Inet4Address getIPv4Address()
    {
        // Returns the first IPv4 address of the interface, or null if it has none or the
        // enumeration throws.
        try
        {
            // Returns an enumeration containing the IP addresses.
            Enumeration<InetAddress> enumeratedAddresses = networkInterface.getInetAddresses();

            while (enumeratedAddresses.hasMoreElements())
            {
                InetAddress netAddress = enumeratedAddresses.nextElement();
                //log found interfaces
                SoundTouchLogger.logInfo("GBO-NETWK", "Found NetworkInterface/InetAddress: "+networkInterface+" -- "+netAddress);

                if (netAddress instanceof Inet4Address)
                {
                    return (Inet4Address) netAddress;
                }

            }
        }

        catch (Exception e)
        {
            SoundTouchLogger.logError("GBO-NETWK","Error while fetching network interfaces addresses: "+e);
        }
        return null;
    }

    /**
     * Method used to read from the SSDP multicast socket.
     *
     * @return The received packet, or null if the socket was closed.
     * @throws IOException If the read fails.
     */
    public DatagramPacket receive() throws IOException
    {

        // Datagrams longer than 1024 bytes are cut to the buffer size, and getLength() reports
        // only the stored part.
        byte[] recvBuf = new byte[1024];

        DatagramPacket recvP = new DatagramPacket(recvBuf, recvBuf.length);

        // A SocketException, such as the one from close() on another thread, yields null, which
        // the reader thread treats as the signal to stop. Other I/O errors propagate.
        try
        {
            socket.receive(recvP);
        }
        catch (SocketException e)
        {
            SoundTouchLogger.logWarning("GBO-NETWK", "receive() abrupt closure. Probably SSDP has been stopped intentionally... Socket Error: " + e.getMessage());
            recvP = null;
        }

        return recvP;
    }

    /**
     * Writes to the SSDP multicast socket.
     *
     * @param message The message to be written to the SSDP multicast socket.
     * @throws IOException
     */
    public void send(String message) throws IOException
    {
        //parse the string into a datagram packet
        DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), groupSocketAddress);

        // The message is dropped without error while Wi-Fi is disabled or there are no network
        // utilities.
        if (networkUtilities == null || !networkUtilities.getWifiManager().isWifiEnabled())
        {
            return;
        }

        socket.send(packet);
    }

}
