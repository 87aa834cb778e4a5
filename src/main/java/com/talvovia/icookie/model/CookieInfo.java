/*
 * Carries one user's account data: email, name, password and profile image, plus a language and a
 * registration id that are set afterwards.
 */
package com.talvovia.icookie.model;

public class CookieInfo {
    private String email;
    private String userName;
    private String password;
    private byte[] image;
    private String netLang;
    private String regId;

    /**
     * No argument is checked, so email, name, password and image may be null, unlike netLang and
     * regId.
     */
    public CookieInfo(String email, String userName, String password, byte[] image) {
        this.email = email;
        this.userName = userName;
        this.password = password;
        this.image = image;
        // The language and the registration id start empty rather than null, and the setters ignore
        // null, so their getters never return null.
        netLang = "";
        regId = "";
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * A null lang keeps the previous value instead of clearing it.
     */
    public void setNetLang(String lang) {
        if (lang != null) {
            netLang = lang;
        }
    }

    public String getNetLang() {
        return netLang;
    }

    public void setRegId(String id) {
        if (id != null) {
            regId = id;
        }
    }

    public String getRegId() {
        return regId;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
