/*
 * Callback that ServerRegistry fires after a server is added or removed.
 */
package com.tellalin.soundtouch.android.ssdp;

public interface ServerListener
{
    public void onChange();
}
