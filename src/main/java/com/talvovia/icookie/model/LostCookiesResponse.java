/*
 * Server reply listing lost devices two ways: plain strings under lostCookies and address-name
 * objects under lostCookies2.
 */
package com.talvovia.icookie.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LostCookiesResponse extends BaseResponse {
    @SerializedName("lostCookies")
    @Expose
    public String[] lostCookies;
    @SerializedName("lostCookies2")
    @Expose
    public ArrayList<LostCookie> lostCookieList;
}
