package com.talvovia.icookie.model;

public class CookieInfo {
    private String address;
    private String deviceName;
    private String nickname;
    private byte[] image;
    private String connectState;
    private String alarmState;

    public CookieInfo(String address, String deviceName, String nickname, byte[] image) {
        this.address = address;
        this.deviceName = deviceName;
        this.nickname = nickname;
        this.image = image;
        // States start empty rather than null, and the setters ignore null, so the state getters
        // never return null.
        connectState = "";
        alarmState = "";
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setConnectState(String state) {
        if (state != null) {
            connectState = state;
        }
    }

    public String getConnectState() {
        return connectState;
    }

    public void setAlarmState(String state) {
        if (state != null) {
            alarmState = state;
        }
    }

    public String getAlarmState() {
        return alarmState;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
