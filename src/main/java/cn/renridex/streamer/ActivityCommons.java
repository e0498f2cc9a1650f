/*
 * Serves as the shared base for the streaming screens: it builds a full-screen, always-on window,
 * binds the main layout, creates four view models, and wires buttons, hardware keys and gestures
 * to hook methods that subclasses supply (several base versions just throw
 * UnsupportedOperationException). Quick-settings changes flow through onCameraOptionChange into
 * the shared FocusMode, split into a Camera1 or Camera2 path by the flags that readPreferences
 * sets. Scan results come back through onActivityResult and either fill one of three connection
 * slots in the adapter or save an organisation name and code, which triggers a registration
 * request whose JSON lands in the common view model.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.renridex.streamer.adapter.ConnectionAdapter;
import cn.renridex.streamer.databinding.ActivityV2MainBinding;
import cn.renridex.streamer.fragment.CameraNoSpinnerFragment;
import cn.renridex.streamer.fragment.CameraTallyFragment;
import cn.renridex.streamer.fragment.OrgCodeFragment;
import cn.renridex.streamer.fragment.SettingFragment;
import cn.renridex.streamer.fragment.TvuFragment;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.ui.Battery;
import cn.renridex.streamer.ui.QuickSettingsPopup;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;
import cn.renridex.streamer.viewmodels.TvuViewModel;
import cn.renridex.tencent_vpn.OkHttpUtils;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;
import com.wmspanel.libstream.FocusMode;
import com.wmspanel.libstream.Streamer;
import com.wmspanel.libstream.StreamerGL;
import com.wmspanel.libstream.VideoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

public abstract class ActivityCommons extends AppCompatActivity implements QuickSettingsPopup.CameraOptionsListener {

    /**
     * Created in initConnectionRecyclerView at the end of onCreate, so scan results that arrive
     * before then find it null.
     */
    private ConnectionAdapter connectionAdapter;
    protected SocketUtils socketUtils;

    protected CommonActivity commonActivity;

    /**
     * Request codes for the scanner: 0, 1 and 2 each address one connection slot, while 3 is kept
     * apart so handleScanResult can tell an organisation-code scan from a connection scan.
     */
    public static class RequestCode {
        public static final int[] SCAN = new int[]{0, 1, 2};
        public static final int SCAN_ORG_CODE = 3;
    }

    protected Battery batteryBar;
    protected TextView batteryText;
    private ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;
    /**
     * Both callbacks post their work to the UI thread before touching the view model or showing a
     * toast. On success the raw JSON is stored as deviceInfo, and on failure the error text is
     * shown briefly.
     */
    private final OkHttpUtils.OnRegisterResultListener onRegisterResultListener = new OkHttpUtils.OnRegisterResultListener() {
        @Override
        public void onSuccess(String json) {
            runOnUiThread(() -> commonViewModel.deviceInfo.setValue(json));
        }

        @Override
        public void onFailed(String error) {
            runOnUiThread(() -> Toast.makeText(ActivityCommons.this, error, Toast.LENGTH_SHORT).show());
        }
    };
    protected CommonViewModel commonViewModel;
    protected ConnectionViewModel connectionViewModel;
    protected ToastViewModel toastViewModel;
    protected TvuViewModel tvuViewModel;
    /**
     * Filled in onCreate with exactly three views each, at indices 0, 1 and 2, the same values
     * used by RequestCode.SCAN.
     */
    protected List<TextView> mConnectionStatus = new ArrayList<>();
    protected List<TextView> mConnectionName = new ArrayList<>();
    protected Streamer.Size mGridSize;
    protected ActivityV2MainBinding binding;
    protected boolean mFullView;
    protected QuickSettingsPopup mQuickSettings;
    protected boolean mLiveRotation;
    protected boolean mLockOrientation;
    protected boolean mVerticalVideo;
    protected boolean mUseCamera2;
    protected Toast mToast;
    protected TvuFragment tvuFragment;
    protected OrgCodeFragment orgCodeFragment;
    protected SettingFragment settingFragment;
    protected CameraTallyFragment tallyFragment;
    protected CameraNoSpinnerFragment cameraNoFragment;
    protected Intent batteryStatus;
    protected Timer mBatteryTimer = null;
    protected IntentFilter ifilter;
    protected GestureDetectorCompat mDetector;
    /**
     * Together with lastClickTime, counts rapid taps for settingsClick; neither value is reset
     * when the settings screen opens.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    protected Formatter mFormatter;
    /**
     * Collects the camera options chosen in quick settings; both the Camera1 fields (suffix 16)
     * and the Camera2 fields are written here, depending on mUseCamera2.
     */
    protected FocusMode mFocusMode = new FocusMode();
    /**
     * Selects what the volume keys do in onKeyDown; the starting value 1 falls into the default
     * branch, so volume keys start or stop the broadcast until a subclass changes it.
     */
    protected int mVolumeKeysAction = 1;
    /**
     * Stays OFF until readPreferences runs; any other mode forces Camera2 and turns off rotation
     * and full view there.
     */
    protected Streamer.CONCURRENT_CAMERA_MODE mConcurrentCameraMode = Streamer.CONCURRENT_CAMERA_MODE.OFF;

    /**
     * Applies the requested locks and returns the text for the lock indicator; an empty or null
     * result hides the indicator.
     */
    abstract String lock(boolean focusLock, boolean exposureLock, boolean wbLock);

    protected class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";

        /**
         * Reads the three tap-lock preferences, each defaulting to true when unset, so with
         * nothing saved a long press asks to lock focus, exposure and white balance together.
         */
        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            final String lockFocus;
            final String lockExposure;
            final String lockWb;
            String indicator;

            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(ActivityCommons.this);
            lockFocus = getString(R.string.tap_locks_focus_key);
            lockExposure = getString(R.string.tap_locks_exposure_key);
            lockWb = getString(R.string.tap_locks_wb_key);

            final boolean bLockFocus = prefs.getBoolean(lockFocus, true);
            final boolean bLockExposure = prefs.getBoolean(lockExposure, true);
            final boolean bLockWb = prefs.getBoolean(lockWb, true);

            indicator = ActivityCommons.this.lock(bLockFocus, bLockExposure, bLockWb);
            showLockIndicator(indicator);
        }

        /**
         * Hides the quick-settings popup, the reset button and the EV seek bar; returning false
         * leaves the tap unconsumed so other handlers still see it.
         */
        @Override
        public boolean onSingleTapUp(@NonNull MotionEvent e) {
            binding.quickSettings.setVisibility(View.INVISIBLE);
            binding.btnReset.setVisibility(View.INVISIBLE);
            binding.evSeekBar.setVisibility(View.INVISIBLE);
            return false;
        }
    }

    abstract void focus(int policy, float aperture);

    /**
     * Opens the USB camera screen on every toggle, whether the button became checked or unchecked.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ActivityCommons.this.startActivity(new Intent(ActivityCommons.this, UsbCameraActivity.class));
        }
    };

    /**
     * The base versions of this and the other click hooks throw, so any subclass that keeps the
     * buttons wired in onCreate must override them or a tap crashes the activity.
     */
    protected void flipClick() {
        throw new UnsupportedOperationException();
    }

    protected void muteClick() {
        throw new UnsupportedOperationException();
    }

    /**
     * Opens the settings screen only after a run of quick taps: the first tap (or any tap more
     * than 1000 ms after the previous one) sets the count to 0, and each later tap within a second
     * adds one. The eleventh tap in a row reaches 10 and launches; further quick taps keep
     * launching, since the count is not cleared. Does nothing before onCreate has registered the
     * launcher.
     */
    protected void settingsClick() {
        if (mSettingsActivityResultLauncher == null) {
            return;
        }
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            clickCount++;
        } else {
            clickCount = 0;
        }
        if (clickCount >= 10) {
            Intent intent = new Intent(ActivityCommons.this, SettingsActivity.class);
            mSettingsActivityResultLauncher.launch(intent);
        }
        lastClickTime = System.currentTimeMillis();
    }

    protected void quickSettingsClick() {
        System.out.println("quickSettingsClick 1");
        boolean popupVisible = (binding.quickSettings.getVisibility() == View.VISIBLE);
        binding.quickSettings.setVisibility(popupVisible ? View.INVISIBLE : View.VISIBLE);
    }

    protected void shootClick() {
        throw new UnsupportedOperationException();
    }

    protected void broadcastClick() {
        throw new UnsupportedOperationException();
    }

    abstract boolean zoomClick(int keyCode);

    abstract boolean zoom(float zoom);

    protected boolean pauseBroadcastClick() {
        return false;
    }

    /**
     * Cancels any toast still on screen first, so at most one toast from this method is visible;
     * nothing is shown while the activity is finishing.
     */
    protected void showToast(String message) {
        if (isFinishing()) {
            return;
        }
        dismissToast();
        mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    protected void showToast(int resourceId) {
        showToast(getString(resourceId));
    }

    protected void dismissToast() {
        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * In multi-window mode on Android N and later, the configuration orientation can differ from
     * the window shape, so the default display's pixel size is compared instead; equal width and
     * height count as portrait. Otherwise only ORIENTATION_PORTRAIT gives true, so square or
     * undefined configurations report landscape.
     */
    protected boolean isPortrait() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            if (metrics.heightPixels < metrics.widthPixels) {
                return false;
            } else {
                return true;
            }
        } else {
            int orientation = this.getResources().getConfiguration().orientation;
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                return false;
            } else {
                return true;
            }
        }
    }

    protected int videoOrientation() {
        return isPortrait() ? StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE;
    }

    /**
     * Before Android R the window manager's default display is used; from R on, the activity's own
     * display. If no display is available, ROTATION_90 is returned, matching a landscape default.
     */
    protected int displayRotation() {
        Display display;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            display = getWindowManager().getDefaultDisplay();
        } else {
            display = getDisplay();
        }

        if (display != null) {
            return display.getRotation();
        }
        return Surface.ROTATION_90;
    }

    /**
     * Ignores null input. In portrait the vertical ratio is applied, e.g. a 1920x1080 stream gives
     * about 0.56 instead of about 1.78 in landscape.
     */
    protected void updatePreviewRatio(final AspectFrameLayout layout, final Streamer.Size size) {
        if ((layout == null) || (size == null)) {
            return;
        }

        if (isPortrait()) {
            layout.setAspectRatio(size.getVerticalRatio());
        } else {
            layout.setAspectRatio(size.getRatio());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the whole activity so a running stream is not cut by the display
        // sleeping.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before setContentView below, since window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        binding = ActivityV2MainBinding.inflate(getLayoutInflater());
        View rootView = binding.getRoot();
        setContentView(rootView);

        // All four view models are scoped to this activity, so fragments that ask the same
        // provider for them share these instances.
        commonViewModel = new ViewModelProvider(this).get(CommonViewModel.class);
        connectionViewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);
        toastViewModel = new ViewModelProvider(this).get(ToastViewModel.class);
        tvuViewModel = new ViewModelProvider(this).get(TvuViewModel.class);

        // Runs after the view models exist, so subscribe and any override can observe them safely.
        this.subscribe();

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them itself, and adding them again would create duplicates.
        if (savedInstanceState == null) {
            System.out.println("savedInstanceState 2");
            // 给Tvu界面填充内容
            tvuFragment = new TvuFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.tvu_fragment, tvuFragment, "tvu_fragment").commit();

            orgCodeFragment = new OrgCodeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.org_code_fragment, orgCodeFragment, "org_code_fragment").commit();

            settingFragment = new SettingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.setting_fragment, settingFragment, "setting_fragment").commit();
        }

        // 设备翻转
        binding.btnFlip.setOnClickListener(v -> flipClick());

        // 麦克风静音
        binding.btnMute.setOnClickListener(v -> muteClick());

        binding.btnAntiShake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("btnAntiShake click");
                quickSettingsClick();
            }
        });

        // 广播
        binding.btnCapture.setOnClickListener(v -> broadcastClick());
        // Returning the hook's result decides whether the long press is consumed; the base version
        // returns false, so a normal click may follow.
        binding.btnCapture.setOnLongClickListener(view -> pauseBroadcastClick());

        mConnectionStatus.add(0, binding.connectionStatus);
        mConnectionStatus.add(1, binding.connectionStatus1);
        mConnectionStatus.add(2, binding.connectionStatus2);
        mConnectionName.add(0, binding.connectionName);
        mConnectionName.add(1, binding.connectionName1);
        mConnectionName.add(2, binding.connectionName2);

        // USB摄像头
        binding.cameraButton.setOnClickListener(v -> {
            if (TVURouterManager.isRunning) {
                showToast(R.string.close_router_tip);
                return;
            }
            SPStaticUtils.put("usb_camera", true);
            Intent intent = new Intent(ActivityCommons.this, UsbCameraActivity.class);
            ActivityCommons.this.startActivity(intent);
        });

        mFormatter = new Formatter(ActivityCommons.this);
        // Registration has to happen during creation, before the activity is started;
        // settingsClick checks for null because it can be called only after this point.
        mSettingsActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsActivityResult);

        // 电池
        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // intent, a one-off snapshot of the battery state.
        batteryStatus = registerReceiver(null, ifilter);
        batteryBar = findViewById(R.id.battery_progress_bar);
        batteryText = findViewById(R.id.battery_text);


        binding.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.connectionsRecyclerView.setVisibility(binding.connectionsRecyclerView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });


        binding.orgName.setText(SPStaticUtils.getString("org_name"));

        // A saved organisation name triggers the registration request at startup; an empty or
        // missing name skips it.
        if (!TextUtils.isEmpty(SPStaticUtils.getString("org_name"))) {
            OkHttpUtils.Companion.request(this, SPStaticUtils.getString("org_name"), onRegisterResultListener);
        }

        // Each later non-empty name from the view model updates the label and sends a fresh
        // registration request; empty values are ignored.
        commonViewModel.getOrgName().observe(this, value -> {
            if (!TextUtils.isEmpty(value)) {
                binding.orgName.setText(value);
                OkHttpUtils.Companion.request(this, value, onRegisterResultListener);
            }
        });
        initConnectionRecyclerView();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean processed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    if (am.isWiredHeadsetOn()) {
                        if (event.getRepeatCount() == 0) {
                            broadcastClick();
                        }
                        processed = true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // 0: default handling, 2: zoom, 3: flip, otherwise: broadcast
                switch (mVolumeKeysAction) {
                    case 0:
                        return super.onKeyDown(keyCode, event);
                    case 2:
                        // Returns the zoom result directly, so a key the zoom hook does not handle
                        // is not passed on to the system.
                        return zoomClick(keyCode);
                    case 3:
                        flipClick();
                        processed = true;
                        break;
                    default:
                        if (event.getRepeatCount() == 0) {
                            broadcastClick();
                        }
                        processed = true;
                        break;
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
                if (event.getRepeatCount() == 0) {
                    broadcastClick();
                }
                processed = true;
                break;

            default:
                break;
        }

        // Keys this method did not handle, including media keys without a headset, go to the
        // default handling.
        if (processed || super.onKeyDown(keyCode, event)) {
            return true;
        }
        return false;
    }

    /**
     * Enabled buttons stay fairly faint at 0.3 alpha, and disabled ones drop to 0.1.
     */
    protected void enableButton(ImageButton button, boolean enable) {
        button.setEnabled(enable);
        final float alpha = enable ? 0.3f : 0.1f;
        button.setAlpha(alpha);
    }

    /**
     * Unlike enableButton, an enabled camera button is fully opaque (1.0) and a disabled one 0.3.
     */
    protected void enableCameraButton(TextView cameraButton, boolean enable) {
        cameraButton.setEnabled(enable);
        System.out.println("enableCameraButton -");
        final float alpha = enable ? 1.0f : 0.3f;
        cameraButton.setAlpha(alpha);
    }

    protected void enableSpinner(View spinner, boolean enable) {
        spinner.setEnabled(enable);
    }

    protected void enableView(View spinner, boolean enable) {
        spinner.setEnabled(enable);
        final float alpha = enable ? 1.0f : 0.8f;
        spinner.setAlpha(alpha);
    }

    /**
     * Muted shows full opacity with the inverse background and the mute-on icon; unmuted goes back
     * to the dimmed plain button.
     */
    protected void updateMuteButton(boolean on) {
        if (on) {
            binding.btnMute.setAlpha(1f);
            binding.btnMute.setBackgroundResource(R.drawable.button_inverse);
            binding.btnMute.setImageResource(R.drawable.button_mute_on);
        } else {
            binding.btnMute.setAlpha(0.3f);
            binding.btnMute.setBackgroundResource(R.drawable.button);
            binding.btnMute.setImageResource(R.drawable.button_mute_off);
        }
    }

    /**
     * Besides the normal return, a result code of 202 from the settings screen also finishes this
     * activity.
     */
    protected void onSettingsActivityResult(ActivityResult result) {
        if (result.getResultCode() == 202) {
            finish();
        }
    }

    /**
     * Picks the HEVC profile table only for the exact type "video/hevc" and the AVC table for
     * anything else. A profile is looked up only when a profile level exists with profile above 0;
     * if none is found, the shorter message without a profile is used. Camera2 selects its own
     * message variants.
     */
    protected void showVideoInfo(VideoConfig videoConfig, boolean camera2) {
        final String codecName = SettingsUtils.codecDisplayName(videoConfig.type);
        String profileName = null;
        final Map<Integer, String> profileNames = "video/hevc".equals(videoConfig.type) ? SettingsUtils.HEVC_PROFILES : SettingsUtils.AVC_PROFILES;

        if ((videoConfig.profileLevel != null) && (videoConfig.profileLevel.profile > 0)) {
            profileName = profileNames.get(videoConfig.profileLevel.profile);
        }
        String videoInfo;
        if (profileName == null) {
            videoInfo = getString(camera2 ? R.string.video_info_camera2 : R.string.video_info, codecName, videoConfig.videoSize);
        } else {
            videoInfo = getString(camera2 ? R.string.video_info_codec_profile_camera2 : R.string.video_info_codec_profile, codecName, profileName, videoConfig.videoSize);
        }
        // Imported deep-link settings are reported once: their summary goes in front of the video
        // info, separated by a blank line, and the import state is then reset.
        if (DeepLink.getInstance().hasImportedSettings()) {
            String deepLink = DeepLink.getInstance().getImportResultBody(this, false);
            if (deepLink != null) {
                videoInfo = deepLink + "\n\n" + videoInfo;
            }
            DeepLink.getInstance().reset();
        }
        showToast(videoInfo);
    }

    /**
     * Flip and mute follow the audio pause state while the camera button follows the video pause
     * state; the capture button turns white with the active icon while video runs and red while it
     * is paused.
     */
    protected void updatePaused(boolean audioPaused, boolean videoPaused) {
        enableButton(binding.btnFlip, !audioPaused);
        enableButton(binding.btnMute, !audioPaused);
        enableCameraButton(binding.cameraButton, !videoPaused);

        if (!videoPaused) {
            binding.btnCapture.setBackgroundResource(R.drawable.button_white);
            binding.btnCapture.setImageResource(R.drawable.btn_capture_active);
        } else {
            binding.btnCapture.setBackgroundResource(R.drawable.button_red);
            binding.btnCapture.setImageResource(R.drawable.btn_capture);
        }
        binding.quickSettings.setVisibility(View.INVISIBLE);
    }

    @Override
    public void flashClick() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onZoom(float zoom) {
        zoom(zoom);
    }

    @Override
    public void onFocus(int policy, float aperture) {
        focus(policy, aperture);
    }

    /**
     * Values arrive as text and are parsed as integers, so non-numeric text throws
     * NumberFormatException. After the per-API handler runs, exposure compensation and colour
     * temperature are recorded for both APIs, e.g. a temperature value goes through
     * computeTemperature into colorCorrectionGains. Calls made after releaseQuickSettings are
     * ignored, because mQuickSettings is then null.
     */
    @Override
    public void onCameraOptionChange(String key, String value) {
        if ((mQuickSettings == null) || (mFocusMode == null)) {
            return;
        }
        int intValue = Integer.parseInt(value);
        if (mUseCamera2) {
            onCamera2OptionChange(key, intValue);
        } else {
            onCameraOptionChange(key, intValue);
        }
        if (key.equals(mQuickSettings.exposureKey)) {
            mFocusMode.exposureCompensation = intValue;
        } else if (key.equals(mQuickSettings.colorTemperatureKey)) {
            mFocusMode.colorCorrectionGains = SettingsUtils.computeTemperature(intValue);
        }

    }

    /**
     * Camera1 path: focus value 1 means infinity and anything else continuous video; choosing a
     * colour temperature puts white balance back on auto.
     */
    protected void onCameraOptionChange(String key, int intValue) {
        if (key.equals(mQuickSettings.focusKey)) {
            mFocusMode.focusMode16 = (intValue == 1) ? "infinity" : "continuous-video";
        } else if (key.equals(mQuickSettings.awbKey)) {
            mFocusMode.awbMode16 = SettingsUtils.AWB_MAP_16.get(intValue);
        } else if (key.equals(mQuickSettings.colorTemperatureKey)) {
            mFocusMode.awbMode16 = Camera.Parameters.WHITE_BALANCE_AUTO;
        } else if (key.equals(mQuickSettings.antiFlickerKey)) {
            mFocusMode.antibandingMode16 = SettingsUtils.ANTIBANDING_MAP_16.get(intValue);
        }
    }

    /**
     * Camera2 path: focus value 1 turns autofocus off with distance 0.0, which Camera2 treats as
     * infinity; choosing a colour temperature turns AWB off so the manual gains set by the caller
     * take effect.
     */
    protected void onCamera2OptionChange(String key, int intValue) {
        if (key.equals(mQuickSettings.focusKey)) {
            if (intValue == 1) {
                mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                mFocusMode.focusDistance = 0.f;
            } else {
                mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            }
        } else if (key.equals(mQuickSettings.awbKey)) {
            mFocusMode.awbMode = SettingsUtils.AWB_MAP_21.get(intValue);
        } else if (key.equals(mQuickSettings.colorTemperatureKey)) {
            mFocusMode.awbMode = CaptureRequest.CONTROL_AWB_MODE_OFF;
        } else if (key.equals(mQuickSettings.antiFlickerKey)) {
            mFocusMode.antibandingMode = SettingsUtils.ANTIBANDING_MAP_21.get(intValue);
        }
    }

    /**
     * Clears the popup's container and drops the reference, which makes onCameraOptionChange
     * ignore later calls.
     */
    protected void releaseQuickSettings() {
        binding.quickSettings.setVisibility(View.INVISIBLE);
        binding.container.removeAllViews();
        mQuickSettings = null;
    }

    /**
     * The new value is saved to the default shared preferences before any key-specific handling,
     * so the choice persists across launches.
     */
    @Override
    public void onOptionChange(String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean(key, value).apply();
        if (key.equals(mQuickSettings.gridKey)) {

        } else if (key.equals(mQuickSettings.safeMarginsKey)) {

        }
    }

    /**
     * Null and empty text both hide the indicator; any other text is shown as it is.
     */
    protected void showLockIndicator(final String text) {
        if (TextUtils.isEmpty(text)) {
            binding.lock.setVisibility(View.INVISIBLE);
        } else {
            binding.lock.setText(text);
            binding.lock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Concurrent camera mode is read first because it overrides the rest: when it is not OFF,
     * Camera2 is forced and live rotation, orientation lock and full view are turned off, while
     * vertical video is still read with the concurrent flag set.
     */
    protected void readPreferences() {
        // 并发摄像头
        mConcurrentCameraMode = SettingsUtils.concurrentCameraMode(this);
        if (mConcurrentCameraMode == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
            mUseCamera2 = SettingsUtils.isUsingCamera2(this);
            mLiveRotation = SettingsUtils.liveRotation(this);
            mLockOrientation = SettingsUtils.lockOrientationOnStreamStart(this);
            mVerticalVideo = SettingsUtils.verticalVideo(this, false);
            mFullView = SettingsUtils.fullScreenPreview(this);
        } else {
            mUseCamera2 = true;
            mLiveRotation = false;
            mLockOrientation = false;
            mVerticalVideo = SettingsUtils.verticalVideo(this, true);
            mFullView = false;
        }
    }

    /**
     * Live rotation lets the sensor choose; otherwise the orientation is fixed by the
     * vertical-video setting, e.g. mVerticalVideo true without live rotation gives
     * SCREEN_ORIENTATION_PORTRAIT.
     */
    protected int initialOrientation() {
        if (mLiveRotation) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        return mVerticalVideo ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Every message posted to the toast view model is shown as a long toast while this activity is
     * at least started.
     */
    protected void subscribe() {
        System.out.println("subscribe.1");
        toastViewModel.message.observe(this, s -> Toast.makeText(ActivityCommons.this, s, Toast.LENGTH_LONG).show());
    }

    /**
     * The connection list never scrolls vertically, so every row has to fit on screen; its
     * visibility is toggled by the menu button.
     */
    private void initConnectionRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false; // 禁用滚动
            }
        };
        binding.connectionsRecyclerView.setLayoutManager(layoutManager);

        connectionAdapter = new ConnectionAdapter(this);
        binding.connectionsRecyclerView.setAdapter(connectionAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("扫码结果2：");
        System.out.println(data);
        System.out.println("requestCode:" + requestCode);
        System.out.println("resultCode:" + resultCode);
        if (resultCode == RESULT_OK) {
            handleScanResult(requestCode, data);
        }
    }

    /**
     * result_type 1 carries the scanned text under result_data, and result_type 2 means
     * recognition failed. Codes 0 to 2 pass the text to the connection slot of that index. Code 3
     * expects "name|CODE", e.g. "Studio|AB12CD34EF" splits into two parts whose code has 10
     * upper-case letters or digits, so the name and code are saved, pushed to the view model and
     * shown. "Studio|ab12cd34ef" (lower case) or "Studio|" (split gives one part) shows the
     * invalid-code toast instead.
     */
    private void handleScanResult(int requestCode, Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.getInt("result_type") == 1) {
                String result = bundle.getString("result_data");
                if (ArrayUtils.contains(RequestCode.SCAN, requestCode)) {
                    System.out.println("111." + (connectionAdapter == null));
                    System.out.println(connectionAdapter.getItemCount());
                    connectionAdapter.setConnectionUrl(requestCode, result);

                } else if (requestCode == RequestCode.SCAN_ORG_CODE) {

                    System.out.println("result::" + result);

                    String[] parts = result.split("\\|");
                    // 验证机构识别码
                    if (parts.length == 2 && Pattern.matches("^[A-Z0-9]{10,20}$", parts[1])) {
                        String orgName = parts[0];
                        String orgCode = parts[1];
                        SPStaticUtils.put("org_name", orgName);
                        SPStaticUtils.put("org_code", orgCode);
                        commonViewModel.setOrgName(orgName);
                        binding.orgName.setText(orgName);
                    } else {
                        // 扫码失败
                        ToastUtils.showLong(R.string.institution_code_is_invalid);
                    }
                }

            } else if (bundle != null && bundle.getInt("result_type") == 2) {
                // 识别二维码或条形码失败
                ToastUtils.showLong(R.string.failed_to_parse_the_qr_code);
            }
        }
    }
}
