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

    private String cookieAddress;
    private String requestId;
    private String zoneName;
    private String placeName;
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
     * @param cookieAddress 지오펜스가 생성된 쿠키 주소
     * @param requestId 요청 아이디
     * @param zoneName 지오펜스 이름
     * @param placeName 지오펜스 주소
     * @param latitude 지오펜스 위도
     * @param longitude 지오펜스 경도
     * @param enterEnabled enter 알람 유무
     */
    public GeofenceData(String cookieAddress, String requestId, String zoneName, String placeName, double latitude, double longitude, boolean enterEnabled) {
        this.cookieAddress = cookieAddress;
        this.requestId = requestId;
        this.zoneName = zoneName;
        this.placeName = placeName;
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
     * @param cookieAddress 지오펜스가 생성된 쿠키 주소
     * @param zoneName 지오펜스 이름
     * @param placeName 지오펜스 주소
     * @param latitude 지오펜스 위도
     * @param longitude 지오펜스 경도
     * @param enterEnabled  enter 알람 유무
     */
    public GeofenceData(String cookieAddress, String zoneName, String placeName, double latitude, double longitude, boolean enterEnabled){
        // The empty request id passed here is replaced on the next line.
        this(cookieAddress, "",  zoneName, placeName, latitude, longitude, enterEnabled);
        // The id is the cookie address plus local time to the second, 14 digits after the colon;
        // two fences of the same cookie built in the same second get equal ids.
        requestId = cookieAddress + ":" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getCookieAddress() {
        return cookieAddress;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getPlaceName() {
        return placeName;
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
