// Stand-in for the update-check library (XUpdate), which is not served. An update check sends a
// GET with the parameters set at init through the app's http service, reads the answer and calls
// the prompter only when it offers a newer version code than the app's. Downloads go through the
// same service into the app's cache.
package com.xuexiang.xupdate;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;
import com.xuexiang.xupdate.proxy.IUpdateProxy;
import com.xuexiang.xupdate.utils.UpdateUtils;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public final class XUpdate {
    private static final String TAG = "XUpdate";
    private static final XUpdate INSTANCE = new XUpdate();

    private final Map<String, Object> params = new LinkedHashMap<>();
    private IUpdateHttpService httpService;
    private boolean debug;

    public static XUpdate get() {
        return INSTANCE;
    }

    public XUpdate debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * The flag is ignored, so checks run on any network, unlike XUpdate, which with true checks
     * only on Wi-Fi.
     */
    public XUpdate isWifiOnly(boolean wifiOnly) {
        return this;
    }

    /**
     * The flag is ignored and the check always goes through asyncGet, whereas XUpdate uses
     * asyncPost when this is false.
     */
    public XUpdate isGet(boolean get) {
        return this;
    }

    public XUpdate isAutoMode(boolean autoMode) {
        return this;
    }

    /**
     * The flag is ignored and nothing is installed here; XUpdate with true installs the downloaded
     * package silently where the device allows it.
     */
    public XUpdate supportSilentInstall(boolean silentInstall) {
        return this;
    }

    public XUpdate param(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public XUpdate setIUpdateHttpService(IUpdateHttpService service) {
        httpService = service;
        return this;
    }

    public void init(Application application) {
    }

    public static Builder newBuild(Context context) {
        return new Builder(context);
    }

    public static final class Builder implements IUpdateProxy {
        private final Context context;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private String updateUrl;
        private IUpdatePrompter prompter;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String url) {
            updateUrl = url;
            return this;
        }

        public Builder updatePrompter(IUpdatePrompter prompter) {
            this.prompter = prompter;
            return this;
        }

        public void update() {
            IUpdateHttpService service = INSTANCE.httpService;
            if (service == null || updateUrl == null) {
                return;
            }
            service.asyncGet(updateUrl, new LinkedHashMap<>(INSTANCE.params), new IUpdateHttpService.Callback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        UpdateEntity entity = UpdateEntity.parse(result);
                        if (entity.getVersionCode() > UpdateUtils.getVersionCode(context) && prompter != null) {
                            mainHandler.post(() -> prompter.showPrompt(entity, Builder.this));
                        }
                    } catch (JSONException e) {
                        onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (INSTANCE.debug) {
                        Log.w(TAG, "update check failed: " + error);
                    }
                }
            });
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void startDownload(UpdateEntity updateEntity, IUpdateHttpService.DownloadCallback callback) {
            String downloadUrl = updateEntity.getDownloadUrl();
            String fileName = Uri.parse(downloadUrl).getLastPathSegment();
            INSTANCE.httpService.download(downloadUrl, context.getCacheDir().getPath(),
                    fileName == null ? "update.apk" : fileName, callback);
        }
    }
}
