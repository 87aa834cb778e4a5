/*
 * Tests the cookie table through CookieDatabase. The first test inserts a cookie, reads it back as
 * a list and by address, then deletes it. The second test opens database files left at older
 * schema versions and checks what the upgrade keeps. upgradeFrom builds such a file with raw SQL
 * and stamps its version. It then constructs a new CookieDatabase so that opening the file
 * upgrades it from that version.
 */
package com.talvovia.icookie.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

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
        // CONNECTED is stored so the read-back proves the state column round-trips, not just the
        // settings.
        cookie.setState(ConnectionState.CONNECTED);
        // Settings off their defaults must come back as they were stored.
        cookie.setCookieAlarmOn(false);
        cookie.setLocationUse(false);
        cookie.setShowMapUse(true);

        // The first insert returns a positive value; inserting the same address again returns 0,
        // so a duplicate address is refused rather than added as a second row.
        assertTrue(db.insertCookie(cookie) > 0);
        assertEquals(0, db.insertCookie(cookie));
        assertTrue(db.hasCookie(MAC));
        // hasCookie matches on the address; the device name is not a key.
        assertFalse(db.hasCookie("iCookie2_db"));

        List<CookieDevice> all = db.getAllCookies();
        assertEquals(1, all.size());
        CookieDevice stored = db.getCookie(MAC);
        for (CookieDevice read : new CookieDevice[] {all.get(0), stored}) {
            assertEquals(MAC, read.getAddress());
            assertEquals("iCookie2_db", read.getDeviceName());
            assertEquals(ConnectionState.CONNECTED, read.getState());
            // The create time read back equals the object's own, so it is stored as given and not
            // regenerated on insert.
            assertEquals(cookie.getCreateTime(), read.getCreateTime());
            // isCookieUse was never set, so true here is the default carried through storage.
            assertTrue(read.isCookieUse());
            assertFalse(read.isCookieAlarmOn());
            assertFalse(read.isLocationUse());
            assertTrue(read.isShowMapUse());
        }

        assertTrue(db.deleteCookie(MAC));
        assertFalse(db.hasCookie(MAC));
        assertNull(db.getCookie(MAC));
        assertTrue(db.getAllCookies().isEmpty());
    }

    @Test
    public void upgradeKeepsEveryCookieWithItsLocationAndAddsTheNetTable() {
        // A version-12 file built with the current cookie table and one row carrying latitude,
        // longitude and a disconnect stamp; after the upgrade these are read back unchanged, with
        // tolerance 0.
        CookieDatabase db = upgradeFrom(12, CookieSchema.createCookieTable(),
                "INSERT INTO Tbl_Cookie (cookie_address, cookie_device_name, gps_latitude, gps_longitude,"
                        + " cookie_disconenct_time) VALUES ('D0:5F:B8:DB:00:01', 'iCookie2_a', 37.5, 127.25, 20261217100000)");
        CookieDevice kept = db.getCookie(MAC);
        assertEquals(37.5, kept.getLatitude(), 0);
        assertEquals(127.25, kept.getLongitude(), 0);
        assertEquals(20261217100000L, kept.getDisconnectTime());
        db.close();

        // A version-9 file whose cookie table has only five columns; both rows must survive the
        // upgrade with the missing columns added.
        db = upgradeFrom(9, "CREATE TABLE Tbl_Cookie (cookie_address TEXT, cookie_device_name TEXT,"
                        + " cookie_nicname TEXT, cookie_image BLOB, cookie_use INTEGER)",
                "INSERT INTO Tbl_Cookie VALUES ('D0:5F:B8:DB:00:01', 'iCookie2_a', 'a', NULL, 1)",
                "INSERT INTO Tbl_Cookie VALUES ('D0:5F:B8:DB:00:02', 'iCookie2_b', 'b', NULL, 1)");
        assertEquals(2, db.getAllCookies().size());
        // recordTodayNet only works if the upgrade created the net table; the second call on the
        // same day returns 0, so one record is kept per address per day.
        assertTrue(db.recordTodayNet(MAC) > 0);
        assertEquals(0, db.recordTodayNet(MAC));
    }

    /** Leaves a Cookie.db of an older version with the given table and rows, then opens it. */
    private CookieDatabase upgradeFrom(int version, String table, String... rows) {
        // Deleting first means the file is built fresh, with nothing from an earlier test or an
        // earlier call left in it.
        app.deleteDatabase("Cookie.db");
        SQLiteDatabase old = app.openOrCreateDatabase("Cookie.db", 0, null);
        old.execSQL(table);
        for (String row : rows) {
            old.execSQL(row);
        }
        // setVersion stores the SQLite user version, which is the schema version the file reports
        // when it is next opened.
        old.setVersion(version);
        // The raw handle is closed before the helper opens the same file.
        old.close();
        // A new instance, not getInstance, so this file is opened and upgraded now.
        return new CookieDatabase(app);
    }
}
