// Stand-in for the UVC camera library's camera handler (serenegiant), which is not served. Plain:
// it keeps which device is open and which surface the preview goes to; no frame is produced.
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;

public final class UVCCameraHandler {
    private USBMonitor.UsbControlBlock ctrlBlock;
    private Surface previewSurface;

    private UVCCameraHandler() {
    }

    public static UVCCameraHandler createHandler(Activity parent, Object cameraView, int encoderType,
                                                 int width, int height, int format) {
        return new UVCCameraHandler();
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public boolean isOpened() {
        return ctrlBlock != null;
    }

    public void startPreview(Surface surface) {
        if (isOpened()) {
            previewSurface = surface;
        }
    }

    public boolean isPreviewing() {
        return previewSurface != null;
    }

    public void close() {
        previewSurface = null;
        ctrlBlock = null;
    }

    public void release() {
        close();
    }
}
