// Stand-in for the streaming engine library's GL helpers (libstream), which are not served. Plain:
// nothing is drawn into the surface.
package com.wmspanel.libstream.gles;

import android.view.Surface;

public class WindowSurface {
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    }

    public void makeCurrent() {
    }

    public boolean swapBuffers() {
        return true;
    }

    public void setPresentationTime(long nsecs) {
    }

    public void release() {
    }
}
