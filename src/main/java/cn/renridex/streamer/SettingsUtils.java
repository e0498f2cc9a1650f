/*
 * Static helpers that read the streaming settings from the default SharedPreferences and turn
 * them, and stored Connection rows, into libstream configs and Android constants. Most numeric
 * settings are stored as strings, so they go through intPref, which falls back to the caller's
 * default when the text is not a number. Lookup maps are filled once in the static block and
 * translate quick-settings indices into legacy camera and Camera2 values. Reading connections
 * needs ObjectBox.init to have opened the store first, and the config builders throw
 * URISyntaxException for a url that cannot be parsed.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;

import androidx.preference.PreferenceManager;

import com.wmspanel.libstream.AudioConfig;
import com.wmspanel.libstream.ConnectionConfig;
import com.wmspanel.libstream.SrtConfig;
import com.wmspanel.libstream.Streamer;
import com.wmspanel.libstream.VideoConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the streaming settings from the default preferences, under the keys and with the defaults
 * that LaunchActivity.initConfig writes, and turns stored connections into streamer configs.
 */
public final class SettingsUtils {
    /**
     * Maps MediaCodecInfo profile constants to the names shown for them; only the profiles put in
     * the static block get a name.
     */
    public static final Map<Integer, String> AVC_PROFILES = new HashMap<>();
    public static final Map<Integer, String> HEVC_PROFILES = new HashMap<>();
    /** Quick-settings white balance value to the legacy camera's mode, and to Camera2's. */
    public static final Map<Integer, String> AWB_MAP_16 = new HashMap<>();
    public static final Map<Integer, Integer> AWB_MAP_21 = new HashMap<>();
    /** Quick-settings anti-flicker value (0 off, 1 50 Hz, 2 60 Hz, 3 auto) to each API's mode. */
    public static final Map<Integer, String> ANTIBANDING_MAP_16 = new HashMap<>();
    public static final Map<Integer, Integer> ANTIBANDING_MAP_21 = new HashMap<>();

    static {
        AVC_PROFILES.put(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, "Baseline");
        AVC_PROFILES.put(MediaCodecInfo.CodecProfileLevel.AVCProfileMain, "Main");
        AVC_PROFILES.put(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, "High");
        HEVC_PROFILES.put(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, "Main");
        HEVC_PROFILES.put(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, "Main 10");

        String[] awb16 = {"auto", "incandescent", "fluorescent", "warm-fluorescent", "daylight",
                "cloudy-daylight", "twilight", "shade"};
        // Kept in the same order as awb16, because the loop below pairs the two arrays by index,
        // so value 4 means daylight in both maps; the loop runs to awb16.length, so an entry added
        // to one array must be added at the same place in the other.
        int[] awb21 = {CaptureRequest.CONTROL_AWB_MODE_AUTO, CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT,
                CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT, CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT,
                CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
                CaptureRequest.CONTROL_AWB_MODE_TWILIGHT, CaptureRequest.CONTROL_AWB_MODE_SHADE};
        for (int i = 0; i < awb16.length; i++) {
            AWB_MAP_16.put(i, awb16[i]);
            AWB_MAP_21.put(i, awb21[i]);
        }
        String[] antibanding16 = {"off", "50hz", "60hz", "auto"};
        // Paired with antibanding16 in the same way, so quick-settings value 1 gives "50hz" for
        // the legacy camera and CONTROL_AE_ANTIBANDING_MODE_50HZ for Camera2.
        int[] antibanding21 = {CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ,
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_60HZ, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO};
        for (int i = 0; i < antibanding16.length; i++) {
            ANTIBANDING_MAP_16.put(i, antibanding16[i]);
            ANTIBANDING_MAP_21.put(i, antibanding21[i]);
        }
    }

    public static final class UriResult {
        public static boolean isSrt(String scheme) {
            // Compares case-insensitively, so "SRT" and "srt" both match, and a null scheme gives
            // false.
            return "srt".equalsIgnoreCase(scheme);
        }
    }

    private SettingsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * List and text preferences store strings, so the value is parsed here; an absent key parses
     * the default's own text, and a stored "abc" or "" returns the default instead of throwing.
     */
    private static int intPref(Context context, String key, int defaultValue) {
        try {
            return Integer.parseInt(prefs(context).getString(key, Integer.toString(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String codecDisplayName(String type) {
        return "video/hevc".equals(type) ? "HEVC" : "H.264";
    }

    /**
     * camera_api: 0 uses Camera2, 1 the legacy camera API.
     */
    public static boolean isUsingCamera2(Context context) {
        // A non-numeric stored value falls back to 0, so Camera2 is used then too.
        return intPref(context, "camera_api", 0) == 0;
    }

    public static Streamer.CONCURRENT_CAMERA_MODE concurrentCameraMode(Context context) {
        Streamer.CONCURRENT_CAMERA_MODE[] modes = Streamer.CONCURRENT_CAMERA_MODE.values();
        int mode = intPref(context, "concurrent_camera_mode", 0);
        // The number indexes the enum's declared order; 0, a negative value or one past the last
        // constant all give OFF, so a stale stored number cannot throw.
        return (mode > 0 && mode < modes.length) ? modes[mode] : Streamer.CONCURRENT_CAMERA_MODE.OFF;
    }

    /**
     * live_rotation_mode: 2 follows the sensor while streaming; 0 and 1 keep the start orientation.
     */
    public static boolean liveRotation(Context context) {
        // The default 1 therefore leaves live rotation off.
        return intPref(context, "live_rotation_mode", 1) == 2;
    }

    public static boolean lockOrientationOnStreamStart(Context context) {
        return prefs(context).getBoolean("lock_orientation", false);
    }

    /**
     * video_orientation (concurrent_cam_video_orientation with two cameras): 1 is portrait.
     */
    public static boolean verticalVideo(Context context, boolean concurrent) {
        String key = concurrent ? "concurrent_cam_video_orientation" : "video_orientation";
        // Any value other than 1, including the default 0, gives landscape.
        return intPref(context, key, 0) == 1;
    }

    public static boolean fullScreenPreview(Context context) {
        return prefs(context).getBoolean("full_view", false);
    }

    public static boolean showAudioMeter(Context context) {
        return prefs(context).getBoolean("show_audio_meter", true);
    }

    public static int channelCount(Context context) {
        return intPref(context, "channel_count_list", 1);
    }

    /**
     * Minutes of one recorded segment, or 0 when recordings are not split.
     */
    public static int recordIntervalMin(Context context) {
        // With split_record off the stored duration is ignored; with it on, a record_duration of
        // "15" gives 15-minute segments and an unset one 30.
        return prefs(context).getBoolean("split_record", true) ? intPref(context, "record_duration", 30) : 0;
    }

    public static String videoType(Context context) {
        return prefs(context).getString("video_codec", "video/avc");
    }

    /**
     * The avc or hevc profile chosen for the codec, or null to let the encoder choose (-1).
     */
    public static MediaCodecInfo.CodecProfileLevel profileLevel(Context context, String type) {
        // "video/hevc" reads hevc_codec_profile and every other type avc_codec_profile; a stored 0
        // is treated like the default -1.
        int profile = intPref(context, "video/hevc".equals(type) ? "hevc_codec_profile" : "avc_codec_profile", -1);
        if (profile <= 0) {
            return null;
        }
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        // Only the profile field is set here.
        profileLevel.profile = profile;
        return profileLevel;
    }

    /**
     * video_size_list: 1 is 1080p, 2 is 720p, 3 is 540p (the quick settings panel's values).
     */
    public static Streamer.Size videoSize(Context context) {
        // Value 1 and any unlisted number fall through to 1920x1080.
        switch (intPref(context, "video_size_list", 1)) {
            case 2:
                return new Streamer.Size(1280, 720);
            case 3:
                return new Streamer.Size(960, 540);
            default:
                return new Streamer.Size(1920, 1080);
        }
    }

    public static int keyFrameInterval(Context context) {
        return intPref(context, "key_frame_interval_edit", 2);
    }

    /**
     * Bits per second: bitrate_edit (kbps), or with use_bitrate_table a rate by frame height.
     */
    public static int videoBitRate(Context context, VideoConfig config) {
        if (prefs(context).getBoolean("use_bitrate_table", false)) {
            // The smaller side is taken as the height so that portrait sizes rank like landscape:
            // 1080x1920 gives 1080 and 6 Mbps, 960x540 gives 540 and 2 Mbps, and anything under
            // 540 gets 1 Mbps.
            int height = Math.min(config.videoSize.width, config.videoSize.height);
            if (height >= 1080) {
                return 6000000;
            } else if (height >= 720) {
                return 3000000;
            } else if (height >= 540) {
                return 2000000;
            }
            return 1000000;
        }
        // The edit field is in kbps, so the default 3000 becomes 3,000,000 bits per second.
        return intPref(context, "bitrate_edit", 3000) * 1000;
    }

    /**
     * video_bitrate_mode: 1 VBR, 2 CBR, as MediaCodecInfo.EncoderCapabilities numbers them.
     */
    public static int videoBitRateMode(Context context, String type) {
        int mode = intPref(context, "video_bitrate_mode", 1);
        // Only a stored 2 selects CBR; 1, 0 or any other number yields VBR.
        return mode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
    }

    public static AudioConfig audioConfig(Context context) {
        AudioConfig config = new AudioConfig();
        config.sampleRate = intPref(context, "sample_rate_list", 44100);
        config.channelCount = channelCount(context);
        // audio_bitrate 0 picks 64 kbps per channel
        int bitRate = intPref(context, "audio_bitrate", 0);
        // For example, stereo with audio_bitrate 0 gives 128,000 bps, while audio_bitrate 96 gives
        // 96,000 bps whatever the channel count.
        config.bitRate = bitRate > 0 ? bitRate * 1000 : 64000 * config.channelCount;
        // An unknown source key falls back to the microphone.
        switch (prefs(context).getString("pref_audio_src_key", "audio_src_mic")) {
            case "audio_src_camcorder":
                config.audioSource = MediaRecorder.AudioSource.CAMCORDER;
                break;
            case "audio_src_voice_communication":
                config.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                break;
            default:
                config.audioSource = MediaRecorder.AudioSource.MIC;
                break;
        }
        return config;
    }

    /**
     * The stored connections that are ticked and have an address.
     */
    public static List<Connection> connections() {
        List<Connection> result = new ArrayList<>();
        // Every stored row is read on each call through the store ObjectBox.init opened; ticked
        // rows with a null or empty url are still dropped.
        for (Connection connection : ObjectBox.get().boxFor(Connection.class).getAll()) {
            if (connection.active && connection.url != null && !connection.url.isEmpty()) {
                result.add(connection);
            }
        }
        return result;
    }

    private static Streamer.MODE mode(Connection connection) {
        Streamer.MODE[] modes = Streamer.MODE.values();
        // connection.mode indexes Streamer.MODE's declared order; an index outside it falls back
        // to AUDIO_VIDEO rather than throwing.
        return (connection.mode >= 0 && connection.mode < modes.length) ? modes[connection.mode] : Streamer.MODE.AUDIO_VIDEO;
    }

    public static ConnectionConfig toConnectionConfig(Connection connection) throws URISyntaxException {
        // Parsed only so that a malformed url throws URISyntaxException before a config is built;
        // the unparsed string is what goes into config.uri.
        new URI(connection.url);
        ConnectionConfig config = new ConnectionConfig();
        config.uri = connection.url;
        config.mode = mode(connection);
        config.auth = connection.auth;
        config.username = connection.username;
        config.password = connection.password;
        return config;
    }

    /**
     * An srt row keeps the server ("srt://host:port") in url and the stream id apart.
     */
    public static SrtConfig toSrtConfig(Connection connection) throws URISyntaxException {
        URI uri = new URI(connection.url);
        if (uri.getHost() == null || uri.getPort() == -1) {
            throw new URISyntaxException(connection.url, "srt needs host and port");
        }
        SrtConfig config = new SrtConfig();
        config.host = uri.getHost();
        config.port = uri.getPort();
        config.mode = mode(connection);
        // The remaining SRT options are copied from the row unchanged.
        config.connectMode = connection.srtMode;
        config.passphrase = connection.passphrase;
        config.pbkeylen = connection.pbkeylen;
        config.latency = connection.latency;
        config.maxbw = connection.maxbw;
        config.streamid = connection.streamid;
        config.retransmitAlgo = connection.retransmitalgo;
        return config;
    }

    /**
     * White-balance gains for a colour temperature in kelvin: the colour of a black body at that
     * temperature (an approximation of the Planckian locus), inverted so that it turns white.
     */
    public static RggbChannelVector computeTemperature(int kelvin) {
        // The temperature is clamped to 1000–40000 K and divided by 100, so 6500 K becomes t = 65.
        double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double red;
        double green;
        double blue;
        // At or below 6600 K red is saturated and green and blue follow logarithmic curves; above
        // it red and green fall off as powers and blue is saturated.
        if (t <= 66) {
            red = 255;
            green = 99.4708025861 * Math.log(t) - 161.1195681661;
            // Under 1900 K blue is taken as 0, and clamp then raises it to 1.
            blue = t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        } else {
            red = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            green = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
            blue = 255;
        }
        // Clamping into 1..255 keeps the divisions below away from zero and negative values.
        red = clamp(red);
        green = clamp(green);
        blue = clamp(blue);
        // Green is the reference gain and red and blue are scaled to match it: at 6500 K red =
        // 255, green ≈ 254.1 and blue ≈ 250.0, giving a red gain of about 0.997 and a blue gain of
        // about 1.016; at 1000 K green ≈ 67.9 and blue is 1, so the blue gain is about 67.9.
        return new RggbChannelVector((float) (green / red), 1.0f, 1.0f, (float) (green / blue));
    }

    private static double clamp(double value) {
        return Math.max(1, Math.min(255, value));
    }
}
