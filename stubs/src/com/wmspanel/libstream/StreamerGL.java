// Stand-in for the streaming engine library (libstream), which is not served: the camera streamer.
// It opens no camera and renders nothing; it keeps the camera state that the app sets.
package com.wmspanel.libstream;

public class StreamerGL extends Streamer {
    public static class ORIENTATIONS {
        public static final int LANDSCAPE = 0;
        public static final int PORTRAIT = 1;
    }

    private static final float MAX_ZOOM = 4.0f;
    private final String[] cameraIds;
    private int cameraIndex;
    private float zoom = 1.0f;
    private boolean torch;
    private FocusMode focusMode = new FocusMode();

    StreamerGL(StreamerBuilder builder, String[] cameraIds) {
        super(builder);
        this.cameraIds = cameraIds;
    }

    public void flip() {
        cameraIndex = (cameraIndex + 1) % cameraIds.length;
    }

    public String getActiveCameraId() {
        return cameraIds[cameraIndex];
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public float getZoom() {
        return zoom;
    }

    public void zoomTo(float value) {
        zoom = Math.max(1.0f, Math.min(MAX_ZOOM, value));
    }

    public void toggleTorch() {
        torch = !torch;
    }

    public boolean isTorchOn() {
        return torch;
    }

    public void setFocusMode(FocusMode mode) {
        focusMode = mode;
    }

    public FocusMode getFocusMode() {
        return focusMode;
    }
}
