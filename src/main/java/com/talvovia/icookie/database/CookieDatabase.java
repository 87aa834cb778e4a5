/*
 * Keeps the app's local SQLite store behind one SQLiteOpenHelper: device rows in Tbl_Cookie,
 * location events in Tbl_Cookie_Gps, geofences in Tbl_Geofence, user rows in Tbl_Cookie_User and
 * daily net events in Tbl_CookieNet. getInstance hands out one shared helper. Its constructor
 * opens a single handle in the database field, and every read, insert and update below goes
 * through that field. Device data is keyed by cookie_address, user rows by user_email, and net
 * events by device name plus a timestamp parsed from CookieUtils.timestampFormat. Most failures
 * are printed and returned as 0, -1, null, false or an empty list, not thrown. onUpgrade rebuilds
 * tables from older schema versions and carries device rows across where it can.
 */
package com.talvovia.icookie.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.model.AlarmTimeout;
import com.talvovia.icookie.model.ConnectionState;
import com.talvovia.icookie.model.CookieDevice;
import com.talvovia.icookie.model.CookieInfo;
import com.talvovia.icookie.model.GeofenceData;
import com.talvovia.icookie.model.GeofenceEvent;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Declares schema version 13 and the table set. The only state is the static shared instance and
 * one open database handle that all methods share.
 */
public class CookieDatabase extends SQLiteOpenHelper {
    /**
     * Holds the one helper that getInstance returns. It stays null until the first call.
     */
    private static CookieDatabase instance = null;
    /**
     * This is the handle that every data method uses. The constructor sets it. onUpgrade also
     * points it at the upgrade's own handle before it calls insertCookie and the setters, because
     * until the constructor finishes this field is still null.
     */
    private SQLiteDatabase database = null;
    /**
     * The first call builds the helper from its Context. Every later call ignores its argument and
     * returns that same object. The method is synchronized, so two threads that call it at once
     * cannot build two helpers.
     */
    public synchronized static CookieDatabase getInstance(Context context) {
        if(instance == null)
            instance = new CookieDatabase(context);
        return instance;
    }

    /**
     * Opens the database at once instead of on first use. SQLiteOpenHelper runs onCreate or
     * onUpgrade inside that open when the stored version differs from 13.
     */
    public CookieDatabase(Context context) {
        // The version number 13 is what SQLiteOpenHelper compares with the version stored in the
        // file. Raising it makes the next open call onUpgrade with the old number.
        super(context, "Cookie.db", null, 13);

        try {
            // This call may run onCreate or onUpgrade before it returns. The handle it returns
            // then becomes the field value.
            database = getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            // If the writable open throws SQLiteException, the stack trace is printed and a
            // readable handle is kept instead. Callers still get a helper.
            database = getReadableDatabase();
        }
    }

    /**
     * Called by SQLiteOpenHelper only when no database file exists yet. It runs seven CREATE
     * statements from CookieSchema in order on the handle passed in.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( CookieSchema.createCookieTable() );
        db.execSQL( CookieSchema.createCookieGpsTable() );
        db.execSQL( CookieSchema.createCookieUserTable() );
        db.execSQL( CookieSchema.createGeofenceTable() );
        db.execSQL( CookieSchema.createPetTable() );
        db.execSQL( CookieSchema.createPetHistoryTable() );
        db.execSQL( CookieSchema.createCookieNetTable() );
    }

    /**
     * Picks one branch by the old schema version. Each branch ends at its own break, except case
     * 11, which falls through into case 12. No branch runs the steps of the lower versions, so
     * each case has to bring that version straight to the current layout. Any oldVersion without
     * its own case, for example 5, takes the default branch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch(oldVersion) {
            // Version 7 keeps no Tbl_Cookie rows. The table is dropped and recreated empty, and
            // the net table is created.
            case 7:
                db.execSQL("DROP TABLE IF EXISTS Tbl_Cookie");
                db.execSQL( CookieSchema.createCookieTable() );
                db.execSQL( CookieSchema.createCookieNetTable() );
                break;
            // Version 8 loses its geofence rows in the same way. The Tbl_Geofence table is rebuilt
            // empty and the net table is added.
            case 8:
                db.execSQL("DROP TABLE IF EXISTS Tbl_Geofence");
                db.execSQL( CookieSchema.createGeofenceTable() );
                db.execSQL( CookieSchema.createCookieNetTable() );
                break;
            // Version 11 only lacks the net table. Because there is no break, it then runs the
            // whole case 12 rebuild of Tbl_Cookie.
            case 11:
                db.execSQL( CookieSchema.createCookieNetTable() );
            case 12: {
                // Reads 22 columns of the old Tbl_Cookie. The getter indexes below follow this
                // order, so index 21 is cookie_create_time and 19 to 20 are the connect and
                // disconnect times. Adding or moving a name here shifts those indexes.
                Cursor cursor = db.query("Tbl_Cookie",
                        new String[]{"cookie_address", "cookie_device_name",
                                "cookie_nicname", "cookie_image",
                                "cookie_use", "cookie_alarm",
                                "geofence_use", "geofence_entered",
                                "cookie_net_ask", "cookie_location_use",
                                "cookie_showmap_use", "cookie_linkloss_use",
                                "cookie_linkloss_alarm", "cookie_app_connect_use",
                                "cookie_app_connect_alarm", "cookie_app_linkloss_use",
                                "cookie_app_linkloss_alarm", "gps_latitude",
                                "gps_longitude", "cookie_conenct_time",
                                "cookie_disconenct_time", "cookie_create_time"},
                        null, null, null, null, null);

                // Rows are held in memory because the table is dropped before they are written
                // back. If this list is lost, the device rows are gone.
                ArrayList<CookieDevice> cookies = new ArrayList<>();
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // The third argument is the create time, at index 21 of the projection,
                        // not the image. Case 9/10 uses a different constructor that takes a blob.
                        CookieDevice cookie = new CookieDevice(cursor.getString(0), cursor.getString(1), cursor.getLong(21));
                        cookie.setNickname(cursor.getString(2));
                        cookie.setImage(cursor.getBlob(3));
                        // The stored connection state is not read. Every carried row starts as
                        // UNKNOWN.
                        cookie.setState(ConnectionState.UNKNOWN);
                        cookie.setCookieUse(cursor.getInt(4) == 1);
                        cookie.setCookieAlarmOn(cursor.getInt(5) == 1);
                        cookie.setGeofenceUse(cursor.getInt(6) == 1);
                        cookie.setGeofenceEntered(cursor.getInt(7) == 1);
                        cookie.setNetAsk(cursor.getInt(8) == 1);
                        cookie.setLocationUse(cursor.getInt(9) == 1);
                        cookie.setShowMapUse(cursor.getInt(10) == 1);
                        // Each boolean column is stored as an integer, so a value of 1 reads as
                        // true and any other value reads as false. The paired string column holds
                        // the alarm or sound value that goes with the flag.
                        cookie.setLinkLoss(cursor.getInt(11) == 1, cursor.getString(12));
                        cookie.setAppConnect(cursor.getInt(13) == 1, cursor.getString(14));
                        cookie.setAppLinkLoss(cursor.getInt(15) == 1, cursor.getString(16));
                        cookie.setLocation(cursor.getDouble(17), cursor.getDouble(18));
                        cookie.setConnectTime(cursor.getLong(19));
                        cookie.setDisconnectTime(cursor.getLong(20));

                        cookies.add(cookie);
                    }
                }
                // The cursor has to be closed before the DROP below. The null check covers a query
                // that returned no cursor.
                if (cursor != null)
                    cursor.close();

                // Drops and recreates Tbl_Cookie with the current layout from CookieSchema. Only
                // the rows collected above come back.
                db.execSQL("DROP TABLE IF EXISTS Tbl_Cookie");
                db.execSQL( CookieSchema.createCookieTable() );

                if (!cookies.isEmpty()) {
                    // insertCookie writes through the field, which is not set yet while upgrading
                    database = db;
                    // Each saved row is restored in three steps. insertCookie writes neither
                    // gps_latitude, gps_longitude nor cookie_disconenct_time, so setGpsLocation
                    // and setDisconnectTime fill those columns afterwards by address.
                    for (CookieDevice cookieData : cookies) {
                        insertCookie(cookieData);
                        setGpsLocation(cookieData.getAddress(), cookieData.getLatitude(), cookieData.getLongitude());
                        setDisconnectTime(cookieData.getAddress(), cookieData.getDisconnectTime());
                    }
                }
                break;
            }
            // Versions 9 and 10 keep only address, device name, nickname and image for each
            // device. Every other setting comes back as whatever CookieDevice holds by default.
            case 9:
            case 10: {
                // The five-column projection matches the indexes 0 to 3 used below. cookie_use, at
                // index 4, is selected but never read.
                Cursor cursor = db.query("Tbl_Cookie",
                        new String[] { "cookie_address", "cookie_device_name",
                                "cookie_nicname", "cookie_image",
                                "cookie_use" }, null, null, null, null, null);

                ArrayList<CookieDevice> cookies = new ArrayList<>();
                if( cursor != null && cursor.getCount() > 0 ) {
                    // Every row read is kept and reinserted after the rebuild.
                    while (cursor.moveToNext()) {
                        // This constructor takes the image blob as its third argument, unlike the
                        // case 12 path, which passes the create time.
                        CookieDevice cookie = new CookieDevice(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getBlob(3));
                        cookie.setNickname(cursor.getString(2));
                        cookie.setState(ConnectionState.UNKNOWN);
                        cookies.add(cookie);
                    }
                }
                // The cursor is closed before the tables it came from are dropped.
                if (cursor != null)
                    cursor.close();

                // Versions 9 and 10 also lose Tbl_Cookie_Gps history and Tbl_Cookie_User rows.
                // Only the cookie rows restored below survive.
                db.execSQL("DROP TABLE IF EXISTS Tbl_Cookie");
                db.execSQL("DROP TABLE IF EXISTS Tbl_Cookie_Gps");
                db.execSQL("DROP TABLE IF EXISTS Tbl_Cookie_User");

                // The three dropped tables are recreated, and the net table is created as well.
                // These four CREATEs have to run before insertCookie, or its insert into
                // Tbl_Cookie would have no table to write to.
                db.execSQL( CookieSchema.createCookieTable() );
                db.execSQL( CookieSchema.createCookieGpsTable() );
                db.execSQL( CookieSchema.createCookieUserTable() );
                db.execSQL( CookieSchema.createCookieNetTable() );

                if (!cookies.isEmpty()) {
                    // insertCookie writes through the field, which is not set yet while upgrading
                    database = db;
                    for (CookieDevice cookieData : cookies)
                        insertCookie(cookieData);
                }
                break;
            }
            // Handles every other old version. It drops Tbl_Cookie and Tbl_Cookie_Gps, runs six
            // CREATE statements, and carries no rows across.
            default:
                db.execSQL("DROP TABLE IF EXISTS Tbl_Cookie");
                db.execSQL("DROP TABLE IF EXISTS Tbl_Cookie_Gps");
                db.execSQL( CookieSchema.createCookieTable() );
                db.execSQL( CookieSchema.createCookieGpsTable() );
                db.execSQL( CookieSchema.createGeofenceTable() );
                db.execSQL( CookieSchema.createPetTable() );
                db.execSQL( CookieSchema.createPetHistoryTable() );
                db.execSQL( CookieSchema.createCookieNetTable() );
                break;
        }
    }

    /**
     * Adds one device row inside a transaction unless the address is already stored. It returns
     * the new row id. It returns 0 when the address exists or when an exception stops the insert,
     * and -1 when SQLiteDatabase.insert itself fails. A second call with the same address returns
     * 0 and changes nothing.
     */
    public long insertCookie(CookieDevice cookie) {
        long id = 0;

        try {
            database.beginTransaction();


            // hasCookie runs on the same handle inside the open transaction. The check and the
            // insert therefore commit together.
            if(!hasCookie(cookie.getAddress())) {
                ContentValues values = new ContentValues();
                values.put("cookie_address", cookie.getAddress());
                values.put("cookie_device_name", cookie.getDeviceName());
                values.put("cookie_nicname", cookie.getNickname());
                values.put("cookie_image", cookie.getImage());
                // The state is stored as the enum constant's name. getCookie and getAllCookies
                // pass that string back to setState.
                values.put("cookie_connect_state", cookie.getState().name());

                // ContentValues stores each boolean as 1 or 0. The readers test these with
                // getInt(...) == 1.
                values.put("cookie_use", cookie.isCookieUse());
                values.put("cookie_alarm", cookie.isCookieAlarmOn());
                values.put("geofence_use", cookie.isGeofenceUse());
                values.put("geofence_entered", cookie.isGeofenceEntered());
                values.put("cookie_net_ask", cookie.isNetAsk());
                values.put("cookie_location_use", cookie.isLocationUse());
                values.put("cookie_showmap_use", cookie.isShowMapUse());

                values.put("cookie_linkloss_use", cookie.isLinkLossOn());
                values.put("cookie_linkloss_alarm", cookie.getLinkLossTimeout());
                values.put("cookie_app_connect_use", cookie.isAppConnectOn());
                values.put("cookie_app_connect_alarm", cookie.getAppConnectSound());
                values.put("cookie_app_linkloss_use", cookie.isAppLinkLossOn());
                values.put("cookie_app_linkloss_alarm", cookie.getAppLinkLossSound());
                values.put("cookie_app_call_type", cookie.getAppCallType());

                // Location and disconnect time are left out here. A new row takes those columns
                // from the schema defaults until setGpsLocation or setDisconnectTime writes them.
                values.put("cookie_create_time", cookie.getCreateTime());
                values.put("cookie_conenct_time", cookie.getConnectTime());

                id = database.insert("Tbl_Cookie", null, values);
            }

            // This is reached even when the address already existed. The transaction then commits
            // with nothing written.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction always runs. If an exception skipped setTransactionSuccessful, any
            // insert made in this transaction is rolled back.
            database.endTransaction();
        }

        return id;
    }

    /**
     * Appends one event to Tbl_Cookie_Gps, but only for an address that hasCookie finds in
     * Tbl_Cookie. For an unknown address nothing is written and the result is 0, so history never
     * outlives its device row at insert time.
     */
    public long insertGpsRecord(GeofenceEvent cookieGps) {
        long id = 0;

        try {
            database.beginTransaction();

            // The event's getId supplies the device address. getAddress fills gps_geo_address
            // instead.
            if(hasCookie(cookieGps.getId())) {
                ContentValues values = new ContentValues();
                values.put("cookie_address", cookieGps.getId());
                values.put("gps_geo_address", cookieGps.getAddress());
                values.put("gps_connect_state", cookieGps.getTransition().name());
                values.put("gps_latitude", cookieGps.getLatitude());
                values.put("gps_longitude", cookieGps.getLongitude());
                values.put("gps_event_time", cookieGps.getTime());

                id = database.insert("Tbl_Cookie_Gps", null, values);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return id;
    }

    /**
     * Moves one stored event to a new time. The event is found by its address and its current
     * getTime value, so an event whose time no longer matches the stored row is not found. The
     * method returns false when no row matched or the update threw.
     */
    public boolean updateGpsEventTime(GeofenceEvent cookieGps, long eventTime) {
        String address = cookieGps.getId();
        String selection = "cookie_address == ? AND gps_event_time == ? ";
        // The old time goes in as text through Long.toString, because selection arguments are
        // strings.
        String[] selectionArgs = { address, Long.toString(cookieGps.getTime()) };

        ContentValues values = new ContentValues();
        values.put("gps_event_time", eventTime);

        boolean result = true;
        try {
            int count = database.update("Tbl_Cookie_Gps", values, selection, selectionArgs);
            if(count <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reports whether Tbl_Cookie has any row for the address. It returns false on an exception,
     * which the callers treat the same as "absent".
     */
    public boolean hasCookie(String address) {
        boolean result = false;

        String selection = "cookie_address == ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { address };

        // Specify which columns you want.
        String[] projection = {
                "cookie_address"
        };

        Cursor cursor = null;
        try {
            // Only cookie_address is selected. The row count is all that matters, so more than one
            // match also gives true.
            cursor = database.query("Tbl_Cookie", projection, selection, selectionArgs, null, null, null);
            if(cursor != null) {
                result = cursor.getCount() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Removes the address from Tbl_Cookie, Tbl_Cookie_Gps, Tbl_Geofence, Tbl_Pet and
     * Tbl_Pet_History as one unit. It returns true even when no rows matched. It returns false
     * only when one of the deletes threw.
     */
    public boolean deleteCookie(String address) {
        boolean result = true;

        // The transaction begins before the try, so the finally below always ends it.
        database.beginTransaction();

        try {
            try {
                String selection = "cookie_address == ? ";
                // Specify arguments in placeholder order.
                String[] selectionArgs = { address };

                // The same selection and arguments are used for all five tables, because each of
                // them keys its rows by cookie_address.
                database.delete("Tbl_Cookie", selection, selectionArgs);

                database.delete("Tbl_Cookie_Gps", selection, selectionArgs);

                database.delete("Tbl_Geofence", selection, selectionArgs);

                database.delete("Tbl_Pet", selection, selectionArgs);

                database.delete("Tbl_Pet_History", selection, selectionArgs);
            } catch(Exception e) {
                // Returning here skips setTransactionSuccessful. The finally then ends the
                // transaction unmarked, so deletes already made, for example in Tbl_Cookie and
                // Tbl_Cookie_Gps, roll back together.
                result = false;
                e.printStackTrace();
                return result;
            }

            try {
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Commits every delete only if the transaction was marked successful above.
            database.endTransaction();
        }

        return result;
    }

    /**
     * Builds a CookieDevice for every Tbl_Cookie row, in the order the query returns them. The
     * result is empty when the table is empty. The query runs before the try, so an exception from
     * it reaches the caller. An exception while reading rows returns the devices read so far.
     */
    public ArrayList<CookieDevice> getAllCookies() {
        ArrayList<CookieDevice> cookies = new ArrayList<>();

        String[] projection = {
                "cookie_address",
                "cookie_device_name",
                "cookie_nicname",
                "cookie_connect_state",

                "cookie_use",
                "cookie_alarm",
                "geofence_use",
                "geofence_entered",
                "cookie_net_ask",
                "cookie_location_use",
                "cookie_showmap_use",

                "cookie_linkloss_use",
                "cookie_linkloss_alarm",
                "cookie_app_connect_use",
                "cookie_app_connect_alarm",
                "cookie_app_linkloss_use",
                "cookie_app_linkloss_alarm",
                "cookie_app_call_type",

                "gps_latitude",
                "gps_longitude",
                "cookie_conenct_time",
                "cookie_disconenct_time",
                "cookie_create_time"
        };

        // The projection has 23 columns. Index 22 is cookie_create_time and feeds the constructor,
        // and indexes 18 to 21 are location and times.
        Cursor cursor = database.query( "Tbl_Cookie", projection, null, null, null, null, null );
        CookieDevice cookie;
        try {
            if( cursor != null && cursor.getCount() > 0 ) {
                while (cursor.moveToNext()) {
                    cookie = new CookieDevice(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getLong(22));
                    cookie.setNickname(cursor.getString(2));
                    // The stored enum name goes back to the device as a string. insertCookie and
                    // setConnectState are what write this column.
                    cookie.setState(cursor.getString(3));
                    cookie.setCookieUse(cursor.getInt(4) == 1);
                    cookie.setCookieAlarmOn(cursor.getInt(5) == 1);
                    cookie.setGeofenceUse(cursor.getInt(6) == 1);
                    cookie.setGeofenceEntered(cursor.getInt(7) == 1);
                    cookie.setNetAsk(cursor.getInt(8) == 1);
                    cookie.setLocationUse(cursor.getInt(9) == 1);
                    cookie.setShowMapUse(cursor.getInt(10) == 1);

                    cookie.setLinkLoss(cursor.getInt(11) == 1, cursor.getString(12));
                    cookie.setAppConnect(cursor.getInt(13) == 1,cursor.getString(14));
                    cookie.setAppLinkLoss(cursor.getInt(15) == 1, cursor.getString(16));

                    // The projection lists cookie_app_call_type here, so it is read. The upgrade
                    // path in onUpgrade does not select it.
                    cookie.setAppCallType(cursor.getInt(17));

                    cookie.setLocation(cursor.getDouble(18), cursor.getDouble(19));

                    cookie.setConnectTime(cursor.getLong(20));
                    cookie.setDisconnectTime(cursor.getLong(21));

                    cookies.add(cookie);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return cookies;
    }

    /**
     * Returns every Tbl_Cookie_Gps event for the address, newest first by gps_event_time. It
     * returns an empty list when there are none or on an error.
     */
    public ArrayList<GeofenceEvent> getGpsHistory(String id) {
        GeofenceEvent cookieGps = null;
        ArrayList<GeofenceEvent> cookieGpsList = new ArrayList<>();

        String selection = "cookie_address == ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { id };

        String[] projection = {
                "cookie_address",
                "gps_geo_address",
                "gps_connect_state",
                "gps_latitude",
                "gps_longitude",
                "gps_event_time"
        };

        Cursor cursor = null;
        try {
            // The query orders by gps_event_time DESC so that index 0 of the list is the latest
            // event. getLatestGpsRecord applies the same order with a limit of one.
            cursor = database.query( "Tbl_Cookie_Gps", projection,
                    selection, selectionArgs, null, null,
                    "gps_event_time DESC");

            if( cursor != null && cursor.getCount() > 0 ) {
                while (cursor.moveToNext()) {
                    cookieGps = new GeofenceEvent(cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4),
                            cursor.getLong(5));
                    cookieGpsList.add(cookieGps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return cookieGpsList;
    }

    /**
     * Returns only the newest event for the address, or null when it has none. It uses the same
     * ordering as getGpsHistory, with the limit string " 1 ".
     */
    public GeofenceEvent getLatestGpsRecord(String id) {
        GeofenceEvent cookieGps = null;
        String selection = "cookie_address == ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { id };

        String[] projection = {
                "cookie_address", "gps_geo_address",
                "gps_connect_state", "gps_latitude",
                "gps_longitude", "gps_event_time"
        };

        Cursor cursor = null;
        try {
            // The limit stops the result at one row. That row is the highest gps_event_time
            // because of the descending order.
            cursor = database.query( "Tbl_Cookie_Gps", projection,
                    selection, selectionArgs, null, null,
                    "gps_event_time DESC", " 1 ");

            if( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                cookieGps = new GeofenceEvent(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4),
                        cursor.getLong(5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return cookieGps;
    }

    /**
     * Returns the newest event at or after timeStamp, or null. For example, with events at 100,
     * 250 and 300 and a timeStamp of 200, the event at 300 is returned. With a timeStamp of 301,
     * null is returned.
     */
    public GeofenceEvent getGpsRecordSince(String id, long timeStamp) {
        GeofenceEvent cookieGps = null;
        // The lower bound is inclusive, so an event stamped exactly timeStamp qualifies.
        String selection = "cookie_address == ? AND gps_event_time >= ? ";

        String[] selectionArgs = { id, String.valueOf(timeStamp) };

        String[] projection = {
                "cookie_address", "gps_geo_address",
                "gps_connect_state", "gps_latitude",
                "gps_longitude", "gps_event_time"
        };

        Cursor cursor = null;
        try {
            cursor = database.query( "Tbl_Cookie_Gps", projection,
                    selection, selectionArgs, null, null,
                    "gps_event_time DESC", " 1 ");

            if( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();

                cookieGps = new GeofenceEvent(
                        cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4),
                        cursor.getLong(5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return cookieGps;
    }

    /**
     * Loads one device by address, or returns null if no row matches or the query throws. It uses
     * the same 23-column projection and index mapping as getAllCookies, so a change to one must be
     * mirrored in the other.
     */
    public CookieDevice getCookie(String address) {
        CookieDevice cookie = null;
        String selection = "cookie_address == ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { address };

        String[] projection = {
                "cookie_address",
                "cookie_device_name",
                "cookie_nicname",
                "cookie_connect_state",
                "cookie_use",
                "cookie_alarm",
                "geofence_use",
                "geofence_entered",
                "cookie_net_ask",
                "cookie_location_use",
                "cookie_showmap_use",
                "cookie_linkloss_use",
                "cookie_linkloss_alarm",
                "cookie_app_connect_use",
                "cookie_app_connect_alarm",
                "cookie_app_linkloss_use",
                "cookie_app_linkloss_alarm",
                "cookie_app_call_type",
                "gps_latitude",
                "gps_longitude",
                "cookie_conenct_time",
                "cookie_disconenct_time",
                "cookie_create_time" };

        Cursor cursor = null;
        try {
            cursor = database.query( "Tbl_Cookie", projection, selection, selectionArgs, null, null, null );
            if( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();

                // If several rows share the address, only the first one returned is read.
                cookie = new CookieDevice(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getLong(22));
                cookie.setNickname(cursor.getString(2));
                cookie.setState(cursor.getString(3));
                cookie.setCookieUse(cursor.getInt(4) == 1);
                cookie.setCookieAlarmOn(cursor.getInt(5) == 1);
                cookie.setGeofenceUse(cursor.getInt(6) == 1);
                cookie.setGeofenceEntered(cursor.getInt(7) == 1);
                cookie.setNetAsk(cursor.getInt(8) == 1);
                cookie.setLocationUse(cursor.getInt(9) == 1);
                cookie.setShowMapUse(cursor.getInt(10) == 1);

                cookie.setLinkLoss(cursor.getInt(11) == 1, cursor.getString(12));
                cookie.setAppConnect(cursor.getInt(13) == 1, cursor.getString(14));
                cookie.setAppLinkLoss(cursor.getInt(15) == 1, cursor.getString(16));
                cookie.setAppCallType(cursor.getInt(17));

                cookie.setLocation(cursor.getDouble(18), cursor.getDouble(19));

                cookie.setConnectTime(cursor.getLong(20));
                cookie.setDisconnectTime(cursor.getLong(21));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return cookie;
    }

    /**
     * Fetches only the image blob for the address, without building a whole CookieDevice. It
     * returns null when no row matches, and also when the stored blob is null.
     */
    public byte[] getCookieImage(String address) {
        byte[] image = null;
        String selection = "cookie_address == ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { address };

        // Specify which columns you want.
        String[] projection = { "cookie_image"  };

        Cursor cursor = null;
        try {
            cursor = database.query( "Tbl_Cookie", projection, selection, selectionArgs, null, null, null );
            if( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                image = cursor.getBlob(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return image;
    }

    /**
     * Shared by most single-column setters. It returns true only when at least one Tbl_Cookie row
     * changed. An unknown address gives 0 rows and false, and an exception is printed and gives
     * false as well.
     */
    private boolean updateCookieRow(String selection, String[] selectionArgs, ContentValues values) {
        boolean result = false;
        try {
            int count = database.update("Tbl_Cookie", values, selection, selectionArgs);
            if(count > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each setter from here on targets the row or rows whose cookie_address equals the argument.
     * It writes one column, or two in setGpsLocation, and returns updateCookieRow's result.
     */
    public boolean setCookieUse(String address, boolean use) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_use", use);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setCookieAlarm(String address, boolean alarm) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_alarm", alarm);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setLinkLossUse(String address, boolean use) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_linkloss_use", use);
        return updateCookieRow(selection, selectionArgs, values);
    }

    /**
     * Stores the enum constant's name as text. getCookie later hands that string to setLinkLoss
     * together with the use flag.
     */
    public boolean setLinkLossAlarm(String address, AlarmTimeout alarmTimeout) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_linkloss_alarm", alarmTimeout.name());
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setAppConnectUse(String address, boolean use) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_app_connect_use", use);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setAppConnectAlarm(String address, String sound) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_app_connect_alarm", sound);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setAppLinkLossUse(String address, boolean use) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_app_linkloss_use", use);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setAppLinkLossAlarm(String address, String sound) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_app_linkloss_alarm", sound);
        return updateCookieRow(selection, selectionArgs, values);
    }

    /**
     * The call type is written as a plain int. The readers restore it with getInt at index 17.
     */
    public boolean setAppCallType(String address, int callType) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_app_call_type", callType);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setLocationUse(String address, boolean use){
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_location_use", use);
        return updateCookieRow(selection, selectionArgs, values);
    }

    /**
     * The column is spelled cookie_conenct_time, and the projections read it under that same
     * spelling. A change must keep them in step.
     */
    public boolean setConnectTime(String address, long time){
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_conenct_time", time);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setDisconnectTime(String address, long time){
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_disconenct_time", time);
        return updateCookieRow(selection, selectionArgs, values);
    }

    public boolean setShowMapUse(String address, boolean use) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("cookie_showmap_use", use);
        return updateCookieRow(selection, selectionArgs, values);
    }

    /**
     * Has the same outcome as updateCookieRow without using it: false when no row matched or the
     * update threw, otherwise true. The state is stored by enum name.
     */
    public boolean setConnectState(String address, ConnectionState state) {
        boolean result = true;

        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("cookie_connect_state", state.name());

        int count = 0;
        try {
            count = database.update("Tbl_Cookie", values, selection, selectionArgs);
            if(count <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    public boolean setNetAsk(String address, boolean netAsk) {
        boolean result = true;

        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("cookie_net_ask", netAsk);

        int count = 0;
        try {
            count = database.update("Tbl_Cookie", values, selection, selectionArgs);
            if(count <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    public boolean setCookieGeofenceEntered(String address, boolean entered) {
        boolean result = true;

        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("geofence_entered", entered);

        int count = 0;
        try {
            count = database.update("Tbl_Cookie", values, selection, selectionArgs);
            if(count <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes both coordinates in one update, so latitude and longitude never come from different
     * calls. onUpgrade uses this after insertCookie to restore a location that insertCookie leaves
     * out.
     */
    public boolean setGpsLocation(String address, double latitude, double longitude) {
        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("gps_latitude", latitude);
        values.put("gps_longitude", longitude);

        return updateCookieRow(selection, selectionArgs, values);
    }

    /**
     * Replaces the stored image with the given bytes. It returns false when the address matches no
     * row or the update throws.
     */
    public boolean setCookieImage(String address, byte[] image) {
        boolean result = true;

        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("cookie_image", image);

        int count = 0;
        try {
            count = database.update("Tbl_Cookie", values, selection, selectionArgs);
            if(count <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes the nickname into the cookie_nicname column. The result follows the same rule as the
     * other setters: false for an unknown address or an error.
     */
    public boolean setNickname(String address, String nickname) {
        boolean result = true;

        // Which address match
        String selection = "cookie_address == ? ";
        String[] selectionArgs = {address};

        // New value for one column
        ContentValues values = new ContentValues();
        values.put("cookie_nicname", nickname);

        int count = 0;
        try {
            count = database.update("Tbl_Cookie", values, selection, selectionArgs);
            if(count <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Adds a Tbl_Cookie_User row with email, name, password and image. It does not check for an
     * existing email, so calling it twice can leave two rows. The row id, or -1 from a failed
     * insert, is returned, and 0 if an exception occurred first.
     */
    public long insertUser(CookieInfo cookieInfo) {
        long id = 0;

        try {
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("user_email", cookieInfo.getEmail());
            values.put("user_name", cookieInfo.getUserName());
            values.put("user_password", cookieInfo.getPassword());
            values.put("user_image", cookieInfo.getImage());

            // cookie_net_lang and reg_id are not set here. setNetLangAndRegId fills them in later
            // by email.
            id = database.insert("Tbl_Cookie_User", null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return id;
    }

    /**
     * The address argument is not used in the query. The first Tbl_Cookie_User row the query
     * returns is read, whatever its email. It returns null when the table is empty or on an error.
     */
    public CookieInfo getUser(String address) {
        CookieInfo cookieInfo = null;

        String[] projection = {
                "user_email",
                "user_name",
                "user_password",
                "cookie_net_lang",
                "reg_id",
                "user_image"
        };

        Cursor cursor = null;
        try {
            cursor = database.query( "Tbl_Cookie_User", projection,
                    null, null, null, null, null );
            if( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                // The constructor takes email, name, password and the image at projection index 5.
                // Indexes 3 and 4 are applied through setters afterwards.
                cookieInfo = new CookieInfo(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getBlob(5));
                cookieInfo.setNetLang(cursor.getString(3));
                cookieInfo.setRegId(cursor.getString(4));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return cookieInfo;
    }

    /**
     * Does for Tbl_Cookie_User what updateCookieRow does for devices. It returns true only if at
     * least one row changed.
     */
    private boolean updateUserRow(String selection, String[] selectionArgs, ContentValues values) {
        boolean result = false;
        try {
            int count = database.update("Tbl_Cookie_User", values, selection, selectionArgs);
            if(count > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each user setter from here on matches rows by user_email. Every matching row is updated, and
     * the result is false if none match.
     */
    public boolean setUserName(String email, String name) {
        // Which email match
        String selection = "user_email == ? ";
        String[] selectionArgs = {email};

        ContentValues values = new ContentValues();
        values.put("user_name", name);
        return updateUserRow(selection, selectionArgs, values);
    }

    public boolean setUserPassword(String email, String password) {
        // Which email match
        String selection = "user_email == ? ";
        String[] selectionArgs = {email};

        ContentValues values = new ContentValues();
        values.put("user_password", password);
        return updateUserRow(selection, selectionArgs, values);
    }

    public boolean setUserImage(String email, byte[] image) {
        // Which email match
        String selection = "user_email == ? ";
        String[] selectionArgs = {email};

        ContentValues values = new ContentValues();
        values.put("user_image", image);
        return updateUserRow(selection, selectionArgs, values);
    }

    /**
     * Writes both values in one update. A user row whose email matches gets the language and
     * registration id together.
     */
    public boolean setNetLangAndRegId(String email, String netLang, String regId) {
        // Which email match
        String selection = "user_email == ? ";
        String[] selectionArgs = {email};

        ContentValues values = new ContentValues();
        values.put("cookie_net_lang", netLang);
        values.put("reg_id", regId);

        return updateUserRow(selection, selectionArgs, values);
    }

    /**
     * Empties Tbl_Cookie_User inside a transaction. It returns true once the DELETE ran without an
     * exception, even when the table was already empty.
     */
    public boolean clearUsers() {
        boolean result = false;

        database.beginTransaction();
        try {
            // Plain execSQL gives no row count, so the result only tells whether the statement
            // threw.
            String query = "DELETE FROM Tbl_Cookie_User";
            database.execSQL(query);

            result = true;

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * No transaction here. getCookieAddress goes to cookie_address and getRequestId to geofence_id, and
     * that pair is what the delete and update methods match on.
     */
    public long insertGeofence(GeofenceData geofence) {
        long id = 0;

        try {
            ContentValues values = new ContentValues();
            values.put("cookie_address", geofence.getCookieAddress());
            values.put("geofence_id", geofence.getRequestId());
            values.put("geofence_name", geofence.getZoneName());
            values.put("geofence_address", geofence.getPlaceName());
            values.put("gps_latitude", geofence.getLatitude());
            values.put("gps_longitude", geofence.getLongitude());
            values.put("geofence_registered", geofence.isActive());
            values.put("geofence_entered", geofence.isEnterEnabled());

            id = database.insert("Tbl_Geofence", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Removes the geofence or geofences that match both the device address and the request id. It
     * returns false when nothing matched or the delete threw.
     */
    public boolean deleteGeofence(GeofenceData geofence) {
        boolean result = true;
        try {
            String selection = "cookie_address == ? AND geofence_id == ? ";
            String[] selectionArgs = {geofence.getCookieAddress(), geofence.getRequestId()};

            int count = database.delete("Tbl_Geofence", selection, selectionArgs);
            if(count <= 0) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets a geofence's registered flag and then recomputes the device's geofence_entered flag in
     * Tbl_Cookie. The return value is that recomputed flag, not whether the update worked. For
     * example, if geofence A is entered and registered and A gets unregistered, A's entered flag
     * is cleared, no active entered geofence is left, the device flag becomes false, and false is
     * returned.
     */
    public boolean setGeofenceRegistered(String address, String requestId, boolean registered) {
        boolean result = false;
        boolean isEntered = false;

        try {
            database.beginTransaction();

            String selection = "cookie_address == ? AND geofence_id == ? ";
            String[] selectionArgs = {address, requestId};

            ContentValues values = new ContentValues();
            values.put("geofence_registered", registered);

            // Unregistering also clears the entered flag, so a geofence that is not registered
            // never counts as entered.
            if(!registered)
                values.put("geofence_entered", false);

            // Matches on both address and request id, the same pair insertGeofence stores. If
            // nothing matched, the device flag is left alone and false is returned.
            long count = database.update("Tbl_Geofence", values, selection, selectionArgs);
            if(count > 0) {
                // Both calls use the shared handle on this thread inside the open transaction. The
                // geofence change and the device flag therefore commit together at endTransaction.
                isEntered = hasEnteredGeofence(address);
                setCookieGeofenceEntered(address, isEntered);
                result = isEntered;
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Records entry into or exit from one geofence. Like setGeofenceRegistered, it then sets the
     * device's geofence_entered to whether any registered geofence of that device is still
     * entered, and returns that value. For example, leaving geofence A while geofence B is still
     * entered and registered returns true.
     */
    public boolean setGeofenceEntered(String address, String requestId, boolean entered) {
        boolean isEntered = false;
        boolean result = false;

        try {
            database.beginTransaction();

            String selection = "cookie_address == ? AND geofence_id == ? ";
            String[] selectionArgs = {address, requestId};

            ContentValues values = new ContentValues();
            values.put("geofence_entered", entered);

            // When no geofence matches, the update count is 0. The device flag is not touched and
            // the method returns false.
            long count = database.update("Tbl_Geofence", values, selection, selectionArgs);
            if(count > 0) {
                isEntered = hasEnteredGeofence(address);
                setCookieGeofenceEntered(address, isEntered);
                result = isEntered;
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * True when at least one geofence of the address is both entered and registered. It returns
     * false on an error.
     */
    public boolean hasEnteredGeofence(String address) {
        boolean result = false;
        Cursor cursor = null;

        try {
            String[] projection = {
                    "geofence_entered"
            };

            String[] selectionArgs = {address};
            // Both flags must be 1 in the same row. An entered geofence that is not registered
            // does not count.
            String selection = "cookie_address = ? AND geofence_entered == 1 AND geofence_registered == 1 ";

            cursor = database.query("Tbl_Geofence",
                    projection, selection, selectionArgs, null, null, null );

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Lists geofences for one device, or for every device when the address is null. It returns an
     * empty list when there are none or on an error.
     */
    public ArrayList<GeofenceData> getGeofences(String address) {
        GeofenceData geofence = null;
        ArrayList<GeofenceData> geofenceList = new ArrayList<>();

        String selection;
        String[] selectionArgs;

        selectionArgs = new String[] { address };
        selection = "cookie_address == ? ";

        String[] projection = {
                "cookie_address",
                "geofence_id",
                "geofence_name",
                "geofence_address",
                "gps_latitude",
                "gps_longitude",
                "geofence_registered",
                "geofence_entered"
        };

        Cursor cursor = null;
        try {
            // A null address skips the filter entirely. The selection arguments built above are
            // used only on the non-null path.
            if(address == null) {
                cursor = database.query("Tbl_Geofence", projection,
                        null, null, null, null, null );
            } else {
                cursor = database.query("Tbl_Geofence", projection,
                        selection, selectionArgs, null, null, null );
            }
            if( cursor != null && cursor.getCount() > 0 ) {
                while (cursor.moveToNext()) {
                    // The final constructor argument comes from geofence_entered at index 7.
                    // geofence_registered at index 6 is applied through setActive next. This
                    // mirrors insertGeofence, which stores isActive as registered and
                    // isEnterEnabled as entered.
                    geofence = new GeofenceData(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getInt(7) == 1);
                    geofence.setActive(cursor.getInt(6) == 1);
                    geofenceList.add(geofence);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return geofenceList;
    }

    /**
     * Looks a geofence up by request id alone, across all devices. If several devices share an id,
     * only the first row returned is used. It returns null when there is no match.
     */
    public GeofenceData getGeofence(String requestId) {
        GeofenceData geofence = null;
        String selection = "geofence_id == ? ";
        String[] selectionArgs = { requestId };

        String[] projection = {
                "cookie_address",
                "geofence_id",
                "geofence_name",
                "geofence_address",
                "gps_latitude",
                "gps_longitude",
                "geofence_registered",
                "geofence_entered"
        };

        Cursor cursor = null;
        try {
            // It uses the same 8-column projection and index mapping as getGeofences.
            cursor = database.query( "Tbl_Geofence", projection, selection, selectionArgs, null, null, null );
            if( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                geofence = new GeofenceData(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getDouble(4),
                        cursor.getDouble(5),
                        cursor.getInt(7) == 1);
                geofence.setActive(cursor.getInt(6) == 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( cursor != null )
                cursor.close();
        }

        return geofence;
    }

    /**
     * Records at most one net event per device name per calendar day. Returns 0 when today already has
     * one, otherwise the new row id. The range checks on cookie_net_date depend on the parsed
     * timestampFormat values rising with time.
     */
    public long recordTodayNet(String deviceName) {
        long netId = 0;
        Calendar calendar = Calendar.getInstance();

        // Takes the current time as the value to store. The same Calendar is then moved to the
        // start and the end of today to bound the lookup.
        long logTime = Long.parseLong(CookieUtils.timestampFormat.format(calendar.getTime()));

        // Only the hour, minute and second fields are reset. The date stays today's, so fromTime
        // marks 00:00:00 of the current day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long fromTime = Long.parseLong(CookieUtils.timestampFormat.format(calendar.getTime()));

        // 23:59:59 is used as the day's end. countNetEvents treats this bound as exclusive.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        long toTime = Long.parseLong(CookieUtils.timestampFormat.format(calendar.getTime()));

        int count;
        // The count runs before the transaction opens, on the same handle. A device with a row
        // already logged today stops here and returns 0.
        count = countNetEvents(deviceName, fromTime, toTime);
        if(count > 0)
            return 0;

        // Only the device name and the stamp are written. The id returned by insert is the result.
        try {
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("cookie_device_name", deviceName);
            values.put("cookie_net_date", logTime);

            netId = database.insert("Tbl_CookieNet", null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return netId;
    }

    /**
     * Counts Tbl_CookieNet rows for one device name whose cookie_net_date is at least fromTime and
     * below toTime. It returns 0 on an error or when the query gives no cursor.
     */
    public int countNetEvents(String deviceName, long fromTime, long toTime) {
        String[] selectionArgs = {  deviceName, String.valueOf(fromTime), String.valueOf(toTime) };
        // The upper bound uses < while the lower bound uses >=, so a row stamped exactly toTime is
        // not counted.
        String selection = "cookie_device_name == ? AND cookie_net_date >= ? AND cookie_net_date < ? ";
        String[] projection = {
                "cookie_net_date"
        };

        try {
            Cursor cursor = database.query("Tbl_CookieNet", projection, selection, selectionArgs,
                    null, null, null );
            // The cursor is closed as soon as its count is taken, because only the number of rows
            // is needed.
            if(cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Counts net events from every device name between the start of today and ten seconds ago,
     * with both ends inclusive. Rows logged in the last ten seconds are left out. It returns 0 on
     * an error.
     */
    public int getTodayCookieCount() {
        long fromTime;
        long toTime;
        int count = 0;

        try {
            Calendar calendar = Calendar.getInstance();
            // The upper bound is set ten seconds back. In the first ten seconds after midnight
            // this lands on the previous day, below fromTime, so the range holds no rows and the
            // count is 0.
            calendar.add(Calendar.SECOND, -10);

            toTime = Long.parseLong(CookieUtils.timestampFormat.format(calendar.getTime()));

            // A fresh Calendar is taken for the lower bound, because the one above was already
            // shifted back by ten seconds.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            fromTime = Long.parseLong(CookieUtils.timestampFormat.format(calendar.getTime()));

            String[] selectionArgs = {  String.valueOf(fromTime), String.valueOf(toTime) };
            // Both bounds are inclusive here, unlike countNetEvents, where the upper bound is
            // exclusive.
            String selection = "cookie_net_date >= ? AND cookie_net_date <= ? ";
            String[] projection = {
                    "cookie_net_date"
            };

            CookieLogger.debug(CookieLogger.LogTag.SEARCH, "getTodayCookieCount : from = " + fromTime + ", to =" + toTime);
            Cursor cursor = database.query("Tbl_CookieNet", projection, selection, selectionArgs,
                    null, null, null );
            if(cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Counts every Tbl_CookieNet row stamped ten or more seconds ago, from any device. There is no
     * lower bound, so all older days are included. It returns 0 on an error.
     */
    public int getRecentCookieCount() {
        int count = 0;
        long logTime ;

        try {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is ten seconds before now. Rows newer than that are the only ones left
            // out.
            calendar.add(Calendar.SECOND, -10);

            logTime = Long.parseLong(CookieUtils.timestampFormat.format(calendar.getTime()));

            String[] selectionArgs = { String.valueOf(logTime) };
            // With only an upper bound, for example rows at 09:00, at 14:00 yesterday and two
            // seconds ago give a count of 2.
            String selection = "cookie_net_date <= ? ";
            String[] projection = {
                    "cookie_net_date"
            };

            Cursor cursor = database.query("Tbl_CookieNet", projection, selection, selectionArgs,
                    null, null, null );
            if(cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }
}
