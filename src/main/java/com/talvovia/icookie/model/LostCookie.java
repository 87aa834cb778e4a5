/*
 * One lost device as Gson reads it from a server reply: its address and name, with no setters.
 */
package com.talvovia.icookie.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LostCookie {
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("name")
    @Expose
    private String name;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
