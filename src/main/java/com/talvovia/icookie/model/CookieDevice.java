package com.talvovia.icookie.model;

import com.talvovia.icookie.CookieUtils;

import java.util.Date;

/**
 * Per-device settings and last known state on top of CookieBase's address, device name and rank.
 */
public class CookieDevice extends CookieBase {
    private boolean autoConnect;
    private boolean vibrateOn;          // 진동 설정
    private boolean callAppOn;          // 앱 호출 설정
    private boolean notificationOn;     // 알림 표시 설정
    private boolean locationUse;        // 쿠키넷 정보에 위치정보 전송 사용 설정
    private boolean showMapUse;         // 지도에 쿠키 위치표시 여부 설정
    private boolean netAsk;             // 쿠키넷에 쿠키분실 요청 상태임을 표시
    private boolean alarmOn;            // 알림, 알람 설정
    private String alarmSound;          // 알람 음 설정
    private boolean linkLossOn;         // 링크 끊김 설정
    private String linkLossSound;       // 링크 끊김 설정
    private boolean appLinkLossOn;      // 정해진 앱 링크 끊김
    private String appLinkLossSound;    // 정해진 앱 링크 끊김 음 설정
    private boolean geofenceUse;        // 지오펜스 사용 설정
    private int sampleInterval;         // 자동 연결 설정 위치정보 sampling interval 시간
    private String nickname;
    private byte[] image;
    private long connectTime;
    private long disconnectTime;
    private long createTime;            // 쿠키 생성 시간
    private double latitude;            // 위도
    private double longitude;           // 경도
    private ConnectionState state;

    /**
     * Sets the defaults for a newly added device: vibrate, notification, app call, alarm and app
     * link-loss on, link-loss off.
     */
    public CookieDevice(String address, String deviceName, byte[] image) {
        super(address, deviceName);
        // Until renamed, the nickname shows the device name.
        nickname = deviceName;
        this.image = image;
        vibrateOn = true;
        notificationOn = true;
        callAppOn = true;
        alarmOn = true;
        // Sound settings are kept as strings; the alarm default is the enum name "S5".
        alarmSound = AlarmTimeout.S5.name();
        linkLossSound = "Sound_Default";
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

    public void setAlarm(boolean on, String sound) {
        alarmOn = on;
        alarmSound = sound;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public String getAlarmSound() {
        return alarmSound;
    }

    public void setLinkLoss(boolean on, String sound) {
        linkLossOn = on;
        linkLossSound = sound;
    }

    public boolean isLinkLossOn() {
        return linkLossOn;
    }

    public String getLinkLossSound() {
        return linkLossSound;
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

    public void setVibrateOn(boolean on) {
        vibrateOn = on;
    }

    public boolean isVibrateOn() {
        return vibrateOn;
    }

    public void setNotificationOn (boolean on) {
        notificationOn = on;
    }

    public boolean isNotificationOn () {
        return notificationOn;
    }

    public void setLocationUse (boolean use) {
        locationUse = use;
    }

    public boolean isLocationUse () {
        return  locationUse;
    }

    public void setShowMapUse(boolean set) {
        showMapUse = set;
    }

    public boolean isShowMapUse() {
        return showMapUse;
    }

    public void setNetAsk (boolean ask) {
        netAsk = ask;
    }

    public boolean isNetAsk () {
        return  netAsk;
    }

    public void setCallAppOn(boolean on) {
        callAppOn = on;
    }

    public boolean isCallAppOn() {
        return callAppOn;
    }

    public void setGeofenceUse (boolean on) {
        geofenceUse = on;
    }

    public boolean isGeofenceUse () {
        return  geofenceUse;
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

    public int getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(int interval) {
        sampleInterval = interval;
    }

    public  void setAutoConnect(boolean on) {
        autoConnect = on;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }
}
