/*
 * Server reply with the user's name, email and image URL, on top of the base status code and
 * message.
 */
package com.talvovia.icookie.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfoResponse extends BaseResponse {
    @SerializedName("name")
    @Expose
    public String userName;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("imageUrl")
    @Expose
    public String imageUrl;

    /**
     * Status stays at the base default 408 until parsed or set.
     */
    public UserInfoResponse() {
    }

    public UserInfoResponse(int statusCode) {
        super(statusCode);
    }
}
