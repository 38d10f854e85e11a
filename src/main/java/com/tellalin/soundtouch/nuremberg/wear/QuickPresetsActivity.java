/*
 * Shows a watch screen with six preset buttons and a button that opens the full preset list. The
 * layout comes from a WatchViewStub that inflates asynchronously, so the buttons exist only after
 * its callback. Only after that can deviceUpdated recolor them. Tapping a preset sends it to the
 * device and marks it as current at once. For the next five seconds, incoming states that report a
 * different preset are overwritten with the choice, until the device reports it. The static
 * isVisible flag lets this activity, MainCardActivity and VoiceCommandActivity send
 * DeviceControls.hidden only when none of the relevant screens is still showing.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.view.View;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.CLogging;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.google.gson.Gson;

import java.util.ArrayList;

public class QuickPresetsActivity extends NurembergWearActivity implements View.OnClickListener
{

    private static final String TAG = QuickPresetsActivity.class.getSimpleName();

    /**
     * Time in milliseconds that a tapped preset is forced as current while the device catches up.
     */
    private static final long PRESET_WAIT_TIME = 5000;

    public static boolean isVisible = false;


    private DeviceState deviceState;

    private WatchViewStub stub;

    private View layout;

    private CircleButton presetListButton;
    private ArrayList<CircleButton> presetButtons = new ArrayList<CircleButton>();
    /**
     * Zero until the first tap, which puts the wait window far in the past.
     */
    private long		 presetSetTime;
    /**
     * Preset number last tapped, 1 to 6.
     */
    private int			 selected;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_quick_presets );

        stub = findViewById( R.id.watch_view_stub );
        stub.setOnLayoutInflatedListener( new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated( WatchViewStub stub )
            {
                layout = stub.findViewById( R.id.layout );
                presetListButton = stub.findViewById( R.id.presetButton );
                presetListButton.setIconResource( R.drawable.presets )
                        .setColors(Color.WHITE, Color.BLACK)
                        .setOnClickListener( QuickPresetsActivity.this );
                presetListButton.setEnabled( true );

                // Views preset1..preset6 and drawables preset_1..preset_6 are looked up by name,
                // so list index i stands for preset i+1. The list must be filled before
                // updateDevice so the first update can color the buttons.
                for ( int i = 0; i < 6; i++ ) {
                    CircleButton button = stub.findViewById(getResources().getIdentifier("preset" + (i + 1), "id", getPackageName()));
                    button.setIconResource(getResources().getIdentifier("preset_" + (i+1), "drawable", getPackageName()))
                            .setOnClickListener( QuickPresetsActivity.this );
                    presetButtons.add( button );
                }

                updateDevice();
            }
        } );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isVisible = true;
        DeviceControls.visible( this );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isVisible = false;
        // The device is told the controls are hidden only if the main card is not showing either.
        if ( !MainCardActivity.isVisible )
            DeviceControls.hidden( this );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void deviceUpdated( DeviceState state )
    {
        deviceState = state;

        if ( state != null && state.presets != null ) {
            CLogging.d( TAG, "current=" + state.presets.current );

            // Shortly after a preset was chosen, keep showing it until the device reports it
            if ( ( System.currentTimeMillis() - presetSetTime ) < PRESET_WAIT_TIME ) {
                if ( deviceState.presets.current == selected ) {
                    presetSetTime = 0;
                    CLogging.d( TAG, "update set! " + selected );
                } else {
                    deviceState.presets.current = selected;
                    CLogging.d( TAG, "update keep selected " + selected );
                }
            } else
                CLogging.d( TAG, "update current:" + deviceState.presets.current );

            // Updates that arrive before the stub has inflated only store the state.
            if ( layout != null) {
                for ( CircleButton btn : presetButtons ) {
                    // Button index n reads names[n], so names needs at least six entries. An unset
                    // slot is translucent and disabled. The current preset is drawn inverted and
                    // disabled so it can't be re-sent. All other slots are normal and tappable.
                    if ( deviceState.presets.names[presetButtons.indexOf( btn )] == null ) {
                        btn.setColors(0x88FFFFFF, Color.BLACK);
                        btn.setEnabled(false);
                    } else if ( deviceState.presets.current == presetButtons.indexOf( btn ) + 1 ) {
                        btn.setColors(Color.BLACK, Color.WHITE);
                        btn.setEnabled(false);
                    } else {
                        btn.setColors(Color.WHITE, Color.BLACK);
                        btn.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onClick( View view ) {
        if ( view == presetListButton ) {
            // Passes the current state to the list screen as JSON under the "state" extra.
            Intent presetListIntent = new Intent(this, PresetsActivity.class)
                    .putExtra("state", new Gson().toJson(deviceState));
            presetListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(presetListIntent);
            return;
        } else if ( presetButtons.contains( view ) && deviceState.presets != null ) {
            int preset = presetButtons.indexOf( view ) + 1;
            DeviceControls.preset(this, preset);

            deviceState.presets.current = preset;
            selected = deviceState.presets.current;
            // Redraws the buttons at once. This call runs before presetSetTime is updated, but
            // current already equals selected, so the tapped preset is highlighted either way.
            deviceUpdated(deviceState);

            presetSetTime = System.currentTimeMillis();

            CLogging.d(TAG, "Set preset " + preset + " : " + deviceState.presets.names[preset - 1]);

            Intent intent = new Intent(getBaseContext(), ConfirmationActivity.class);
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Preset Selected");
            startActivity(intent);
        }
    }
}
