/*
 * Binds the fragment_setting layout, whose root is a LinearLayout, exposing one image button and
 * five text views as final fields. inflate creates the tree and calls bind. bind searches below
 * the root for each id in declaration order and builds the binding only when all six are present.
 * Otherwise it throws a NullPointerException carrying the first missing id's resource name.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

/**
 * Unlike the other bindings here, the root is a LinearLayout, so getRoot() returns that type.
 */
public final class FragmentSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton btnSettings;

  /**
   * Uses the same R.id.fps as ActivityV2UsbBinding.fps. Which view each binding holds depends only
   * on the root passed to its own bind.
   */
  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final AppCompatTextView latency;

  @NonNull
  public final AppCompatTextView resolution;

  @NonNull
  public final AppCompatTextView videoBitrate;

  @NonNull
  public final AppCompatTextView videoBitrateMode;

  private FragmentSettingBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton btnSettings, @NonNull AppCompatTextView fps,
      @NonNull AppCompatTextView latency, @NonNull AppCompatTextView resolution,
      @NonNull AppCompatTextView videoBitrate, @NonNull AppCompatTextView videoBitrateMode) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.fps = fps;
    this.latency = latency;
    this.resolution = resolution;
    this.videoBitrate = videoBitrate;
    this.videoBitrateMode = videoBitrateMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, when given, shapes the root's layout params but is attached to only by the explicit
   * addView, which requires it to be non-null.
   */
  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: with video_bitrate missing, the first four lookups succeed, id is left at
   * R.id.video_bitrate, and video_bitrate_mode is never searched.
   */
  @NonNull
  public static FragmentSettingBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btn_settings;
      AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.fps;
      AppCompatTextView fps = ViewBindings.findChildViewById(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.latency;
      AppCompatTextView latency = ViewBindings.findChildViewById(rootView, id);
      if (latency == null) {
        break missingId;
      }

      id = R.id.resolution;
      AppCompatTextView resolution = ViewBindings.findChildViewById(rootView, id);
      if (resolution == null) {
        break missingId;
      }

      id = R.id.video_bitrate;
      AppCompatTextView videoBitrate = ViewBindings.findChildViewById(rootView, id);
      if (videoBitrate == null) {
        break missingId;
      }

      id = R.id.video_bitrate_mode;
      AppCompatTextView videoBitrateMode = ViewBindings.findChildViewById(rootView, id);
      if (videoBitrateMode == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. A root that is not a LinearLayout throws a
      // ClassCastException at this cast.
      return new FragmentSettingBinding((LinearLayout) rootView, btnSettings, fps, latency,
          resolution, videoBitrate, videoBitrateMode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
