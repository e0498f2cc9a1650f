/*
 * Runs a landscape, full-screen screen that previews a USB (UVC) camera and streams and records it
 * through the streamer library. When the preview TextureView gets its SurfaceTexture, the streamer
 * is built first and then an EGL stage whose camera SurfaceTexture receives the camera preview
 * once USBMonitor reports a connected device. Each camera frame is drawn twice, once to the screen
 * and once to the encoder's input surface. The broadcast button builds connections from settings
 * and starts local recording and bitrate conditioning. Streamer callbacks keep three id-keyed maps
 * that a one-second timer reads to refresh the UI, and failed connections are retried every three
 * seconds until the broadcast is stopped.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.renridex.streamer.adapter.ConnectionAdapter;
import cn.renridex.streamer.conditioner.StreamConditionerBase;
import cn.renridex.streamer.databinding.ActivityV2UsbBinding;
import cn.renridex.streamer.fragment.CameraNoSpinnerFragment;
import cn.renridex.streamer.fragment.OrgCodeFragment;
import cn.renridex.streamer.fragment.SettingFragment;
import cn.renridex.streamer.fragment.TvuFragment;
import cn.renridex.streamer.fragment.USBCameraTallyFragment;
import cn.renridex.streamer.ui.AudioLevelMeter;
import cn.renridex.streamer.ui.Battery;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;
import cn.renridex.streamer.viewmodels.TvuViewModel;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;
import com.wmspanel.libstream.Streamer;
import com.wmspanel.libstream.StreamerSurface;
import com.wmspanel.libstream.StreamerSurfaceBuilder;
import com.wmspanel.libstream.VideoConfig;
import com.wmspanel.libstream.gles.EglCore;
import com.wmspanel.libstream.gles.FullFrameRect;
import com.wmspanel.libstream.gles.Texture2dProgram;
import com.wmspanel.libstream.gles.WindowSurface;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements CameraDialog.CameraDialogParent, so the USB device picker shown in onResume reads
 * mUSBMonitor through getUSBMonitor and reports a cancel back through onDialogResult.
 */
public class UsbCameraActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
    private static final String TAG = "UsbCameraActivity";

    /**
     * Delay in milliseconds before a failed connection is tried again, shared by the streamer
     * listener and RetryRunnable.
     */
    protected static final int RETRY_TIMEOUT = 3000;
    /**
     * Static and overwritten in onCreate from preferences; the same width and height size the
     * screen buffer, the camera texture, the camera handler, the encoder's video size and the GL
     * viewport, so every stage works on one frame size.
     */
    private static int mPreviewWidth = 1920;
    private static int mPreviewHeight = 1080;

    protected ActivityV2UsbBinding binding;

    private USBMonitor mUSBMonitor;
    protected Formatter mFormatter;
    private Handler mHandler;

    private TextView mFpsView;
    private AudioLevelMeter mAudioLevelMeter;
    private LinearLayout mRecIndicator;
    private TextView mBroadcastTime;

    /**
     * EGL window surface over the encoder input surface taken from the streamer; it is the second
     * render target in drawFrame.
     */
    private WindowSurface mStreamerOutputSurface;
    private WindowSurface mScreenOutputSurface;

    /**
     * Encoder input surface from getEncoderSurface; createIntermediateSurface wraps it, so
     * createStreamer must run first.
     */
    private Surface mStreamerSurface;
    private Surface mScreenSurface;

    private ToggleButton mCameraButton;

    /**
     * Created in onResume and cancelled in onPause; its task only posts mUpdateStatistics to the
     * main-thread handler, so the UI is still touched on the main thread.
     */
    private Timer mUpdateStatisticsTimer;

    private StreamerSurface mStreamer;

    private ImageButton mMuteButton;
    private ImageButton mSettingsButton;
    private Timer mBatteryTimer = null;
    private ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;
    /**
     * Set only after createConnections succeeds and cleared first thing in releaseConnections;
     * RetryRunnable reads it to decide whether a retry may still connect.
     */
    protected boolean mBroadcastOn;
    /**
     * Changes only through mute, which ignores requests while audio capture is not started.
     */
    private boolean mIsMuted;

    /**
     * Concurrent maps allow releaseConnections to remove entries while iterating over keySet.
     * All three maps share the connection id as key, and an id is added or removed in all of
     * them together.
     */
    private final Map<Integer, Connection> mConnections = new ConcurrentHashMap<>();
    private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new ConcurrentHashMap<>();
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new ConcurrentHashMap<>();

    /**
     * Number of RetryRunnable posts still queued on mHandler, and their token there, so that
     * releaseConnections drops them.
     */
    protected AtomicInteger mRetryPending = new AtomicInteger();

    /**
     * Both capture states start as FAILED, so canConnect stays false until the listener reports
     * STARTED for video and for audio.
     */
    private Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    private Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
    /**
     * Three status views filled by bindControls; a slot index here maps to the same index in
     * mConnectionName.
     */
    private final List<TextView> mConnectionStatus = new ArrayList<TextView>();
    private final List<TextView> mConnectionName = new ArrayList<TextView>();

    private boolean mVoiceOn;
    private UVCCameraHandler mCameraHandler;
    /**
     * Id of the external texture created on the EGL context; mCameraTexture streams camera frames
     * into it.
     */
    private int mTexId;
    private SurfaceTexture mCameraTexture;
    /**
     * 4x4 texture transform refilled from mCameraTexture on every frame before drawing.
     */
    private final float[] mTexMatrix = new float[16];
    /**
     * Surface handed to the camera handler as its preview target; frames written here raise
     * mFrameAvailableListener.
     */
    private Surface mCameraSurface;
    private SurfaceTexture mScreenTexture;
    private EglCore mEgl;
    private FullFrameRect mFullFrameRect;
    private AspectFrameLayout mPreviewFrame;
    private TextureView mTextureView;
    private ImageButton mCaptureButton;
    private CommonActivity commonActivity;
    private ConnectionAdapter connectionAdapter;
    private ConnectionViewModel connectionViewModel;
    private ToastViewModel toastViewModel;
    private TvuViewModel tvuViewModel;
    private CommonViewModel commonViewModel;
    private CameraNoSpinnerFragment cameraNoFragment;
    private TvuFragment tvuFragment;
    private OrgCodeFragment orgCodeFragment;
    private SettingFragment settingFragment;
    private AudioStreamPlayer mTalkbackPlayer;
    private VoiceControl voiceControl;
    private SocketUtils socketUtils;
    private IntentFilter ifilter;
    protected StreamConditionerBase mConditioner;
    private int voiceConnectionId = -1;
    private int clickCount = 0;
    private long lastClickTime = 0L;
    private USBCameraTallyFragment tallyFragment;

    /**
     * Posted in onRecordStateChanged after the restart interval; stopping produces a STOPPED
     * record state, and that handler starts a new file while the interval is above zero, so
     * recording is split into segments.
     */
    private final Runnable mStopRecord = new Runnable(){
        @Override
        public void run() {
            if (mStreamer != null) {
                mStreamer.stopRecord();
            }
        }
    };

    /**
     * Runs once per second on the main thread: shows fps, samples statistics for connections in
     * RECORD state, shows the elapsed broadcast time and writes one bandwidth value per status
     * slot.
     */
    protected Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            if(mStreamer == null) {
                return;
            }

            binding.fps.setText(mFormatter.fpsToString(mStreamer.getFps()));

            // With no connections it returns before the timer text and slots are touched, so the
            // shown time stops advancing once a broadcast ends.
            if (mConnections.keySet().isEmpty()) {
                return;
            }

            for (int connectionId : mConnections.keySet()) {
                Streamer.CONNECTION_STATE state = mConnectionState.get(connectionId);
                // Only connections whose last reported state is RECORD are sampled; connections
                // still in INITIALIZED, SETUP or CONNECTED keep their previous statistics.
                if (state == null || state != Streamer.CONNECTION_STATE.RECORD) {
                    continue;
                }
                ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
                if (statistics != null) {
                    statistics.update(mStreamer, connectionId);
                }
            }

            // Whole seconds since the broadcast began; for example, a start at 1,000,000 ms read
            // at 1,065,500 ms gives 65 after integer division.
            long timeElapsed = (System.currentTimeMillis() - mBroadcastStartTime) / 1000;

            binding.broadcastTime.setText(mFormatter.timeToString(timeElapsed));

            // Display the connection status and bandwidth

            updateConnectionInfo();

            // idx counts only the connections that are shown. Entries whose name contains the
            // literal below take no status slot. Slots follow the map's iteration order, which is
            // not creation order. Anything past the three status views is skipped.
            int idx = 0;
            for (int connectionId : mConnections.keySet()) {
                if(mConnections.get(connectionId).name.contains("对讲")){
                    continue;
                }
                if (idx >= mConnectionStatus.size()) {
                    continue;
                }

                ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
                if (statistics != null) {
                    // Yellow marks a connection whose data loss is growing; the color is reset to
                    // white each second when it stops growing.
                    int color = statistics.isDataLossIncreasing() ? Color.YELLOW : Color.WHITE;
                    mConnectionStatus.get(idx).setTextColor(color);
                    mConnectionStatus.get(idx).setText(mFormatter.bandwidthToString(statistics.getBandwidth()));
                }

                idx++;
            }
        }
    };
    /**
     * Drives setup and teardown from the preview TextureView's SurfaceTexture lifecycle.
     */
    private final TextureView.SurfaceTextureListener mScreenTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable:" + mScreenTexture + " " + width + " " + height);
            // A second availability call is ignored while a screen texture is held, so the
            // streamer and EGL stage are not built twice.
            if (mScreenTexture != null) {
                Log.e(TAG, "SurfaceTexture already exists");
                return;
            }
            // The screen buffer takes the camera frame size rather than the view size; the
            // AspectFrameLayout keeps the displayed ratio.
            surface.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);

            mScreenTexture = surface;

            // createStreamer sets mStreamerSurface, which createIntermediateSurface wraps in an
            // EGL window surface, so this order must be kept.
            createStreamer();

            createIntermediateSurface();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged:" + width + " " + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.v(TAG, "onSurfaceTextureDestroyed:");
            // Teardown runs in reverse: EGL surfaces that draw into the encoder go first, then the
            // streamer that owns the encoder.
            mScreenTexture = null;
            releaseIntermediateSurface();
            releaseStreamer();
            setCameraButton(false);
            // Returning true lets the TextureView release the SurfaceTexture itself; nothing here
            // renders into it afterwards.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    /**
     * Every new camera frame on mCameraTexture triggers one render pass.
     */
    private final SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener(){
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            drawFrame();
        }
    };

    /**
     * Latches the newest camera frame into mTexId once, then draws that same texture to the screen
     * surface and to the encoder surface; both window surfaces share mEgl, so the texture is
     * visible from each.
     */
    private void drawFrame() {
        try {

            // Input is ready, render to UI Output and streamer
            mScreenOutputSurface.makeCurrent();
            // updateTexImage needs the context that owns the texture to be current, which is why
            // the screen surface is made current first; the second draw reuses the latched image.
            mCameraTexture.updateTexImage();
            mCameraTexture.getTransformMatrix(mTexMatrix);
            mFullFrameRect.drawFrame(mTexId, mTexMatrix);

            mScreenOutputSurface.swapBuffers();
            mScreenOutputSurface.setPresentationTime(System.nanoTime());

            // Switching the current surface on the same context redirects the next draw into the
            // encoder input.
            mStreamerOutputSurface.makeCurrent();
            mFullFrameRect.drawFrame(mTexId, mTexMatrix);

            GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight);

            mStreamerOutputSurface.swapBuffers();
            mStreamerOutputSurface.setPresentationTime(System.nanoTime());

        } catch(Exception e) {
            // Any exception, such as a null surface after releaseIntermediateSurface, drops just
            // this frame with a warning.
            Log.w(TAG, "Draw did not performed");
        }
    }
    //==============================================================================================
    // Overridden method
    //==============================================================================================
    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
        Log.v(TAG, "onDialogResult:canceled=" + canceled);
        // A cancelled device picker resets the camera button state.
        if (canceled) {
            setCameraButton(false);
        }
    }

    //==============================================================================================
    // Lifecycle
    //==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the window, layout, view models and fragments, reads the USB frame settings and
        // creates the USB monitor and camera handler; the streamer itself waits for the
        // TextureView surface.
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate:");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Immersive sticky mode keeps status and navigation bars hidden and lets them reappear
        // only briefly on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        binding = ActivityV2UsbBinding.inflate(getLayoutInflater());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(binding.getRoot());

        commonViewModel = new ViewModelProvider(this).get(CommonViewModel.class);
        connectionViewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);
        toastViewModel = new ViewModelProvider(this).get(ToastViewModel.class);
        tvuViewModel = new ViewModelProvider(this).get(TvuViewModel.class);
        this.subscribe();

        // On recreation the FragmentManager restores the fragments itself, so adding them again
        // would duplicate them; in that case these fragment fields stay null, which onStop allows
        // for.
        if (savedInstanceState == null) {
            System.out.println("savedInstanceState 1");
            tvuFragment = new TvuFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tvu_fragment, tvuFragment, "tvu_fragment")
                    .commit();

            orgCodeFragment = new OrgCodeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.org_code_fragment, orgCodeFragment, "org_code_fragment")
                    .commit();

            settingFragment = new SettingFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setting_fragment, settingFragment, "setting_fragment")
                    .commit();

            cameraNoFragment = new CameraNoSpinnerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.middle, cameraNoFragment, "camera_no_fragment")
                    .commit();

            tallyFragment = new USBCameraTallyFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.indicator, tallyFragment, "tally_fragment")
                    .commit();
        }

        bindControls();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Main-looper handler shared by the statistics task, retries, timed record stops and the
        // streamer listener.
        mHandler = new Handler(Looper.getMainLooper());
        mFormatter = new Formatter(this);

        int usbFormat;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // All three values come from string preferences; a non-numeric one raises
        // NumberFormatException and the catch block applies.
        try {
            usbFormat = Integer.parseInt(pref.getString(getString(R.string.usb_camera_format_key),
                    getString(R.string.usb_camera_format_default)));

            mPreviewWidth = Integer.parseInt(pref.getString(getString(R.string.usb_camera_frame_width_key),
                    getString(R.string.usb_camera_frame_width_default)));

            mPreviewHeight = Integer.parseInt(pref.getString(getString(R.string.usb_camera_frame_height_key),
                    getString(R.string.usb_camera_frame_height_default)));

        } catch (NumberFormatException e) {
            // read failed, set default
            usbFormat = Integer.parseInt(getString(R.string.usb_camera_format_default));

            // The fallback resets all three values together even if only one failed to parse, and
            // removes the stored ones so the next launch reads the defaults too.
            mPreviewWidth = Integer.parseInt(getString(R.string.usb_camera_frame_width_default));

            mPreviewHeight = Integer.parseInt(getString(R.string.usb_camera_frame_height_default));

            // remove current setup
            pref.edit()
                    .remove(getString(R.string.usb_camera_format_key))
                    .remove(getString(R.string.usb_camera_frame_width_key))
                    .remove(getString(R.string.usb_camera_frame_height_key))
                    .apply();
        }
        // For example 1920 by 1080 gives a ratio of about 1.778 for the preview frame.
        binding.previewAfl.setAspectRatio((float)mPreviewWidth / (float)mPreviewHeight);
        binding.textureView.setSurfaceTextureListener(mScreenTextureListener);

        // initializing USB
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        // create handler for UVCCamera
        mCameraHandler = UVCCameraHandler.createHandler(this, null, 0, mPreviewWidth, mPreviewHeight, usbFormat);

        // Camera button
        binding.cameraButton.setOnClickListener(view -> {
            // Leaving the USB camera is refused while the router is running; otherwise the
            // broadcast is stopped, the camera closed, the usb_camera flag stored as false and
            // MainActivity started.
            if (TVURouterManager.isRunning) {
                showToast(R.string.close_router_tip);
                return;
            }

            // stop current broadcast first if user is trying to leave
            releaseConnections();

            mCameraHandler.close();

            setCameraButton(false);
            binding.cameraButton.setBackgroundResource(R.drawable.button);
            SPStaticUtils.put("usb_camera", false);
            startActivity(new Intent(this, MainActivity.class));
        });

        // registerReceiver with a null receiver registers nothing and just returns the current
        // sticky battery intent.
        batteryStatus = registerReceiver(null, ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        batteryBar = findViewById(R.id.battery_progress_bar);
        batteryText = findViewById(R.id.battery_text);

        // The menu button toggles the connection list between VISIBLE and GONE.
        binding.btnMenu.setOnClickListener(v -> binding.connectionsRecyclerView.setVisibility(
                binding.connectionsRecyclerView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE
        ));

        initConnectionRecyclerView();
    }
    private Battery batteryBar;
    private TextView batteryText;
    private Intent batteryStatus;

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart:");

        // Registering in onStart lets the USB monitor deliver attach and connect events and serve
        // the device dialog shown in onResume.
        mUSBMonitor.register();

        binding.audioLevelMeter.setChannels(SettingsUtils.channelCount(this));


        binding.audioLevelMeter.setVisibility(SettingsUtils.showAudioMeter(this) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        // Closes the camera and releases the EGL stage before the streamer, because the encoder
        // window surface wraps the streamer's encoder surface; releaseStreamer also ends any
        // broadcast.
        Log.e(TAG, "onStop:");

        if (mCameraHandler != null) {
            mCameraHandler.close();
        }

        if (tallyFragment != null) {
            // The tally fragment is stopped directly and the field cleared, so later stops skip
            // it.
            tallyFragment.onStop();
            tallyFragment = null;
        }

        releaseIntermediateSurface();

        releaseStreamer();

        setCameraButton(false);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Null fields let any later lifecycle call skip the camera handler and monitor that are
        // already released here.
        Log.v(TAG, "onDestroy:");

        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }

        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume(), orientation=" + getResources().getConfiguration().orientation);

        // First run after one second, then every second, until onPause cancels the timer.
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mUpdateStatistics);
            }
        }, 1000, 1000); // 1000 ms delay
        binding.audioLevelMeter.startAnimating();
        // Battery check runs immediately and then every five seconds, on the UI thread because it
        // updates views.
        mBatteryTimer = new Timer("battery-timer");
        mBatteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        batteryStatus = registerReceiver(null, ifilter);

                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // level times 100 is integer math before the float division; level 45 and
                        // scale 100 give 45.0, shown as "45%".
                        float percentage = level * 100 / (float) scale;
                        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                        // The bar gets the raw level and the charging flag; only the text uses the
                        // percentage.
                        batteryBar.setProgress(level, isCharging);
                        batteryText.setText((int) percentage + "%");
                    }
                });
            }
        }, 0,
                (5 * 1000));

        // The USB device picker is shown on every resume; a cancel comes back through
        // onDialogResult.
        CameraDialog.showDialog(UsbCameraActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause(), orientation=" + getResources().getConfiguration().orientation);

        // Cancelling both timers stops statistics and battery updates while the screen is not in
        // front.
        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }

        binding.audioLevelMeter.pauseAnimating();

        if (mBatteryTimer != null) {
            mBatteryTimer.cancel();
            mBatteryTimer = null;
        }
    }

    //==============================================================================================
    // UI
    //==============================================================================================
    private void startPreview() {
        // The camera writes frames into mCameraSurface, whose SurfaceTexture is consumed by
        // drawFrame; the surface must already exist from createIntermediateSurface.
        mCameraHandler.startPreview(mCameraSurface);
    }

    /**
     * Builds the GPU stage between camera and outputs; it needs mScreenTexture and
     * mStreamerSurface to be set, and creates everything on a single EglCore so the camera texture
     * can be drawn into both window surfaces.
     */
    void createIntermediateSurface() {
        Log.v(TAG, "createIntermediateSurface:");

        // FLAG_RECORDABLE asks for an EGL config that can render into an encoder input surface.
        mEgl = new EglCore(null, EglCore.FLAG_RECORDABLE);

        mScreenSurface = new Surface(mScreenTexture);
        mScreenOutputSurface = new WindowSurface(mEgl, mScreenSurface, false);
        // The context must be current before the shader program and texture object are created
        // below.
        mScreenOutputSurface.makeCurrent();

        // TEXTURE_EXT draws an external (OES) texture, the kind a SurfaceTexture produces.
        Texture2dProgram program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        mFullFrameRect = new FullFrameRect(program);
        mTexId = mFullFrameRect.createTextureObject();

        mCameraTexture = new SurfaceTexture(mTexId);
        System.out.println("mPreviewWidth" + ":" + mPreviewWidth + " " + "mPreviewHeight:" + mPreviewHeight);
        // Fixes the camera-side buffer to the configured frame size.
        mCameraTexture.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);
        mCameraTexture.setOnFrameAvailableListener(mFrameAvailableListener);
        mCameraSurface = new Surface(mCameraTexture);

        // Created on the same EglCore as the screen surface, so drawFrame can draw mTexId into it
        // after a makeCurrent.
        mStreamerOutputSurface = new WindowSurface(mEgl, mStreamerSurface, false);
    }

    /**
     * Releases in dependency order: the camera surface and texture first, then the screen and
     * streamer output surfaces, and the EGL core last because every window surface was created on
     * it.
     */
    void releaseIntermediateSurface() {
        Log.v(TAG, "releaseIntermediateSurface:");

        if (mCameraSurface != null) {
            Log.v(TAG, "mCameraSurface.release()");
            mCameraSurface.release();
            mCameraSurface = null;
        }

        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }

        if (mScreenOutputSurface != null) {
            mScreenOutputSurface.release();
            mScreenOutputSurface = null;
        }

        if (mScreenSurface != null) {
            mScreenSurface.release();
            mScreenSurface = null;
        }

        if (mStreamerOutputSurface != null) {
            mStreamerOutputSurface.release();
            mStreamerOutputSurface = null;
        }

        if (mEgl != null) {
            mEgl.release();
            mEgl = null;
        }
    }

    /**
     * Builds the streamer from settings with mListener attached, sizes its video to the preview
     * frame, starts audio and video capture and keeps the encoder surface; capture states arrive
     * later through mListener.
     */
    private void createStreamer() {
        StreamerSurfaceBuilder streamerSurfaceBuilder = new StreamerSurfaceBuilder();

        streamerSurfaceBuilder.setContext(this);

        streamerSurfaceBuilder.setListener(mListener);

        VideoConfig videoConfig = new VideoConfig();

        videoConfig.type = SettingsUtils.videoType(this);
        videoConfig.profileLevel = SettingsUtils.profileLevel(this, videoConfig.type);
        System.out.println("mPreviewWidth:" + mPreviewWidth + ",mPreviewHeight:" + mPreviewHeight);

        // Encoding at the preview size keeps encoder frames the same size as camera frames.
        videoConfig.videoSize = new Streamer.Size(mPreviewWidth, mPreviewHeight);
        videoConfig.bitRate = SettingsUtils.videoBitRate(this, videoConfig);
        videoConfig.bitRateMode = SettingsUtils.videoBitRateMode(this, videoConfig.type);

        streamerSurfaceBuilder.setAudioConfig(SettingsUtils.audioConfig(this));
        streamerSurfaceBuilder.setVideoConfig(videoConfig);

        mStreamer = streamerSurfaceBuilder.build();

        if (mStreamer != null) {
            // Audio capture feeds mAudioCallback, which drives the level meter.
            mStreamer.startAudioCapture(mAudioCallback);
            mStreamer.startVideoCapture();

            // If build returned null, mStreamerSurface is not updated here.
            mStreamerSurface = mStreamer.getEncoderSurface();
        }

        // The conditioner starts from the configured bitrate and is started for real only when
        // connections exist.
        mConditioner = StreamConditionerBase.newInstance(this, videoConfig.bitRate, null);
    }

    /**
     * mRestartRecordInterval is the record segment length in minutes; zero means recording is not
     * restarted after a stop.
     */
    private long mBroadcastStartTime;
    private int mRestartRecordInterval;

    /**
     * Returns true only when at least one configured connection was created; a false return leaves
     * mBroadcastOn unchanged and starts no recording.
     */
    protected boolean createConnections() {
        // The preview screen of usb camera is required for using Streamer
        System.out.println("createConnections");
        // canConnect needs a built streamer, both captures STARTED and an active network.
        if (!canConnect()) {
            showToast(R.string.no_usb_preview);

            return false;
        }

        List<Connection> connections = SettingsUtils.connections();

        if (connections.isEmpty()) {
            showToast(R.string.no_uri);
            return false;
        }

        for (Connection connection : connections) {
            System.out.println("url:" + connection.url);

            // Connections with an unsupported or missing scheme, or a bad URI, yield -1 and are
            // skipped without a message.
            createConnection(connection);
        }

        if (mConnections.isEmpty()) {
            return false;
        }

        startRecord();

        mBroadcastStartTime = System.currentTimeMillis();

        // Connections were already added to the conditioner inside createConnection, so it starts
        // with the full set.
        if (!mConnections.isEmpty() && mConditioner != null) {
            mConditioner.start(mStreamer);
        }

        // Shows the timer and one connecting slot per connection.
        setConnectionInfo(true);

        return true;
    }

    protected int createConnection(Connection connection) {
        int connectionId = -1;

        String scheme = Uri.parse(connection.url).getScheme();
        if (scheme == null) {
            return connectionId;
        }
        // Locale.US keeps the lowercasing independent of the device locale.
        scheme = scheme.toLowerCase(Locale.US);

        try {
            // startsWith also accepts variants such as rtmps and rtsps, while SRT must match
            // exactly.
            if (scheme.startsWith("rtmp") || scheme.startsWith("rtsp")) {
                connectionId = mStreamer.createConnection(SettingsUtils.toConnectionConfig(connection));
            } else if (scheme.equals("srt")) {
                connectionId = mStreamer.createConnection(SettingsUtils.toSrtConfig(connection));
            }
        } catch (URISyntaxException e) {
            return -1;
        }

        // A created id is added to the connection and statistics maps and the conditioner; its
        // state map entry appears only when the listener first reports it.
        if (connectionId != -1) {
            mConnections.put(connectionId, connection);
            mConnectionStatistics.put(connectionId, new ConnectionStatistics());
            if (mConditioner != null) {
                mConditioner.addConnection(connectionId);
            }
        }

        return connectionId;
    }

    // release all
    protected void releaseConnections() {
        // Clearing the flag first makes any retry that still runs give up; the rest releases every
        // connection, drops queued retries, resets the capture button and live UI, stops recording
        // and conditioning and hides the connection info.
        mBroadcastOn = false;

        Set<Integer> connectionIds = mConnections.keySet();

        for (int connectionId : connectionIds) {
            releaseConnection(connectionId);
        }

        // Queued retries were posted with mRetryPending as their token, so this removes exactly
        // those and the counter is reset to match.
        mHandler.removeCallbacksAndMessages(mRetryPending);
        mRetryPending.set(0);
        binding.btnCapture.setBackgroundResource(R.drawable.button_white);
        binding.btnCapture.setImageResource(R.drawable.btn_capture_active);
        binding.liveStatus.setText(R.string.start_live);
        binding.btnMenu.setAlpha(1f);
        commonViewModel.isLiveOn.setValue(false);
        enableCameraButton(binding.cameraButton, true);

        // stopRecord also cancels a pending timed stop and zeroes the restart interval.
        stopRecord();

        if (mConditioner != null) {
            mConditioner.stop();
        }

        setConnectionInfo(false);
    }

    protected void releaseConnection(int connectionId) {
        // Entries leave all three maps before the streamer releases the connection, so any later
        // callback for this id fails the containsKey check in the listener and is ignored; the UI
        // is refreshed either way.
        if (mStreamer != null && connectionId != -1) {
            mConnections.remove(connectionId);
            mConnectionState.remove(connectionId);
            mConnectionStatistics.remove(connectionId);

            mStreamer.releaseConnection(connectionId);

            if (mConditioner != null) {
                mConditioner.removeConnection(connectionId);
            }
        }

        updateConnectionInfo();
    }

    /**
     * Walks the three status slots. Slots below the number of connections are made visible; slots
     * at or beyond it are hidden and reset to the connecting text.
     */
    protected void updateConnectionInfo() {
        // Counts every connection, including those that the statistics loop skips by name.
        int activeNum = mConnections.size();
        System.out.println("activeNum:" + activeNum);

        int idx = 0;
        while (idx < mConnectionName.size() && idx < mConnectionStatus.size()) {
            System.out.println("idx.0:" + idx);

            if (idx < activeNum) {
                mConnectionStatus.get(idx).setVisibility(View.VISIBLE);
            } else {
                System.out.println("idx:" + idx);
                // update UI for inactive connections
                mConnectionStatus.get(idx).setVisibility(View.INVISIBLE);
                mConnectionStatus.get(idx).setText(getString(R.string.connecting));
            }

            idx++;
        }
    }

    /**
     * Active shows the timer from zero and one connecting slot per connection; inactive clears the
     * timer and all three slots.
     */
    protected void setConnectionInfo(boolean isActive) {
        int visibility = isActive ? View.VISIBLE : View.INVISIBLE;

        binding.broadcastTime.setText(isActive ? "00:00:00" : "");
        binding.broadcastTime.setVisibility(visibility);

        // For example three connections fill slots 0 to 2; four connections exceed the three slots
        // and the loop is skipped, leaving only the timer updated.
        int count = isActive ? mConnections.size() : 3;
        if (count > mConnectionName.size() || count > mConnectionStatus.size()) {
            return;
        }

        for (int idx = 0; idx < count; idx++) {
            TextView status = mConnectionStatus.get(idx);
            status.setTextColor(Color.WHITE);
            status.setText(isActive ? getString(R.string.connecting) : "");
            status.setVisibility(visibility);
        }
    }

    protected void enableSettingsButton(ImageButton button, boolean enable) {
        System.out.println("enableSettingsButton " + enable);
        button.setEnabled(enable);
    }

    protected void enableCameraButton(TextView button, boolean enable) {
        // A disabled camera button is dimmed to 30 percent opacity.
        button.setEnabled(enable);        button.setAlpha(enable ? 1.0f : 0.3f);
    }

    protected boolean isAudioCaptureStarted() {
        return mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED;
    }

    protected  boolean isVideoCaptureStarted() {
        return mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED;
    }

    protected boolean isConnected(){
        // True only when an active network exists and reports itself connected.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    protected boolean canConnect() {
        if (null == mStreamer) {
            return false;
        }
        // Both capture states must have been reported STARTED by the streamer listener.
        return isAudioCaptureStarted() && isVideoCaptureStarted() && isConnected();
    }


    void onBroadcastClick() {
        // Broadcasting needs an organization code stored by a prior org-code scan; an empty code
        // shows a prompt instead.
        if (SPStaticUtils.getString("org_code").isEmpty()) {
            showToast(R.string.please_scan_org_code_qrcode);
        } else {
            broadcastClick();
        }
    }

    protected void broadcastClick() {
        // The same button starts or stops: off tries to create connections and switches the UI to
        // live only on success, on asks for confirmation before releasing everything.
        if (null == mStreamer) {
            return;
        }

        if (!mBroadcastOn) {
            if (createConnections()) {
                mBroadcastOn = true;
                binding.btnCapture.setBackgroundResource(R.drawable.button_red);
                binding.btnCapture.setImageResource(R.drawable.btn_capture);
                binding.liveStatus.setText(R.string.stop_live);
                binding.btnMenu.setAlpha(0.5f);
                commonViewModel.isLiveOn.setValue(true);
                // The camera button is disabled during a live broadcast and re-enabled by
                // releaseConnections.
                enableCameraButton(binding.cameraButton, false);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.stop_connecting)
                    .setNegativeButton(R.string.dialog_cancel_button, (dialog, which) -> {
                    })
                    .setPositiveButton(R.string.dialog_confirm_button, (dialog, which) -> releaseConnections())
                    .show();
        }
    }

    void onMuteClick() {
        mute(!mIsMuted);
    }

    protected void mute(boolean isMute) {
        // Muting silences the stream through setSilence; without started audio capture the request
        // and the flag are both left unchanged.
        if (null == mStreamer) {
            return;
        }
        if (isAudioCaptureStarted()) {
            mIsMuted = isMute;
            mStreamer.setSilence(mIsMuted);
        }
    }

    private void onSettingsActivityResult(final ActivityResult result) {
        // Only result code 202 closes this activity; other results are ignored.
        if (result.getResultCode() == 202) {
            finish();
        }
    }

    protected void releaseStreamer() {
        // Stops in dependency order: connections, recording, both captures, then the streamer; the
        // null field makes later calls and callbacks that check mStreamer return early.
        if (mStreamer == null) {
            return;
        }

        releaseConnections();

        mStreamer.stopRecord();

        mStreamer.stopAudioCapture();
        mStreamer.stopVideoCapture();

        mStreamer.release();

        mStreamer = null;
    }

    private void startRecord() {
        // Any current recording is stopped first, then the segment interval is read before
        // starting, so onRecordStateChanged sees the new interval when STARTED arrives.
        if (null == mStreamer) {
            return;
        }
        stopRecord();
        mRestartRecordInterval = SettingsUtils.recordIntervalMin(UsbCameraActivity.this);

        StorageUtils.startRecord(this, mStreamer);
    }

    private void stopRecord() {
        // The pending timed stop is removed and the interval zeroed before stopping, so the
        // STOPPED callback does not start a new segment.
        if (null == mStreamer) {
            return;
        }
        mHandler.removeCallbacks(mStopRecord);
        mRestartRecordInterval = 0;
        binding.recIndicator.setVisibility(View.INVISIBLE);

        mStreamer.stopRecord();
    }

    private void bindControls() {
        // Slot order here decides which view shows which index in the statistics and info methods.
        mConnectionStatus.add(0, findViewById(R.id.connection_status));
        mConnectionStatus.add(1, findViewById(R.id.connection_status1));
        mConnectionStatus.add(2, findViewById(R.id.connection_status2));
        mConnectionName.add(0, findViewById(R.id.connection_name));
        mConnectionName.add(1, findViewById(R.id.connection_name1));
        mConnectionName.add(2, findViewById(R.id.connection_name2));

        binding.btnCapture.setOnClickListener(view -> onBroadcastClick());
        binding.orgName.setText(SPStaticUtils.getString("org_name"));
    }

    protected void enableView(View view, boolean enable) {
        view.setEnabled(enable);
        view.setAlpha(enable ? 1.0f : 0.6f);
    }

    private void subscribe() {
        commonViewModel.getCameraNo().observe(this, cameraNo -> {
        });
        commonViewModel.getOrgName().observe(this, orgName -> {
            System.out.println("org_name:::" + orgName);
            binding.orgName.setText(orgName);
        });
        toastViewModel.message.observe(this, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        tvuViewModel.isTvuOn.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isOn) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TVURouterManager.getTVURouterManager().onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            handleScanResult(requestCode, data);
        }
    }

    private void initConnectionRecyclerView() {
        // Vertical scrolling is disabled, so the list shows its items without scrolling.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        binding.connectionsRecyclerView.setLayoutManager(layoutManager);

        connectionAdapter = new ConnectionAdapter(this);
        binding.connectionsRecyclerView.setAdapter(connectionAdapter);
    }

    private void handleScanResult(int requestCode, Intent data) {
        // Expects extras with result_type and result_data; a missing intent or bundle does
        // nothing.
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }

        // result_type: 1 = decoded, 2 = decoding failed
        if (bundle.getInt("result_type") == 1) {
            // result_data is used only when result_type is 1; a result_type of 2 shows a parse
            // failure message.
            String result = bundle.getString("result_data");
            // Scan request codes fill in a connection URL.
            if (ArrayUtils.contains(ActivityCommons.RequestCode.SCAN, requestCode)) {
                System.out.println("111." + (connectionAdapter == null));
                System.out.println(connectionAdapter.getItemCount());
                connectionAdapter.setConnectionUrl(requestCode, result);
            } else if (requestCode == ActivityCommons.RequestCode.SCAN_ORG_CODE) {
                // organization QR code: "<name>|<code>"
                System.out.println("result::" + result);
                // split drops trailing empty strings, so "Name|" gives one part and "a|b|c" gives
                // three, and both are rejected.
                String[] parts = result.split("\\|");
                // The code part must be 10 to 20 uppercase letters or digits, for example
                // "Name|ABC1234567" is accepted and stored as name and code.
                if (parts.length == 2 && Pattern.matches("^[A-Z0-9]{10,20}$", parts[1])) {
                    String orgName = parts[0];
                    String orgCode = parts[1];
                    SPStaticUtils.put("org_name", orgName);
                    SPStaticUtils.put("org_code", orgCode);
                    binding.orgName.setText(orgName);
                } else {
                    ToastUtils.showLong(R.string.institution_code_is_invalid);
                }
            }
        } else if (bundle.getInt("result_type") == 2) {
            ToastUtils.showLong(R.string.failed_to_parse_the_qr_code);
        }
    }

//==============================================================================================
    // Callbacks
    //==============================================================================================

    protected class RetryRunnable implements Runnable {
        /**
         * One delayed attempt to reopen a dropped connection from its saved settings; each run
         * consumes one pending count and, on failure, posts a new attempt and adds one back, so
         * the counter tracks how many are queued.
         */
        private final Connection connection;

        public RetryRunnable(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // Decremented before any check, so a run that gives up still leaves the count correct.
            mRetryPending.decrementAndGet();

            // releaseConnections clears mBroadcastOn and drops the queued retries, so none reopens
            // a stopped broadcast or joins the next one.
            if (!mBroadcastOn) {
                return;
            }
            // No attempt is made while canConnect is false; that counts as a failure and is
            // retried later.
            int connectionId = canConnect() ? createConnection(connection) : -1;
            if (connectionId == -1) {
                // Reposted with the same token so releaseConnections can still remove it.
                HandlerCompat.postDelayed(mHandler, new RetryRunnable(connection), mRetryPending, RETRY_TIMEOUT);
                mRetryPending.incrementAndGet();
            }
        }
    }

    /**
     * Handles USB device events from mUSBMonitor; only connect opens the camera.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Log.v(TAG, "onAttach:");
            Toast.makeText(UsbCameraActivity.this, "摄像机已接入", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.v(TAG, "onConnect:");
            // The control block from the monitor opens the camera before preview output is
            // directed into mCameraSurface.
            mCameraHandler.open(ctrlBlock);
            startPreview();
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            Log.v(TAG, "onDisconnect:");

            if (mCameraHandler != null) {
                // The close is queued through queueEvent with no delay rather than run inline in
                // the callback.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCameraHandler.close();
                    }
                }, 0);
            }
            setCameraButton(false);
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Log.v(TAG, "onDettach:");
            Toast.makeText(UsbCameraActivity.this, "摄像机已拔出", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(final UsbDevice device) {
            Log.v(TAG, "onCancel:");
            setCameraButton(false);
        }
    };

    private void setCameraButton(final boolean isOn) {

    }

    /**
     * Receives streamer events on the handler returned by getHandler, which is the main-thread
     * handler, and turns them into state, retries and UI changes.
     */
    private final Streamer.Listener mListener = new Streamer.Listener() {
        @Override
        public Handler getHandler() {
            return mHandler;
        }

        @Override
        public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject description) {
            Log.d(TAG, "onConnectionStateChanged, connectionId=" + connectionId + ", state=" + state + ", status=" + status);

            if (mStreamer == null) {
                return;
            }

            // Events for ids not in mConnections, such as ones already released, are ignored.
            if (!mConnections.containsKey(connectionId)) {
                return;
            }

            // Stored before the switch so the statistics task sees RECORD as soon as it is
            // reported.
            mConnectionState.put(connectionId, state);

            switch (state) {
                case INITIALIZED:
                case SETUP:
                    // do nothing
                    break;

                case RECORD:
                    // do nothing
                    break;

                case CONNECTED:
                    // Connection has been established. Initialize statistics for usability.
                    ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
                    // Statistics are reset when the connection is first established.
                    if (statistics != null) {
                        statistics.init();
                    }
                    break;

                default:
                    // Connection closed or failed: release it and retry unless authentication failed
                    Connection connection = mConnections.get(connectionId);

                    // The Connection is read before this call because releaseConnection removes it
                    // from the map.
                    releaseConnection(connectionId);

                    // An AUTH_FAIL drop is not retried, since the same credentials would fail
                    // again.
                    if (status != Streamer.STATUS.AUTH_FAIL) {
                        HandlerCompat.postDelayed(mHandler, new RetryRunnable(connection), mRetryPending, RETRY_TIMEOUT);
                        mRetryPending.incrementAndGet();
                    }

                    // if retry scheduled that means stop button was not clicked
                    if (mConnections.isEmpty() && mRetryPending.get() == 0) {
                        // Runs only when no connection is left and no retry is queued; for example
                        // a single connection dropped with AUTH_FAIL ends the broadcast here,
                        // while any other drop queues a retry and the broadcast stays on.
                        releaseConnections();
                    }
            }
        }

        @Override
        public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);

            // Stored before the switch so canConnect reflects the new state.
            mVideoCaptureState = state;

            switch (state) {
                case STARTED:
                case STOPPED:
                    // do nothing
                    break;
                default:
                    // Any state other than STARTED or STOPPED is a failure: recording and video
                    // capture stop, which keeps canConnect false and blocks retries.
                    if (mStreamer != null) {
                        stopRecord();
                        mStreamer.stopVideoCapture();
                    }
                    showToast( (state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ? R.string.video_status_encoder_fail
                            : R.string.video_status_fail);
            }
        }

        @Override
        public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);

            // Audio failures are handled the same way as video failures, and mute stops working
            // until audio capture is STARTED again.
            mAudioCaptureState = state;

            switch (state) {
                case STARTED:
                case STOPPED:
                    // do nothing
                    break;
                default:
                    if (mStreamer != null) {
                        stopRecord();
                        mStreamer.stopAudioCapture();
                    }
                    showToast( (state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ? R.string.audio_status_encoder_fail
                            : R.string.audio_status_fail);
            }
        }

        @Override
        public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri file, Streamer.SAVE_METHOD method) {
            Log.d(TAG, "onRecordStateChanged, state=" + state);

            // The recording indicator is visible only while the state is STARTED.
            binding.recIndicator.setVisibility((state == Streamer.RECORD_STATE.STARTED) ? View.VISIBLE : View.INVISIBLE);

            switch (state) {
                case STARTED:
                    if (mRestartRecordInterval > 0) {
                        // The interval is in minutes; for example 5 gives 60 times 1000 times 5,
                        // which is 300,000 ms until the next segment break.
                        mHandler.postDelayed(mStopRecord, 60 * 1000 * mRestartRecordInterval);
                    }
                    break;

                case STOPPED:
                    // Finished files are passed to StorageUtils for saving; a new segment starts
                    // only while the interval is above zero, which stopRecord clears.
                    StorageUtils.onSaveFinished(UsbCameraActivity.this, file, method, null);
                    if (mRestartRecordInterval > 0) {
                        StorageUtils.startRecord(UsbCameraActivity.this, mStreamer);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri file, Streamer.SAVE_METHOD method) {
        }
    };

    // audio visualiser
    protected Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
        // Each delivered PCM buffer goes to the level meter along with its sample rate and sample
        // width.
        @Override
        public void onAudioDelivered(int connectionId,
                                     final byte[] buffer,
                                     final int numChannels,
                                     final int sampleRate,
                                     final int bitsPerSample,
                                     final int timestamp) {
            binding.audioLevelMeter.putBuffer(buffer, sampleRate, bitsPerSample);
        }
    };
}
