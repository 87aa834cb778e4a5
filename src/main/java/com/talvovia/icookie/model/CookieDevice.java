package com.talvovia.icookie.model;

import com.talvovia.icookie.CookieUtils;

import java.util.Date;

/**
 * Per-device settings and last known state on top of CookieBase's address, device name and rank.
 */
public class CookieDevice extends CookieBase {
    private boolean autoConnect;
    private boolean cookieUse;          // 쿠키 사용 설정
    private boolean locationUse;        // 쿠키넷 정보에 위치정보 전송 사용 설정
    private boolean cookieAlarmOn;      // 알림, 알람 설정
    private boolean geofenceUse;        // 지오펜스 사용 설정
    private boolean geofenceEntered;    // 지오펜스 안에 있는지 여부
    private boolean netAsk;             // 쿠키넷에 쿠키분실 요청 상태임을 표시
    private boolean linkLossOn;         // 링크 끊김 설정
    private String linkLossTimeout;     // 링크 끊김 알람 시간 설정
    private boolean appConnectOn;       // 앱 연결 설정
    private String appConnectSound;     // 앱 연결 음 설정
    private boolean appLinkLossOn;      // 정해진 앱 링크 끊김
    private String appLinkLossSound;    // 정해진 앱 링크 끊김 음 설정
    private boolean showMapUse;         // 지도에 쿠키 위치표시 여부 설정
    private int appCallType;            // 앱 호출 알림 종류
    private String nickname;
    private byte[] image;
    private long connectTime;
    private long disconnectTime;
    private long createTime;            // 쿠키 생성 시간
    private double latitude;            // 위도
    private double longitude;           // 경도
    private ConnectionState state;

    /**
     * Sets the defaults for a newly added device: use, alarm, location, link-loss and app
     * link-loss on, app connect off.
     */
    public CookieDevice(String address, String deviceName, byte[] image) {
        super(address, deviceName);
        // Until renamed, the nickname shows the device name.
        nickname = deviceName;
        this.image = image;
        cookieUse = true;
        cookieAlarmOn = true;
        locationUse = true;
        linkLossOn = true;
        // Alarm settings are kept as strings; the link-loss default is the enum name "S5".
        linkLossTimeout = AlarmTimeout.S5.name();
        appConnectSound = "Sound_Default";
        appLinkLossOn = true;
        appLinkLossSound = "Sound_Default";
        // The formatted timestamp must be all digits, or parseLong throws NumberFormatException.
        createTime = Long.parseLong(CookieUtils.timestampFormat.format(new Date()));
    }

    /**
     * Leaves every setting at its Java default (false, null or 0) and state null, so callers must
     * fill in the rest.
     */
    public CookieDevice(String address, String deviceName, long timestamp) {
        super(address, deviceName);
        createTime = timestamp;
    }

    public void setLinkLoss(boolean on, String sound) {
        linkLossOn = on;
        linkLossTimeout = sound;
    }

    public boolean isLinkLossOn() {
        return linkLossOn;
    }

    public String getLinkLossTimeout() {
        return linkLossTimeout;
    }

    public void setAppConnect(boolean on, String sound) {
        appConnectOn = on;
        appConnectSound = sound;
    }

    public boolean isAppConnectOn() {
        return appConnectOn;
    }

    public String getAppConnectSound() {
        return appConnectSound;
    }

    public void setAppLinkLoss(boolean on, String sound) {
        appLinkLossOn = on;
        appLinkLossSound = sound;
    }

    public boolean isAppLinkLossOn() {
        return appLinkLossOn;
    }

    public String getAppLinkLossSound() {
        return appLinkLossSound;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public void setState(String state) {
        // Parses by constant name, case-sensitive; an unknown name throws IllegalArgumentException
        // and null throws NullPointerException.
        this.state = ConnectionState.valueOf(state);
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * False while state is still null, and for every state other than CONNECTED, including
     * CONNECTING.
     */
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public void setCookieUse(boolean on) {
        cookieUse = on;
    }

    public boolean isCookieUse() {
        return cookieUse;
    }

    public void setCookieAlarmOn (boolean on) {
        cookieAlarmOn = on;
    }

    public boolean isCookieAlarmOn () {
        return cookieAlarmOn;
    }

    public void setGeofenceUse (boolean use) {
        geofenceUse = use;
    }

    public boolean isGeofenceUse () {
        return  geofenceUse;
    }

    public void setGeofenceEntered(boolean set) {
        geofenceEntered = set;
    }

    public boolean isGeofenceEntered() {
        return geofenceEntered;
    }

    public void setNetAsk (boolean ask) {
        netAsk = ask;
    }

    public boolean isNetAsk () {
        return  netAsk;
    }

    public void setLocationUse(boolean on) {
        locationUse = on;
    }

    public boolean isLocationUse() {
        return locationUse;
    }

    public void setShowMapUse (boolean on) {
        showMapUse = on;
    }

    public boolean isShowMapUse () {
        return  showMapUse;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public long getConnectTime() {
        return this.connectTime;
    }

    public void setDisconnectTime(long disconnectTime) {
        this.disconnectTime = disconnectTime;
    }

    public long getDisconnectTime() {
        return this.disconnectTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getAppCallType() {
        return appCallType;
    }

    public void setAppCallType(int interval) {
        appCallType = interval;
    }

    public  void setAutoConnect(boolean on) {
        autoConnect = on;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }
}
