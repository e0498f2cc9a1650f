// Stand-in for the streaming engine library's GL helpers (libstream), which are not served. Plain:
// it creates no EGL context; it only lets the app's drawing code run.
package com.wmspanel.libstream.gles;

public class EglCore {
    public static final int FLAG_RECORDABLE = 0x01;

    public EglCore(Object sharedContext, int flags) {
    }

    public void release() {
    }
}
