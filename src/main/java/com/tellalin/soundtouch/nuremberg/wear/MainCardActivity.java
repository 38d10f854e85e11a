/*
 * Shows the now-playing card: title and summary as marquee text, a play/pause/power icon driven by
 * a PlayButtonController, and a background chosen from album art, a logo or source-specific
 * images. A tap anywhere on the content area goes to the controller. Views exist only after the
 * WatchViewStub inflates, and isInflated keeps deviceUpdated from touching them before then. Album
 * art comes from preferences holding the URL and file name of a saved image; it is decoded from
 * the artwork folder only when that URL matches the playing item's art and differs from lastArt.
 * This card's static isVisible flag, together with QuickPresetsActivity's, decides whether leaving
 * reports the watch UI as hidden.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.CLogging;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.nuremberg.common.PlayButtonController;

import java.io.File;

public class MainCardActivity extends NurembergWearActivity {
    private static final String TAG = MainCardActivity.class.getSimpleName();
    private WatchViewStub stub;
    private ImageView logoImageView;
    private View mainLayout;
    private View contentLayout;
    private TextView titleView;
    private TextView summaryView;
    private ImageView playPausePowerIcon;
    /**
     * URL of the art currently used as background, or null when the logo or a source image is
     * shown; compared against the saved URL to skip decoding again.
     */
    private String lastArt = null;
    /**
     * Static so other screens can read whether this card is in the foreground; true from onResume
     * until onPause.
     */
    public static boolean isVisible;
    private DeviceState state;
    private boolean isInflated = false;
    private static final String MOTO_360_MODEL = "Moto 360";
    private static final String FOSSIL_Q_FOUNDER_MODEL = "Q Founder";
    private SharedPreferences prefs;

    private PlayButtonController playButtonController = new WearPlayButtonController(this) {
        @Override
        public void setIcon(int resId, boolean disabled) {
            // Disabled icons are tinted light grey, enabled ones black.
            playPausePowerIcon.setImageResource(resId);
            playPausePowerIcon.setColorFilter(disabled ? 0xFFCCCCCC : 0xFF000000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long sTime = System.currentTimeMillis();
        setContentView(R.layout.activity_main_card);
        stub = findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mainLayout = findViewById(R.id.layout);
                contentLayout = findViewById(R.id.contentLayout);
                logoImageView = findViewById(R.id.albumImage);
                titleView = findViewById(R.id.title);
                summaryView = findViewById(R.id.summary);
                playPausePowerIcon = findViewById(R.id.playPausePower);
                // For two watch models matched by Build.MODEL, ignoring case, the icon gets a
                // 30-pixel bottom margin (setMargins takes pixels).
                if ((MOTO_360_MODEL.equalsIgnoreCase(Build.MODEL)) ||
                        (FOSSIL_Q_FOUNDER_MODEL.equalsIgnoreCase(Build.MODEL))) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                            playPausePowerIcon.getLayoutParams();
                    params.setMargins(0, 0, 0, 30);
                    playPausePowerIcon.setLayoutParams(params);
                }
                // The whole content area acts as the play button.
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playButtonController.onClick();
                    }
                });
                isInflated = true;
                // Calls the inherited updateDevice after isInflated is set, so the views can now
                // be filled.
                updateDevice();
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CLogging.d(TAG, "onCreate " + (System.currentTimeMillis()-sTime) + "ms");
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Reports the card as shown on every resume.
        DeviceControls.visible(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;

        // Skips the hidden message while QuickPresetsActivity reports itself visible, so switching
        // between the two screens is not reported as leaving.
        if(!QuickPresetsActivity.isVisible){
            DeviceControls.hidden(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLogging.d(TAG, "onDestroy");
    }

    @Override
    public void deviceUpdated(DeviceState state) {
        this.state = state;
        if (state != null && isInflated) {
            // Constant true, so both marquee blocks always run.
            final boolean enableMarquee = true;
            titleView.setText(state.getTitle());
            if(enableMarquee) {
                titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // Marquee scrolling needs a single line and a selected view; it repeats twice and
                // then stops.
                titleView.setSingleLine(true);
                titleView.setMarqueeRepeatLimit(2);
                titleView.setSelected(true);
            }
            summaryView.setText(state.getSummary());
            if(enableMarquee) {
                summaryView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                summaryView.setSingleLine(true);
                summaryView.setMarqueeRepeatLimit(2);
                summaryView.setSelected(true);
            }
            playButtonController.deviceUpdated(state);



            CLogging.d(TAG, "update; Title:" + state.getTitle() + ", Summary: " + state.getSummary() +
                    ", State:" + state.nowPlaying.playState);

            String artUrl = getSavedArtUrl();
            String artFile = getSavedArtFile();

            boolean artChanged;
            // Cases: lastArt null with a saved URL counts as changed, both null as unchanged;
            // otherwise a string comparison, where a null saved URL after a non-null lastArt
            // counts as changed.
            if (lastArt == null){
                artChanged = artUrl != null;
            } else {
                artChanged = !lastArt.equals(artUrl);
            }

            CLogging.d(TAG, "artChanged: " + artChanged + ", LastArt:" + lastArt +", artUrl:" + artUrl+ ", state.nowPlaying.art:" +state.nowPlaying.art);
            if (artChanged) {
                Bitmap art = null;
                // Decodes only when the saved image belongs to the current item; the decoded
                // bitmap serves only to confirm the file is readable, and the background is then
                // loaded again from the same path.
                if (state.nowPlaying.art != null && state.nowPlaying.art.equals((artUrl))) {
                    try {
                        art = BitmapFactory.decodeFile(new File(WearListenerService.getArtWorkFolder(this), artFile).getAbsolutePath());
                    } catch (Exception e){
                        CLogging.e(TAG,"Error Decoding File");
                    }
                }
                if (art != null) {
                    CLogging.d(TAG, "Art Is available Show the Album Art");
                    mainLayout.setBackground(Drawable.createFromPath(new File(WearListenerService.getArtWorkFolder(this), artFile).getAbsolutePath()));
                    logoImageView.setVisibility(View.INVISIBLE);
                    lastArt = artUrl;
                } else {
                    CLogging.d(TAG, "Art Is NOT available Show the WingNote");
                    mainLayout.setBackgroundColor(Color.BLACK);
                    logoImageView.setVisibility(View.VISIBLE);
                    // With lastArt reset to null, a later update that has a saved URL counts as
                    // changed and retries the decode.
                    lastArt = null;
                }
            }

            // Runs after the art logic, so a non-playable source replaces any art just set.
            if (state.source.isPlayable == false){
                CLogging.d(TAG, "Not PlayAble state Show the WingNote");
                mainLayout.setBackgroundColor(Color.BLACK);
                logoImageView.setVisibility(View.VISIBLE);
                lastArt = null;
            }

            // Bluetooth and aux sources replace everything above with a fixed image; clearing
            // lastArt makes the saved art count as changed again once the source switches back.
            if (state.source.id != null){
                CLogging.d(TAG, "Display bluetooth/aux_image backgrounds");
                if (state.source.id.equals("bluetooth")){
                    mainLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bluetooth, null));
                    logoImageView.setVisibility(View.INVISIBLE);
                    lastArt = null;
                }
                else if (state.source.id.equals("aux")){
                    mainLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.aux_image, null));
                    logoImageView.setVisibility(View.INVISIBLE);
                    lastArt = null;
                }
            }
        }
    }

    /**
     * Returns null when no art has been saved.
     */
    private String getSavedArtUrl() {
        return prefs.getString("artUrl",null);
    }

    private String getSavedArtFile() {
        return prefs.getString("artFile",null);
    }

}
