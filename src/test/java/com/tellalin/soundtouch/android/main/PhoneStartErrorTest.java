/*
 * Runs the main activity under an application whose asset manager is empty, so the web UI archive
 * cannot be found. The test waits up to 10 s for a dialog, then checks that its title is the
 * error_file_not_found string. Clicking the positive button must leave the activity finishing.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import com.tellalin.soundtouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneStartErrorTest.NoWebUiApplication.class)
public class PhoneStartErrorTest {

    /** The app with an asset manager that holds no html.zip. */
    public static class NoWebUiApplication extends GabboApplication {
        @Override
        public AssetManager getAssets() {
            try {
                // The no-argument constructor, called by reflection, yields an asset manager with
                // no assets; any reflection failure becomes an AssertionError so the test fails at
                // once.
                return AssetManager.class.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void missingWebUiShowsTheErrorDialogAndOkExits() throws Exception {
        // Binds the service before the activity is built, as the host does.
        AppStart.bindServiceAsTheHostDoes();
        ActivityController<CGabboMainActivity> controller = Robolectric.buildActivity(CGabboMainActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        // Runs the main looper in 20 ms steps until a dialog appears or the 10 s deadline passes;
        // if none appears, the title check below fails.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.error_file_not_found), shadowOf(dialog).getTitle().toString());

        // The positive button is the dialog's OK button, which must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(controller.get().isFinishing());
    }
}
