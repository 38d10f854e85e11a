/*
 * Reads the asset server_settings.json once per process into the static secrets map, keyed first
 * by server number and then by value name, and answers fv lookups through StringDecoder. load and
 * getFv both lock the map, so a lookup waits for a load in progress. The file must be an object
 * whose keys are integers and whose values are objects of strings; for example, key "2" with an fv
 * entry becomes secrets[2]["fv"].
 */
package com.tellalin.soundtouch.android.main;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The encoded values of each auth server (fv, f11 ...), loaded from the settings file
 * server_settings.json that ships with the app.
 */
public class SecretStore
{
    private static final String TAG = "GBO-SECRET";

    /**
     * Static, so every instance's load fills the same map that getFv reads.
     */
    public static final Map<Integer, Map<String, String>> secrets = new HashMap<>();

    public void load()
    {
        synchronized ( secrets )
        {
            // A filled map makes load return at once. A load that failed before storing anything
            // is retried on the next call, but one that failed partway keeps the servers read so
            // far.
            if ( !secrets.isEmpty() )
            {
                return;
            }

            try
            {
                InputStream in = AppContainer.getInstance().getContext().getAssets().open("server_settings.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ( (read = in.read(buffer)) != -1 )
                {
                    out.write(buffer, 0, read);
                }
                in.close();

                // getJSONObject and getString throw on values of other types, and Integer.valueOf
                // throws on a non-numeric key. Either ends the load at that entry.
                JSONObject servers = new JSONObject(out.toString("UTF-8"));
                Iterator<String> keys = servers.keys();
                while ( keys.hasNext() )
                {
                    String server = keys.next();
                    JSONObject values = servers.getJSONObject(server);
                    Map<String, String> entries = new HashMap<>();
                    Iterator<String> names = values.keys();
                    while ( names.hasNext() )
                    {
                        String name = names.next();
                        entries.put(name, values.getString(name));
                    }
                    secrets.put(Integer.valueOf(server), entries);
                }
            }
            catch ( Exception e )
            {
                SoundTouchLogger.logDebugException(TAG, "Failed to load the server settings", e);
            }
        }
    }

    public static String decrypt(String value)
    {
        // Null becomes an empty string, so getFv returns "" instead of null for an unknown server
        // or a missing fv.
        return value == null ? "" : StringDecoder.decode(value);
    }

    public static String getFv(int authServer)
    {
        synchronized ( secrets )
        {
            // The int is autoboxed to an Integer, matching the keys that load stored.
            Map<String, String> values = secrets.get(authServer);
            return decrypt(values == null ? null : values.get("fv"));
        }
    }
}
