/*
 * Turns a spoken phrase such as "play preset two" into a preset command. If WearListenerService
 * has no device state, a failure confirmation is shown and the activity finishes. Otherwise speech
 * recognition starts, and its top result is searched for "prese" followed by a word in
 * PRESET_TOKENS. The chosen preset is checked against the stored state and a success or failure
 * confirmation is shown. The preset command itself is sent in onResume, after the confirmation has
 * finished and this activity resumes, and then the activity closes.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.CLogging;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceCommandActivity extends Activity
{
    private static final String TAG = VoiceCommandActivity.class.getSimpleName();

    private static final int    REQUEST_SPEECH = 0;

    /**
     * Matched as a substring, so "preset" and "presets" both match.
     */
    private static final String COMMAND_PRESET = "prese";

    // Spoken words (including common mis-hearings) mapped to preset numbers
    private static final Map<String, Integer> PRESET_TOKENS = new HashMap< String, Integer > () {{
        put("1", 1); put("one", 1); put("won", 1);
        put("2", 2); put("to", 2); put("too", 2); put("two", 2);
        put("3", 3); put("three", 3); put("tree", 3);
        put("4", 4); put("for", 4); put("four", 4);
        put("5", 5); put("five", 5);
        put("6", 6); put("sax", 6); put("sex", 6); put("six", 6); put("sox", 6); put("sux", 6); put("sick", 6);
    }};

    /**
     * Set by each confirmation so that the next onResume closes the activity.
     */
    private boolean		finish = false;
    /**
     * -1 means no preset was accepted, so nothing is sent on resume.
     */
    private int		    presetSelection = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if ( WearListenerService.getState( this ) == null ) {
            showConfirm( false, "SoundTouch not available" );
            finish = true;
            return;
        }

        DeviceControls.visible( this );

        setContentView(R.layout.activity_voice_command);

        Intent speechIntent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
        speechIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
        speechIntent.putExtra( RecognizerIntent.EXTRA_PROMPT, "Play preset 1-6" );
        startActivityForResult( speechIntent, REQUEST_SPEECH );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( finish ) {
            // Only a successful playPreset sets presetSelection, so failure confirmations close
            // the activity without sending anything.
            if ( presetSelection != -1 )
                DeviceControls.preset( this, presetSelection );

            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Control stays visible if the main card or the quick presets screen is still showing.
        if ( !MainCardActivity.isVisible && !QuickPresetsActivity.isVisible )
            DeviceControls.hidden( this );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        boolean found = false;

        CLogging.d( TAG, "onActivityResult " + requestCode + ", " + resultCode );

        // A cancelled or failed recognition closes the activity without a message.
        if ( requestCode == REQUEST_SPEECH && resultCode == RESULT_OK ) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS );
            String command = results.get( 0 ).toLowerCase();
            CLogging.d( TAG, command );
            // the first whole word after "preset" that names a preset
            String[] words = command.substring( Math.max( command.indexOf( COMMAND_PRESET ), 0 ) ).split( "\\W+" );
            for ( String token : words ) {
                if ( command.contains( COMMAND_PRESET ) && PRESET_TOKENS.containsKey( token ) ) {
                    found = true;
                    playPreset( PRESET_TOKENS.get( token ) );
                    break;
                }
            }

            if ( !found ) {
                showConfirm( false, "Command not recognized" );
            }
        } else {
            finish();
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    private void playPreset( int preset )
    {
        CLogging.d( TAG, "playPreset " + preset );

        DeviceState state = WearListenerService.getState( this );
        // A preset with no names list or a null name in its slot is reported as not available.
        if ( state.presets == null || state.presets.names[preset - 1] == null ) {
            showConfirm( false, "Preset " + preset + " Not Available" );
        } else {
            presetSelection = preset;
            showConfirm( true, String.format("Preset " + preset + " selected") );
        }
    }

    private void showConfirm( boolean success, String msg )
    {
        CLogging.d( TAG, String.format( "showConfirm %s, \"%s\"", success, msg ) );

        Intent intent = new Intent( this, ConfirmationActivity.class );
        intent.putExtra( ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                success ? ConfirmationActivity.SUCCESS_ANIMATION : ConfirmationActivity.FAILURE_ANIMATION );
        intent.putExtra( ConfirmationActivity.EXTRA_MESSAGE, msg );
        // Setting finish here means whichever confirmation is shown, the activity closes when it
        // resumes.
        finish = true;
        startActivity( intent );
    }
}
