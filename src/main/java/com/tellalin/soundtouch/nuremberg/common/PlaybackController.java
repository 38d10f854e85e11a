/*
 * Drives a single play/pause button for a device. Subclasses supply the device commands and the
 * icon drawing, while setState mirrors reported states into a private DeviceState and picks the
 * icon and whether it is faded. togglePlayPause reads that private state, sends play, pause or
 * power, then writes the expected play state locally and re-runs setState so the icon changes at
 * once. For 1500 ms after a toggle, a reported state that contradicts the expected one leaves the
 * icon unchanged.
 */
package com.tellalin.soundtouch.nuremberg.common;

public abstract class PlaybackController {
    private boolean pendingPlay = false;
    private DeviceState state = new DeviceState();
    private int iconId;
    private boolean faded;
    private long lastToggleTime = 0;

    public abstract void play();

    public abstract void pause();

    public abstract void power();

    public abstract void showIcon(int iconId, boolean faded);

    public final void setState(DeviceState newState) {
        // A toggle passes the private state itself, so the copy is skipped.
        if (state != newState) {
            state.copy(newState);
        }

        if (!newState.source.isPlayable) {
            if ("standby".equals(newState.source.id) || "diagnostics".equals(newState.source.id)) {
                iconId = DrawableIds.ic_power;
                faded = false;
            } else {
                iconId = DrawableIds.ic_play;
                faded = true;
            }
        } else if ("aux".equals(newState.source.id)) {
            iconId = DrawableIds.ic_play;
            faded = true;
        } else {

            // keep the icon while a recent toggle has not yet been reflected by the device
            boolean protect = System.currentTimeMillis() - lastToggleTime < 1500;
            faded = newState.isBuffering();

            // Example: after a toggle to play, the device reports PAUSE_STATE 500 ms later, so
            // pending is true and the previous icon stays; once 1500 ms have passed, the same
            // paused report shows the play icon.
            boolean pending = (newState.isPlaying() ^ pendingPlay) && protect;

            if (!newState.isBuffering() && !pending) {
                if (!newState.isPlaying()) {
                    iconId = DrawableIds.ic_play;
                } else if (newState.source.stopEnabled) {
                    iconId = DrawableIds.ic_stop;
                } else {
                    iconId = DrawableIds.ic_pause;
                }
            }
        }
        showIcon(iconId, faded);
    }

    public final void togglePlayPause() {
        if (!state.source.isPlayable) {
            if ("standby".equals(state.source.id) || "diagnostics".equals(state.source.id)) {
                showIcon(DrawableIds.ic_power, true);
                power();
            } else {
                showIcon(DrawableIds.ic_play, true);
            }
        } else if ("aux".equals(state.source.id)) {
            showIcon(DrawableIds.ic_play, true);
        } else {
            if (!state.isBuffering()) {
                boolean toPlay = !state.isPlaying();

                if (toPlay) {
                    play();
                } else {
                    pause();
                }

                state.nowPlaying.playState = (toPlay ? "PLAY_STATE" : "PAUSE_STATE");

                lastToggleTime = System.currentTimeMillis();
                pendingPlay = toPlay;
                setState(state);
            }
        }
    }
}
