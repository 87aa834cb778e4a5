/*
 * Builds the SQLite CREATE TABLE statements for the local store, one static method per table, each
 * returning a new string and keeping no state. Every table gets an auto-increment integer _id key.
 * The device, coordinate, geofence, pet and pet history tables relate rows to a device through a
 * plain cookie_address text column, with no foreign key declared. Flags and times are INTEGER
 * columns, coordinates REAL and pictures BLOB. Running a statement a second time on the same
 * database fails, because none of them uses IF NOT EXISTS.
 */
package com.talvovia.icookie.database;

public class CookieSchema {

    /**
     * One row per registered device: on/off settings as INTEGER, alarm choices as TEXT, connection
     * state as TEXT, last coordinates, and connect, disconnect and creation times. Queries must
     * use these column names exactly as spelled here.
     */
    public static String createCookieTable() {
        String sql =    //쿠키 디바이스
                "CREATE TABLE Tbl_Cookie (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cookie_address TEXT, " +
                "cookie_device_name TEXT ," +
                "cookie_nicname TEXT ," +
                "cookie_image BLOB ," +
                "cookie_connect_state TEXT, " +
                "cookie_use INTEGER, " +
                "cookie_alarm INTEGER, " +
                "geofence_use INTEGER, " +
                "geofence_entered INTEGER, " +
                "cookie_net_ask INTEGER, " +
                "cookie_location_use INTEGER, " +
                "cookie_showmap_use INTEGER, " +
                "cookie_linkloss_use INTEGER, " +
                "cookie_linkloss_alarm TEXT, " +
                "cookie_app_connect_use INTEGER, " +
                "cookie_app_connect_alarm TEXT, " +
                "cookie_app_linkloss_use INTEGER, " +
                "cookie_app_linkloss_alarm TEXT, " +
                "cookie_app_call_type INTEGER, " +
                "gps_latitude REAL, " +
                "gps_longitude REAL, " +
                "cookie_conenct_time INTEGER, " +
                "cookie_disconenct_time INTEGER, " +
                "cookie_create_time INTEGER );";
        return sql;
    }

    /**
     * Coordinate history, with one row per event. Each row has the device's cookie_address, a geo
     * address, a connection state as text, a position and an event time.
     */
    public static String createCookieGpsTable() {
        String sql =    //쿠키 좌표
                "CREATE TABLE Tbl_Cookie_Gps ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cookie_address TEXT," +
                "gps_geo_address TEXT," +
                "gps_connect_state TEXT," +
                "gps_latitude REAL, " +
                "gps_longitude REAL, " +
                "gps_event_time INTEGER );";
        return sql;
    }

    /**
     * User account data, with email, name, password and reg_id stored as TEXT and the profile
     * picture as a BLOB.
     */
    public static String createCookieUserTable() {
        String sql =    //유저 테이블
                "CREATE TABLE Tbl_Cookie_User ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user_email TEXT ," +
                "user_name TEXT ," +
                "user_password TEXT ," +
                "cookie_net_service TEXT ," +
                "cookie_net_os TEXT ," +
                "cookie_net_lang TEXT, " +
                "reg_id TEXT, " +
                "user_image BLOB ); ";
        return sql;
    }

    /**
     * Geofences per device: a centre point, a REAL radius, an expiry time, and registered, entered
     * and transition values stored as INTEGER.
     */
    public static String createGeofenceTable() {
        String sql =    //지오펜스 테이블
                "CREATE TABLE Tbl_Geofence ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cookie_address TEXT, " +
                "geofence_id TEXT, " +
                "geofence_name TEXT, " +
                "geofence_address TEXT, " +
                "gps_latitude REAL, " +
                "gps_longitude REAL, " +
                "geofence_registered INTEGER, " +
                "geofence_entered INTEGER, " +
                "geofence_transition INTEGER, " +
                "geofence_radius REAL, " +
                "geofence_expiretime INTEGER );";
        return sql;
    }

    /**
     * Pet profile keyed by cookie_address; the birthday and gender are stored as INTEGER.
     */
    public static String createPetTable() {
        String sql =    //펫 테이블
                "CREATE TABLE Tbl_Pet ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cookie_address TEXT, " +
                "Pet_Birthday INTEGER, " +
                "Pet_Breed TEXT, " +
                "Pet_Gender INTEGER, " +
                "Pet_Number TEXT );";
        return sql;
    }

    public static String createPetHistoryTable() {
        String sql =    //펫 히스토리 테이블
                "CREATE TABLE Tbl_Pet_History ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cookie_address TEXT, " +
                "Pet_History_Id TEXT, " +
                "Pet_History_Date INTEGER, " +
                "Pet_History_Type INTEGER, " +
                "Pet_History_Title TEXT );";
        return sql;
    }

    /**
     * The only table without cookie_address; each row pairs a device name with an INTEGER date.
     */
    public static String createCookieNetTable() {
        String sql =    //쿠기넷 정보 테이블
                "CREATE TABLE Tbl_CookieNet (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "cookie_device_name TEXT, " +
                        "cookie_net_date INTEGER );";
        return sql;
    }

}
