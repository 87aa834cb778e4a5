/*
 * Drives AlertDialogActivity, the dialog that CookieService opens for cookie events. Two cookies
 * are stored and the service is started before each test. Tests cover the intent started on a key
 * press and the texts for each alert type. They also cover the wake lock the dialog holds and
 * releases, and the detail button that opens MainActivity on that cookie's page. The last test
 * registers a proxy listener to check that, while a screen listens, events go to it and no dialog
 * is started. The wake lock is CookieEventManager's static field, so every dialog here shares it.
 */
package com.talvovia.icookie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.R;
import com.talvovia.icookie.api.CookieEventManager;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.service.BleEventListener;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 14: the alert dialog CookieEventManager opens when no screen listens. */
public class AlertDialogTest extends AppTestBase {

    private static final String MAC = "00:11:22:33:44:55";

    private CookieService service;

    @Before
    public void startService() {
        service = startCookieService();
        // MAC is added second, which is why MainActivity's pager is expected at index 1 for it.
        addCookie("00:11:22:33:44:54", "ICOOKIE2_K");
        addCookie(MAC, "ICOOKIE2_A");
    }

    @Test
    public void keyPressOpensCallDialogWhoseDetailOpensTheCookie() throws Exception {
        CookieDatabase.getInstance(app).setAppCallType(MAC, 1);  // vibrate on a call
        // The service's callback is called directly with no listener registered. The dialog intent
        // is then found in the application's shadow rather than an activity's.
        service.onImmediateAlertChange(MAC);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), started.getComponent().getClassName());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is polled for rather than asserted at once.
        waitFor(() -> shadowOf(vibrator).isVibrating());

        // The controller is kept so the dialog can be destroyed later, when the vibration is
        // expected to stop.
        ActivityController<AlertDialogActivity> dialog = Robolectric.buildActivity(AlertDialogActivity.class, started).setup();
        AlertDialogActivity activity = dialog.get();
        assertEquals("ICOOKIE2_A is calling your phone.", text(activity, R.id.textview_message));
        assertEquals("ICOOKIE2_A", text(activity, R.id.textview_name));
        assertEquals("Details", text(activity, R.id.button_detail));
        assertEquals("Close", text(activity, R.id.button_close));
        assertTrue(wakeLock().isHeld());

        activity.findViewById(R.id.button_detail).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MAC, main.getStringExtra("Extra_Address"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Idling 500 ms runs what MainActivity posted with up to that delay, so the pager has
        // moved before it is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("the second cookie's page", 1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(activity.isFinishing());
        // Tapping detail finishes the dialog and releases the lock. The vibration is checked only
        // after destroy.
        assertFalse(wakeLock().isHeld());
        dialog.destroy();
        assertFalse("the call alarm stops with the dialog", shadowOf(vibrator).isVibrating());
    }

    @Test
    public void backKeyReleasesTheWakeLock() {
        // Built straight from an intent, so no service event is needed to open it.
        Intent intent = new Intent(app, AlertDialogActivity.class).putExtra("Extra_Address", MAC)
                .putExtra("Extra_Alert_Type", ConnectionState.DISCONNECTED);
        ActivityController<AlertDialogActivity> dialog = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        assertTrue(wakeLock().isHeld());
        dialog.get().onBackPressed();
        // The lock is checked only after the full pause, stop and destroy sequence has run.
        dialog.pause().stop().destroy();
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void textsFollowTheAlertType() {
        AlertDialogActivity connected = show(ConnectionState.CONNECTED);
        assertEquals("ICOOKIE2_A is connected.", text(connected, R.id.textview_message));
        AlertDialogActivity disconnected = show(ConnectionState.DISCONNECTED);
        assertEquals("ICOOKIE2_A is disconnected.", text(disconnected, R.id.textview_message));
        disconnected.findViewById(R.id.button_close).performClick();
        assertTrue(disconnected.isFinishing());
        // Close finishes the dialog without starting any screen.
        assertNull(shadowOf(disconnected).getNextStartedActivity());

        // the search prompt names no cookie
        AlertDialogActivity search = show(ConnectionState.SEARCH_COOKIE);
        assertEquals(app.getString(R.string.noti_cookienet_search_content), text(search, R.id.textview_message));
        assertEquals(View.GONE, search.findViewById(R.id.textview_name).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.imageview_cookie).getVisibility());
        assertEquals("Start searching", text(search, R.id.button_detail));
        assertEquals("Cancel", text(search, R.id.button_close));
    }

    @Test
    public void dialogOpensOnlyWhenNoScreenListens() {
        List<String> heard = new ArrayList<>();
        // A proxy that records each listener method called on it. hashCode and equals answer by
        // identity rather than being recorded. Returning null for their primitive return types
        // would throw a NullPointerException.
        BleEventListener screen = (BleEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BleEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    heard.add(method.getName());
                    return null;
                });
        service.registerCallback(screen);
        service.onImmediateAlertChange(MAC);
        service.onDisconnected(MAC, 4002);
        assertTrue(heard.contains("onImmediateAlertChange") && heard.contains("onDisconnected"));
        // With a listener registered, both events reach it and no dialog is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        service.unregisterCallback(screen);
        service.onImmediateAlertChange(MAC);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Once unregistered, the same key press opens the dialog with the CALL_APP type and the
        // cookie's address.
        assertEquals(ConnectionState.CALL_APP, started.getSerializableExtra("Extra_Alert_Type"));
        assertEquals(MAC, started.getStringExtra("Extra_Address"));
    }

    /**
     * Opens a dialog straight from an intent carrying the address and alert type, without the
     * service.
     */
    private AlertDialogActivity show(ConnectionState type) {
        Intent intent = new Intent(app, AlertDialogActivity.class);
        intent.putExtra("Extra_Address", MAC);
        intent.putExtra("Extra_Alert_Type", type);
        return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
    }

    private static String text(AlertDialogActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Read on every call rather than cached, so it returns whichever lock object the manager holds
     * at that moment.
     */
    private static PowerManager.WakeLock wakeLock() {
        return ReflectionHelpers.getStaticField(CookieEventManager.class, "cookieWakeLock");
    }
}
