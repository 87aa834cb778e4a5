package com.talvovia.icookie.model;

import com.google.android.gms.location.Geofence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Encapsulate the parameters for a Geofence.
 */
public class GeofenceData {

    private String name;
    private String requestId;
    private String address;
    private String deviceName;
    private double latitude;
    private double longitude;
    private float radius;
    private long expirationDuration;
    private int transitionTypes;
    /**
     * active starts false and changes only through setActive.
     */
    private boolean active;
    private boolean enterEnabled;

    /**
     * @param name 지오펜스 이름
     * @param requestId 요청 아이디
     * @param address 지오펜스 주소
     * @param deviceName 지오펜스가 생성된 쿠키 디바이스 이름
     * @param latitude 지오펜스 위도
     * @param longitude 지오펜스 경도
     * @param enterEnabled enter 알람 유무
     */
    public GeofenceData(String name, String requestId, String address, String deviceName, double latitude, double longitude, boolean enterEnabled) {
        this.name = name;
        this.requestId = requestId;
        this.address = address;
        this.deviceName = deviceName;
        this.latitude = latitude;
        this.longitude = longitude;
        // enterEnabled is only stored; the transitions set below always include both enter and
        // exit.
        this.enterEnabled = enterEnabled;
        // Radius is in meters, so every fence is a 100 m circle.
        this.radius = 100.0F;
        // The fence stays registered until it is explicitly removed.
        this.expirationDuration = Geofence.NEVER_EXPIRE;
        // Sets the geofence's type of transition. 3 경고 형태 enter, exit
        this.transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT ;
    }

    /**
     * @param name 지오펜스 이름
     * @param address 지오펜스 주소
     * @param deviceName 지오펜스가 생성된 쿠키 이름
     * @param latitude 지오펜스 위도
     * @param longitude 지오펜스 경도
     * @param enterEnabled  enter 알람 유무
     */
    public GeofenceData(String name, String address, String deviceName, double latitude, double longitude, boolean enterEnabled){
        // The empty request id passed here is replaced on the next line.
        this(name, "",  address, deviceName, latitude, longitude, enterEnabled);
        // The id is the name plus local time to the second, for example "Home:" followed by 14
        // digits; two fences with the same name built in the same second get equal ids.
        requestId = name + ":" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnterEnabled() {
        return enterEnabled;
    }

    /**
     * Always returns a list of exactly one geofence built from the current fields.
     */
    public List<Geofence> toGeofences() {
        List<Geofence> list = new ArrayList<>();

        list.add(new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(requestId)
                // Set the transition types
                .setTransitionTypes(transitionTypes)
                // Set the circular region of this geofence.
                .setCircularRegion(latitude, longitude, radius)
                // Set the expiration duration of the geofence.
                .setExpirationDuration(expirationDuration )
                // Create the geofence.
                .build());

        return list;
    }
}
