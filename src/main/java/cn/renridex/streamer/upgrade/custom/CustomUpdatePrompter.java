/*
 * Answers an offered update with a dialog that shows the version name and notes. The update button
 * starts the download through the update proxy. Success and failure are posted to the main looper,
 * where the file goes to the installer or a toast shows the error.
 */
package cn.renridex.streamer.upgrade.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.renridex.streamer.R;

import com.blankj.utilcode.util.AppUtils;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;
import com.xuexiang.xupdate.proxy.IUpdateProxy;

import java.io.File;

/**
 * Shows an offered update: its version name and notes. Update downloads the package into the
 * app's cache and hands it to the system installer; cancel closes the dialog.
 */
public class CustomUpdatePrompter implements IUpdatePrompter {
    @Override
    public void showPrompt(UpdateEntity updateEntity, IUpdateProxy updateProxy) {
        Context context = updateProxy.getContext();
        // Download callbacks can arrive on a worker thread, so the installer and the toast are
        // reached through this main-thread handler.
        Handler main = new Handler(Looper.getMainLooper());
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_title, updateEntity.getVersionName()))
                .setMessage(updateEntity.getUpdateContent())
                .setPositiveButton(R.string.update_now, (dialog, which) ->
                        updateProxy.startDownload(updateEntity, new IUpdateHttpService.DownloadCallback() {
                            @Override
                            public void onProgress(float progress, long total) {
                            }

                            @Override
                            public void onSuccess(File file) {
                                main.post(() -> AppUtils.installApp(file));
                            }

                            @Override
                            public void onError(Throwable error) {
                                // A null error message is formatted as "null".
                                main.post(() -> Toast.makeText(context, context.getString(R.string.update_failed,
                                        error.getMessage()), Toast.LENGTH_LONG).show());
                            }
                        }))
                .setNegativeButton(R.string.dialog_cancel_button, null)
                .show();
    }
}
