/*
 * A read-only view of the organisation server's answer.
 */
package cn.renridex.streamer.models;

import java.util.ArrayList;

/**
 * The organisation server's answer: {"success":…, "message":…, "data":[UrlModel…]}.
 */
public class ResponseModel {
    private boolean success;
    private String message;
    private ArrayList<UrlModel> data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<UrlModel> getData() {
        // A missing data array yields an empty list, so callers can loop without a null check.
        return data == null ? new ArrayList<>() : data;
    }
}
