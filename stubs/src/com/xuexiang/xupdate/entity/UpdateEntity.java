// Stand-in for the update-check library (XUpdate), which is not served: an offered version, read
// from the update answer {"versionCode":…, "versionName":…, "notes":…, "downloadUrl":…}.
package com.xuexiang.xupdate.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEntity {
    private final int versionCode;
    private final String versionName;
    private final String notes;
    private final String downloadUrl;

    UpdateEntity(JSONObject json) throws JSONException {
        versionCode = json.getInt("versionCode");
        versionName = json.optString("versionName");
        notes = json.optString("notes");
        downloadUrl = json.optString("downloadUrl");
    }

    public static UpdateEntity parse(String json) throws JSONException {
        return new UpdateEntity(new JSONObject(json));
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpdateContent() {
        return notes;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
