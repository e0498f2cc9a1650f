// Stand-in for the UVC camera library's base activity (serenegiant), which is not served.
package com.serenegiant.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    private final Handler eventHandler = new Handler(Looper.getMainLooper());

    protected final void queueEvent(Runnable task, long delayMillis) {
        eventHandler.postDelayed(task, delayMillis);
    }

    protected void showToast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
