/*
 * Clicks through MainActivity's quick settings panel, where each label cycles through fixed values
 * on click and writes the choice to preferences through SPStaticUtils. click() returns the label
 * text after the click, so each assertion reads the value just chosen. updateDialogFor serves a
 * copy of the stub data with a rewritten versionCode to control whether the panel offers an update
 * when it opens.
 */
package cn.renridex.streamer;

import static cn.renridex.streamer.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.renridex.streamer.utils.HttpUtil;

import com.blankj.utilcode.util.SPStaticUtils;
import com.wmspanel.libstream.VideoConfig;

import io.objectbox.Box;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class QuickSettingsPanelTest {
    private MainActivity open() throws Exception {
        return (MainActivity) AppDriver.open(AppDriver.launch()).get();
    }

    private static String click(TextView button) {
        button.performClick();
        return button.getText().toString();
    }

    @Test
    public void latencyCyclesAndReachesTheConnectionsButNotTalkback() throws Exception {
        AppDriver.launch();
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        // Row 2 gets a talkback name and latency 120 so the test can show latency changes reach
        // row 1 but skip the talkback row.
        Connection talkback = box.get(2);
        talkback.name = "直播2(对讲)";
        talkback.latency = 120;
        box.put(talkback);
        TextView latency = open().findViewById(R.id.latency);

        // The latency label cycles 5s, 45s, 0.5S and back to 5s, stored in milliseconds as 45000,
        // 500 and 5000; choosing 0.5S sets row 1's latency to 500 while row 2 keeps 120.
        assertEquals("5s", latency.getText().toString());
        assertEquals("45s", click(latency));
        assertEquals(45000, SPStaticUtils.getInt("latency"));
        assertEquals("0.5S", click(latency));
        assertEquals(500, box.get(1).latency);
        assertEquals(120, box.get(2).latency);
        assertEquals("5s", click(latency));
        assertEquals(5000, SPStaticUtils.getInt("latency"));
    }

    @Test
    public void resolutionAndBitrateCycle() throws Exception {
        MainActivity activity = open();
        TextView resolution = activity.findViewById(R.id.resolution);
        // Resolution cycles 1080P, 720P, 540P and back to 1080P, stored in video_size_list as "2"
        // for 720P and "1" for 1080P; the view model mirrors it once the looper idles.
        assertEquals("1080P", resolution.getText().toString());
        assertEquals("720P", click(resolution));
        assertEquals("2", SPStaticUtils.getString("video_size_list"));
        assertEquals("540P", click(resolution));
        assertEquals("1080P", click(resolution));
        assertEquals("1", SPStaticUtils.getString("video_size_list"));
        ShadowLooper.idleMainLooper();
        assertEquals("1", activity.commonViewModel.videoSizeList.getValue());

        // With the bit-rate table on the label reads automatic; the first click turns the table
        // off and picks 3M, stored as bitrate_edit 3000, and the next picks 4.5M.
        SPStaticUtils.put("use_bitrate_table", true);
        MainActivity second = open();
        TextView bitrate = second.findViewById(R.id.video_bitrate);
        assertEquals("自动", bitrate.getText().toString());
        assertEquals("3M", click(bitrate));
        assertFalse(SPStaticUtils.getBoolean("use_bitrate_table"));
        assertEquals("3000", SPStaticUtils.getString("bitrate_edit"));
        assertEquals("4.5M", click(bitrate));
        ShadowLooper.idleMainLooper();
        // the streamer is built again with the new bit rate, and the resolution is left as it was
        Object streamer = AppDriver.field(second, "mStreamer");
        // 4.5M reaches the rebuilt streamer as 4500000 bits per second, bitrate_edit's 4500 times
        // 1000.
        assertEquals(4500000, AppDriver.<VideoConfig>field(streamer, "videoConfig").bitRate);
        assertNull(second.commonViewModel.videoSizeList.getValue());
    }

    private static Dialog updateDialogFor(int offeredVersion) throws Exception {
        AppDriver.launch();
        // A temporary copy of orgs.json with versionCode 121 swapped for the offered value is
        // served, leaving the shared stub file untouched.
        File data = File.createTempFile("orgs", ".json");
        String json = new String(Files.readAllBytes(new File("stubs/server/orgs.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"versionCode\": 121", "\"versionCode\": " + offeredVersion);
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        StubServer stub = new StubServer(data);
        SPStaticUtils.put(HttpUtil.KEY_SERVER_URL, stub.start(0));
        try {
            AppDriver.open(AppDriver.launch());
            // Polls for up to 3 s in 50 ms steps, idling the main looper so the server's answer is
            // handled, and stops once an AlertDialog is the latest dialog; returns null if no
            // dialog ever showed.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            return ShadowDialog.getLatestDialog();
        } finally {
            stub.stop();
        }
    }

    @Test
    public void aNewerVersionIsOfferedWhenThePanelOpens() throws Exception {
        // The app reports version code 120 (see the about dialog in SettingsScreenTest), so 121 is
        // newer and offered with the stub's release notes, while 120 offers nothing.
        AlertDialog dialog = (AlertDialog) updateDialogFor(121);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("修复了若干问题", message.getText().toString());
    }

    @Test
    public void theSameVersionIsNotOffered() throws Exception {
        assertNull(updateDialogFor(120));
    }
}
