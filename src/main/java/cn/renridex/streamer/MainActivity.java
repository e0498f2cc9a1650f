/*
 * Runs one camera streamer whose life follows the preview surface: it is built when the surface
 * appears and released when the surface goes. It is also rebuilt while idle when the quick
 * settings change the video size or bitrate. Going live creates a connection for each stored
 * address and starts recording and the bitrate conditioner. Streamer callbacks on the main handler
 * then track each connection, release the ones that fail and queue retries, and end the broadcast
 * once none is live and none is waiting. Three maps keyed by connection id hold the address, the
 * last state and the statistics, and a timer refreshes fps, time and bandwidth each second.
 */
package cn.renridex.streamer;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.HandlerCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.conditioner.StreamConditionerBase;
import cn.renridex.streamer.fragment.CameraNoSpinnerFragment;
import cn.renridex.streamer.fragment.CameraTallyFragment;
import cn.renridex.streamer.ui.QuickSettingsPopup;

import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;
import com.wmspanel.libstream.Streamer;
import com.wmspanel.libstream.StreamerGL;
import com.wmspanel.libstream.StreamerGLBuilder;
import com.wmspanel.libstream.VideoConfig;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The camera streaming screen: camera preview, live output to the stored addresses, mute, flip,
 * zoom, lock and the quick camera options. Connections are kept, retried and shown as on the USB
 * camera screen.
 */
public class MainActivity extends ActivityCommons {
    private static final String TAG = "MainActivity";
    /**
     * Delay in milliseconds before a closed or failed address is tried again.
     */
    protected static final int RETRY_TIMEOUT = 3000;

    private Handler mHandler;
    private StreamerGL mStreamer;
    private SurfaceHolder mHolder;
    private Timer mUpdateStatisticsTimer;
    protected StreamConditionerBase mConditioner;
    protected boolean mBroadcastOn;
    private boolean mIsMuted;
    private boolean mLocked;
    private long mBroadcastStartTime;
    /**
     * Minutes between record restarts while live; 0 means a single file. stopRecord sets it to 0
     * so that the stop it causes doesn't start a new file.
     */
    private int mRestartRecordInterval;

    /**
     * Holds only connections that exist in the streamer. releaseConnection removes an id before
     * releasing it, so the listener ignores any later events for that id.
     */
    private final Map<Integer, Connection> mConnections = new ConcurrentHashMap<>();
    /**
     * The last state reported for each id; statistics are sampled only while it is RECORD.
     */
    private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new ConcurrentHashMap<>();
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new ConcurrentHashMap<>();
    // queued retries, and their token on mHandler
    protected AtomicInteger mRetryPending = new AtomicInteger();

    /**
     * Both start as FAILED, so canConnect refuses until the streamer has reported each capture as
     * STARTED.
     */
    private Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    private Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;

    /**
     * Posted by onRecordStateChanged to end a recording segment; the STOPPED event that follows
     * saves the file and starts the next one.
     */
    private final Runnable mStopRecord = () -> {
        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are added only on first creation; after a recreation the fragment manager
        // restores them itself.
        if (savedInstanceState == null) {
            cameraNoFragment = new CameraNoSpinnerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.middle, cameraNoFragment, "camera_no_fragment").commit();
            tallyFragment = new CameraTallyFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.indicator, tallyFragment, "tally_fragment").commit();
        }
        // A main-looper handler that the listener returns from getHandler; retries, segment stops
        // and statistics updates are posted on it too, so they run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        readPreferences();
        setRequestedOrientation(initialOrientation());
        // The preference is stored as a string, so it is parsed here; a non-numeric value would
        // throw.
        mVolumeKeysAction = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("volume_keys_action", "0"));

        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
        binding.surfaceView.setOnTouchListener((view, event) -> mDetector.onTouchEvent(event));
        // Streamer creation and release follow this surface through mPreviewHolderCallback.
        binding.surfaceView.getHolder().addCallback(mPreviewHolderCallback);

        binding.btnFlash.setOnClickListener(v -> flashClick());
        binding.btnExposure.setOnClickListener(v -> {
            binding.evSeekBar.setVisibility(View.VISIBLE);
            binding.btnReset.setVisibility(View.VISIBLE);
        });
        // Five steps from 0 to 4, with 2 in the middle, which onProgressChanged maps to exposure
        // -2..+2 (progress 3 sends "1"). The start value is set before the listener is attached,
        // so nothing is sent at creation.
        binding.evSeekBar.setMax(4);
        binding.evSeekBar.setProgress(2);
        binding.evSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onCameraOptionChange(mQuickSettings.exposureKey, Integer.toString(progress - 2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Going back to the middle step sends exposure "0" through the listener, if the bar was
        // elsewhere.
        binding.btnReset.setOnClickListener(v -> binding.evSeekBar.setProgress(2));

        mQuickSettings = new QuickSettingsPopup(this, this);
        mQuickSettings.fill(binding.container);

        // A new resolution, bitrate mode or bitrate from the quick settings panel takes effect by
        // building the streamer again, unless live.
        commonViewModel.videoSizeList.observe(this, value -> rebuildStreamer());
        commonViewModel.videoBitrateMode.observe(this, value -> rebuildStreamer());
        commonViewModel.videoBitrate.observe(this, value -> rebuildStreamer());
    }

    @Override
    protected void onStart() {
        super.onStart();
        binding.audioLevelMeter.setChannels(SettingsUtils.channelCount(this));
        binding.audioLevelMeter.setVisibility(SettingsUtils.showAudioMeter(this) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Timer thread only posts to mHandler, so the statistics runnable touches views on the
        // main thread; it first runs after 1 s and then every second.
        mUpdateStatisticsTimer = new Timer("statistics-timer");
        mUpdateStatisticsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mUpdateStatistics);
            }
        }, 1000, 1000);
        binding.audioLevelMeter.startAnimating();
        mBatteryTimer = new Timer("battery-timer");
        // The battery is read at once and then every 5 s.
        mBatteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> updateBattery());
            }
        }, 0, 5 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both timers are cancelled and dropped on pause, so each onResume starts one fresh pair
        // and never a second copy.
        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }
        if (mBatteryTimer != null) {
            mBatteryTimer.cancel();
            mBatteryTimer = null;
        }
        binding.audioLevelMeter.pauseAnimating();
    }

    private void updateBattery() {
        // With a null receiver, registerReceiver returns the sticky battery intent without
        // registering anything.
        batteryStatus = registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            return;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        batteryBar.setProgress(level, status == BatteryManager.BATTERY_STATUS_CHARGING);
        // The level as a percentage of the scale; for example, level 45 of scale 50 shows 90%.
        batteryText.setText((int) (level * 100 / (float) scale) + "%");
    }

    private final SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHolder = holder;
            // Video capture needs the preview surface, so the streamer is built only once the
            // surface exists.
            createStreamer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mHolder = null;
            // Losing the surface also ends a live broadcast, because releaseStreamer releases the
            // connections.
            releaseStreamer();
        }
    };

    private void createStreamer() {
        StreamerGLBuilder builder = new StreamerGLBuilder();
        builder.setContext(this);
        builder.setListener(mListener);

        VideoConfig videoConfig = new VideoConfig();
        // The type is set first because the profile level and bitrate mode depend on it, and the
        // bitrate depends on the type and size already set.
        videoConfig.type = SettingsUtils.videoType(this);
        videoConfig.profileLevel = SettingsUtils.profileLevel(this, videoConfig.type);
        videoConfig.videoSize = SettingsUtils.videoSize(this);
        videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval(this);
        videoConfig.bitRate = SettingsUtils.videoBitRate(this, videoConfig);
        videoConfig.bitRateMode = SettingsUtils.videoBitRateMode(this, videoConfig.type);
        builder.setAudioConfig(SettingsUtils.audioConfig(this));
        builder.setVideoConfig(videoConfig);

        mStreamer = builder.build();
        // build() may return null; the screen is then left without a streamer, and every control
        // that checks mStreamer does nothing.
        if (mStreamer == null) {
            return;
        }
        mStreamer.setFocusMode(mFocusMode);
        mStreamer.startAudioCapture(mAudioCallback);
        mStreamer.startVideoCapture();
        updatePreviewRatio(binding.previewAfl, videoConfig.videoSize);
        showVideoInfo(videoConfig, mUseCamera2);
        // Made for each streamer from its configured bitrate; createConnections starts it and
        // releaseConnections stops it.
        mConditioner = StreamConditionerBase.newInstance(this, videoConfig.bitRate, null);
    }

    private void rebuildStreamer() {
        // Runs only while idle and with a surface: while live it would drop the connections, and
        // without a surface the next surfaceCreated builds with the new settings anyway.
        if (mStreamer != null && mHolder != null && !mBroadcastOn) {
            releaseStreamer();
            createStreamer();
        }
    }

    protected void releaseStreamer() {
        if (mStreamer == null) {
            return;
        }
        // Connections go first, then capture, then the streamer; mStreamer is cleared last, so
        // later calls and callbacks find no streamer.
        releaseConnections();
        mStreamer.stopAudioCapture();
        mStreamer.stopVideoCapture();
        mStreamer.release();
        mStreamer = null;
    }

    protected boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no network getActiveNetworkInfo gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    protected boolean canConnect() {
        // All three must hold: a built streamer, both captures STARTED, and a connected network.
        return mStreamer != null && mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED
                && mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED && isConnected();
    }

    @Override
    protected void broadcastClick() {
        if (mStreamer == null) {
            return;
        }
        if (!mBroadcastOn) {
            // The live state and the UI change only if at least one connection was created.
            if (createConnections()) {
                mBroadcastOn = true;
                showCaptureButton(true);
                binding.liveStatus.setText(R.string.stop_live);
                binding.btnMenu.setAlpha(0.5f);
                commonViewModel.isLiveOn.setValue(true);
            }
        } else {
            // Stopping asks first; confirming releases every connection and every queued retry.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.stop_connecting)
                    .setNegativeButton(R.string.dialog_cancel_button, null)
                    .setPositiveButton(R.string.dialog_confirm_button, (dialog, which) -> releaseConnections())
                    .show();
        }
    }

    protected boolean createConnections() {
        if (!canConnect()) {
            // The message says whether the cause is the missing network or the capture.
            showToast(isConnected() ? R.string.video_status_fail : R.string.not_connected);
            return false;
        }
        List<Connection> connections = SettingsUtils.connections();
        if (connections.isEmpty()) {
            showToast(R.string.no_uri);
            return false;
        }
        for (Connection connection : connections) {
            createConnection(connection);
        }
        // Every address failed to create, for example because each had an unknown scheme; nothing
        // is shown and the screen stays idle.
        if (mConnections.isEmpty()) {
            return false;
        }
        // Recording, the start time and the conditioner begin only once at least one connection
        // exists.
        startRecord();
        mBroadcastStartTime = System.currentTimeMillis();
        if (mConditioner != null) {
            mConditioner.start(mStreamer);
        }
        setConnectionInfo(true);
        return true;
    }

    protected int createConnection(Connection connection) {
        int connectionId = -1;
        // An address with no scheme gives -1 and is skipped.
        String scheme = Uri.parse(connection.url).getScheme();
        if (scheme == null) {
            return connectionId;
        }
        scheme = scheme.toLowerCase(Locale.US);
        try {
            // A prefix test, so every scheme that begins with rtmp or rtsp takes this path; a
            // scheme that is neither these nor srt gives -1.
            if (scheme.startsWith("rtmp") || scheme.startsWith("rtsp")) {
                connectionId = mStreamer.createConnection(SettingsUtils.toConnectionConfig(connection));
            } else if (SettingsUtils.UriResult.isSrt(scheme)) {
                connectionId = mStreamer.createConnection(SettingsUtils.toSrtConfig(connection));
            }
        } catch (URISyntaxException e) {
            return -1;
        }
        // Only a created connection is tracked; its statistics stay empty until the CONNECTED
        // event calls init.
        if (connectionId != -1) {
            mConnections.put(connectionId, connection);
            mConnectionStatistics.put(connectionId, new ConnectionStatistics());
            if (mConditioner != null) {
                mConditioner.addConnection(connectionId);
            }
        }
        return connectionId;
    }

    protected void releaseConnections() {
        // Cleared first, so any RetryRunnable that runs afterwards returns instead of connecting
        // again.
        mBroadcastOn = false;
        for (int connectionId : mConnections.keySet()) {
            releaseConnection(connectionId);
        }
        // All queued retries share this object as their token, so one call removes them, and the
        // count is then reset to match.
        mHandler.removeCallbacksAndMessages(mRetryPending);
        mRetryPending.set(0);
        showCaptureButton(false);
        binding.liveStatus.setText(R.string.start_live);
        binding.btnMenu.setAlpha(1f);
        commonViewModel.isLiveOn.setValue(false);
        stopRecord();
        if (mConditioner != null) {
            mConditioner.stop();
        }
        setConnectionInfo(false);
    }

    protected void releaseConnection(int connectionId) {
        if (mStreamer != null && connectionId != -1) {
            // Removed from the maps before the streamer release, so any event it raises for this
            // id is ignored.
            mConnections.remove(connectionId);
            mConnectionState.remove(connectionId);
            mConnectionStatistics.remove(connectionId);
            mStreamer.releaseConnection(connectionId);
            if (mConditioner != null) {
                mConditioner.removeConnection(connectionId);
            }
        }
        // Runs even for id -1, so the visible slots still match the live count.
        updateConnectionInfo();
    }

    /**
     * One status slot per connection: slots of live connections are shown, the rest are hidden.
     */
    protected void updateConnectionInfo() {
        int activeNum = mConnections.size();
        for (int idx = 0; idx < mConnectionStatus.size(); idx++) {
            // With 2 connections and 3 slots, slots 0 and 1 are shown, and slot 2 is hidden and
            // reset to the connecting text.
            if (idx < activeNum) {
                mConnectionStatus.get(idx).setVisibility(View.VISIBLE);
            } else {
                mConnectionStatus.get(idx).setVisibility(View.INVISIBLE);
                mConnectionStatus.get(idx).setText(getString(R.string.connecting));
            }
        }
    }

    protected void setConnectionInfo(boolean isActive) {
        int visibility = isActive ? View.VISIBLE : View.INVISIBLE;
        binding.broadcastTime.setText(isActive ? "00:00:00" : "");
        binding.broadcastTime.setVisibility(visibility);
        // Going live fills as many slots as there are connections; stopping clears every slot.
        int count = isActive ? mConnections.size() : mConnectionStatus.size();
        for (int idx = 0; idx < Math.min(count, mConnectionStatus.size()); idx++) {
            TextView status = mConnectionStatus.get(idx);
            status.setTextColor(Color.WHITE);
            status.setText(isActive ? getString(R.string.connecting) : "");
            status.setVisibility(visibility);
        }
    }

    private void startRecord() {
        // Any running recording is stopped first, and the interval is read after that, because
        // stopRecord sets it to 0.
        stopRecord();
        mRestartRecordInterval = SettingsUtils.recordIntervalMin(this);
        StorageUtils.startRecord(this, mStreamer);
    }

    private void stopRecord() {
        if (mStreamer == null) {
            return;
        }
        // A pending segment stop is dropped and the interval set to 0, so the STOPPED event that
        // follows saves the file without starting a new one.
        mHandler.removeCallbacks(mStopRecord);
        mRestartRecordInterval = 0;
        binding.recIndicator.setVisibility(View.INVISIBLE);
        mStreamer.stopRecord();
    }

    protected final Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            if (mStreamer == null) {
                return;
            }
            // fps is shown whether or not the broadcast is live.
            binding.fps.setText(mFormatter.fpsToString(mStreamer.getFps()));
            if (mConnections.isEmpty()) {
                return;
            }
            // Whole seconds since going live; for example, 3725 s shows 01:02:05.
            binding.broadcastTime.setText(mFormatter.timeToString((System.currentTimeMillis() - mBroadcastStartTime) / 1000));
            int idx = 0;
            // Slots follow the map's iteration order, so each slot shows whichever connection
            // comes at that position.
            for (int connectionId : mConnections.keySet()) {
                ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
                // Sampled only in RECORD, so each bandwidth covers the time since init or since
                // the previous sample.
                if (statistics != null && mConnectionState.get(connectionId) == Streamer.CONNECTION_STATE.RECORD) {
                    statistics.update(mStreamer, connectionId);
                }
                if (statistics != null && idx < mConnectionStatus.size()) {
                    // Yellow when lost packets have grown since the previous sample.
                    mConnectionStatus.get(idx).setTextColor(statistics.isDataLossIncreasing() ? Color.YELLOW : Color.WHITE);
                    mConnectionStatus.get(idx).setText(mFormatter.bandwidthToString(statistics.getBandwidth()));
                }
                idx++;
            }
        }
    };

    protected class RetryRunnable implements Runnable {
        private final Connection connection;

        public RetryRunnable(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // This post has now run, so it no longer counts as pending, even if it returns next.
            mRetryPending.decrementAndGet();
            if (!mBroadcastOn) {
                return;
            }
            // With no capture or no network the attempt counts as failed and is queued again.
            int connectionId = canConnect() ? createConnection(connection) : -1;
            if (connectionId == -1) {
                // Reposted with the shared token so releaseConnections can remove it; an address
                // that keeps failing is tried every 3 s until the broadcast stops.
                HandlerCompat.postDelayed(mHandler, new RetryRunnable(connection), mRetryPending, RETRY_TIMEOUT);
                mRetryPending.incrementAndGet();
            }
        }
    }

    private final Streamer.Listener mListener = new Streamer.Listener() {
        @Override
        public Handler getHandler() {
            return mHandler;
        }

        @Override
        public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject description) {
            Log.d(TAG, "onConnectionStateChanged, connectionId=" + connectionId + ", state=" + state + ", status=" + status);
            // Events for ids no longer tracked, such as ones already released, are ignored.
            if (mStreamer == null || !mConnections.containsKey(connectionId)) {
                return;
            }
            mConnectionState.put(connectionId, state);
            switch (state) {
                case INITIALIZED:
                case SETUP:
                case RECORD:
                    break;
                case CONNECTED:
                    ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
                    if (statistics != null) {
                        // Bandwidth is counted from the moment the connection is made.
                        statistics.init();
                    }
                    break;
                default:
                    // Closed or failed: released, and retried 3 s later unless authentication failed.
                    Connection connection = mConnections.get(connectionId);
                    // This removes the id from mConnections, which is why the address was taken
                    // just before.
                    releaseConnection(connectionId);
                    // An authentication failure gets no retry; that address stays out until the
                    // next broadcast.
                    if (status != Streamer.STATUS.AUTH_FAIL) {
                        HandlerCompat.postDelayed(mHandler, new RetryRunnable(connection), mRetryPending, RETRY_TIMEOUT);
                        mRetryPending.incrementAndGet();
                    }
                    // The broadcast ends only when no connection is left and no retry is queued,
                    // for example when the last live connection failed authentication.
                    if (mConnections.isEmpty() && mRetryPending.get() == 0) {
                        releaseConnections();
                    }
            }
        }

        @Override
        public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            mVideoCaptureState = state;
            // The state is stored first, so the updatePaused call inside onCaptureStateChanged
            // sees the new value.
            onCaptureStateChanged(state, true);
        }

        @Override
        public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            mAudioCaptureState = state;
            onCaptureStateChanged(state, false);
        }

        @Override
        public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri file, Streamer.SAVE_METHOD method) {
            binding.recIndicator.setVisibility(state == Streamer.RECORD_STATE.STARTED ? View.VISIBLE : View.INVISIBLE);
            // A started file is stopped after the interval, for example 5 minutes gives 300000 ms;
            // the STOPPED event then saves it and starts the next one.
            if (state == Streamer.RECORD_STATE.STARTED && mRestartRecordInterval > 0) {
                mHandler.postDelayed(mStopRecord, 60 * 1000L * mRestartRecordInterval);
            } else if (state == Streamer.RECORD_STATE.STOPPED) {
                // Each stopped file is handed on for saving, whether or not recording restarts.
                StorageUtils.onSaveFinished(MainActivity.this, file, method, null);
                if (mRestartRecordInterval > 0) {
                    StorageUtils.startRecord(MainActivity.this, mStreamer);
                }
            }
        }

        @Override
        public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri file, Streamer.SAVE_METHOD method) {
        }
    };

    /**
     * A failed capture stops recording and that capture, and says so.
     */
    private void onCaptureStateChanged(Streamer.CAPTURE_STATE state, boolean video) {
        // Any state other than STARTED or STOPPED is treated as a failure.
        if (state != Streamer.CAPTURE_STATE.STARTED && state != Streamer.CAPTURE_STATE.STOPPED) {
            if (mStreamer != null) {
                stopRecord();
                if (video) {
                    mStreamer.stopVideoCapture();
                } else {
                    mStreamer.stopAudioCapture();
                }
            }
            // ENCODER_FAIL picks the encoder message; any other failure picks the capture message.
            boolean encoder = state == Streamer.CAPTURE_STATE.ENCODER_FAIL;
            showToast(video ? (encoder ? R.string.video_status_encoder_fail : R.string.video_status_fail)
                    : (encoder ? R.string.audio_status_encoder_fail : R.string.audio_status_fail));
        }
        // Each flag is true for a capture that is not STARTED.
        updatePaused(mAudioCaptureState != Streamer.CAPTURE_STATE.STARTED, mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED);
        updateBroadcastButton();
    }

    /**
     * While live, updatePaused's idle look of the capture button is put back to the live look.
     */
    private void updateBroadcastButton() {
        if (mBroadcastOn) {
            showCaptureButton(true);
        }
    }

    /**
     * The capture button's live (red, stop) or idle (white, record) look; the camera button can't
     * be used while live.
     */
    private void showCaptureButton(boolean live) {
        binding.btnCapture.setBackgroundResource(live ? R.drawable.button_red : R.drawable.button_white);
        binding.btnCapture.setImageResource(live ? R.drawable.btn_capture : R.drawable.btn_capture_active);
        enableCameraButton(binding.cameraButton, !live);
    }

    /**
     * Each captured audio buffer feeds the level meter.
     */
    protected final Streamer.AudioCallback mAudioCallback = (connectionId, buffer, numChannels, sampleRate, bitsPerSample, timestamp) ->
            binding.audioLevelMeter.putBuffer(buffer, sampleRate, bitsPerSample);

    @Override
    protected void muteClick() {
        // Mute toggles only while audio capture is running, and the button shows the new state.
        if (mStreamer != null && mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED) {
            mIsMuted = !mIsMuted;
            mStreamer.setSilence(mIsMuted);
            updateMuteButton(mIsMuted);
        }
    }

    @Override
    protected void flipClick() {
        if (mStreamer != null) {
            mStreamer.flip();
        }
    }

    @Override
    public void flashClick() {
        if (mStreamer != null) {
            mStreamer.toggleTorch();
        }
    }

    @Override
    boolean zoomClick(int keyCode) {
        if (mStreamer == null) {
            return false;
        }
        // One press moves a tenth of the range above 1x; for example, a maximum of 5 gives steps
        // of 0.4. Returning true tells the caller the key was used.
        float step = (mStreamer.getMaxZoom() - 1) / 10;
        mStreamer.zoomTo(mStreamer.getZoom() + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? step : -step));
        return true;
    }

    @Override
    boolean zoom(float zoom) {
        if (mStreamer == null) {
            return false;
        }
        // The pinch scale multiplies the current zoom; for example, scale 1.5 at zoom 2.0 asks for
        // 3.0.
        mStreamer.zoomTo(mStreamer.getZoom() * zoom);
        return true;
    }

    @Override
    void focus(int policy, float aperture) {
        // Kept in mFocusMode, so createStreamer applies it again after a rebuild.
        mFocusMode.focusMode = policy;
        mFocusMode.focusDistance = aperture;
        applyFocusMode();
    }

    /**
     * A long press locks what the settings ask for and the next one unlocks; the text names the
     * locks, or is null once unlocked.
     */
    @Override
    String lock(boolean focusLock, boolean exposureLock, boolean wbLock) {
        // Each call flips the lock state.
        mLocked = !mLocked;
        mFocusMode.aeLock = mLocked && exposureLock;
        mFocusMode.awbLock = mLocked && wbLock;
        // Unlocking always returns to continuous video autofocus.
        mFocusMode.focusMode = (mLocked && focusLock) ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        applyFocusMode();
        if (!mLocked) {
            return null;
        }
        List<String> locks = new ArrayList<>();
        if (focusLock) {
            locks.add("AF");
        }
        if (exposureLock) {
            locks.add("AE");
        }
        if (wbLock) {
            locks.add("AWB");
        }
        // For example, focus and exposure chosen give "AF/AE" followed by the lock text. With none
        // chosen the result is null, while mLocked stays true.
        return locks.isEmpty() ? null : String.join("/", locks) + " " + getString(R.string.lock);
    }

    @Override
    public void onCameraOptionChange(String key, String value) {
        super.onCameraOptionChange(key, value);
        // Pushed to the streamer after the base class has handled the option.
        applyFocusMode();
    }

    private void applyFocusMode() {
        if (mStreamer != null) {
            mStreamer.setFocusMode(mFocusMode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to the router manager before the base class handles it.
        TVURouterManager.getTVURouterManager().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
