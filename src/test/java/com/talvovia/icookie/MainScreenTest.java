/*
 * Exercises MainActivity bound to a real CookieService. It covers the cookie pages and event
 * counts, the drawer rows and the intents they start, the three-cookie limit, and the status flags
 * driven by system broadcasts. It also covers the slide-in alerts, raised by calling the service's
 * report methods directly. The @Before creates the service and registers its binder. Each test
 * then seeds CookieDatabase before start() builds the activity, and reads views by id afterwards.
 * CircleImageView's measuring is checked on its own.
 */
package com.talvovia.icookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talvovia.icookie.activity.AccountInfoActivity;
import com.talvovia.icookie.activity.CookieRegisterActivity;
import com.talvovia.icookie.activity.IntroActivity;
import com.talvovia.icookie.activity.MainActivity;
import com.talvovia.icookie.activity.UserVoiceActivity;
import com.talvovia.icookie.activity.WebViewActivity;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.service.CookieService;
import com.talvovia.icookie.widget.CircleImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class MainScreenTest extends AppTestBase {

    private static final String MAC1 = "00:11:22:33:44:01", MAC2 = "00:11:22:33:44:02";

    /**
     * Created fresh for each test by bindRealService. Tests call its report methods to act as the
     * BLE side.
     */
    private CookieService service;
    private MainActivity main;

    @Before
    public void bindRealService() {
        // Registers the service's binder before any activity is built, so MainActivity's bind is
        // answered with this instance.
        service = startCookieService();
    }

    @Test
    public void showsPagesCountsDrawerAndAlerts() {
        addCookie(MAC1, "Cookie1");
        addCookie(MAC2, "Cookie2");
        // Out of range since, so the service's next connect report is a change.
        CookieDatabase.getInstance(app).setConnectState(MAC1, ConnectionState.DISCONNECTED);
        // Not in use, so the service's check of them on binding tries no connect, whose failure
        // (Bluetooth is off) would report a disconnect at any moment of the alerts below.
        CookieDatabase.getInstance(app).setCookieUse(MAC1, false);
        CookieDatabase.getInstance(app).setCookieUse(MAC2, false);
        // The today count includes only this event, while the total counts both.
        netEvent(0); // today
        netEvent(2); // two days ago
        start();

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // One page per stored cookie, and both pages are already created as children of the pager.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        assertEquals("1", text(R.id.textview_today));
        assertEquals("2", text(R.id.textview_total));

        // Drawer: no account, so the login row shows and opens the intro screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_user).getVisibility());
        // click returns the intent the button started, so each drawer row is checked by its
        // target.
        assertEquals(IntroActivity.class.getName(), click(R.id.layout_login).getComponent().getClassName());
        assertEquals(CookieRegisterActivity.class.getName(), click(R.id.button_cookie).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, click(R.id.button_buy).getAction());
        // The language the app reports, used to build the expected help and notice URLs.
        String lang = MediaUtils.getLanguage(main);
        Intent help = click(R.id.button_help);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(ApiClient.helpsUrl(lang), help.getStringExtra("Extra_Webview_Url"));
        Intent notice = click(R.id.button_notice);
        assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(ApiClient.noticesUrl(lang), notice.getStringExtra("Extra_Webview_Url"));
        assertEquals(UserVoiceActivity.class.getName(), click(R.id.button_contact).getComponent().getClassName());
        main.findViewById(R.id.button_version).performLongClick();
        // The long press shows a toast whose text begins with the expected build string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("0831538_86d18df6"));

        // Slide-in alerts as the service reports connect, key press and disconnect.
        service.onConnected(MAC1, "Cookie1");
        assertAlert("Cookie1 is connected.");
        service.onImmediateAlertChange(MAC1);
        assertAlert("Cookie1 is calling your phone.");
        service.onDisconnected(MAC1, 4002);
        assertAlert("Cookie1 is disconnected.");
        // A cookie that is not ours (a lost one probed by the cookienet search) drops: no alert.
        service.onDisconnected("AA:BB:CC:DD:EE:01", 1004);
        // The title is still the previous one, so the unknown MAC raised no new alert.
        assertAlert("Cookie1 is disconnected.");
    }

    @Test
    public void accountRowFlagsAndThreeCookieLimit() {
        addCookie(MAC1, "Cookie1");
        addCookie(MAC2, "Cookie2");
        addCookie("00:11:22:33:44:03", "Cookie3");
        // A local user makes the drawer show the user row with its email and name instead of the
        // login row.
        CookieDatabase.getInstance(app).insertUser(new CookieInfo("a@b.example", "Ann", "pw", null));
        start();

        assertEquals(View.GONE, main.findViewById(R.id.layout_login).getVisibility());
        assertEquals("a@b.example", text(R.id.layout_user, R.id.textview_email));
        assertEquals("Ann", text(R.id.layout_user, R.id.textview_name));
        assertEquals(AccountInfoActivity.class.getName(), click(R.id.layout_user).getComponent().getClassName());

        main.findViewById(R.id.button_cookie).performClick();
        // Nothing is started; the refusal is only the guide toast.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.multiple_cookies_guide), ShadowToast.getTextOfLatestToast());

        // Flags follow what the service reports on the system broadcasts.
        setFlags(true, true, true);
        assertTrue(main.findViewById(R.id.view_bluetooth).isEnabled());
        assertTrue(main.findViewById(R.id.view_gps).isEnabled());
        assertTrue(main.findViewById(R.id.view_network).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_cookienet_active).getVisibility());
        setFlags(false, true, true);
        assertFalse(main.findViewById(R.id.view_bluetooth).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_cookienet_disable).getVisibility());
        setFlags(true, false, true);
        assertFalse(main.findViewById(R.id.view_gps).isEnabled());
        setFlags(true, true, false);
        assertFalse(main.findViewById(R.id.view_network).isEnabled());
        // Each flag follows only its own state, so Bluetooth stays enabled while the network is
        // off.
        assertTrue(main.findViewById(R.id.view_bluetooth).isEnabled());
    }

    @Test
    public void roundPictureMeasuredWithoutASizeDrawsNothing() {
        // as in a scrolling container, which offers no size
        CircleImageView picture = new CircleImageView(app);
        picture.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED with size 0 is the spec a scrolling container passes. The view then measures
        // to width 0 rather than to the bitmap's 10 pixels.
        picture.measure(unspecified, unspecified);
        assertEquals(0, picture.getMeasuredWidth());
    }

    /** Changes the device state and sends the system broadcasts CookieService listens to. */
    private void setFlags(boolean bluetooth, boolean gps, boolean network) {
        // The adapter's state is changed before the broadcast, so a receiver that reads the
        // adapter sees the new value.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                bluetooth ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Sends PROVIDERS_CHANGED_ACTION itself.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing mobile leaves Wi-Fi as the only network, so the network flag follows the
        // network argument alone.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                network ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, network));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receivers and the screen updates they post before the caller's assertions.
        ShadowLooper.idleMainLooper();
    }

    private void start() {
        // The activity binds the service during setup. Idling afterwards lets the posted start-up
        // work run before any view is read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** A cookienet event at midnight, days ago (the counts leave out the last 10 s). */
    private void netEvent(int days) {
        // Today minus days, moved to 00:00:00 of that day.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -days);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        ContentValues values = new ContentValues();
        values.put("cookie_device_name", MAC1);
        // The date is formatted with the app's timestampFormat and stored as a number, the form
        // the counting queries read.
        values.put("cookie_net_date", Long.parseLong(CookieUtils.timestampFormat.format(at.getTime())));
        CookieDatabase.getInstance(app).getWritableDatabase().insert("Tbl_CookieNet", null, values);
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        // Gives null when the click started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The pages hold views with the same ids, so these look inside their own part of the screen. */
    private String text(int parent, int id) {
        // Searching from the parent finds the view in that part of the screen, not one with the
        // same id on a page.
        return ((TextView) main.findViewById(parent).findViewById(id)).getText().toString();
    }

    private void assertAlert(String title) {
        // Idles first, because alerts from the service reach the screen as posted work.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_alert).getVisibility());
        assertEquals(title, text(R.id.layout_alert, R.id.textview_title));
    }
}
