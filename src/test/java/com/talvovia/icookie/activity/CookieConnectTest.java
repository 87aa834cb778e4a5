/*
 * Checks the connect screen against a running cookie service. Setup stores one cookie, marks it
 * ERROR, opens the screen for its address, waits until the activity holds the bound service and
 * presses connect. Each test then plays the cookie's side. An answer through linkUp should finish
 * the screen with RESULT_OK and leave the stored row connected. Silence should show the restart
 * toast while the screen stays open.
 */
package com.talvovia.icookie.activity;

import static com.talvovia.icookie.service.CookieServiceTest.MAC;
import static com.talvovia.icookie.service.CookieServiceTest.NAME;
import static com.talvovia.icookie.service.CookieServiceTest.cookieDevice;
import static com.talvovia.icookie.service.CookieServiceTest.linkUp;
import static com.talvovia.icookie.service.CookieServiceTest.store;
import static com.talvovia.icookie.service.CookieServiceTest.waitWhileTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.R;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CookieConnectTest extends AppTestBase {

    private CookieService service;
    private BluetoothDevice device;
    private CookieConnectActivity activity;

    @Before
    public void openForCookieInError() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        store(MAC, NAME);
        CookieDatabase.getInstance(app).setConnectState(MAC, ConnectionState.ERROR); // as the state view does
        device = cookieDevice(MAC, NAME);
        service = startCookieService();
        Intent intent = new Intent(app, CookieConnectActivity.class).putExtra("Extra_Address", MAC);
        activity = Robolectric.buildActivity(CookieConnectActivity.class, intent).setup().get();
        // The connect click must not run while cookieService is still null, so the test polls
        // until the binding has reached the activity.
        waitFor(() -> activity.cookieService != null);
        activity.findViewById(R.id.button_connect).performClick();
    }

    @Test
    public void cookieAnswersAndTheScreenReturnsOk() throws Exception {
        // The cookie answers through the shared service-test helper. The screen finishes on its
        // own afterwards, so isFinishing is polled before the result code is read.
        linkUp(service, device, 0);
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(CookieDatabase.getInstance(app).getCookie(MAC).isConnected());
    }

    @Test
    public void noAnswerShowsTheRestartToastAndStays() throws Exception {
        // The cookie never answers.
        waitWhileTimePasses(() -> activity.getString(R.string.cookie_status_restart).equals(ShadowToast.getTextOfLatestToast()));
        // Simulated time has run until the restart toast appeared. The screen must still be open
        // so the user can try again.
        assertFalse(activity.isFinishing());
    }
}
