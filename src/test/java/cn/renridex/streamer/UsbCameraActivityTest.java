/*
 * Tests UsbCameraActivity with the usb_camera preference on. The device picker must list attached
 * USB devices, and choosing one must start the preview. Going live must need an org code and then
 * connect each ticked row. A dropped connection must be retried after RETRY_TIMEOUT, but a retry
 * queued before a stop must not reach the next broadcast. A frame size that is not a number must
 * fall back to the defaults. Two listening sockets on free ports act as RTMP peers and are closed
 * after each test.
 */
package cn.renridex.streamer;

import static cn.renridex.streamer.AppDriver.field;
import static cn.renridex.streamer.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.blankj.utilcode.util.SPStaticUtils;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class UsbCameraActivityTest {
    private ServerSocket first;
    private ServerSocket second;

    @Before
    public void usbCameraChosen() throws Exception {
        AppDriver.launch();
        prefs().edit().putBoolean("usb_camera", true).commit();
        first = new ServerSocket(0);
        second = new ServerSocket(0);
        // accept() throws SocketTimeoutException after 10 seconds, so a connection that never
        // comes fails the test instead of hanging it.
        first.setSoTimeout(10000);
        second.setSoTimeout(10000);
    }

    @After
    public void closeServers() throws Exception {
        first.close();
        second.close();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
    }

    /**
     * Waits for canConnect so that tests click only after the activity is ready to connect.
     */
    private static UsbCameraActivity open() throws Exception {
        UsbCameraActivity activity = (UsbCameraActivity) AppDriver.open(AppDriver.launch()).get();
        waitFor(activity::canConnect);
        return activity;
    }

    @Test
    public void choosingAnAttachedDeviceStartsThePreview() throws Exception {
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getProductName()).thenReturn("UVC Camera");
        UsbManager usb = (UsbManager) AppDriver.app().getSystemService(Context.USB_SERVICE);
        // The second argument marks the mocked device as already permitted, so choosing it should
        // lead straight to the preview.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        UsbCameraActivity activity = open();

        // The picker must list one entry under the product name; clicking it and idling the looper
        // must leave the private camera handler previewing.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.getListView().getAdapter().getCount());
        assertEquals("UVC Camera", picker.getListView().getAdapter().getItem(0));
        shadowOf(picker.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        UVCCameraHandler handler = field(activity, "mCameraHandler");
        assertTrue(handler.isPreviewing());
    }

    @Test
    public void liveNeedsAnOrgCodeThenConnectsEveryRowAndShowsAReconnectedSlot() throws Exception {
        AppDriver.setRow(0, "rtmp://127.0.0.1:" + first.getLocalPort() + "/live/a", true);
        AppDriver.setRow(1, "rtmp://127.0.0.1:" + second.getLocalPort() + "/live/b", true);
        UsbCameraActivity activity = open();
        Map<Integer, Connection> live = field(activity, "mConnections");

        // Without an org code, the click must show the scan tip and connect nothing.
        activity.binding.btnCapture.performClick();
        assertEquals(activity.getString(R.string.please_scan_org_code_qrcode), ShadowToast.getTextOfLatestToast());
        assertTrue(live.isEmpty());

        SPStaticUtils.put("org_code", "ABCDEFGHIJ");
        // Both rows dial out; the first socket is kept open and the second is closed at once, so
        // one connection stays live and slot 1's status stays invisible.
        activity.binding.btnCapture.performClick();
        Socket kept = first.accept();
        second.accept().close();
        waitFor(() -> live.size() == 1);
        assertEquals(View.INVISIBLE, activity.binding.connectionStatus1.getVisibility());

        // Advancing the looper by RETRY_TIMEOUT runs the queued retry; the second peer accepts
        // again, after which both connections are live and slot 1 is visible.
        ShadowLooper.idleMainLooper(UsbCameraActivity.RETRY_TIMEOUT, TimeUnit.MILLISECONDS);
        Socket back = second.accept();
        waitFor(() -> live.size() == 2 && activity.binding.connectionStatus1.getVisibility() == View.VISIBLE);
        back.close();
        kept.close();
    }

    @Test
    public void aRetryQueuedBeforeAStopDoesNotReachTheNextBroadcast() throws Exception {
        AppDriver.setRow(0, "rtmp://127.0.0.1:" + first.getLocalPort() + "/live/a", true);
        SPStaticUtils.put("org_code", "ABCDEFGHIJ");
        UsbCameraActivity activity = open();
        Map<Integer, Connection> live = field(activity, "mConnections");
        activity.binding.btnCapture.performClick();
        // Closing the only connection empties the map and queues a retry.
        first.accept().close();
        waitFor(live::isEmpty);

        // The next click brings up a dialog, and its positive button is pressed; the click after
        // that starts a new broadcast. Running RETRY_TIMEOUT then must not add the old retry's
        // connection, so exactly one stays live.
        activity.binding.btnCapture.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.binding.btnCapture.performClick();
        Socket again = first.accept();
        ShadowLooper.idleMainLooper(UsbCameraActivity.RETRY_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(1, live.size());
        again.close();
    }

    @Test
    public void aFrameSizeThatIsNotANumberFallsBackToTheDefaults() throws Exception {
        // "wide" is not a number: the preview height must come out as the default 1080, and both
        // size keys must be removed from the preferences.
        prefs().edit().putString("usb_camera_frame_width", "wide").putString("usb_camera_frame_height", "720").commit();
        UsbCameraActivity activity = open();
        assertEquals(1080, (int) AppDriver.<Integer>field(activity, "mPreviewHeight"));
        assertFalse(prefs().contains("usb_camera_frame_width"));
        assertFalse(prefs().contains("usb_camera_frame_height"));
    }
}
