/*
 * Shows the device's presets as a scrolling list and sends the tapped preset to the device. Each
 * device state update copies the preset names into the adapter, after replacing blank names with
 * their source name, and marks the current preset. Tapping a named preset that is not already
 * playing sends the preset command and shows a success confirmation. The activity then closes,
 * either one second later or on its next resume.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;
import android.view.View;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;

public class PresetsActivity extends NurembergWearActivity {

    private WearableListView listView;
    private PresetListAdapter adapter;
    private View layout;
    /**
     * Set once a preset command has been sent, so that coming back from the confirmation screen
     * closes this list.
     */
    private boolean presetSet = false;

    private DeviceState mState;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preset);

        layout = findViewById(R.id.box);

        updateDevice();

        listView = findViewById(R.id.list);
        // The adapter is given the translated "not set" text, and mState must already hold a state
        // at this point.
        adapter = new PresetListAdapter(this, mState.translations.trans_NotSet);
        listView.setAdapter(adapter);

        final Handler handler = new Handler();
        final Activity activity = this;

        listView.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder v) {
                PresetListAdapter.PresetViewHolder preset = ( PresetListAdapter.PresetViewHolder ) v;
                // Preset numbers are 1-based, so preset 1 reads names[0].
                final int presetNum = preset.presetNum;

                // Taps do nothing if no presets are known, if the slot is unset (null name) or if
                // the preset is already playing.
                if ( mState.presets != null && mState.presets.names[presetNum-1] != null)
                    if ( presetNum != mState.presets.current ) {
                        DeviceControls.preset(getBaseContext(), presetNum);
                        presetSet = true;

                        Intent intent = new Intent(getBaseContext(), ConfirmationActivity.class);
                        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Preset Selected");
                        startActivity(intent);

                        // Closes the list one second after the confirmation starts, even if
                        // onResume never runs.
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.finish();
                                    }
                                }, 1000);
                    }
            }

            @Override
            public void onTopEmptyRegionClick() {
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( presetSet ) {
            presetSet = false;
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void deviceUpdated(DeviceState state)
    {
        mState = state;

        // The adapter is null until onCreate creates it, so an update that arrives earlier only
        // stores the state.
        if ( mState == null || mState.presets == null || adapter == null )
            return;

        parseBlankPresets();

        adapter.mPresetNames = mState.presets.names;
        adapter.setSelected(mState.presets.current);
        adapter.notifyDataSetChanged();
    }

    // Presets with an empty name are shown under their source name instead
    private void parseBlankPresets()
    {
        for ( int i=0; i < mState.presets.names.length; i++ ) {
            // Null names mean an unset slot and stay null. For example, names[2] = "" becomes
            // contentItems[2].source. This assumes contentItems runs parallel to names.
            if ( mState.presets.names[i] != null && mState.presets.names[i].isEmpty() ) {
                mState.presets.names[i] = mState.presets.contentItems[i].source;
            }
        }
    }
}
