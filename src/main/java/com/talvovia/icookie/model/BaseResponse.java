/*
 * Holds the status code and message shared by server responses; Gson reads the JSON "code" into
 * statusCode.
 */
package com.talvovia.icookie.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.HttpURLConnection;

public class BaseResponse {
    @SerializedName("code")
    @Expose
    public int statusCode;
    public String message;

    /**
     * Defaults to 408 timeout, so a response that is never filled reads as unsuccessful.
     */
    public BaseResponse() {
        statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
    }

    public BaseResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == HttpURLConnection.HTTP_OK;
    }
}
