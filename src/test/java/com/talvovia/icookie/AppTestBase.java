package com.talvovia.icookie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;

import com.talvovia.icookie.api.AlarmSoundService;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.api.LocationManager2;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.service.CookieService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the app's singletons start fresh for every test (Robolectric gives each
 * test a new Application), and the API server stand-in runs for the whole test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clearSingletons();
    }

    @After
    public void dropSingletons() throws Exception {
        stopCommandThreads();
        clearSingletons();
        CookieUtils.isAlarmOn.set(false);
        CookieUtils.isCameraOn.set(false);
        PlaceGeocoder.place = null;
    }

    /**
     * Ends the command threads of the CookieServices the test built. One may still wait out a BLE
     * operation (up to 18 s); its reports would then reach a later test and make its singletons
     * there, bound to this test's context. Interrupted, a thread runs what it has queued and ends.
     */
    private static void stopCommandThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!(thread instanceof HandlerThread) && Arrays.stream(thread.getStackTrace()).anyMatch(frame ->
                    frame.getClassName().startsWith(CookieService.class.getName() + "$") && frame.getMethodName().equals("run"))) {
                for (int i = 0; i < 500 && thread.isAlive(); i++) {
                    thread.interrupt();
                    thread.join(10);
                }
            }
        }
    }

    private static void clearSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {CookieDatabase.class, AlarmSoundService.class,
                CookieEventManager.class, LocationManager2.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Starts the API server stand-in once per JVM; its state is cleared by the caller. */
    protected static void startServer() throws Exception {
        server.ApiServer.start();
    }

    /** Creates CookieService and hands its binder to every screen that binds it, as Android does. */
    protected CookieService startCookieService() {
        CookieService service = Robolectric.buildService(CookieService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CookieService.class),
                new ComponentName(app, CookieService.class), service.onBind(null));
        return service;
    }

    /** Stores a registered cookie as CookieRegisterActivity does: MAC as name, device name as address. */
    protected CookieDevice addCookie(String mac, String deviceName) {
        CookieDevice cookie = new CookieDevice(mac, deviceName, null);
        cookie.setState(ConnectionState.CONNECTED);
        CookieDatabase.getInstance(app).insertCookie(cookie);
        return cookie;
    }

    /** Gives the device's GPS a last known fix, here and now. */
    protected void setLastKnownLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the main looper until the condition holds, letting background threads work; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
