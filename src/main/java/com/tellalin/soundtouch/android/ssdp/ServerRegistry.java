/*
 * Keeps a process-wide registry of SSDP-discovered servers in a static map keyed by id, and every
 * access to that map locks on the map itself. SsdpClient feeds it through addServer and
 * removeServer, and its periodic search task calls removeExpiredServers. getServerList gives
 * callers a snapshot of id/address pairs. A single static ServerListener, if one is registered,
 * gets onChange after each add or removal, and that call runs while the map lock is held. Each
 * instance is one entry holding an address, an upper-cased id, a max-age and the time it was last
 * seen, both in seconds.
 */
package com.tellalin.soundtouch.android.ssdp;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerRegistry{

	private String address;
	/**
	 * Advertised max-age in seconds; -1 keeps the entry from ever expiring in
	 * removeExpiredServers.
	 */
	private int maxAge;
	private String uuid;
	/**
	 * Seconds since the epoch of the last advertisement; a stored -1 also keeps the entry from
	 * expiring.
	 */
	private long lastSeen;
	
	/**
	 * Also serves as the lock for every read and write of the registry.
	 */
	private static Map<String,ServerRegistry> servers = new HashMap<String,ServerRegistry>();

	/**
	 * Only one listener is held; registering another replaces it.
	 */
	private static ServerListener listener = null;
	private static boolean listenerRegistered = false;
	

	/**
	 * The id is stored upper-cased, but addServer keys the map by the id as passed, so the two
	 * match only when the caller already upper-cased it, as SsdpClient does for servers.
	 */
	private ServerRegistry(String address, String uuid,long lastSeen,int maxAge) {
		super();
		this.address = address;
		if(uuid!=null)
		this.uuid = uuid.toUpperCase();
		this.lastSeen=lastSeen;
		this.maxAge=maxAge;
		
	}
	
	/**
	 * A new id creates an entry and fires onChange. A known id only has lastSeen refreshed:
	 * address and max-age keep their first values, nothing is fired, and a lastSeen of -1 changes
	 * nothing at all. Null or empty ids are ignored, and any exception is logged and swallowed.
	 */
	public static void addServer(String locationURL, String serverId, int maxAge, String address, long lastSeen) 
	{
		SoundTouchLogger.logWarning("GBO-SER", "* CServer::addServer *" );

		if(serverId==null||serverId.isEmpty())
			return;
		

		try 
		{
			synchronized (servers) 
			{
				if(!servers.containsKey(serverId)) 
				{
					ServerRegistry server = new ServerRegistry(address, serverId, lastSeen, maxAge);	
					SoundTouchLogger.logWarning("GBO-SER","Add Server: "+server+"["+locationURL+"]" +"["+serverId+"]");

					servers.put(serverId, server);

					// onChange runs inside the servers lock, so a listener that waits on another
					// thread which itself calls into this class would deadlock.
					if ((listener != null))
					{
						listener.onChange();
					}

					SoundTouchLogger.logWarning("GBO-SER","Server List after adding a server: "+ "\n");
					SoundTouchLogger.logWarning("GBO-SER",servers.toString());
				}
				else 
				{   
					if(lastSeen==-1) 
					{
						return;	
					}
					SoundTouchLogger.logInfo("GBO-SER","Will update Server ["+locationURL+"]["+ serverId+"]["+ lastSeen+"]");
					ServerRegistry server = servers.get(serverId);
					server.lastSeen=lastSeen;
					servers.put(serverId, server);
				}
			}
		} 
		catch (Exception e) 
		{
			SoundTouchLogger.logDebug("GBO-SER", "Exception in addServer");
			e.printStackTrace();
			return;	
		}
	}

	/**
	 * The listener is removed before the list is cleared, so emptying the list fires no onChange.
	 */
	public static void close() 
	{
		SoundTouchLogger.logWarning("GBO-SER", "* close() *" );

		unregisterListener();

		if(servers!=null){
			
			SoundTouchLogger.logWarning("GBO-SER", "Clearing native server list");
			
			synchronized (servers) {
				servers.clear();
			}
		}
		
	}
	
	/**
	 * Keys and values are copied under the lock and the result is built outside it, so callers get
	 * a snapshot that later changes don't touch. Each element is {uuid, address}; the order
	 * follows HashMap iteration and is not fixed, and an empty registry gives an empty list.
	 */
	public static List<String[]> getServerList() 
	{
		SoundTouchLogger.logWarning("GBO-SER", "* CServer::getServerList *" );

		Collection<ServerRegistry> tmpValues;
		Collection<String> tmpKeys;

		synchronized (servers) 
		{
			tmpValues = new ArrayList<ServerRegistry>(servers.values());
			tmpKeys = new ArrayList<String>(servers.keySet());
		}

		if(tmpValues==null||tmpKeys==null) return null;

		Iterator<ServerRegistry> serverIterator = tmpValues.iterator();
		Iterator<String> idIterator = tmpKeys.iterator();
		List<String[]> serverList=new ArrayList<String[]>();
		while(serverIterator.hasNext()&&idIterator.hasNext()) 
		{
			ServerRegistry server = serverIterator.next();
			//fill the pair<udn,ip_port> 
			serverList.add(new String[]{server.getUuid(), server.getAddress()});
		}
		return serverList;
	}


	/**
	 * An entry expires once lastSeen + maxAge <= now, in seconds. For example, an entry seen at
	 * 1000 with max-age 1800 is dropped by the first check at or after 2800.
	 */
	public static void removeExpiredServers()
	{
		SoundTouchLogger.logWarning("GBO-SER", "* monitorAgeOut of Servers *" );

		ServerRegistry server;
		//create a list of Strings that we need to remove
		List<String> expired = new ArrayList<String>();
		//initialize to nearest second
		long currentTime = System.currentTimeMillis()/1000;

		synchronized (servers) 
		{
			for (Map.Entry<String, ServerRegistry> keyValue : servers.entrySet()) 
			{
				server = keyValue.getValue();
				long lastSeen  = server.getLastSeen();
				int timeout = server.getMaxAge();
				String id = server.getUuid();
				if(lastSeen!=-1&&timeout!=-1&&lastSeen+timeout<=currentTime) 
				{
					SoundTouchLogger.logWarning("GBO-SER","Advertisement of the server "+ id + " has expired");
					//add to the list of expired for later removal
					expired.add(keyValue.getKey());	
				}	
			}

			// Ids are collected first and removed after the loop, because removing from the map
			// while iterating its entrySet would throw ConcurrentModificationException.
			// removeServer takes the same lock again, which Java allows for the thread that
			// already holds it.
			if(!expired.isEmpty()) 
			{
				for(String id: expired)
				{
					// Each removal fires its own onChange.
					removeServer(id);	
				}

				expired.clear();
			}
		}
	}


	/**
	 * SsdpClient checks isListenerRegistered first, so it registers only while no listener is
	 * held.
	 */
	public static void registerListener(ServerListener serverListener) 
	{
		SoundTouchLogger.logWarning("GBO-SER", "* CServer::registerListener *" );

		listener = serverListener;
		listenerRegistered = true;
	}

	/**
	 * Unknown ids are ignored and fire no onChange.
	 */
	public static void removeServer(String uuid)
	{

		SoundTouchLogger.logWarning("GBO-SER", "* CServer::removeServer *" );

		synchronized (servers) 
		{
			if(servers.containsKey(uuid)) 
			{
				SoundTouchLogger.logWarning("GBO-SER","Remove "+ servers.get(uuid)+"[" + uuid+"]");
				servers.remove(uuid);

				if((listener!=null))
				{
					listener.onChange();
				}
			
				SoundTouchLogger.logWarning("GBO-SER","Server List after removing a server: "+ "\n");
				SoundTouchLogger.logWarning("GBO-SER",servers.toString());
			}
		}
	}

	
	public static boolean isListenerRegistered()
	{
		return listenerRegistered;
	}
	
	/**
	 * Also called by close; after this, adds and removals go ahead without any notification.
	 */
	public static void unregisterListener()
	{
		SoundTouchLogger.logWarning("GBO-SER", "* CServer::unregisterListener *" );

		listener = null;
		listenerRegistered = false;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public String getAddress() {
		return address;
	}

	public String getUuid() {
		return uuid;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	/**
	 * Used in the add and remove log lines.
	 */
	@Override
	public String toString()
	{
		return "ip-port: "+this.address+" UUID: "+this.uuid;
	}


}
