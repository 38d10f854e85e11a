package com.tellalin.soundtouch.android.main;

/**
 * Decodes the strings that the app keeps encoded: each character is XOR-ed with 0xAC.
 */
public class StringDecoder
{
    private static final int KEY = 0xAC;

    /**
     * Decoding twice gives back the input, since the same XOR undoes itself. Only the low byte of
     * each char changes.
     */
    public static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for ( int i = 0; i < chars.length; ++i )
        {
            chars[i] = (char) (chars[i] ^ KEY);
        }

        return new String(chars);
    }
}
