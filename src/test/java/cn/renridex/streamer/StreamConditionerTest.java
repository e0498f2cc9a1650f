/*
 * Runs a live RTMP broadcast from MainActivity to a local socket that at first reads nothing, and
 * checks that adaptive bitrate mode "2" lowers the bitrate while packets are lost and restores it
 * once the peer drains the socket. The main looper is advanced by hand so that the timed work on
 * it can run. Finally, adaptive mode "0" makes StreamConditionerBase.newInstance return null.
 */
package cn.renridex.streamer;

import static cn.renridex.streamer.AppDriver.field;
import static cn.renridex.streamer.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.conditioner.StreamConditionerBase;

import com.wmspanel.libstream.Streamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class StreamConditionerTest {
    @Test
    public void lowersTheBitrateWhileDataIsLostAndRestoresIt() throws Exception {
        AppDriver.launch();
        // The preferences are set before the activity opens; the full rate asserted at the end,
        // 50,000,000, is a thousand times the "50000" given here.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putString("bitrate_edit", "50000").putString("adaptive_bitrate", "2").commit();
        // Port 0 lets the OS pick a free port; try-with-resources closes the listener, and with it
        // ends the reader thread's loop.
        try (ServerSocket server = new ServerSocket(0)) {
            AppDriver.setRow(0, "rtmp://127.0.0.1:" + server.getLocalPort() + "/live", true);
            MainActivity activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
            waitFor(() -> activity.binding.btnCapture.isEnabled());
            // One second of looper time runs tasks posted while the button became enabled, before
            // the click starts the broadcast.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            activity.binding.btnCapture.performClick();
            // Blocks until the app's RTMP connection arrives; the test never reads from it until
            // the reader thread starts.
            Socket peer = server.accept();
            Streamer streamer = field(activity, "mStreamer");
            // Only row 0 is ticked, so the map holds a single connection and its first key is that
            // connection's id.
            int id = AppDriver.<java.util.Map<Integer, Connection>>field(activity, "mConnections").keySet().iterator().next();

            // the peer reads nothing, so the frames back up and are dropped
            waitFor(() -> streamer.getPacketsLost(id) > 0);
            // Once losses are seen, two seconds of looper time let the conditioner react:
            // 37,500,000 is three quarters of 50,000,000.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(37500000, streamer.getBitRate());

            // Draining the socket lets the frames flow again; the read fails or ends when the
            // socket closes, which stops the thread.
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1 << 16];
                try (InputStream in = peer.getInputStream()) {
                    while (in.read(buffer) != -1) {
                        // drain
                    }
                } catch (Exception ignored) {
                    // closed by the test's end
                }
            });
            reader.start();
            // Loss count is read, then after a one-second pause the test waits for it to equal
            // that value again, which shows that no new packets are being lost.
            long lost = streamer.getPacketsLost(id);
            Thread.sleep(1000);
            waitFor(() -> streamer.getPacketsLost(id) == lost);
            // Eight seconds of looper time are given for the bitrate to climb back to the full
            // 50,000,000.
            ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
            assertEquals(50000000, streamer.getBitRate());
        }

        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("adaptive_bitrate", "0").commit();
        assertNull(StreamConditionerBase.newInstance(AppDriver.app(), 1000000, null));
    }
}
