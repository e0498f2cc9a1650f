// Stand-in for the streaming engine library (libstream), which is not served: the camera focus,
// exposure and white-balance settings for both camera APIs.
package com.wmspanel.libstream;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;

public class FocusMode {
    // Camera2
    public int focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    public float focusDistance;
    public int awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
    public int antibandingMode = CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO;
    public RggbChannelVector colorCorrectionGains;
    // legacy camera API
    public String focusMode16 = "continuous-video";
    public String awbMode16 = "auto";
    public String antibandingMode16 = "auto";
    // both
    public int exposureCompensation;
    public boolean aeLock;
    public boolean awbLock;
}
