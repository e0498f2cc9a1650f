package cn.renridex.streamer;

import android.content.Context;

import java.util.Locale;

/**
 * Texts of the streaming screens' statistics.
 */
public class Formatter {
    private final Context mContext;

    public Formatter(Context context) {
        mContext = context;
    }

    public String fpsToString(double fps) {
        return String.format(Locale.US, "%.0f fps", fps);
    }

    /**
     * Seconds as hh:mm:ss, e.g. 3725 gives 01:02:05.
     */
    public String timeToString(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Bits per second in the largest unit that keeps a whole part, e.g. 2500000 gives 2.5 Mbps.
     */
    public String bandwidthToString(long bps) {
        if (bps >= 1000000) {
            return String.format(Locale.US, "%.1f Mbps", bps / 1000000.0);
        }
        if (bps >= 1000) {
            return String.format(Locale.US, "%d Kbps", bps / 1000);
        }
        return String.format(Locale.US, "%d bps", bps);
    }
}
