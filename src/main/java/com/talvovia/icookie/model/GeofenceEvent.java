/*
 * Immutable record of one location event for a device, holding an id, the device address, the kind
 * of transition, the coordinates and the time.
 */
package com.talvovia.icookie.model;

public class GeofenceEvent {
    public enum Transition {
        CONNECT, DISCONNECT, FOUND, OTHER
    }
    private String id;
    private String address;
    private Transition transition;
    private double latitude;
    private double longitude;
    private long time;

    /**
     * transition must be the exact name of a Transition constant, such as "CONNECT". Any other
     * text makes valueOf throw IllegalArgumentException, and null makes it throw
     * NullPointerException.
     */
    public GeofenceEvent(String id, String address,  String transition, double latitude, double longitude, long time) {
        this.id = id;
        this.address = address;
        this.transition = Transition.valueOf(transition);
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public Transition getTransition() {
        return transition;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }
}
