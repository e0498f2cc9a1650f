/*
 * A main-thread Handler runs check every two seconds between start and stop. Each run compares
 * every registered connection's packets-lost count from the streamer with the count seen at the
 * previous run. Loss cuts the bitrate by one step, never below a quarter of the full rate, and
 * three clean checks in a row add a step back, never above full. Each change goes to the streamer
 * and then to the optional listener.
 */
package cn.renridex.streamer.conditioner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.wmspanel.libstream.Streamer;

import java.util.HashMap;
import java.util.Map;

/**
 * Adaptive bitrate: every check it lowers the video bitrate by a step when any connection lost
 * data since the previous check, and raises it a step back towards the full bitrate after a run of
 * clean checks. The adaptive_bitrate setting 0 turns it off; 1 steps gently, 2 steps fast.
 */
public class StreamConditionerBase {
    public interface Listener {
        void onBitrateChanged(int bitRate);
    }

    static final long CHECK_INTERVAL_MS = 2000;
    static final int CLEAN_CHECKS_TO_RAISE = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a connection id to the packets-lost count read at the last check; new ids start at 0.
     */
    private final Map<Integer, Long> mLost = new HashMap<>();
    private final int mFullBitrate;
    private final int mMinBitrate;
    private final float mStep;
    private final Listener mListener;
    private Streamer mStreamer;
    private int mBitrate;
    private int mCleanChecks;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            check();
            mHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    StreamConditionerBase(int bitrate, float step, Listener listener) {
        mFullBitrate = bitrate;
        // With a full rate of 4,000,000 bps the floor is 1,000,000; the fast 0.25 step reaches it
        // after three lossy checks, and the gentle 0.1 step after eight.
        mMinBitrate = bitrate / 4;
        mStep = step;
        mListener = listener;
    }

    /**
     * Returns null when adaptive bitrate is off.
     */
    public static StreamConditionerBase newInstance(Context context, int bitrate, Listener listener) {
        // An unset value defaults to "2"; "0" or any other value gives null.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("adaptive_bitrate", "2");
        switch (mode) {
            case "1":
                return new StreamConditionerBase(bitrate, 0.1f, listener);
            case "2":
                return new StreamConditionerBase(bitrate, 0.25f, listener);
            default:
                return null;
        }
    }

    public void start(Streamer streamer) {
        // Stopping first removes any pending check, so repeated starts never run two loops, and it
        // restores the full bitrate on the previous streamer.
        stop();
        mStreamer = streamer;
        mBitrate = mFullBitrate;
        mCleanChecks = 0;
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    public void stop() {
        mHandler.removeCallbacks(mCheck);
        if (mStreamer != null && mBitrate != mFullBitrate) {
            setBitrate(mFullBitrate);
        }
        mStreamer = null;
    }

    public void addConnection(int connectionId) {
        mLost.put(connectionId, 0L);
    }

    public void removeConnection(int connectionId) {
        mLost.remove(connectionId);
    }

    void check() {
        if (mStreamer == null) {
            return;
        }
        boolean lossIncreased = false;
        for (Map.Entry<Integer, Long> entry : mLost.entrySet()) {
            long lost = mStreamer.getPacketsLost(entry.getKey());
            if (lost > entry.getValue()) {
                lossIncreased = true;
            }
            // Every count is refreshed even after loss is found, so the next check compares
            // against this one.
            entry.setValue(lost);
        }
        int step = (int) (mFullBitrate * mStep);
        if (lossIncreased) {
            mCleanChecks = 0;
            setBitrate(Math.max(mMinBitrate, mBitrate - step));
        } else if (mBitrate < mFullBitrate && ++mCleanChecks >= CLEAN_CHECKS_TO_RAISE) {
            mCleanChecks = 0;
            setBitrate(Math.min(mFullBitrate, mBitrate + step));
        }
    }

    private void setBitrate(int bitrate) {
        // Repeating the current value, such as another cut at the floor, reaches neither the
        // streamer nor the listener.
        if (bitrate == mBitrate) {
            return;
        }
        mBitrate = bitrate;
        mStreamer.changeBitRate(bitrate);
        if (mListener != null) {
            mListener.onBitrateChanged(bitrate);
        }
    }
}
