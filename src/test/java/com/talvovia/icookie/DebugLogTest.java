/*
 * Checks that SplashActivity's token log line reaches icookie.log in the external cache directory
 * only once Enable_Log is set and the application's onCreate has run again.
 */
package com.talvovia.icookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talvovia.icookie.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class DebugLogTest extends AppTestBase {

    @Test
    public void enableLogAppendsLinesToIcookieLog() throws Exception {
        File log = new File(app.getExternalCacheDir(), "icookie.log");
        Robolectric.buildActivity(SplashActivity.class).setup(); // logs the instance token
        assertFalse(log.exists());

        // The app starts again with the preference on.
        new PrefsHelper(app).setBoolean("Enable_Log", true);
        // Runs the application's onCreate again, so it starts with the preference already set.
        app.onCreate();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(SplashActivity.class).setup();

        long tokenLines = Files.readAllLines(log.toPath()).stream()
                .filter(line -> line.contains(" - InstanceID token: ")).count();
        // One token line for each splash started after logging was turned on; the first splash
        // wrote none.
        assertEquals(2, tokenLines);
    }
}
