package com.tellalin.soundtouch.android.services;

/**
 * Listener for listening to discovery information
 */
public interface DiscoveryListener {
    /**
     * Receives the numeric codes the binder forwards: 3 when both discoveries started, 4 after
     * stopping.
     */
    void onCallbackCode(int code);
}
