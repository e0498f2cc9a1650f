/*
 * Wraps an inflated connection layout and exposes its six child views as final fields: three image
 * buttons, a checkbox, an edit text and a title text. inflate builds the tree and delegates to
 * bind. bind looks up each child in a fixed order and returns a fully populated binding or throws
 * a NullPointerException naming the first id it could not find. No state is kept beyond these view
 * references, and the binding attaches no listeners.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

/**
 * Only bind constructs instances, so every field is non-null.
 */
public final class ConnectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton btnClear;

  @NonNull
  public final AppCompatImageButton btnPaste;

  @NonNull
  public final AppCompatImageButton btnScan;

  @NonNull
  public final AppCompatCheckBox checkbox;

  /**
   * The binding only exposes this edit field; reading or changing its text is left to callers.
   */
  @NonNull
  public final AppCompatEditText connName;

  @NonNull
  public final AppCompatTextView connectionTitle;

  private ConnectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton btnClear, @NonNull AppCompatImageButton btnPaste,
      @NonNull AppCompatImageButton btnScan, @NonNull AppCompatCheckBox checkbox,
      @NonNull AppCompatEditText connName, @NonNull AppCompatTextView connectionTitle) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnPaste = btnPaste;
    this.btnScan = btnScan;
    this.checkbox = checkbox;
    this.connName = connName;
    this.connectionTitle = connectionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater sees parent only to build matching layout params. Attaching happens by hand, so a
   * true attachToParent needs a non-null parent.
   */
  @NonNull
  public static ConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if only conn_name is absent, btn_clear, btn_paste, btn_scan and checkbox are found.
   * The break then leaves id at R.id.conn_name, and connection_title is never searched.
   */
  @NonNull
  public static ConnectionBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btn_clear;
      AppCompatImageButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_paste;
      AppCompatImageButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      AppCompatImageButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.checkbox;
      AppCompatCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.conn_name;
      AppCompatEditText connName = ViewBindings.findChildViewById(rootView, id);
      if (connName == null) {
        break missingId;
      }

      id = R.id.connection_title;
      AppCompatTextView connectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (connectionTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws a
      // ClassCastException here.
      return new ConnectionBinding((ConstraintLayout) rootView, btnClear, btnPaste, btnScan,
          checkbox, connName, connectionTitle);
    }
    // id can only hold an unresolved lookup here, since the block's sole normal exit is the return
    // above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
