package com.talvovia.icookie.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvovia.icookie.AppTestBase;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;

import org.junit.Test;

import java.util.List;

public class CookieDatabaseTest extends AppTestBase {

    private static final String MAC = "D0:5F:B8:DB:00:01";

    @Test
    public void cookieStoredReadBackAndDeletedByMac() {
        CookieDatabase db = CookieDatabase.getInstance(app);
        CookieDevice cookie = new CookieDevice(MAC, "iCookie2_db", null);
        cookie.setState(ConnectionState.CONNECTED);
        // Settings off their defaults must come back as they were stored.
        cookie.setNotificationOn(false);
        cookie.setCallAppOn(false);
        cookie.setGeofenceUse(true);

        assertTrue(db.insertCookie(cookie) > 0);
        assertEquals(0, db.insertCookie(cookie));
        assertTrue(db.hasCookie(MAC));
        assertFalse(db.hasCookie("iCookie2_db"));

        List<CookieDevice> all = db.getAllCookies();
        assertEquals(1, all.size());
        CookieDevice stored = db.getCookie(MAC);
        for (CookieDevice read : new CookieDevice[] {all.get(0), stored}) {
            assertEquals(MAC, read.getName());
            assertEquals("iCookie2_db", read.getAddress());
            assertEquals(ConnectionState.CONNECTED, read.getState());
            assertEquals(cookie.getCreateTime(), read.getCreateTime());
            assertTrue(read.isVibrateOn());
            assertFalse(read.isNotificationOn());
            assertFalse(read.isCallAppOn());
            assertTrue(read.isGeofenceUse());
        }

        assertTrue(db.deleteCookie(MAC));
        assertFalse(db.hasCookie(MAC));
        assertNull(db.getCookie(MAC));
        assertTrue(db.getAllCookies().isEmpty());
    }
}
