package com.tellalin.soundtouch.android.main;

import android.util.ArrayMap;

import java.util.Map;

/**
 * Holds a static lookup table with one entry, whose value is a 32-character key built by
 * buildHexKey. getValue returns the stored value, or null for a null or unknown key.
 */
public class HexKeyStore
{
    private static Map<String, String> valueCache;

    static
    {
        valueCache = new ArrayMap<>(0);
        valueCache.put(StringDecoder.decode("\u00c5\u00e1\u009c\u009d"), new String(HexKeyStore.buildHexKey()));
    }

    public static String getValue(String key)
    {
        return key != null ? valueCache.get(key) : null;
    }

    public static char[] buildHexKey()
    {
        int i;
        int seed = 0x3E5;        // 997 decimal
        char[] key = new char[32];
        char[] literal = "0123456789abcdef".toCharArray();

        for(i = 0; i < key.length; ++i)
        {
            // Position i takes the character at ((i + 1) * seed) mod 16 from the literal, so the
            // key depends only on the seed and the key length.
            key[i] = literal[((i + 1) * seed) % literal.length];
        }

        return key;
    }
}
