// Stand-in for the TVU bonding router library, a device service that is not served. Plain: it
// keeps whether the router runs.
package com.tvunetworks.android.anywhere.routerlite;

import android.content.Intent;

public final class TVURouterManager {
    public static volatile boolean isRunning;
    private static final TVURouterManager INSTANCE = new TVURouterManager();

    public static TVURouterManager getTVURouterManager() {
        return INSTANCE;
    }

    public void startRouter() {
        isRunning = true;
    }

    public void stopRouter() {
        isRunning = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
