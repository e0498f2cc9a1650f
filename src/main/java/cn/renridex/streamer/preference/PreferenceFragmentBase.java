/*
 * Settings fragments extend this to share dialog handling, link opening, a camera report and
 * leaving settings, and each one supplies its title through getTitleRes. A dialog opened through
 * showDialog replaces the one shown before it. The camera report is built from Camera2
 * characteristics and handed to whichever app the user picks in the system chooser.
 */
package cn.renridex.streamer.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import cn.renridex.streamer.LarixApplication;

/**
 * Shared behaviour of the settings screens: one dialog at a time, links, diagnostics and quit.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat {
    private AlertDialog mAlert;

    protected abstract int getTitleRes();

    protected Context getCtx() {
        return getContext();
    }

    protected void showDialog(AlertDialog.Builder builder) {
        // Dismissing the previous dialog keeps at most one showing, so a second tap does not stack
        // two dialogs.
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        mAlert = builder.show();
    }

    protected void openLink(int linkRes) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkRes))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getCtx(), getString(linkRes), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares the ids and main characteristics of the device's cameras as text.
     */
    protected void sendCameraInfo() {
        StringBuilder text = new StringBuilder();
        CameraManager manager = (CameraManager) getCtx().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // Characteristics are appended as their raw values, so facing shows 0 or 1 rather
                // than a name.
                text.append("camera ").append(id)
                        .append(": facing=").append(characteristics.get(CameraCharacteristics.LENS_FACING))
                        .append(", orientation=").append(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION))
                        .append(", level=").append(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))
                        .append('\n');
            }
        } catch (CameraAccessException e) {
            // An access error stops the list at that point, and the error message is shared after
            // the cameras already written.
            text.append(e.getMessage());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        // A null chooser title leaves the system's default title in place.
        startActivity(Intent.createChooser(send, null));
    }

    protected void quitApp() {
        ((LarixApplication) requireActivity().getApplication()).exitSettings();
    }
}
