/*
 * Checks the app's log file and the sendLogs command at logging levels 0, 3 and 5. Each test
 * stores the level in the GABBO_PREF preferences, launches the app with external storage mounted
 * and sends one page log message. phoneLog reads SoundTouchLog-Phone.txt from the SoundTouchLogs
 * folder. sendLogs follows the chooser intent to the zip attached to the mail and lists the zip's
 * entries.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Log folder under the app's external files directory.
     */
    private final File logs = new File(context.getExternalFilesDir(null), "SoundTouchLogs");
    private AppStart app;

    private void launchWithLevel(String level) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes synchronously, so the level is stored before the app launches and reads
        // it.
        context.getSharedPreferences("GABBO_PREF", 0).edit().putString("loggingLevel", level).commit();
        app = AppStart.launch();
        app.htmlReady();
        app.send("{\"method\":\"log\",\"params\":{\"msg\":\"page says hi\"},\"id\":null}");
    }

    private String phoneLog() throws Exception {
        return new String(Files.readAllBytes(new File(logs, "SoundTouchLog-Phone.txt").toPath()));
    }

    /** sendLogs as the page sends it; returns the names in the zip the mail chooser was given. */
    private List<String> sendLogs() throws Exception {
        app.send("{\"method\":\"sendLogs\",\"params\":null,\"id\":null}");
        // The chooser wraps an ACTION_SEND intent whose EXTRA_STREAM Uri has a path that is opened
        // directly as a zip.
        Intent chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        List<String> names = new ArrayList<>();
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void loggingLevelWritesTheLogFileAndSendLogsMailsItZipped() throws Exception {
        launchWithLevel("3");
        assertTrue(phoneLog().contains("APPLICATION INFO"));
        // At level 3 the application info is written but the page's log message is not; at level 5
        // the message is written too, with a GBO-LOGWEB: prefix.
        assertFalse(phoneLog().contains("GBO-LOGWEB: page says hi"));
        assertEquals(List.of("SoundTouchLog-Phone.txt"), sendLogs());
    }

    @Test
    public void levelFiveWritesThePageLogAndAnEarlierZipIsNotZippedAgain() throws Exception {
        launchWithLevel("5");
        assertTrue(phoneLog().contains("GBO-LOGWEB: page says hi"));
        sendLogs();
        // The second zip holds only the phone log, not the zip made by the first call.
        assertEquals(List.of("SoundTouchLog-Phone.txt"), sendLogs());
    }

    @Test
    public void levelZeroWritesNoLogsAndSendLogsOpensNothing() throws Exception {
        launchWithLevel("0");
        // Level 0 creates no log folder, and sendLogs then starts no activity.
        assertFalse(logs.exists());
        app.send("{\"method\":\"sendLogs\",\"params\":null,\"id\":null}");
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
