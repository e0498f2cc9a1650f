/*
 * Robolectric tests of the main screen's connection rows and its camera-number picker. Each test
 * opens the screen that LaunchActivity starts and checks the ObjectBox Connection records, where
 * row i is stored under id i+1. They cover what typing, scanning, rebinding and picking a camera
 * store. Because the runner gives every test fresh preferences and closes the screens afterwards,
 * each test starts from the stored rows alone.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import cn.renridex.streamer.adapter.ConnectionAdapter;

import com.xuexiang.xqrcode.ScanActivity;

import io.objectbox.Box;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * AppTestRunner keeps ObjectBox in the normal class loader and closes every opened screen after
 * each test.
 */
@RunWith(AppTestRunner.class)
public class ConnectionRowsTest {
    private MainActivity activity;
    private Box<Connection> box;

    @Before
    public void openRows() throws Exception {
        // launch grants the phone-state permission and returns the intent for the next screen;
        // open also creates the preview surface.
        activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        box = ObjectBox.get().boxFor(Connection.class);
        // The menu button shows the rows; idling lets the posted layout run so that the row view
        // holders exist.
        activity.binding.btnMenu.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null for a position that is not laid out; the tests rely on all three rows being
     * bound.
     */
    private ConnectionAdapter.ViewHolder row(int index) {
        RecyclerView rows = activity.binding.connectionsRecyclerView;
        return (ConnectionAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(index);
    }

    @Test
    public void typedAddressesAreStoredByScheme() {
        // An srt address with a streamid is split into url and streamid on record 1.
        row(0).getEditText().setText("srt://10.0.0.5:9000?streamid=c_1");
        assertEquals("srt://10.0.0.5:9000", box.get(1).url);
        assertEquals("c_1", box.get(1).streamid);

        // An srt address without a streamid is rejected with an error toast, and record 2 keeps
        // its null url.
        row(1).getEditText().setText("srt://10.0.0.5:9000");
        assertEquals("地址格式错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, box.get(2).url);
        // A rejected address leaves the earlier valid record unchanged, including its originalUri.
        row(0).getEditText().setText("srt://10.0.0.6:9000");
        assertEquals("srt://10.0.0.5:9000?streamid=c_1", box.get(1).originalUri);
        assertEquals("srt://10.0.0.5:9000", box.get(1).url);

        // An rtmp address is stored whole.
        row(2).getEditText().setText("rtmp://live.example/app/key");
        assertEquals("rtmp://live.example/app/key", box.get(3).url);
        row(2).getCheckbox().setChecked(true);
        assertTrue(box.get(3).active);

        // Clearing the text stores an empty url and also unchecks and deactivates the row.
        row(2).getEditText().setText("");
        assertEquals("", box.get(3).url);
        assertFalse(row(2).getCheckbox().isChecked());
        assertFalse(box.get(3).active);
    }

    @Test
    public void aScanFillsTheRowItWasStartedFrom() {
        // The scan is started from row 1, so its result must be written to record 2 and row 1
        // only.
        row(1).getScanImageButton().performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        Activity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // The scanner's root holds a LinearLayout whose first two children are a text field and a
        // button; typing text and clicking produces the scan result.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("rtmp://scanned.example/live");
        ((Button) layout.getChildAt(1)).performClick();
        Intent result = shadowOf(scanner).getResultIntent();
        // The result goes back with the original request intent, so the screen has to map it to
        // the row that started the scan.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), result);

        assertEquals("rtmp://scanned.example/live", box.get(2).url);
        assertEquals("rtmp://scanned.example/live", row(1).getEditText().getText().toString());
    }

    @Test
    public void rowsBoundAgainKeepTheirOwnRecordsAndScanSlots() {
        row(0).getEditText().setText("rtmp://first.example/live");
        row(1).getEditText().setText("rtmp://second.example/live");
        RecyclerView rows = activity.binding.connectionsRecyclerView;
        // Rebinding each row, and idling a second after each, must not move one row's text into
        // another row's record.
        for (int i = 0; i < 3; i++) {
            rows.getAdapter().notifyItemChanged(i);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals("rtmp://first.example/live", box.get(1).url);
        assertEquals("rtmp://second.example/live", box.get(2).url);

        ((ConnectionAdapter) rows.getAdapter()).setConnectionUrl(2, "rtmp://third.example/live");
        assertEquals("rtmp://third.example/live", box.get(3).url);
        assertEquals("rtmp://second.example/live", box.get(2).url);
    }

    @Test
    public void anUnsetCameraNumberBecomesTheOnlyCameraOffered() throws Exception {
        Connection camera = box.get(1);
        // Only record 1 gets a streamid, so a single camera, c_1, is offered.
        camera.streamid = "c_1";
        box.put(camera);
        // A second screen is opened after the box changes, so it reads the new streamids when it
        // is created; closeAll later closes both screens.
        MainActivity screen = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        Spinner picker = screen.findViewById(R.id.camera_no_spinner);
        assertEquals(0, picker.getSelectedItemPosition());
        // With one camera, the picker selects position 0, the camera number becomes 1 and record 1
        // is activated.
        assertEquals(Integer.valueOf(1), screen.commonViewModel.getCameraNo().getValue());
        assertTrue(box.get(1).active);
    }

    @Test
    public void choosingACameraNumberActivatesItsRows() throws Exception {
        for (int i = 0; i < 3; i++) {
            Connection connection = box.get(i + 1);
            // Gives records 1 to 3 the streamids c_1 to c_3, so the picker offers three cameras.
            connection.streamid = "c_" + (i + 1);
            box.put(connection);
        }
        MainActivity screen = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        Spinner picker = screen.findViewById(R.id.camera_no_spinner);
        assertNotNull(picker);
        assertEquals(3, picker.getAdapter().getCount());

        picker.setSelection(1);
        // Idling lets the spinner's posted selection callback run before the checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Integer.valueOf(2), screen.commonViewModel.getCameraNo().getValue());
        // The test expects camera number 2 to leave records 1 and 2 inactive and record 3 active.
        assertFalse(box.get(1).active);
        assertFalse(box.get(2).active);
        assertTrue(box.get(3).active);
    }
}
