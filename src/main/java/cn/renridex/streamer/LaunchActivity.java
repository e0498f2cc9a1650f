/*
 * Launch screen that prepares stored settings and data, then forwards to one of the streaming
 * screens once phone-state permission is granted. onCreate migrates a legacy preference, clears
 * and parses any deep link in the intent data, writes first-run defaults, and seeds connections
 * and overlay layers in the object store. onStart either asks whether to import parsed deep-link
 * settings or goes straight to the permission check, and the import dialog's buttons both lead
 * back to that check. Permission results come back through onRequestPermissionsResult into the
 * dispatcher, which calls launch or a denial callback. At most one alert is held in mAlert, and
 * onStop dismisses it.
 */
package cn.renridex.streamer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.viewmodels.ConnectionViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;

import com.blankj.utilcode.util.SPStaticUtils;
import com.wmspanel.libstream.Streamer;

import io.objectbox.Box;

import org.json.JSONException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public final class LaunchActivity extends AppCompatActivity {
    /**
     * The one dialog currently owned by this screen; showDialog(builder) dismisses it before
     * replacing it, so dialogs never stack.
     */
    private AlertDialog mAlert;
    private ConnectionViewModel connectionViewModel;
    private ToastViewModel toastViewModel;
    private final String TAG = "LaunchActivity";

    IncomingConnection connection;

    /**
     * Checks the flags in fixed priority: USB camera, then foreground service, then horizon, else
     * MainActivity. Example: with both usb_camera and horizon true, UsbCameraActivity wins.
     * Missing keys fall back to the boolean parsed from each default string resource.
     */
    private Intent getLaunchIntent() {
        System.out.println("getLaunchIntent");
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sPref.getBoolean(getString(R.string.usb_camera_key), Boolean.parseBoolean(getString(R.string.usb_camera_default)))) {
            return new Intent(this, UsbCameraActivity.class);
        }
        if (sPref.getBoolean(getString(R.string.foreground_service_key), Boolean.parseBoolean(getString(R.string.foreground_service_default)))) {
            return new Intent(this, StreamerServiceActivity.class);
        }
        if (sPref.getBoolean(getString(R.string.horizon_key), Boolean.parseBoolean(getString(R.string.horizon_default)))) {
            return new Intent(this, MainActivityHorizon.class);
        }
        return new Intent(this, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape is requested before the layout is set; onResume requests it again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_start);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        connectionViewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);
        toastViewModel = new ViewModelProvider(this).get(ToastViewModel.class);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // One-time migration of the old boolean: true becomes the portrait value of
        // video_orientation, false leaves that key untouched, and the old key is removed in both
        // cases so this block never runs again.
        if (sPref.contains("vertical_video")) {
            SharedPreferences.Editor editor = sPref.edit();
            if (sPref.getBoolean("vertical_video", false)) {
                editor.putString(getString(R.string.video_orientation_key), getString(R.string.video_orientation_value_portrait));
            }
            editor.remove("vertical_video").apply();
        }

        // If the Deep Link includes a settings URL, then extract it here...
        Uri uri = getIntent().getData();
        // Reset comes first so settings parsed from an earlier intent cannot make onStart show the
        // import dialog for a launch without a deep link.
        DeepLink.getInstance().reset();
        if (DeepLink.getInstance().isDeepLinkUrl(this, uri)) {
            try {
                // Process URL (extract parameters and save them in preferences)
                DeepLink.getInstance().parseDeepLink(uri);
            } catch (JSONException e) {
                // A parse failure is only logged; startup continues with the steps below.
                Log.e(TAG, "Unable to process URL");
            }
        }

        initConfig();
        initConnections();
        insertPredefinedOverlays();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If the Deep Link contains Settings parameters, then prompt the user and then open/launch the App
        if (DeepLink.getInstance().hasParsedSettings()) {
            showSettingsImportDialog();
        }
        else {
            // Otherwise, open/launch the App, as usual, and validate all the permissions in the normal way
            launchWithPermissionCheck();
        }
    }

    /**
     * Both branches request the same permission and share the denial callbacks; showDialog picks a
     * different hint text from API 29 on.
     */
    private void launchWithPermissionCheck() {
        // The dispatcher calls the matching launch method directly when the permission is already
        // held, and otherwise requests it and answers through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 29) {
            LaunchActivityPermissionsDispatcher.launchV21WithPermissionCheck(this);
        } else {
            LaunchActivityPermissionsDispatcher.launchV29WithPermissionCheck(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed here so no dialog stays attached while the screen is hidden; onStart shows
        // whatever dialog is needed again.
        dismissDialog();
    }

    @NeedsPermission({
            Manifest.permission.READ_PHONE_STATE
    })
    void launchV21() {
        launch();
    }

    @NeedsPermission({
            Manifest.permission.READ_PHONE_STATE
    })
    void launchV29() {
        launch();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and clears activities
     * above it; finish removes this screen so Back does not return to it.
     */
    void launch() {
        Intent intent = getLaunchIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @OnPermissionDenied({
            Manifest.permission.READ_PHONE_STATE
    })
    void onDeniedV21() {
        onDenied();
    }

    // The dispatcher matches denial callbacks by permission, and one permission takes one callback,
    // so both entry points reach onDeniedV21 and onNeverAskAgainV21.
    void onDeniedV29() {
        onDenied();
    }

    /**
     * The positive button repeats the request; the negative button, added in showDialog, quits.
     */
    void onDenied() {
        showDialog(R.string.permissions_try_again, (DialogInterface dialog, int which) -> {
            launchWithPermissionCheck();
        });
    }

    @OnNeverAskAgain({
            Manifest.permission.READ_PHONE_STATE
    })
    void onNeverAskAgainV21() {
        onNeverAskAgain();
    }

    void onNeverAskAgainV29() {
        onNeverAskAgain();
    }

    /**
     * After a permanent denial the system no longer prompts, so the positive button opens this
     * package's app details settings in a new task instead of retrying.
     */
    void onNeverAskAgain() {
        showDialog(R.string.permissions_goto_settings, (DialogInterface dialog, int which) -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });
    }

    /**
     * The hint text depends on whether the API level is below 29. The dialog is not cancelable, so
     * the user must pick the positive action or quit.
     */
    private void showDialog(int positiveButton, DialogInterface.OnClickListener positiveButtonClickListener) {
            int messageResId;
            if (Build.VERSION.SDK_INT < 29) {
                messageResId = R.string.permissions_denied_hint;
            } else {
                messageResId = R.string.permissions_denied_hint_q;
            }
            showDialog(new AlertDialog.Builder(this)
                    .setTitle(R.string.permissions_denied)
                    .setMessage(messageResId)
                    .setNegativeButton(R.string.permissions_quit, (DialogInterface dialog, int which) -> {
                        finish();
                    })
                    .setPositiveButton(positiveButton, positiveButtonClickListener)
                    .setCancelable(false)
            );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the dispatcher match the request code and call the launch method or the
        // denied/never-ask callbacks.
        LaunchActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void showDialog(AlertDialog.Builder builder) {
        // Skipped while finishing, for example after launch() or Quit, so no dialog is shown on a
        // closing window.
        if (!isFinishing()) {
            dismissDialog();
            mAlert = builder.show();
        }
    }

    private void dismissDialog() {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
    }

    private void showSettingsImportDialog() {
        String htmlText = DeepLink.getInstance().getImportConfirmationBody(this);
        // A null or empty confirmation body means there is nothing to show, so the launch proceeds
        // without a prompt.
        if ( (htmlText == null) || (htmlText.isEmpty()) ) {
            // Nothing to import, so just open the App
            launchWithPermissionCheck();
        }
        else {
            // The body is HTML and is rendered into styled text for the dialog message.
            Spanned importText = Html.fromHtml(htmlText);

            showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.settings_import_title)
                .setMessage(importText)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    // Yes imports and then launches, No launches without importing; both still
                    // pass through the permission check.
                    DeepLink.getInstance().importSettings(this);
                    launchWithPermissionCheck();
                })
                .setNegativeButton(android.R.string.no, (DialogInterface dialog, int which) -> {
                    launchWithPermissionCheck();
                })
                .setCancelable(false)
            );
        }
    }

    /**
     * Seeds three image layers once. It stops if the marker is set or the box already holds any
     * layer, so user-made layers prevent seeding. In that case the marker stays unset and the
     * cheap check repeats on each start.
     */
    private void insertPredefinedOverlays() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        String strPrepopulated = getString(R.string.pref_layers_prepopulated);
        // Check if pre-populated
        boolean isPrepopulated = sPref.getBoolean(strPrepopulated, false);
        if (isPrepopulated) {
            return;
        }

        // Check if something exists in database
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        if (!box.isEmpty()) {
            return;
        }

        ImageLayerConfig layer;
        // Floating logo top right, brand recognition
        layer = new ImageLayerConfig();
        layer.name = getString(R.string.layer_prepopulated_logo_name);
        layer.url = getString(R.string.layer_prepopulated_logo_url);
        // Fields are fractions: this logo takes 0.09 size at x 0.98, y 0.02; the next two layers
        // are centred at 0.5, 0.5 and keep the default size. The layers get distinct zIndex values
        // 1, 2, 3.
        layer.zIndex = 1;
        layer.displaySize = 0.09f;
        layer.displayPosX = 0.98f;
        layer.displayPosY = 0.02f;
        box.put(layer);

        // Fullscreen standby progress image
        layer = new ImageLayerConfig();
        layer.name = getString(R.string.layer_prepopulated_standby_name);
        layer.url = getString(R.string.layer_prepopulated_standby_url);
        layer.zIndex = 2;
        layer.displayPosX = 0.5f;
        layer.displayPosY = 0.5f;
        box.put(layer);

        // Fullscreen pause image
        layer = new ImageLayerConfig();
        layer.name = getString(R.string.layer_prepopulated_pause_name);
        layer.url = getString(R.string.layer_prepopulated_pause_url);
        layer.zIndex = 3;
        layer.displayPosX = 0.5f;
        layer.displayPosY = 0.5f;
        box.put(layer);

        // Mark database as pre-populated
        sPref.edit().putBoolean(strPrepopulated, true).apply();
    }

    private void initConnections() {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        // When fewer than three connections exist, three more are added and the old ones are kept.
        // Example: with one stored, the count becomes four. Mode is stored as the enum ordinal, an
        // int.
        if (box.count()<3){
            for (int i = 0; i < 3; i++) {
                Connection connection = new Connection();
                connection.name = "直播" + (i + 1);
                connection.mode = Streamer.MODE.AUDIO_VIDEO.ordinal();
                box.put(connection);
            }
        }

        // The empty-string default makes a missing org code skip the view-model setup.
        String orgCode = SPStaticUtils.getString("org_code","");
        if (!orgCode.isEmpty()){
            // ViewModelProvider with the same owner and class returns the instance already created
            // in onCreate.
            connectionViewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);
            connectionViewModel.initConnections(this);
        }
    }

    /**
     * Runs only while is_first_run is missing or true. commit writes synchronously, so the
     * defaults and the cleared flag are on disk before onCreate continues. These puts overwrite
     * existing keys, so anything stored under them before the first run is replaced. latency is
     * the only int; the other values are strings or booleans.
     */
    @SuppressLint("ApplySharedPref")
    private void initConfig() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        boolean isFirstRun = sp.getBoolean("is_first_run", true);
        System.out.println("isFirstRun:" + isFirstRun);
        if (isFirstRun) {
            editor.putString("usb_camera_frame_width", "1920");
            editor.putString("usb_camera_frame_height", "1080");
            editor.putBoolean("pref_horizon_key", false);
            editor.putBoolean("pref_foreground_service", false);
            editor.putString("concurrent_cam_host", "-1");
            editor.putString("camera_api", "0");
            editor.putString("awb_mode", "0");
            editor.putString("noise_reduction_mode", "2");
            editor.putString("avc_codec_profile", "-1");
            editor.putBoolean("bypass_connectivity_manager", false);
            editor.putString("idle_timeout", "0");
            editor.putString("channel_count_list", "1");
            editor.putBoolean("use_bitrate_table", false);
            editor.putString("fps_range", "0");
            editor.putBoolean("use_custom_buffer_duration", false);
            editor.putString("pref_audio_src_key", "audio_src_mic");
            editor.putString("hevc_codec_profile", "-1");
            editor.putBoolean("usb_camera", false);
            editor.putString("cam_list", "0");
            editor.putString("optical_stabilization_mode", "1");
            editor.putBoolean("split_record", true);
            editor.putString("usb_camera_format", "1");
            editor.putBoolean("pref_mp4rec_key", false);
            editor.putBoolean("radio_mode", false);
            editor.putBoolean("pictures_as_previewed", false);
            editor.putString("antibanding_mode", "3");
            editor.putString("video_bitrate_mode", "1");
            editor.putString("video_orientation", "0");
            editor.putBoolean("adjust_stream_orientation", false);
            editor.putString("live_rotation_mode", "1");
            editor.putBoolean("sailfish_encoding_workaround", false);
            editor.putString("concurrent_cam_video_orientation", "0");
            editor.putString("focus_mode", "0");
            editor.putString("volume_keys_action", "0");
            editor.putString("pref_snapshot_format_key", "snapshot_jpeg");
            editor.putString("adaptive_bitrate", "2");
            editor.putString("concurrent_cam_guest", "-1");
            editor.putString("bluetooth_src_key", "audio_src_voice_communication");
            editor.putString("video_stabilization_mode", "1");
            editor.putBoolean("adaptive_fps", true);
            editor.putString("record_duration", "30");
            editor.putString("video_codec", "video/avc");
            editor.putString("exposure_compensation", "0");
            editor.putString("circular_buffer_duration", "3000");
            editor.putString("audio_bitrate", "0");
            editor.putString("concurrent_camera_mode", "0");
            editor.putString("concurrent_cam_set", "-1");
            editor.putString("bitrate_edit", "3000");
            editor.putString("concurrent_cam_fps", "-1");
            editor.putBoolean("use_bluetooth", false);
            editor.putString("concurrent_cam_video_size", "-1");
            editor.putString("sample_rate_list", "44100");
            editor.putString("pref_snapshot_quality_key", "90");
            editor.putString("key_frame_interval_edit", "2");
            editor.putBoolean("is_first_run", false);
            editor.putInt("latency", 2000);
            editor.commit();
        }

    }
}
