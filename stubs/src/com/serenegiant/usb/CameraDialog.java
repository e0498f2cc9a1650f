// Stand-in for the UVC camera library's device picker (serenegiant), which is not served: lists the
// attached USB devices by name; choosing one connects it, cancelling reports it.
package com.serenegiant.usb;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public final class CameraDialog {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    public static AlertDialog showDialog(Activity parent) {
        CameraDialogParent dialogParent = (CameraDialogParent) parent;
        USBMonitor monitor = dialogParent.getUSBMonitor();
        List<UsbDevice> devices = monitor.getDeviceList();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        return new AlertDialog.Builder(parent)
                .setTitle("USB")
                .setItems(names, (dialog, which) -> monitor.requestPermission(devices.get(which)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialogParent.onDialogResult(true))
                .setOnCancelListener(dialog -> dialogParent.onDialogResult(true))
                .show();
    }
}
