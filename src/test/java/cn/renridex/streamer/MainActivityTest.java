/*
 * Exercises MainActivity's broadcasting against local sockets: tests open ServerSocket listeners
 * on free ports, write them into connection rows, wait for video capture to report STARTED, then
 * press the capture button. Private state (mConnections, mBroadcastOn, mStreamer, mListener) is
 * read by reflection through AppDriver.field. A live connection shows up as an accepted socket,
 * and a stop as that socket's input reaching end of stream. Every listener goes into servers so
 * closeServers releases its port after each test, even when an assertion fails.
 */
package cn.renridex.streamer;

import static cn.renridex.streamer.AppDriver.field;
import static cn.renridex.streamer.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.wmspanel.libstream.Streamer;
import com.wmspanel.libstream.StreamerGL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    private final List<ServerSocket> servers = new ArrayList<>();

    @After
    public void closeServers() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private ServerSocket listener() throws IOException {
        // Port 0 lets the system pick a free port, and the 10 s timeout makes accept() throw
        // SocketTimeoutException instead of blocking forever if the app never connects.
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(10000);
        servers.add(server);
        return server;
    }

    private MainActivity openMain() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        // Returns only once mVideoCaptureState reads STARTED, so every test's clicks act on a
        // running capture; a missing field surfaces as IllegalStateException.
        waitFor(() -> {
            try {
                return AppDriver.<Streamer.CAPTURE_STATE>field(activity, "mVideoCaptureState") == Streamer.CAPTURE_STATE.STARTED;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return activity;
    }

    private static Map<Integer, Connection> live(MainActivity activity) throws ReflectiveOperationException {
        // Keys are the streamer's connection ids, which is how the retry test finds the id to pass
        // to mListener; the map's size counts live connections.
        return field(activity, "mConnections");
    }

    private static boolean isLive(MainActivity activity) throws ReflectiveOperationException {
        return field(activity, "mBroadcastOn");
    }

    @Test
    public void liveConnectsEveryActiveRowAndStopClosesThem() throws Exception {
        AppDriver.launch();
        ServerSocket first = listener();
        ServerSocket second = listener();
        // Rows 0 and 1 are ticked and point at the listeners, row 2 is unticked and points at port
        // 1; exactly two live connections later shows only ticked rows are dialled.
        AppDriver.setRow(0, "rtmp://127.0.0.1:" + first.getLocalPort() + "/live/a", true);
        AppDriver.setRow(1, "srt://127.0.0.1:" + second.getLocalPort() + "?streamid=b", true);
        AppDriver.setRow(2, "rtmp://127.0.0.1:1/live/unticked", false);
        MainActivity activity = openMain();

        activity.binding.btnCapture.performClick();
        // Each accept returns once that row's client reaches its listener, or fails after the 10 s
        // socket timeout.
        Socket a = first.accept();
        Socket b = second.accept();
        waitFor(() -> activity.binding.connectionStatus1.getVisibility() == View.VISIBLE);
        assertEquals(2, live(activity).size());
        assertEquals(View.VISIBLE, activity.binding.connectionStatus.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.broadcastTime.getVisibility());
        assertEquals(Boolean.TRUE, activity.commonViewModel.isLiveOn.getValue());

        activity.binding.btnCapture.performClick();
        // A press while live does not stop at once; it asks for confirmation with the
        // stop_connecting message, and only the positive button stops.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.stop_connecting), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // -1 means the app closed its side of the connection.
        assertEquals(-1, readUntilClosed(a));
        assertEquals(-1, readUntilClosed(b));
        assertFalse(isLive(activity));
        assertEquals(Boolean.FALSE, activity.commonViewModel.isLiveOn.getValue());
    }

    private static int readUntilClosed(Socket socket) throws IOException {
        // Reads until the peer closes or 10 s pass, discarding what the app keeps sending; a
        // silent gap of 5 s makes read throw SocketTimeoutException, and a peer still sending
        // after 10 s yields a positive count that fails the caller's -1 check.
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[65536];
        long end = System.currentTimeMillis() + 10000;
        int n;
        do {
            n = in.read(buffer);
        } while (n > 0 && System.currentTimeMillis() < end);
        return n;
    }

    @Test
    public void refusedAddressIsRetriedButAuthFailureIsNot() throws Exception {
        AppDriver.launch();
        // Binding and closing a socket yields a port nothing listens on, so the first connection
        // attempt is refused.
        ServerSocket closed = new ServerSocket(0);
        int refusedPort = closed.getLocalPort();
        closed.close();
        AppDriver.setRow(0, "rtmp://127.0.0.1:" + refusedPort + "/live", true);
        MainActivity activity = openMain();

        activity.binding.btnCapture.performClick();
        // The refused connection leaves mConnections while mBroadcastOn stays true, so the
        // broadcast is kept waiting for a retry.
        waitFor(() -> {
            try {
                return live(activity).isEmpty();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(isLive(activity));
        // the address listens by the time of the retry, so the retried connection stays
        ServerSocket back = new ServerSocket(refusedPort);
        servers.add(back);
        back.setSoTimeout(10000);
        // Advancing the main looper by RETRY_TIMEOUT milliseconds fires the scheduled retry
        // without waiting in real time.
        ShadowLooper.idleMainLooper(MainActivity.RETRY_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS);
        Socket kept = back.accept();
        assertEquals(1, live(activity).size());

        int connectionId = live(activity).keySet().iterator().next();
        Streamer.Listener listener = field(activity, "mListener");
        // Unlike a refusal, an AUTH_FAIL disconnect drops the connection without a retry and,
        // being the only one, ends the broadcast.
        listener.onConnectionStateChanged(connectionId, Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.AUTH_FAIL, new JSONObject());
        assertTrue(live(activity).isEmpty());
        assertFalse(isLive(activity));
        kept.close();
    }

    @Test
    public void noAddressShowsNoUri() throws Exception {
        // The fresh first-run rows carry no url, so pressing capture only shows the no_uri toast
        // and the broadcast stays off.
        MainActivity activity = openMain();
        activity.binding.btnCapture.performClick();
        assertEquals(activity.getString(R.string.no_uri), ShadowToast.getTextOfLatestToast());
        assertFalse(isLive(activity));
    }

    @Test
    public void muteFlipAndQuickSettingsReachTheStreamer() throws Exception {
        CameraManager cameras = (CameraManager) AppDriver.app().getSystemService(Context.CAMERA_SERVICE);
        // Two cameras are registered so the flip button has another id to switch to.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        MainActivity activity = openMain();
        StreamerGL streamer = field(activity, "mStreamer");

        activity.binding.btnMute.performClick();
        assertTrue(streamer.isSilence());
        String camera = streamer.getActiveCameraId();
        activity.binding.btnFlip.performClick();
        assertNotEquals(camera, streamer.getActiveCameraId());

        LinearLayout container = activity.binding.container;
        // The first child of the quick-settings container is the focus button; one click turns
        // autofocus off.
        Button focus = (Button) container.getChildAt(0);
        focus.performClick();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, streamer.getFocusMode().focusMode);
    }

    @Test
    public void volumeKeysFollowTheSetting() throws Exception {
        AppDriver.launch();
        // With "2" volume up zooms in; with "1", read by the second activity, volume down starts
        // the broadcast, which needs the reachable listener address written below.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("volume_keys_action", "2").commit();
        MainActivity activity = openMain();
        StreamerGL streamer = field(activity, "mStreamer");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(streamer.getZoom() > 1.0f);

        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("volume_keys_action", "1").commit();
        AppDriver.setRow(0, "rtmp://127.0.0.1:" + listener().getLocalPort() + "/live", true);
        MainActivity second = openMain();
        second.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(isLive(second));
    }
}
