/*
 * Applies settings carried in a deeplink URI's query parameters (`authServer`, `loggingLevel`,
 * `disableUpdates`) to the stored preferences. `onConfigChanged` saves them at once if
 * `AppLifecycle.htmlReady` is set, and reloads the WebView when any value changed. If HTML is not
 * ready, it keeps the URI in a static field until `applyCachedConfig` runs. Only the latest
 * unapplied URI is kept, and it is shared by all instances. Changing the auth server wipes the
 * other preferences except the logging level and the update flag.
 */
package com.tellalin.soundtouch.android.main;

import android.net.Uri;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

public class DeeplinkConfig {

    private static String cachedDeeplinkUri;

    DeeplinkConfig() {

        SoundTouchLogger.logWarning("GBO-DLCFG", "* CDeeplinkConfig::CDeeplinkConfig *");
    }

    private void cacheDeeplinkUri(String deeplinkUri) {
        //Cache the deeplink URI until the HTML is ready
        SoundTouchLogger.logInfo("GBO-DLCFG", "Caching the deeplink URI: " + deeplinkUri);
        cachedDeeplinkUri = deeplinkUri;
    }

    private void reloadWebView() {
        SoundTouchLogger.logInfo("GBO-DLCFG", "Reload webview");

        // Cleared before reloading, so deeplinks that arrive while the new page loads are cached
        // rather than applied against a half-built UI.
        AppLifecycle.htmlReady = false;

        AppContainer.getInstance().getNavigator().reset();

        // Reload WebView
        MainActivityHelper mainActivityHelper = AppContainer.getInstance().getWebViewController();
        mainActivityHelper.destroyWebView(false);
        mainActivityHelper.attachWebView(AppContainer.getInstance().getMainFragment());
        mainActivityHelper
                .loadUi(AppLifecycle.getPreference("curr_dir"), AppLifecycle.getStartPage(), false);
    }

    /**
     * Returns true if any stored value changed. Values are compared as raw strings, so `01`
     * differs from a stored `1`. A non-numeric value stops parsing of the later parameters, but
     * keeps what was saved so far. For example, `?authServer=2&loggingLevel=x` saves authServer,
     * skips disableUpdates and returns true.
     */
    private boolean saveDeeplinkConfig(String deeplinkUri) {
        boolean result = false;

        SoundTouchLogger.logInfo("GBO-DLCFG", "Save the cached deeplink config");

        try {
            // get configuration info
            Uri uri = Uri.parse(deeplinkUri);

            // Save authServer setting.
            String authServer = uri.getQueryParameter("authServer");
            if (authServer != null) {

                int authServerInt = Integer.parseInt(authServer);
                SoundTouchLogger.logInfo("GBO-DLCFG", "query item: authServer= " + authServerInt);

                // Auth server values outside 0 to 3 are ignored without any change.
                if (authServerInt >= 0 && authServerInt <= 3) {
                    SoundTouchLogger.logInfo("GBO-DLCFG", "authServer has a valid parameter");

                    if (!authServer.equals(AppLifecycle.getPreference("authServer"))) {
                        SoundTouchLogger.logInfo("GBO-DLCFG", "authServer has a different parameter. Clear the preferences");
                        saveAuthServer(authServer);
                        result = true;
                    }
                }
            }

            // Save logging level setting.
            String logLevel = uri.getQueryParameter("loggingLevel");
            if (logLevel != null) {
                int logLevelInt = Integer.parseInt(logLevel);
                SoundTouchLogger.logInfo("GBO-DLCFG", "query item: logLevel= " + logLevelInt);

                // Note: Valid values configurable via a deeplink are levels 0-5.
                if (logLevelInt >= 0 && logLevelInt <= 5) {
                    SoundTouchLogger.logInfo("GBO-DLCFG", "logLevel has a valid parameter");


                    if (!logLevel.equals(AppLifecycle.getPreference("loggingLevel"))) {
                        SoundTouchLogger.logInfo("GBO-DLCFG", "logLevel has a different parameter. Update the preferences");
                        saveLoggingLevel(logLevel);
                        result = true;
                    }
                }
            }

            // Save disableUpdates setting.
            String disableUpdates = uri.getQueryParameter("disableUpdates");
            if (disableUpdates != null) {
                boolean disableUpdatesFlag = false;
                // Any integer is accepted here; only 1 sets the flag, which is just logged. The
                // raw string is what gets stored.
                if ((Integer.parseInt(disableUpdates)) == 1) {
                    disableUpdatesFlag = true;
                }
                SoundTouchLogger.logInfo("GBO-DLCFG", "Query item: disableUpdates= " + Boolean.toString(disableUpdatesFlag));

                if (!disableUpdates.equals(AppLifecycle.getPreference("disableUpdates"))) {
                    SoundTouchLogger.logInfo("GBO-DLCFG", "disableUpdates has a different parameter value.  Update the preferences.");
                    saveDisableUpdates(disableUpdates);
                    result = true;
                }
            }
        } catch (NumberFormatException e) {
            SoundTouchLogger.logDebug("GBO-DLCFG", "Number format exception" + e);
        }
        return result;
    }

    /**
     * Applies the cached URI without reloading the WebView and clears the cache, so a second call
     * does nothing.
     */
    public void applyCachedConfig() {

        SoundTouchLogger.logInfo("GBO-DLCFG", "Handle the cached deeplink config");

        if (cachedDeeplinkUri != null) {
            SoundTouchLogger.logInfo("GBO-DLCFG", "Save the cached deeplink config: " + cachedDeeplinkUri);
            saveDeeplinkConfig(cachedDeeplinkUri);
            cachedDeeplinkUri = null;
        }
    }


    public void onConfigChanged(String deeplinkUri) {

        SoundTouchLogger.logInfo("GBO-DLCFG", "Handle the configuration changes");

        if (AppLifecycle.htmlReady) {
            SoundTouchLogger.logInfo("GBO-DLCFG", "html is ready. Save the config and reload webview if required");

            // Dropping any older cached URI here stops `applyCachedConfig` from later overwriting
            // these newer settings.
            cachedDeeplinkUri = null;
            boolean needToRefresh = saveDeeplinkConfig(deeplinkUri);

            if (needToRefresh) {
                SoundTouchLogger.logInfo("GBO-DLCFG", "Reload the webview");
                reloadWebView();
            }
        } else {
            SoundTouchLogger.logInfo("GBO-DLCFG", "Cache the deeplink URI");
            cacheDeeplinkUri(deeplinkUri);
        }
    }

    /**
     * Clears all preferences, keeping only the logging level and the update flag, then stores the
     * new auth server and broadcasts it.
     */
    void saveAuthServer(String authServer) {

        // Preserve current log level and disableUpdates flag while clearing the preferences.
        String logLevel = AppLifecycle.getPreference("loggingLevel");
        String disableUpdates = AppLifecycle.getPreference("disableUpdates");
        AppLifecycle.clearPreferences();

        // Save the authServer setting.
        AppLifecycle.setPreference("authServer", authServer);

        // Restore log level and disableUpdates flag.
        if (logLevel != null) {
            AppLifecycle.setPreference("loggingLevel", logLevel);
        }

        if (disableUpdates != null) {
            AppLifecycle.setPreference("disableUpdates", disableUpdates);
        }

     AppContainer.getInstance().getMainActivity().sendConfigBroadcast("authServer", authServer);
    }

    void saveDisableUpdates(String disableUpdates) {
        AppLifecycle.setPreference("disableUpdates", disableUpdates);
    }

    /**
     * After storing and broadcasting the level, the logger is shut down and the device info is
     * logged again, so the new level takes effect.
     */
    void saveLoggingLevel(String logLevel) {

        // Save the log level setting.
        AppLifecycle.setPreference("loggingLevel", logLevel);
        AppContainer.getInstance().getMainActivity().sendConfigBroadcast("loggingLevel", logLevel);

        SoundTouchLogger.shutdown();

        AppContainer.getInstance().getMainActivity().logDeviceInfo("Phone");
    }
}
