/*
 * A process-wide singleton that holds one OkHttp WebSocket for tally messages. init must run
 * before the socket starts or a camera number is sent, because both the message handler and send
 * read the CommonViewModel it stores. Incoming text is parsed as JSON and passed to the view
 * model, and outgoing join and camera messages carry the org code and the view model's camera
 * number.
 */
package cn.renridex.streamer;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.renridex.streamer.utils.HttpUtil;
import cn.renridex.streamer.viewmodels.CommonViewModel;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The tally channel: a WebSocket to the organisation's server. It joins with the org code, sends
 * this device's camera number, and hands every message to CommonViewModel.setTally.
 */
public final class SocketUtils {
    public static final String TALLY_URL = "wss://media.orgstream.example/tally";
    private static final String TAG = "SocketUtils";
    private static final SocketUtils INSTANCE = new SocketUtils();

    private CommonViewModel mCommonViewModel;
    private WebSocket mWebSocket;

    public static SocketUtils getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, CommonViewModel commonViewModel) {
        mCommonViewModel = commonViewModel;
    }

    public synchronized void startSocket() {
        if (mWebSocket != null) {
            // A second start replaces the socket: the old one is first closed with the
            // normal-closure code 1000, so only one stays open.
            mWebSocket.close(1000, null);
        }
        mWebSocket = HttpUtil.CLIENT.newWebSocket(new Request.Builder().url(TALLY_URL).build(), new WebSocketListener() {
            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                // OkHttp calls this on its own thread, not the main thread; text that is not a
                // JSON object is logged and dropped.
                try {
                    mCommonViewModel.setTally(new JSONObject(text));
                } catch (JSONException e) {
                    Log.w(TAG, "not a tally message: " + text);
                }
            }

            @Override
            public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
                Log.w(TAG, "tally socket failed: " + t);
            }
        });
    }

    public void join(String orgCode) {
        send("join", orgCode);
    }

    public void changeCameraNo() {
        send("camera", mCommonViewModel.getOrgCode().getValue());
    }

    private synchronized void send(String cmd, String orgCode) {
        // With no socket, or with a null or empty org code, the message is dropped without notice.
        if (mWebSocket == null || orgCode == null || orgCode.isEmpty()) {
            return;
        }
        try {
            JSONObject data = new JSONObject()
                    .put("code", orgCode)
                    .put("cameraNo", mCommonViewModel.getCameraNo().getValue());
            // The message takes the form {"cmd":"join","data":{"code":…,"cameraNo":…}};
            // synchronization keeps startSocket from swapping the socket during the send.
            mWebSocket.send(new JSONObject().put("cmd", cmd).put("data", data).toString());
        } catch (JSONException e) {
            Log.w(TAG, "message not sent: " + e);
        }
    }
}
