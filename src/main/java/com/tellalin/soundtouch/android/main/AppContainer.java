/*
 * Holds one process-wide registry that hands out the app's shared helpers: `init` creates it once
 * from a `Context`, and `getInstance` returns it afterwards, or null before `init`. Most getters
 * build their object on first call and return that same object on later calls. The main activity,
 * main fragment and navigator are different: they are never created here and stay null until their
 * setters run. `releaseInstance` drops most references and closes the session helper, but keeps
 * the registry itself, so later lazy getters build fresh objects.
 */
package com.tellalin.soundtouch.android.main;

import android.content.Context;

import com.tellalin.soundtouch.android.ssdp.CNetworkUtilities;
import com.tellalin.soundtouch.android.ssdp.JmDnsDiscovery;
import com.tellalin.soundtouch.android.ssdp.MulticastNetwork;
import com.codebutler.android_websockets.WebSocketClient;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AppContainer {

    private static AppContainer instance ;
    private Context context;
    private DeeplinkConfig deeplinkConfig;
    private WebAppBridge sessionHelper;
    private CGabboMainActivity mainActivity;
    private JmDnsDiscovery jmDnsDiscovery;
    private MainActivityHelper webViewController= null;
    private LogoSpinnerFragment navigator=null;
    private MainFragment mainFragment=null;
    private NativeMessageQueue nativeMessageQueue = null;
    private MulticastNetwork ssdpService=null;
    private CNetworkUtilities networkUtilities=null;
    private GabboServiceController updater=null;
    private WifiStateMonitor settingsManager=null;
    private SecretStore serverSettings=null;

    private AppContainer(Context c) {
    context = c;
  }

    /**
     * Throws if `init` was never called. Clearing these fields does not null `instance`, so
     * `getInstance` still returns the same object and each lazy getter rebuilds its member on the
     * next call.
     */
    public static void releaseInstance() throws Exception {
        if (instance == null)
            throw new Exception("Factory is null!");

        instance.mainActivity=null;
        instance.mainFragment=null;
        instance.webViewController=null;
        instance.updater=null;
        instance.networkUtilities=null;
        instance.ssdpService=null;
        // Only the session helper is closed before it is dropped; every other member is just
        // dereferenced.
        if (instance.sessionHelper != null)
            instance.sessionHelper.close();
        instance.sessionHelper=null;
        instance.settingsManager=null;
        instance.nativeMessageQueue = null;
        instance.jmDnsDiscovery = null;
        instance.deeplinkConfig = null;
    }

    /**
     * Returns null without building anything when creation is blocked. Otherwise the client starts
     * connecting before the caller gets it, so the listener can receive callbacks right away.
     */
    public static WebSocketClient createWebSocket(URI url, WebSocketClient.Listener listener, List<BasicNameValuePair> extraHeaders) {
        if (WebSocketClient.isCreationBlocked())
            return null;

        WebSocketClient client = new WebSocketClient(url, listener, extraHeaders);
        client.connect();
        return client;
    }

    public static HttpRequest createHttpRequest(String uid,String protocol,String address){
        return new HttpRequest(uid,protocol,address);
    }

    public static AppContainer getInstance(){

    return instance;
  }

    /**
     * Only the first call's `Context` is kept. Later calls ignore their argument and return the
     * existing instance.
     */
    public static AppContainer init(Context c) {
        if (instance == null)
            instance = new AppContainer(c);
        return instance;
    }

    /**
     * Synchronized on the instance, like `getSsdpService`, so a clear cannot interleave with a
     * lazy creation of the SSDP service.
     */
    public synchronized void clearSsdpService(){
        instance.ssdpService=null;
    }
    public Context getContext() {
        return context;
    }

    public DeeplinkConfig getDeeplinkConfig()
    {
        if( null == deeplinkConfig ) {
            deeplinkConfig = new DeeplinkConfig();
        }

        return deeplinkConfig;
    }

    public WebAppBridge getSessionHelper()
    {
            if (sessionHelper == null)
                sessionHelper = new WebAppBridge();
            return sessionHelper;
    }


    /**
     * Creation can throw `IOException`; in that case the field stays null and the next call tries
     * again.
     */
    public  JmDnsDiscovery getJmDnsDiscovery() throws IOException {

        if (jmDnsDiscovery == null)
            jmDnsDiscovery = new JmDnsDiscovery();
        return jmDnsDiscovery;

    }

    /**
     * Null until `setMainActivity` runs; callers such as the OAuth window use it without a null
     * check.
     */
    public CGabboMainActivity getMainActivity()
    {
        return mainActivity;
    }

    public MainActivityHelper getWebViewController()
    {
        if(webViewController == null)
            webViewController=new MainActivityHelper();
        return webViewController;
    }

    public MainFragment getMainFragment()
    {
        return mainFragment;
    }

    public NativeMessageQueue getNativeMessageQueue()
    {
        if(nativeMessageQueue == null)
            nativeMessageQueue=new NativeMessageQueue();
        return nativeMessageQueue;
    }

    /**
     * Synchronized so two threads calling at the same time get one shared `MulticastNetwork`
     * rather than two.
     */
    public synchronized MulticastNetwork getSsdpService() throws IOException {
if(ssdpService==null)
    ssdpService=new MulticastNetwork();
        return ssdpService;
    }

    public CNetworkUtilities getNetworkUtilities()
    {
        if(networkUtilities==null)
            networkUtilities=new CNetworkUtilities();
        return networkUtilities;
    }

    public SecretStore getServerSettings()
    {
        if(serverSettings==null)
            serverSettings=new SecretStore();
        return serverSettings;
    }

    public LogoSpinnerFragment getNavigator()
    {
        return navigator;
    }

    public GabboServiceController getUpdater()
    {
        if(updater==null)
            updater=new GabboServiceController();
        return updater;
    }
    public WifiStateMonitor getSettingsManager()
    {
        if(settingsManager == null)
            settingsManager=new WifiStateMonitor();
        return settingsManager;
    }

    public void setMainActivity(CGabboMainActivity activity)
    {
        this.mainActivity=activity;
    }

    public void setMainFragment(MainFragment fragment)
    {
        this.mainFragment=fragment;
    }

    public void setNavigator(final LogoSpinnerFragment fragment)
    {
        navigator=fragment;
    }
}
