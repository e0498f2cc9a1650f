/*
 * Registers the device by posting a form with the organisation name, ANDROID_ID and model over
 * HttpUtil.CLIENT, so that client's interceptor rewrites the scheme, host and port. The JSON
 * answer decides the result: "success" true passes the raw text to onSuccess, and anything else
 * calls onFailed with a message. Both listener calls happen on an OkHttp thread, so callers must
 * move to the main thread before touching views.
 */
package cn.renridex.tencent_vpn;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import cn.renridex.streamer.utils.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registers this device with the organisation's server under the organisation's name. The answer
 * comes back on an OkHttp thread.
 */
public class OkHttpUtils {
    public static final String REGISTER_URL = "https://media.orgstream.example/api/device/register";

    public interface OnRegisterResultListener {
        void onSuccess(String json);

        void onFailed(String error);
    }

    /**
     * A static holder with a private constructor, so it cannot be instantiated; callers use
     * Companion.request.
     */
    public static final class Companion {
        private Companion() {
        }

        public static void request(Context context, String orgName, OnRegisterResultListener listener) {
            // ANDROID_ID may be null, and String.valueOf keeps a null out of the form.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody body = new FormBody.Builder()
                    .add("org_name", orgName)
                    .add("device_id", String.valueOf(deviceId))
                    .add("model", String.valueOf(Build.MODEL))
                    .build();
            Request request = new Request.Builder().url(REGISTER_URL).post(body).build();
            HttpUtil.CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // A failure without a message is reported as "null".
                    listener.onFailed(String.valueOf(e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The body is read whatever the status is, so an error page is parsed like any
                    // other answer.
                    String json = response.body() == null ? "" : response.body().string();
                    try {
                        JSONObject answer = new JSONObject(json);
                        // A missing "success" field counts as false.
                        if (answer.optBoolean("success")) {
                            listener.onSuccess(json);
                        } else {
                            // With no "message" field, the whole body text is the error.
                            listener.onFailed(answer.optString("message", json));
                        }
                    } catch (JSONException e) {
                        // A non-JSON answer is reported with its status, for example "502 "
                        // followed by the page text.
                        listener.onFailed(response.code() + " " + json);
                    }
                }
            });
        }
    }
}
