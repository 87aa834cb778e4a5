/*
 * Checks which screen SplashActivity opens after its 1.5 s delay and that it starts CookieService.
 * The state it decides from is the intro flag in preferences and the stored cookies. The first
 * test reads the started activity and the started service from the splash's shadow. The second
 * test changes the stored state step by step and builds a new splash through nextScreen after each
 * change.
 */
package com.talvovia.icookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talvovia.icookie.activity.CookieRegisterActivity;
import com.talvovia.icookie.activity.IntroActivity;
import com.talvovia.icookie.activity.MainActivity;
import com.talvovia.icookie.activity.SplashActivity;
import com.talvovia.icookie.service.CookieService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunOpensIntroAndStartsService() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper's clock by 1.5 s runs what the splash posted with that delay,
        // before the started intents are read.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        // The shadow keeps started services apart from started activities, so reading the activity
        // first does not use up the service intent.
        Intent service = shadowOf(splash).getNextStartedService();
        assertEquals(CookieService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void afterIntroOpensRegistrationThenMainOnceACookieIsStored() {
        // The flag is written through PrefsHelper so the next splash built reads it; with no
        // cookie added yet here, the splash picks registration.
        new PrefsHelper(app).setBoolean("Extra_Show_Intro", true);
        assertEquals(CookieRegisterActivity.class.getName(), nextScreen());

        addCookie("00:11:22:33:44:55", "iCookie");
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    /**
     * Builds a new splash each time so its choice reflects the state stored at that moment.
     * Returns the class name of the first activity it started; a NullPointerException follows if
     * none was started within the 1.5 s.
     */
    private String nextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
