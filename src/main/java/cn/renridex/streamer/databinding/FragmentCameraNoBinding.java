/*
 * Binds the fragment_camera_no layout, a ConstraintLayout root holding one AppCompatSpinner, so
 * callers get the spinner without a findViewById call. bind performs the single lookup and throws
 * a NullPointerException naming camera_no_spinner if it is absent. The inflate overloads build the
 * tree first and then call bind.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentCameraNoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatSpinner cameraNoSpinner;

  private FragmentCameraNoBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSpinner cameraNoSpinner) {
    this.rootView = rootView;
    this.cameraNoSpinner = cameraNoSpinner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraNoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated unattached and added to parent by hand, so attachToParent set to true
   * needs a non-null parent.
   */
  @NonNull
  public static FragmentCameraNoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_camera_no, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraNoBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.camera_no_spinner;
      AppCompatSpinner cameraNoSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cameraNoSpinner == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; the cast runs only after the spinner was found.
      return new FragmentCameraNoBinding((ConstraintLayout) rootView, cameraNoSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
