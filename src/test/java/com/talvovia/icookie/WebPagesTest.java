/*
 * For each of two drawer rows, clicks it on MainActivity and builds WebViewActivity from the
 * intent that was started. It checks the WebView loaded the English URL that ApiClient builds. It
 * then fetches that same URL over HTTPS itself and checks the page's title and a lang=en marker.
 * Together these cover both the address the screen uses and what the server serves there. The
 * server and CookieService are started first, and a connected cookie is stored before MainActivity
 * is built.
 */
package com.talvovia.icookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.talvovia.icookie.activity.MainActivity;
import com.talvovia.icookie.activity.WebViewActivity;
import com.talvovia.icookie.api.ApiClient;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** Job 16: the drawer's help and notice rows open WebViewActivity on the server's pages. */
public class WebPagesTest extends AppTestBase {

    @Test
    public void helpAndNoticePagesLoadTheServersPagesForTheLanguage() throws Exception {
        startServer();
        startCookieService();
        CookieDevice cookie = new CookieDevice("AA:BB:CC:DD:EE:01", "cookie1", null);
        cookie.setState(ConnectionState.CONNECTED);
        CookieDatabase.getInstance(app).insertCookie(cookie);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Three parallel arrays: index i pairs a row id with its expected URL and the title of its
        // page.
        int[] rows = {R.id.button_help, R.id.button_notice};
        String[] urls = {ApiClient.helpsUrl("en"), ApiClient.noticesUrl("en")};
        String[] titles = {"Help", "Notices"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
            WebView webView = page.findViewById(R.id.webview);
            // An exact string comparison, so any change to the path or query ApiClient builds
            // fails here.
            assertEquals(urls[i], shadowOf(webView).getLastLoadedUrl());

            // The cast requires an https URL; an http one would throw ClassCastException instead
            // of failing the assertion.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(urls[i]).openConnection();
            assertEquals(200, connection.getResponseCode());
            String body = read(connection.getInputStream());
            // The body is passed as the failure message, so a failure prints the page actually
            // received.
            assertTrue(body, body.contains("<title>" + titles[i] + "</title>") && body.contains("lang=en"));
        }
    }

    /**
     * Copies the stream in 4 KB chunks until read returns -1, closes it, and decodes all bytes as
     * UTF-8. If a read throws, the stream is left open.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
