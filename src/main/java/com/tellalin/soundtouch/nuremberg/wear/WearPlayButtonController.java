package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Context;

import com.tellalin.soundtouch.nuremberg.common.PlayButtonController;

/**
 * helper class so we don't have to always figure out which button is such
 */
public abstract class WearPlayButtonController extends PlayButtonController {
    private Context context;

    public WearPlayButtonController(Context c) {
        this.context = c;
    }


    /**
     * handle play button click
     */
    @Override
    public void play() {
        DeviceControls.play(context);
    }

    /**
     * handle pause button click
     */
    @Override
    public void pause() {
        DeviceControls.pause(context);
    }

    @Override
    public void power() {
        DeviceControls.power(context);
    }
}
