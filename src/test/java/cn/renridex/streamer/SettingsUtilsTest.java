/*
 * Checks what SettingsUtils reads from a freshly launched app: which connection rows become live
 * connections, how an SRT row and an RTMP row turn into library configs, and which video and
 * recording settings come out of the default shared preferences, first with nothing set and then
 * after some values are overridden.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.media.MediaCodecInfo;

import androidx.preference.PreferenceManager;

import com.wmspanel.libstream.SrtConfig;
import com.wmspanel.libstream.Streamer;
import com.wmspanel.libstream.VideoConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URISyntaxException;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SettingsUtilsTest {
    /**
     * The application from AppDriver.app(), taken again before each test only after
     * AppDriver.launch() has run; the settings readers use it to reach the default shared
     * preferences.
     */
    private Context context;

    @Before
    public void firstRun() {
        AppDriver.launch();
        context = AppDriver.app();
    }

    @Test
    public void connectionsAreTheTickedRowsWithAnAddress() {
        // Three rows cover both filters: row 0 is ticked and has a URL, row 1 is ticked but empty,
        // and row 2 has a URL but is not ticked, so only row 0 may come back.
        AppDriver.setRow(0, "rtmp://host/live/a", true);
        AppDriver.setRow(1, "", true);
        AppDriver.setRow(2, "rtmp://host/live/c", false);
        List<Connection> connections = SettingsUtils.connections();
        assertEquals(1, connections.size());
        assertEquals("rtmp://host/live/a", connections.get(0).url);
    }

    @Test
    public void srtAndRtmpRowsBecomeTheirConfigs() throws URISyntaxException {
        Connection srt = new Connection();
        srt.url = "srt://example.net:9000";
        srt.streamid = "c_1";
        srt.latency = 2000;
        SrtConfig config = SettingsUtils.toSrtConfig(srt);
        assertEquals("example.net", config.host);
        assertEquals(9000, config.port);
        assertEquals("c_1", config.streamid);
        assertEquals(2000, config.latency);

        // With no port in the URL, the conversion must throw URISyntaxException rather than return
        // a config.
        srt.url = "srt://example.net";
        assertThrows(URISyntaxException.class, () -> SettingsUtils.toSrtConfig(srt));

        Connection rtmp = new Connection();
        rtmp.url = "rtmp://example.net/live/key?token=1";
        // The mode is stored as the enum's ordinal; toConnectionConfig must map it back to
        // AUDIO_ONLY and pass the URI, query included, through unchanged.
        rtmp.mode = Streamer.MODE.AUDIO_ONLY.ordinal();
        assertEquals(rtmp.url, SettingsUtils.toConnectionConfig(rtmp).uri);
        assertEquals(Streamer.MODE.AUDIO_ONLY, SettingsUtils.toConnectionConfig(rtmp).mode);
    }

    @Test
    public void videoDefaultsAndTheBitrateTable() {
        // Defaults with no preference set: 1920x1080, video/avc shown as H.264, no profile level,
        // 3,000,000 bit/s, VBR and a 30-minute record interval.
        VideoConfig config = new VideoConfig();
        config.videoSize = SettingsUtils.videoSize(context);
        assertEquals("1920x1080", config.videoSize.toString());
        assertEquals("video/avc", SettingsUtils.videoType(context));
        assertEquals("H.264", SettingsUtils.codecDisplayName(SettingsUtils.videoType(context)));
        assertNull(SettingsUtils.profileLevel(context, "video/avc"));
        assertEquals(3000000, SettingsUtils.videoBitRate(context, config));
        assertEquals(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR, SettingsUtils.videoBitRateMode(context, "video/avc"));
        assertEquals(30, SettingsUtils.recordIntervalMin(context));

        // commit() applies the edit before it returns, so the reads below see the table switched
        // on, size entry "2", bitrate mode "2" and split recording off.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("use_bitrate_table", true).putString("video_size_list", "2")
                .putString("video_bitrate_mode", "2").putBoolean("split_record", false).commit();
        // The size is read again because its preference changed; for that size the table still
        // gives 3,000,000, mode "2" maps to CBR, and turning split recording off makes the
        // interval 0.
        config.videoSize = SettingsUtils.videoSize(context);
        assertEquals(3000000, SettingsUtils.videoBitRate(context, config));
        assertEquals(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR, SettingsUtils.videoBitRateMode(context, "video/avc"));
        assertEquals(0, SettingsUtils.recordIntervalMin(context));
    }
}
