package cn.renridex.streamer;

import com.wmspanel.libstream.Streamer;

/**
 * Bandwidth and data loss of one connection, sampled from the streamer by update().
 */
public class ConnectionStatistics {
    private long mPrevTime;
    private long mPrevBytes;
    private long mPrevLost;
    private long mBandwidth;
    private boolean mLossIncreasing;

    /**
     * Starts counting from now; called when the connection is established.
     */
    public void init() {
        mPrevTime = System.currentTimeMillis();
        mPrevBytes = 0;
        mPrevLost = 0;
        mBandwidth = 0;
        mLossIncreasing = false;
    }

    public void update(Streamer streamer, int connectionId) {
        long now = System.currentTimeMillis();
        long bytes = streamer.getBytesSent(connectionId);
        long lost = streamer.getPacketsLost(connectionId);
        long elapsed = now - mPrevTime;
        if (elapsed > 0) {
            mBandwidth = (bytes - mPrevBytes) * 8 * 1000 / elapsed;
        }
        mLossIncreasing = lost > mPrevLost;
        mPrevTime = now;
        mPrevBytes = bytes;
        mPrevLost = lost;
    }

    /**
     * Bits per second since the previous update.
     */
    public long getBandwidth() {
        return mBandwidth;
    }

    public boolean isDataLossIncreasing() {
        return mLossIncreasing;
    }
}
