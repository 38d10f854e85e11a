/*
 * Chooses the play button's icon for each device state and turns button clicks into play, pause or
 * power calls through abstract hooks that a subclass implements. deviceUpdated keeps the
 * controller's own copy of the last state, and onClick reads that copy, so a click acts on
 * whatever the last update delivered. After a play or pause click the controller flips its local
 * play state. For 1500 ms after that, it keeps the current icon while incoming updates still
 * disagree with the expected result.
 */
package com.tellalin.soundtouch.nuremberg.common;

import com.tellalin.soundtouch.R;
public abstract class PlayButtonController
{
    private static final String TAG = PlayButtonController.class.getSimpleName();
    /**
     * Window in milliseconds after a click during which an update that disagrees with the expected
     * play state leaves the icon unchanged.
     */
    private static final long IGNORE_TIME = 1500;
    private int icon;
    private boolean faded;

    private long clickTime = 0;
    private boolean playExpected = false;

    /**
     * Owned by the controller: deviceUpdated copies into this object rather than keeping the
     * caller's instance.
     */
    private DeviceState state = new DeviceState();

    public abstract void setIcon(int iconId, boolean faded);
    public abstract void play();
    public abstract void pause();
    public abstract void power();

    /**
     * Update this Button using a provided device state.
     *
     * @param state the device state
     */
    public final void deviceUpdated(DeviceState state)
    {
        // Reference check only: when onClick passes this.state back in, the copy is skipped.
        if (this.state != state)
        {
            this.state.copy(state);
        }


        if (!state.source.isPlayable)
        {
            if (SoundTouchConstants.SOURCE_STANDBY.equals(state.source.id) ||
                    SoundTouchConstants.SOURCE_DIAGNOSTICS.equals(state.source.id))
            {
                icon = R.drawable.ic_power;
                faded = false;
            }
            else
            {
                icon = R.drawable.ic_play;
                faded = true;
            }
        }
        else
        {
            if( SoundTouchConstants.SOURCE_AUX.equals( state.source.id ) ) {

                icon = R.drawable.ic_play;
                faded = true;
            }
            else {

                // Example: a play click at t=0 and an update at t=1000 that still reports not
                // playing gives ignoring and waiting both true, so the icon stays. The same update
                // at t=1600 redraws it.
                final boolean ignoring = (System.currentTimeMillis() - clickTime) < IGNORE_TIME;

                faded = state.isBuffering();
                // keep the current icon while the state after a click has not yet been confirmed
                final boolean waiting = ignoring && (state.isPlaying() ^ playExpected);
                if (!state.isBuffering() && !waiting) {
                    icon = state.isPlaying() ? (state.source.stopEnabled ? R.drawable.ic_stop : R.drawable.ic_pause) : R.drawable.ic_play;
                }
            }
        }

        setIcon(icon, faded);
    }

    /**
     * Play/pause/stop  button handler.
     */
    public final void onClick()
    {
        if (!state.source.isPlayable)
        {
            if (SoundTouchConstants.SOURCE_STANDBY.equals(state.source.id) ||
                    SoundTouchConstants.SOURCE_DIAGNOSTICS.equals(state.source.id))
            {
                setIcon(R.drawable.ic_power, true);
                power();
            }
            else
            {
                setIcon(R.drawable.ic_play, true);
            }
        }
        else {
            if( SoundTouchConstants.SOURCE_AUX.equals( state.source.id ) ) {

                setIcon(R.drawable.ic_play, true );
            }
            else if (!state.isBuffering()) {

                final boolean playing = state.isPlaying();

                if (playing) {
                    pause();
                }
                else {
                    play();
                }

                // update state to respond to next onClick()
                state.nowPlaying.playState = playing ? SoundTouchConstants.STATE_PAUSE : SoundTouchConstants.STATE_PLAY;

                clickTime = System.currentTimeMillis();
                playExpected = !playing;
                // Passes the controller's own state, so the copy is skipped and the icon is
                // recomputed at once with the ignore window just started.
                deviceUpdated(state);
            }
        }
    }
}
