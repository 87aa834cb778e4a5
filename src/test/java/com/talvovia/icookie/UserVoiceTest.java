/*
 * Sends feedback from UserVoiceActivity to the test API server. It checks that an empty comment is
 * refused with a toast and that a filled one arrives with the expected form fields. setUp starts
 * the server and empties the server's static feedback list so earlier tests leave nothing in it.
 * It also declares CookieService unbindable so the screen's bind attempts fail in Robolectric. The
 * stored user supplies the email that the form carries.
 */
package com.talvovia.icookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.EditText;

import com.talvovia.icookie.activity.UserVoiceActivity;
import com.talvovia.icookie.database.CookieDatabase;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.service.CookieService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.ApiServer;

/** Job 15: feedback sent from UserVoiceActivity reaches the API server stand-in. */
public class UserVoiceTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        startServer();
        // feedback is static and shared by every test in the process, so the size check below only
        // holds if it starts empty.
        ApiServer.feedback.clear();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CookieService.class));
    }

    @Test
    public void feedbackIsStoredByServerAndEmptyOneRefused() throws Exception {
        CookieDatabase.getInstance(app).insertUser(new CookieInfo("kim@mail.example", "Kim", "secret1", null));
        UserVoiceActivity screen = Robolectric.buildActivity(UserVoiceActivity.class).setup().get();

        screen.findViewById(R.id.button_send).performClick();
        assertEquals(app.getString(R.string.user_voice_content_valid), ShadowToast.getTextOfLatestToast());
        // The empty comment stops at the toast, before any request reaches the server.
        assertTrue(ApiServer.feedback.isEmpty());

        ((EditText) screen.findViewById(R.id.edittext_comment)).setText("The alarm rings too late & the map is empty.");
        screen.findViewById(R.id.button_send).performClick();
        // The server's list is read only after the screen is finishing, so the request must have
        // arrived by then.
        waitFor(screen::isFinishing);

        assertEquals(1, ApiServer.feedback.size());
        Map<String, String> form = ApiServer.feedback.get(0);
        assertEquals("kim@mail.example", form.get("email"));
        // The ampersand in the text shows the form is encoded so the comment arrives whole rather
        // than split into another field.
        assertEquals("The alarm rings too late & the map is empty.", form.get("comment"));
        assertEquals("1.0", form.get("appver"));
        assertEquals("en", form.get("lang"));
    }
}
