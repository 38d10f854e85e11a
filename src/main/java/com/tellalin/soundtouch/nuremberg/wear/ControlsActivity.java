/*
 * Drives a watch screen of five round buttons for volume up and down, next, previous and
 * play/pause, sending each press through DeviceControls. Views are looked up only after the
 * WatchViewStub inflates its layout, so deviceUpdated records each state but changes nothing on
 * screen until layout is set. Volume presses accumulate in targetVolume, which starts from the
 * last reported volume and is clamped to 0–100. Each press shows the volume bar and restarts a
 * one-second Timer task, which fades the bar out and then resets targetVolume to -1. Play/pause
 * handling is delegated to a PlayButtonController whose setIcon restyles the button.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.CLogging;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.nuremberg.common.PlayButtonController;

import java.util.Timer;
import java.util.TimerTask;

public class ControlsActivity extends NurembergWearActivity implements View.OnClickListener{
    private static final String TAG = ControlsActivity.class.getSimpleName();
    private static final long FADE_TIME_MS = 1000;
    private WatchViewStub stub;
    private View layout;
    private CircleButton volumeUp;
    private CircleButton volumeDown;
    private CircleButton next;
    private CircleButton prev;
    private CircleButton playPause;
    private ProgressBar volumeBar;
    private DeviceState state;
    /**
     * Anonymous controller that draws its icon on playPause; a disabled button gets a translucent
     * white first color (alpha 0x44) and a fully transparent second color, an enabled one opaque
     * white and opaque black.
     */
    private PlayButtonController playController = new WearPlayButtonController(this) {
        @Override
        public void setIcon(int resId, boolean disabled) {
            playPause.setIconResource(resId);
            playPause.setEnabled(!disabled);
            if(disabled) {
                playPause.setColors(0x44FFFFFF, 0x00000000);
            } else {
                playPause.setColors(0xFFFFFFFF, 0xFF000000);
            }
        }
    };
    private int volume = 0;
    /**
     * -1 means no volume change is in progress; otherwise it holds the last requested level, so
     * rapid presses step from it rather than from the reported volume, which may lag behind.
     */
    private int targetVolume = -1;
    /**
     * Each press moves the volume by 5 on the 0–100 scale, e.g. from 42 to 47.
     */
    private static final int VOLUME_STEP = 5;
    /**
     * Cleared once the reported play state equals it.
     */
    private String expectedState;
    private Timer mTimer;
    private HideVolumeTask hideTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controls);
        stub = findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // Created here, together with the click wiring, so any button press that reaches
                // changeVolume finds the Timer already built.
                mTimer = new Timer();
                layout = findViewById(R.id.box);
                volumeUp = findViewById(R.id.volumeUp);
                volumeDown = findViewById(R.id.volumeDown);
                next = findViewById(R.id.next);
                prev = findViewById(R.id.back);
                playPause = findViewById(R.id.playPause);
                volumeBar = findViewById(R.id.progressBar);
                volumeUp.setIconResource(R.drawable.ic_volume_up).setOnClickListener(ControlsActivity.this);
                volumeDown.setIconResource(R.drawable.ic_volume_down).setOnClickListener(ControlsActivity.this);
                next.setIconResource(R.drawable.ic_skip_next).setOnClickListener(ControlsActivity.this);
                prev.setIconResource(R.drawable.ic_skip_previous).setOnClickListener(ControlsActivity.this);
                playPause.setIconResource(R.drawable.ic_play).setOnClickListener(ControlsActivity.this);
                // Tints the bar's progress drawable white; the bar stays hidden until a volume
                // press, and max 100 matches the clamping in changeVolume.
                volumeBar.getProgressDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                volumeBar.setVisibility(View.INVISIBLE);
                volumeBar.setMax(100);
                // Calls the inherited updateDevice now that the views exist, because deviceUpdated
                // returns early while layout is null.
                updateDevice();
            }
        });
        CLogging.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mTimer is null if the layout never inflated; cancelling drops any pending fade task.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void deviceUpdated(DeviceState state) {
        this.state = state;
        if (state != null){
            if(state.nowPlaying.playState != null) {
                // equals against a null expectedState is simply false, so this only clears an
                // expectation that was set.
                if (state.nowPlaying.playState.equals(expectedState)) {
                    expectedState = null;
                }
            }

            if (layout == null || this.state == null) {
                return;
            }
            // Stores the reported volume as the base for the next sequence of presses;
            // targetVolume is left alone, so a sequence in progress keeps stepping from its own
            // value.
            volume = state.device.volume;
            next.setEnabled(state.source.nextEnabled);
            prev.setEnabled(state.source.prevEnabled);

            // Unavailable skip buttons are dimmed to a quarter opacity as well as disabled.
            if(state.source.nextEnabled){
                next.setAlpha(1.0f);
            } else {
                next.setAlpha(0.25f);
            }

            if(state.source.prevEnabled){
                prev.setAlpha(1.0f);
            } else {
                prev.setAlpha(0.25f);
            }

            playController.deviceUpdated(state);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == volumeUp){
            // The first press of a sequence seeds from the reported volume; e.g. with volume 42,
            // two quick up presses request 47 and then 52.
            if(targetVolume == -1) {
                targetVolume = volume;
            }
            changeVolume(targetVolume + VOLUME_STEP);
        } else if(v == volumeDown){
            if(targetVolume == -1) {
                targetVolume = volume;
            }
            changeVolume(targetVolume - VOLUME_STEP);
        } else if(v == next) {
            DeviceControls.next(this);
        } else if(v == prev) {
            DeviceControls.prev(this);
        } else if(v == playPause) {
            playController.onClick();
        }
    }

    private void changeVolume(int target) {
        // Clamps to 0–100, e.g. 98 + 5 becomes 100 and 3 - 5 becomes 0; the clamped value is what
        // is shown and sent.
        targetVolume = Math.min(100, Math.max(0, target));
        // Fades in from the bar's current alpha, so a press during a fade-out reverses it
        // smoothly; fill-after holds the bar at full opacity.
        AlphaAnimation inAnim = new AlphaAnimation(volumeBar.getAlpha(), 1);
        inAnim.setDuration(250);
        inAnim.setFillAfter(true);
        volumeBar.setProgress(targetVolume);
        volumeBar.setVisibility(View.VISIBLE);
        volumeBar.startAnimation(inAnim);

        // Cancelling the earlier task and scheduling a new one makes the bar hide FADE_TIME_MS
        // after the last press, not the first.
        if(hideTask != null) {
            hideTask.cancel();
        }

        hideTask = new HideVolumeTask();
        mTimer.schedule(hideTask, FADE_TIME_MS);

        // Sent on every press, not only at the end of a sequence.
        DeviceControls.volume(this, targetVolume);
    }


    /**
     * Runs on the Timer thread, so all view work is posted to the UI thread.
     */
    class HideVolumeTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation outAnim = new AlphaAnimation(volumeBar.getAlpha(), 0);
                    outAnim.setDuration(250);
                    outAnim.setFillAfter(true);
                    outAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Only after the fade completes does the next press seed again from
                            // the reported volume.
                            targetVolume = -1;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    volumeBar.startAnimation(outAnim);
                }
            });
        }
    }
}
