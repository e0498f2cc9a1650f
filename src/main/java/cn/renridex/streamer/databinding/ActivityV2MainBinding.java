/*
 * Binds the views of the activity_v2_main layout to typed, non-null fields so callers can reach
 * each widget without their own lookups. Control enters through inflate, which inflates the layout
 * unattached, adds the root to the parent only when asked, and then hands it to bind. bind looks
 * up every child field by id in a fixed order, then either builds the binding or throws an
 * exception naming the first id it could not find. The root must be a ConstraintLayout, and it is
 * stored twice: once as the private root and once as mainFrame. All fields are final and set once,
 * so a binding reflects the view tree only as it was when bind ran.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.AspectFrameLayout;
import cn.renridex.streamer.R;
import cn.renridex.streamer.ui.AudioLevelMeter;
import cn.renridex.streamer.ui.Battery;

/**
 * Instances come only from bind, because the constructor is private; every public field is
 * therefore guaranteed non-null, since bind checks each lookup before construction.
 */
public final class ActivityV2MainBinding implements ViewBinding {
  /**
   * The root view returned by getRoot; it is the same object as mainFrame, because bind passes the
   * cast root in both positions.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AudioLevelMeter audioLevelMeter;

  @NonNull
  public final LinearLayout battery;

  /**
   * Typed as the app's own Battery class, so the view under battery_progress_bar must be of that
   * class or the lookup in bind fails with a cast error.
   */
  @NonNull
  public final Battery batteryProgressBar;

  @NonNull
  public final TextView batteryText;

  @NonNull
  public final AppCompatTextView broadcastTime;

  @NonNull
  public final AppCompatImageButton btnAntiShake;

  @NonNull
  public final AppCompatImageButton btnCapture;

  @NonNull
  public final AppCompatImageButton btnExposure;

  @NonNull
  public final AppCompatImageButton btnFlash;

  @NonNull
  public final AppCompatImageButton btnFlip;

  @NonNull
  public final AppCompatImageButton btnMenu;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageView btnReset;

  @NonNull
  public final TextView cameraButton;

  @NonNull
  public final ConstraintLayout center;

  @NonNull
  public final ConstraintLayout connection;

  /**
   * connection, connection1 and connection2 each pair with a connectionName and connectionStatus
   * field bound from ids with the same suffix, so renaming one suffix in the layout means renaming
   * all three ids.
   */
  @NonNull
  public final ConstraintLayout connection1;

  @NonNull
  public final ConstraintLayout connection2;

  @NonNull
  public final AppCompatTextView connectionName;

  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionName2;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final AppCompatTextView connectionStatus2;

  /**
   * The binding only holds this reference; nothing here sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView connectionsRecyclerView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatSeekBar evSeekBar;

  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final FrameLayout indicator;

  @NonNull
  public final ConstraintLayout left;

  @NonNull
  public final TextView liveStatus;

  @NonNull
  public final AppCompatTextView lock;

  /**
   * Not looked up by id: bind fills it with the root view itself, so it is identical to rootView
   * and to what getRoot returns.
   */
  @NonNull
  public final ConstraintLayout mainFrame;

  @NonNull
  public final LinearLayout middle;

  /**
   * orgCodeFragment, settingFragment and tvuFragment are bound as container views only; the
   * binding holds no fragment objects.
   */
  @NonNull
  public final FragmentContainerView orgCodeFragment;

  @NonNull
  public final TextView orgName;

  /**
   * Typed as the app's AspectFrameLayout, so the preview_afl view must be that class.
   */
  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final ScrollView quickSettings;

  @NonNull
  public final LinearLayout recIndicator;

  @NonNull
  public final ConstraintLayout right;

  @NonNull
  public final FragmentContainerView settingFragment;

  @NonNull
  public final ConstraintLayout streamInfo;

  /**
   * surfaceView and textureView are both required; a layout that drops either one makes bind
   * throw.
   */
  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextureView textureView;

  @NonNull
  public final FragmentContainerView tvuFragment;

  /**
   * Parameters arrive in the same order as the fields are declared, and bind supplies the
   * arguments positionally, so any added view needs a matching field, parameter, assignment and
   * argument in the same slot.
   */
  private ActivityV2MainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioLevelMeter audioLevelMeter, @NonNull LinearLayout battery,
      @NonNull Battery batteryProgressBar, @NonNull TextView batteryText,
      @NonNull AppCompatTextView broadcastTime, @NonNull AppCompatImageButton btnAntiShake,
      @NonNull AppCompatImageButton btnCapture, @NonNull AppCompatImageButton btnExposure,
      @NonNull AppCompatImageButton btnFlash, @NonNull AppCompatImageButton btnFlip,
      @NonNull AppCompatImageButton btnMenu, @NonNull AppCompatImageButton btnMute,
      @NonNull AppCompatImageView btnReset, @NonNull TextView cameraButton,
      @NonNull ConstraintLayout center, @NonNull ConstraintLayout connection,
      @NonNull ConstraintLayout connection1, @NonNull ConstraintLayout connection2,
      @NonNull AppCompatTextView connectionName, @NonNull AppCompatTextView connectionName1,
      @NonNull AppCompatTextView connectionName2, @NonNull AppCompatTextView connectionStatus,
      @NonNull AppCompatTextView connectionStatus1, @NonNull AppCompatTextView connectionStatus2,
      @NonNull RecyclerView connectionsRecyclerView, @NonNull LinearLayout container,
      @NonNull AppCompatSeekBar evSeekBar, @NonNull AppCompatTextView fps,
      @NonNull FrameLayout indicator, @NonNull ConstraintLayout left, @NonNull TextView liveStatus,
      @NonNull AppCompatTextView lock, @NonNull ConstraintLayout mainFrame,
      @NonNull LinearLayout middle, @NonNull FragmentContainerView orgCodeFragment,
      @NonNull TextView orgName, @NonNull AspectFrameLayout previewAfl,
      @NonNull ScrollView quickSettings, @NonNull LinearLayout recIndicator,
      @NonNull ConstraintLayout right, @NonNull FragmentContainerView settingFragment,
      @NonNull ConstraintLayout streamInfo, @NonNull SurfaceView surfaceView,
      @NonNull TextureView textureView, @NonNull FragmentContainerView tvuFragment) {
    // Plain assignments only; the null checks have already happened in bind, so nothing here can
    // fail.
    this.rootView = rootView;
    this.audioLevelMeter = audioLevelMeter;
    this.battery = battery;
    this.batteryProgressBar = batteryProgressBar;
    this.batteryText = batteryText;
    this.broadcastTime = broadcastTime;
    this.btnAntiShake = btnAntiShake;
    this.btnCapture = btnCapture;
    this.btnExposure = btnExposure;
    this.btnFlash = btnFlash;
    this.btnFlip = btnFlip;
    this.btnMenu = btnMenu;
    this.btnMute = btnMute;
    this.btnReset = btnReset;
    this.cameraButton = cameraButton;
    this.center = center;
    this.connection = connection;
    this.connection1 = connection1;
    this.connection2 = connection2;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionName2 = connectionName2;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.connectionStatus2 = connectionStatus2;
    this.connectionsRecyclerView = connectionsRecyclerView;
    this.container = container;
    this.evSeekBar = evSeekBar;
    this.fps = fps;
    this.indicator = indicator;
    this.left = left;
    this.liveStatus = liveStatus;
    this.lock = lock;
    this.mainFrame = mainFrame;
    this.middle = middle;
    this.orgCodeFragment = orgCodeFragment;
    this.orgName = orgName;
    this.previewAfl = previewAfl;
    this.quickSettings = quickSettings;
    this.recIndicator = recIndicator;
    this.right = right;
    this.settingFragment = settingFragment;
    this.streamInfo = streamInfo;
    this.surfaceView = surfaceView;
    this.textureView = textureView;
    this.tvuFragment = tvuFragment;
  }

  /**
   * Satisfies ViewBinding; this is the view a caller passes to setContentView or adds to a
   * hierarchy.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityV2MainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no LayoutParams from a parent, and its
    // layout_* attributes are not applied until it is later added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityV2MainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached; the parent, when present, only supplies
    // LayoutParams, and attachment happens separately below.
    View root = inflater.inflate(R.layout.activity_v2_main, parent, false);
    // When attachToParent is true, the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The views are bound after any attachment, so a missing view still throws even though the
    // root has already been added to the parent.
    return bind(root);
  }

  /**
   * Requires a ConstraintLayout root carrying every id listed below, normally one inflated from
   * activity_v2_main. It returns a complete binding or throws; a wrong root class fails with
   * ClassCastException, and a missing id fails with NullPointerException.
   */
  @NonNull
  public static ActivityV2MainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is then reported.
    int id;
    // A labeled block: each break jumps past the return to the error path after the block, with id
    // still holding the id that failed.
    missingId: {
      // Each id is stored before its lookup, so the error names exactly the view not found. If
      // audio_level_meter is found but battery is not, id equals R.id.battery at the break, and
      // the message reports that resource.
      id = R.id.audio_level_meter;
      // The result type is inferred from the declared variable, so a view of a different class
      // under this id raises ClassCastException at the assignment instead of reaching the
      // missing-view path.
      AudioLevelMeter audioLevelMeter = ViewBindings.findChildViewById(rootView, id);
      if (audioLevelMeter == null) {
        break missingId;
      }

      id = R.id.battery;
      LinearLayout battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }

      id = R.id.battery_progress_bar;
      Battery batteryProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (batteryProgressBar == null) {
        break missingId;
      }

      id = R.id.battery_text;
      TextView batteryText = ViewBindings.findChildViewById(rootView, id);
      if (batteryText == null) {
        break missingId;
      }

      id = R.id.broadcast_time;
      AppCompatTextView broadcastTime = ViewBindings.findChildViewById(rootView, id);
      if (broadcastTime == null) {
        break missingId;
      }

      id = R.id.btn_anti_shake;
      AppCompatImageButton btnAntiShake = ViewBindings.findChildViewById(rootView, id);
      if (btnAntiShake == null) {
        break missingId;
      }

      id = R.id.btn_capture;
      AppCompatImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_exposure;
      AppCompatImageButton btnExposure = ViewBindings.findChildViewById(rootView, id);
      if (btnExposure == null) {
        break missingId;
      }

      id = R.id.btn_flash;
      AppCompatImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btn_flip;
      AppCompatImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      AppCompatImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      // The id here is btnReset in camel case, unlike most ids in this method; the layout id must
      // keep exactly this form.
      id = R.id.btnReset;
      AppCompatImageView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.camera_button;
      TextView cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.center;
      ConstraintLayout center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.connection;
      ConstraintLayout connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.connection1;
      ConstraintLayout connection1 = ViewBindings.findChildViewById(rootView, id);
      if (connection1 == null) {
        break missingId;
      }

      id = R.id.connection2;
      ConstraintLayout connection2 = ViewBindings.findChildViewById(rootView, id);
      if (connection2 == null) {
        break missingId;
      }

      id = R.id.connection_name;
      AppCompatTextView connectionName = ViewBindings.findChildViewById(rootView, id);
      if (connectionName == null) {
        break missingId;
      }

      id = R.id.connection_name1;
      AppCompatTextView connectionName1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName1 == null) {
        break missingId;
      }

      id = R.id.connection_name2;
      AppCompatTextView connectionName2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName2 == null) {
        break missingId;
      }

      id = R.id.connection_status;
      AppCompatTextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_status1;
      AppCompatTextView connectionStatus1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus1 == null) {
        break missingId;
      }

      id = R.id.connection_status2;
      AppCompatTextView connectionStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus2 == null) {
        break missingId;
      }

      // The id mixes snake and camel case as connections_recyclerView and must match the layout
      // exactly.
      id = R.id.connections_recyclerView;
      RecyclerView connectionsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (connectionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The evSeekBar id is camel case, like btnReset; both must match the layout spelling.
      id = R.id.evSeekBar;
      AppCompatSeekBar evSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (evSeekBar == null) {
        break missingId;
      }

      id = R.id.fps;
      AppCompatTextView fps = ViewBindings.findChildViewById(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.indicator;
      FrameLayout indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.left;
      ConstraintLayout left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.live_status;
      TextView liveStatus = ViewBindings.findChildViewById(rootView, id);
      if (liveStatus == null) {
        break missingId;
      }

      id = R.id.lock;
      AppCompatTextView lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      // No lookup and no null check: the root itself becomes mainFrame. If the root is not a
      // ConstraintLayout, ClassCastException is thrown here, before the lookups that follow are
      // tried.
      ConstraintLayout mainFrame = (ConstraintLayout) rootView;

      // Lookups resume after the root cast, so from middle onward a missing view is reported only
      // if the root cast has succeeded.
      id = R.id.middle;
      LinearLayout middle = ViewBindings.findChildViewById(rootView, id);
      if (middle == null) {
        break missingId;
      }

      id = R.id.org_code_fragment;
      FragmentContainerView orgCodeFragment = ViewBindings.findChildViewById(rootView, id);
      if (orgCodeFragment == null) {
        break missingId;
      }

      id = R.id.org_name;
      TextView orgName = ViewBindings.findChildViewById(rootView, id);
      if (orgName == null) {
        break missingId;
      }

      id = R.id.preview_afl;
      AspectFrameLayout previewAfl = ViewBindings.findChildViewById(rootView, id);
      if (previewAfl == null) {
        break missingId;
      }

      id = R.id.quick_settings;
      ScrollView quickSettings = ViewBindings.findChildViewById(rootView, id);
      if (quickSettings == null) {
        break missingId;
      }

      id = R.id.rec_indicator;
      LinearLayout recIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recIndicator == null) {
        break missingId;
      }

      id = R.id.right;
      ConstraintLayout right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.setting_fragment;
      FragmentContainerView settingFragment = ViewBindings.findChildViewById(rootView, id);
      if (settingFragment == null) {
        break missingId;
      }

      id = R.id.stream_info;
      ConstraintLayout streamInfo = ViewBindings.findChildViewById(rootView, id);
      if (streamInfo == null) {
        break missingId;
      }

      id = R.id.surface_view;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.texture_view;
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.tvu_fragment;
      FragmentContainerView tvuFragment = ViewBindings.findChildViewById(rootView, id);
      if (tvuFragment == null) {
        break missingId;
      }

      // Reached only when every lookup above has returned a view; rootView is cast again here,
      // which cannot fail, because the same cast has already succeeded for mainFrame.
      return new ActivityV2MainBinding((ConstraintLayout) rootView, audioLevelMeter, battery,
          batteryProgressBar, batteryText, broadcastTime, btnAntiShake, btnCapture, btnExposure,
          btnFlash, btnFlip, btnMenu, btnMute, btnReset, cameraButton, center, connection,
          connection1, connection2, connectionName, connectionName1, connectionName2,
          connectionStatus, connectionStatus1, connectionStatus2, connectionsRecyclerView, container,
          evSeekBar, fps, indicator, left, liveStatus, lock, mainFrame, middle, orgCodeFragment,
          orgName, previewAfl, quickSettings, recIndicator, right, settingFragment, streamInfo,
          surfaceView, textureView, tvuFragment);
    }
    // Runs only after a break; getResourceName turns the numeric id into the package:type/entry
    // form, such as a name ending in id/battery, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException from inflate or bind, naming the first
    // absent id; ids that come later in the order are not checked once one is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
