/*
 * Holds typed references to the views of the activity_v2_usb layout so callers reach them without
 * their own id lookups. Either inflate overload builds the view tree from that layout and hands
 * its root to bind. bind searches below the root for each required child in a fixed order and
 * passes them all to the private constructor. A binding therefore exists only when every child was
 * found, and the first absent id is reported by resource name in a NullPointerException. The root
 * must be a ConstraintLayout and also serves as mainFrame, so getRoot() and mainFrame return the
 * same object.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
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
 * Instances never change: every field is final and set once by the private constructor, and bind
 * is the only caller of that constructor.
 */
public final class ActivityV2UsbBinding implements ViewBinding {
  /**
   * Returned by getRoot(). It comes from the view given to bind, cast to ConstraintLayout, so a
   * root of another type fails with a ClassCastException before any binding is built.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AudioLevelMeter audioLevelMeter;

  @NonNull
  public final LinearLayout battery;

  /**
   * Typed as the app's own Battery view, so bind fails with a ClassCastException if the layout
   * declares a different class under battery_progress_bar.
   */
  @NonNull
  public final Battery batteryProgressBar;

  @NonNull
  public final TextView batteryText;

  @NonNull
  public final AppCompatTextView broadcastTime;

  @NonNull
  public final AppCompatImageButton btnCapture;

  @NonNull
  public final AppCompatImageButton btnMenu;

  @NonNull
  public final TextView cameraButton;

  @NonNull
  public final ConstraintLayout center;

  @NonNull
  public final AppCompatTextView connectionName;

  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final AppCompatTextView connectionStatus2;

  /**
   * The binding only hands back this view and sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView connectionsRecyclerView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final FrameLayout indicator;

  @NonNull
  public final ConstraintLayout left;

  @NonNull
  public final TextView liveStatus;

  /**
   * The same object as rootView. It is the layout's root rather than a child found by lookup.
   */
  @NonNull
  public final ConstraintLayout mainFrame;

  @NonNull
  public final LinearLayout middle;

  /**
   * Only the container view is referenced here; the binding knows nothing of any fragment placed
   * inside it.
   */
  @NonNull
  public final FragmentContainerView orgCodeFragment;

  @NonNull
  public final TextView orgName;

  /**
   * An app-defined frame type. Its aspect handling lives in that class, not in the binding.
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
  public final TextureView textureView;

  @NonNull
  public final FragmentContainerView tvuFragment;

  /**
   * Arguments are stored as given, with no checks. Because bind only calls this after every lookup
   * returned non-null, each field is non-null afterwards.
   */
  private ActivityV2UsbBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioLevelMeter audioLevelMeter, @NonNull LinearLayout battery,
      @NonNull Battery batteryProgressBar, @NonNull TextView batteryText,
      @NonNull AppCompatTextView broadcastTime, @NonNull AppCompatImageButton btnCapture,
      @NonNull AppCompatImageButton btnMenu, @NonNull TextView cameraButton,
      @NonNull ConstraintLayout center, @NonNull AppCompatTextView connectionName,
      @NonNull AppCompatTextView connectionName1, @NonNull AppCompatTextView connectionStatus,
      @NonNull AppCompatTextView connectionStatus1, @NonNull AppCompatTextView connectionStatus2,
      @NonNull RecyclerView connectionsRecyclerView, @NonNull LinearLayout container,
      @NonNull AppCompatTextView fps, @NonNull FrameLayout indicator,
      @NonNull ConstraintLayout left, @NonNull TextView liveStatus,
      @NonNull ConstraintLayout mainFrame, @NonNull LinearLayout middle,
      @NonNull FragmentContainerView orgCodeFragment, @NonNull TextView orgName,
      @NonNull AspectFrameLayout previewAfl, @NonNull ScrollView quickSettings,
      @NonNull LinearLayout recIndicator, @NonNull ConstraintLayout right,
      @NonNull FragmentContainerView settingFragment, @NonNull TextureView textureView,
      @NonNull FragmentContainerView tvuFragment) {
    this.rootView = rootView;
    this.audioLevelMeter = audioLevelMeter;
    this.battery = battery;
    this.batteryProgressBar = batteryProgressBar;
    this.batteryText = batteryText;
    this.broadcastTime = broadcastTime;
    this.btnCapture = btnCapture;
    this.btnMenu = btnMenu;
    this.cameraButton = cameraButton;
    this.center = center;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.connectionStatus2 = connectionStatus2;
    this.connectionsRecyclerView = connectionsRecyclerView;
    this.container = container;
    this.fps = fps;
    this.indicator = indicator;
    this.left = left;
    this.liveStatus = liveStatus;
    this.mainFrame = mainFrame;
    this.middle = middle;
    this.orgCodeFragment = orgCodeFragment;
    this.orgName = orgName;
    this.previewAfl = previewAfl;
    this.quickSettings = quickSettings;
    this.recIndicator = recIndicator;
    this.right = right;
    this.settingFragment = settingFragment;
    this.textureView = textureView;
    this.tvuFragment = tvuFragment;
  }

  /**
   * Gives the same ConstraintLayout that was passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container. The caller must
   * place it, for example with setContentView(getRoot()).
   */
  @NonNull
  public static ActivityV2UsbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is given to the inflater only so the root's layout params match that container type.
   * attachToRoot is always false, so the inflater returns the layout root instead of parent.
   */
  @NonNull
  public static ActivityV2UsbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_v2_usb, parent, false);
    // The root is added by hand here, so attachToParent set to true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view built from activity_v2_usb, whether inflated here or elsewhere. Example: if
   * battery_text is absent, audio_level_meter, battery and battery_progress_bar are found, the
   * fourth lookup returns null, the break leaves id at R.id.battery_text, and nothing after it is
   * searched.
   */
  @NonNull
  public static ActivityV2UsbBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it still names the view that
      // failed. ViewBindings.findChildViewById searches only the descendants of rootView, never
      // rootView itself.
      id = R.id.audio_level_meter;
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

      id = R.id.btn_capture;
      AppCompatImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      AppCompatImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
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

      // No lookup is done here because the root is the mainFrame view, and a descendant-only
      // search would not return it. The cast happens after 20 successful lookups, so a root of the
      // wrong type fails only at this point.
      ConstraintLayout mainFrame = (ConstraintLayout) rootView;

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

      // Reached only when all 30 lookups returned non-null. rootView is passed twice: once as the
      // binding's root and once as mainFrame.
      return new ActivityV2UsbBinding((ConstraintLayout) rootView, audioLevelMeter, battery,
          batteryProgressBar, batteryText, broadcastTime, btnCapture, btnMenu, cameraButton, center,
          connectionName, connectionName1, connectionStatus, connectionStatus1, connectionStatus2,
          connectionsRecyclerView, container, fps, indicator, left, liveStatus, mainFrame, middle,
          orgCodeFragment, orgName, previewAfl, quickSettings, recIndicator, right, settingFragment,
          textureView, tvuFragment);
    }
    // Reached only through a break, so id holds the first missing view's id. getResourceName turns
    // it into a readable package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id appears in the message; later ids are never checked once one
    // fails.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
