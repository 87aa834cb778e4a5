/*
 * Holds a cookie's name, position and time in epoch seconds, all set once in the constructor.
 */
package com.talvovia.icookie.model;

/**
 * Where and when (epoch seconds) a cookie was found.
 */
public class CookieLocation {
    private String name;
    private double latitude;
    private double longitude;
    /**
     * Held in seconds, so it must be multiplied by 1000 before it is compared with Java
     * millisecond times.
     */
    private long time;

    public CookieLocation(String name, double latitude, double longitude, long time) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
