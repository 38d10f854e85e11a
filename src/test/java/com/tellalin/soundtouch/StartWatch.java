package com.tellalin.soundtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.tellalin.soundtouch.nuremberg.wear.MainCardActivity;
import com.tellalin.soundtouch.nuremberg.wear.WearHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch start command (see README): Play services' part is played by the test, which delivers
 * the speaker state to WearListenerService; then the main card is opened and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWatch {

    @Test
    public void start() {
        // The state is delivered first so it is stored before the card opens. Any notifications it
        // raised are printed below.
        WearHost.deliver("/device", WearHost.STATE);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Watch notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }

        // setup() runs create, start and resume, so onResume reads the state just stored.
        MainCardActivity card = Robolectric.buildActivity(MainCardActivity.class).setup().get();
        System.out.println("MainCardActivity: " + ((TextView) card.findViewById(R.id.title)).getText()
                + " / " + ((TextView) card.findViewById(R.id.summary)).getText());
    }
}
