// Stand-in for the streaming engine library (libstream), which is not served: builds the camera
// streamer from the device's camera ids.
package com.wmspanel.libstream;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class StreamerGLBuilder extends StreamerBuilder {
    public StreamerGL build() {
        if (context == null || listener == null) {
            return null;
        }
        String[] ids;
        try {
            ids = ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
        } catch (CameraAccessException e) {
            ids = new String[0];
        }
        return new StreamerGL(this, ids.length > 0 ? ids : new String[]{"0"});
    }
}
