package com.talvovia.icookie.model;

/**
 * A pushed report that a cookie was found at the given position.
 */
public class ConnectRequest {
    private String address;
    private double latitude;
    private double longitude;

    public ConnectRequest(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
