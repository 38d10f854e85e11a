/*
 * Keeps one now-playing notification in step with device state broadcasts. onReceive decodes the
 * state JSON carried by an update broadcast and calls updateNotification, which builds compact and
 * expanded RemoteViews through buildViews and posts them under one fixed id. It skips posting when
 * a key made from title, summary, source, play state and art URL has not changed. AlbumArtLoader
 * fetches album art on a worker thread, swaps the cached bitmap and reposts while holding the
 * receiver's lock. A user dismissal stores a flag that makes onReceive return early for as long as
 * it stays set.
 */
package com.tellalin.soundtouch.nuremberg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.android.main.CGabboMainActivity;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.PlaybackController;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.tellalin.soundtouch.nuremberg.common.SourceType;
import com.google.gson.Gson;

public class DeviceNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = NuremIds.toNuremId("NotificationDeviceUpdateReceiver");
    /**
     * Lists the five actions onReceive branches on. DISMISS_ACTION and NOTIFICATION_CLICK_ACTION
     * are compile-time constants, so reading them here, before their declarations, still yields
     * their string values.
     */
    public static final IntentFilter updateIntentFilter = new IntentFilter() {
        {
            addAction("com.tellalin.soundtouch.UPDATE");
            addAction("com.tellalin.soundtouch.ART_UPDATE");
            addAction("com.tellalin.soundtouch.DISCONNECTED");
            addAction(DeviceNotificationReceiver.DISMISS_ACTION);
            addAction(DeviceNotificationReceiver.NOTIFICATION_CLICK_ACTION);
        }
    };
    private static final String DISMISS_ACTION = "com.tellalin.soundtouch.NOTIFICATION_DISMISS";
    private static final String NOTIFICATION_CLICK_ACTION = "com.tellalin.soundtouch.NOTIFICATION_CLICK";
    /**
     * The same id is used for notify and cancel, so each post replaces the previous card instead
     * of adding a new one.
     */
    private static final int NOW_PLAYING_NOTIFICATION_ID = 901;
    private Context context;
    private Notification notification;
    /**
     * Drawable id put on the play/pause button by buildViews; it stays 0 until the playback
     * listener calls showIcon.
     */
    private int playPauseIcon;
    /**
     * Key of the content that was last posted; null forces the next updateNotification call to
     * post.
     */
    private String lastNotificationKey;

    private PendingIntent dismissIntent;
    private PendingIntent playPauseIntent;
    private PendingIntent nextIntent;
    private PendingIntent prevIntent;

    /**
     * URL of the image held in artBitmap; only AlbumArtLoader sets it, and while it is null every
     * UPDATE broadcast starts a loader.
     */
    private String artUrl;
    private Bitmap artBitmap = null;

    /**
     * Last state decoded from an UPDATE broadcast; it is null until the first one arrives.
     */
    private DeviceState state;

    // handles play/pause button clicks
    private PlaybackController playbackListener = new PlaybackController() {
        @Override public void play() {
            context.startService(new Intent(context, DeviceControllerService.class)
                    .setAction("action_play"));
        }

        @Override public void pause() {
            context.startService(new Intent(context, DeviceControllerService.class)
                    .setAction("action_pause"));
        }

        @Override public void power() {
            // not used
        }

        // The icon is not part of the notification key, so the key is cleared here to force
        // updateNotification to repost with the new icon.
        @Override public void showIcon(int iconResId, boolean faded) {
            playPauseIcon = iconResId;
            lastNotificationKey = null;
            updateNotification();
        }
    };

    /**
     * Creates the PendingIntents and a base Notification once; updateNotification fills in its
     * views later and posts that same object again each time.
     */
    public DeviceNotificationReceiver(Context context) {
        this.context = context;

        SoundTouchLogger.logInfo(TAG, "an intent built to dismiss the notification");
        Intent dismissIntent = new Intent().setAction(DISMISS_ACTION);
        this.dismissIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);
        // Play/pause goes through a broadcast carrying button 2 so that onReceive can toggle it,
        // while next and prev start the controller service directly. The two service intents share
        // request code 0 but differ by action, so they stay separate PendingIntents.
        playPauseIntent = buildButtonIntent(2);
        nextIntent = PendingIntent.getService(context, 0,
                new Intent(context, DeviceControllerService.class).setAction("action_next"), 0);
        prevIntent = PendingIntent.getService(context, 0,
                new Intent(context, DeviceControllerService.class).setAction("action_prev"), 0);

        String channelId = "NOTIFICATION_CHANNEL_ID";
        // Notification channels exist only from API 26 onward, so older versions use the builder
        // without creating a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    "SoundTouch App Notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Notification Channel for Android Version > 8");

            notificationManager.createNotificationChannel(notificationChannel);
            channelId = notificationChannel.getId();

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.soundtouch);
        // A non-ongoing notification can be swiped away; the swipe fires the delete intent set
        // below, which brings DISMISS_ACTION back to onReceive.
        builder.setOngoing(false);
        Intent launchActivityIntent = new Intent(context, CGabboMainActivity.class);
        PendingIntent launchActivityPendingIntent = PendingIntent.getActivity(context, 0, launchActivityIntent, 0);
        builder.setContentIntent(launchActivityPendingIntent);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setDeleteIntent(this.dismissIntent);
        builder.setLocalOnly(true);
        notification = builder.build();
    }


    /**
     * Needs state and state.source to be non-null, which updateNotification checks first.
     * hiddenVisibility is GONE for the compact layout and INVISIBLE for the large one, so the
     * large layout keeps the space of the buttons it hides.
     */
    private RemoteViews buildViews(int layoutId, int hiddenVisibility) {
        RemoteViews result = new RemoteViews(context.getPackageName(), layoutId);
        bindArtWork(result);

        result.setTextViewText(R.id.title, state.getTitle());
        result.setTextViewText(R.id.summary, state.getSummary());
        result.setImageViewResource(R.id.sourceIcon, SourceType.fromName(state.source.id).getIcon());

        // For these source ids all three active buttons are hidden and their disabled versions are
        // shown, whatever the source's isPlayable flag says.
        if ("aux".equals(state.source.id) || "standby".equals(state.source.id)
                || "invalid_source".equals(state.source.id) || "update".equals(state.source.id)|| "local".equals(state.source.id)
                || "airplay".equals(state.source.id) || "criticalError".equals(state.source.id)) {
            // no playback control for these sources
            result.setViewVisibility(R.id.playPause, hiddenVisibility);
            result.setViewVisibility(R.id.playPauseDisabled, View.VISIBLE);
            result.setViewVisibility(R.id.next, hiddenVisibility);
            result.setViewVisibility(R.id.nextDisabled, View.VISIBLE);
            result.setViewVisibility(R.id.prev, hiddenVisibility);
            result.setViewVisibility(R.id.prevDisable, View.VISIBLE);
        } else {
            if (!state.source.isPlayable) {
                result.setViewVisibility(R.id.playPause, hiddenVisibility);
                result.setViewVisibility(R.id.playPauseDisabled, View.VISIBLE);
                result.setViewVisibility(R.id.prev, hiddenVisibility);
                result.setViewVisibility(R.id.prevDisable, View.VISIBLE);
                result.setViewVisibility(R.id.next, hiddenVisibility);
                result.setViewVisibility(R.id.nextDisabled, View.VISIBLE);
            } else {
                result.setViewVisibility(R.id.playPause, View.VISIBLE);
                result.setViewVisibility(R.id.playPauseDisabled, View.GONE);

                if (state.source.prevEnabled) {
                    result.setViewVisibility(R.id.prev, View.VISIBLE);
                    result.setViewVisibility(R.id.prevDisable, View.GONE);
                } else {
                    result.setViewVisibility(R.id.prev, hiddenVisibility);
                    result.setViewVisibility(R.id.prevDisable, View.VISIBLE);
                }
                if (state.source.nextEnabled) {
                    result.setViewVisibility(R.id.next, View.VISIBLE);
                    result.setViewVisibility(R.id.nextDisabled, View.GONE);
                } else {
                    result.setViewVisibility(R.id.next, hiddenVisibility);
                    result.setViewVisibility(R.id.nextDisabled, View.VISIBLE);
                }


                // Each call creates new RemoteViews, so while the device is buffering the buttons
                // are visible but have no click intents and no play/pause icon, and taps on them
                // do nothing until the next rebuild.
                if (!state.isBuffering()) {
                    result.setImageViewResource(R.id.playPause, playPauseIcon);
                    result.setOnClickPendingIntent(R.id.playPause, playPauseIntent);
                    if (state.source.prevEnabled) {
                        result.setOnClickPendingIntent(R.id.prev, prevIntent);
                    }
                    if (state.source.nextEnabled) {
                        result.setOnClickPendingIntent(R.id.next, nextIntent);
                    }
                }
            }
        }


        return result;
    }

    /**
     * The button number goes in the "button" extra that onReceive reads; 2 selects play/pause.
     */
    private PendingIntent buildButtonIntent(int button) {
        return PendingIntent.getBroadcast(context, 0, new Intent()
                .setAction(NOTIFICATION_CLICK_ACTION)
                .putExtra("button", button), 0);
    }

    /**
     * The cached bitmap is used only when the current art URL is non-empty, equals artUrl and the
     * bitmap has not been recycled. When a new track reports a URL that differs from artUrl, the
     * source's fallback icon is shown until AlbumArtLoader catches up.
     */
    private void bindArtWork(RemoteViews result) {
        if (state.nowPlaying.art != null && !state.nowPlaying.art.isEmpty() && state.nowPlaying.art.equals(artUrl)) {
            if (artBitmap != null && !artBitmap.isRecycled()) {
                result.setImageViewBitmap(R.id.contentArtWork, artBitmap);
                return; // return, because there is the art for the current url
            }
        }

        // reset the art work to the default artwork, because we have either no URL to the album-artwork or the
        // artURL is not valid anymore, because there is a new content playing
        DeviceState.SourceInfo source = state.source;
        if (source.isPlayable) {
            result.setImageViewResource(R.id.contentArtWork, SourceType.fromName(source.id).getAltIcon());
        } else {
            result.setImageViewResource(R.id.contentArtWork, R.drawable.soundtouch);
        }
    }

    /**
     * With title "Song", summary "Artist", source "aux", play state "PLAY_STATE" and no art yet,
     * this gives "Song.Artist.aux.PLAY_STATE.null". Fields outside the key, such as prevEnabled,
     * do not trigger a repost by themselves.
     */
    private String buildNotificationKey() {
        return String.format("%s.%s.%s.%s.%s", state.getTitle(), state.getSummary(), state.source.id,state.nowPlaying.playState, artUrl);
    }

    // rebuilds and posts the notification when the shown content changed
    private synchronized void updateNotification() {
        if (state == null || state.source == null) {
            SoundTouchLogger.logInfo(TAG, "should be hiding the notification card NDUR");
            hideNotification();
            return;
        }

        SoundTouchLogger.logVerbose("XYZ TEST", "updateNotification= " + state.source.name);
        String key = buildNotificationKey();
        if (lastNotificationKey != null && key.equals(lastNotificationKey)) {
            return; // no need to update
        }
        lastNotificationKey = key;

        // Create new remote view. We need to construct a new view to ensure the notification is updated
        notification.contentView = buildViews(R.layout.notification, View.GONE);
        // The expanded view is only set on versions above API 16.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            SoundTouchLogger.logVerbose(TAG, "adding bigContentView");
            notification.bigContentView = buildViews(R.layout.notification_large, View.INVISIBLE);
        }
        try {
            // Reposting under the fixed id replaces the card that is already shown.
            NotificationManagerCompat.from(context).notify(NOW_PLAYING_NOTIFICATION_ID, notification);
        } catch (Exception ignored) {
            // failures while posting the notification are ignored
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public int getNotificationId() {
        return NOW_PLAYING_NOTIFICATION_ID;
    }

    /**
     * Clearing the key makes the next update post again, even if the content has not changed.
     */
    public void hideNotification() {
        SoundTouchLogger.logInfo(TAG, "hides the notification");
        lastNotificationKey = null;
        NotificationManagerCompat.from(context).cancel(NOW_PLAYING_NOTIFICATION_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        SoundTouchLogger.logVerbose(TAG, "onReceive " + action);
        SharedPreferences prefs = context.getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
        SoundTouchLogger.logInfo(TAG, "showing notification card");
        // The flag becomes true when the user dismisses the card. While it stays true, every
        // action is ignored, including DISCONNECTED and button clicks.
        if (prefs.getBoolean("notification", false)) {
            return;
        }
        SoundTouchLogger.logInfo(TAG, "updating notification");
        // The bare "notification" action is not in updateIntentFilter, so it only arrives when it
        // is sent to this receiver in some other way.
        if ("com.tellalin.soundtouch.UPDATE".equals(action) || "notification".equals(action)) {
            String stateJson = intent.getStringExtra("state");
            // If the "state" extra is missing, Gson returns null for the null string, and
            // updateNotification then hides the card.
            state = new Gson().fromJson(stateJson, DeviceState.class);
            playbackListener.setState(state);

            updateNotification();

            // Art is fetched here only until artUrl is first set; after that, new art arrives
            // through ART_UPDATE broadcasts.
            if(artUrl == null) {
                SoundTouchLogger.logInfo(TAG, "art is null, check for update");

                new AlbumArtLoader().execute((Void) null);
            }

        } else if (action.equals("com.tellalin.soundtouch.ART_UPDATE")) {
           SoundTouchLogger.logInfo(TAG, "art update");

           new AlbumArtLoader().execute((Void) null);
       }else if (action.equals("com.tellalin.soundtouch.DISCONNECTED")) {
           SoundTouchLogger.logInfo(TAG, "hiding notification");
           hideNotification();
       }else if (action.equals(DISMISS_ACTION)) {
            SoundTouchLogger.logInfo(TAG, "dismissing notification");
            hideNotification();
            // commit writes synchronously, so the flag is stored before the next broadcast is
            // handled.
            prefs.edit().putBoolean("notification", true).commit();
        } else if (action.equals(NOTIFICATION_CLICK_ACTION)) {
            // A missing extra gives -1, which matches none of the branches below, so nothing
            // happens.
            int button = intent.getIntExtra("button", -1);
            if (button == 2) {
                // toggle play/pause
                this.playbackListener.togglePlayPause();
            } else if (button == 1) {
                // send the next intent
                context.startService(new Intent(context, DeviceControllerService.class).setAction("action_next"));
            } else if (button == 0) {
                // send the prev intent
                context.startService(new Intent(context, DeviceControllerService.class).setAction("action_prev"));
            }
        }
    }

    /**
     * This loads the album art in an AsyncTask and updates the notification
     */
    class AlbumArtLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on the AsyncTask worker thread. A null URL leaves artUrl and the cached bitmap as
         * they were.
         */
        @Override
        public Void doInBackground(Void... voids) {
            String newUrl = AlbumArtUpdateReceiver.getArtUrl(context);
            if (newUrl == null) {
                return null;
            }
            // Takes the same monitor as updateNotification, so the URL and bitmap change together
            // and no rebuild can read half of the swap.
            synchronized (DeviceNotificationReceiver.this) {
                artUrl = newUrl;
                final Bitmap oldArt = artBitmap;
                artBitmap = AlbumArtUpdateReceiver.getArtBitmap(context);
                SoundTouchLogger.logInfo(TAG, "loaded new art");

                // The views are rebuilt with the new bitmap before the old one is recycled, so the
                // views posted here never point at the recycled bitmap.
                updateNotification();
                // The old bitmap is recycled only when a different object replaced it, so a bitmap
                // returned twice stays usable.
                if (oldArt != null && oldArt != artBitmap) {
                   oldArt.recycle();
                }
            }
            return null;
        }
    }
}
