/*
 * Carries the update library's checks and downloads over HttpUtil.CLIENT, so that client's
 * interceptor applies to them too. asyncGet adds the parameters to the query and hands back the
 * body text. download streams the body into path/fileName and reports progress. Both calls are
 * enqueued, so every callback runs on an OkHttp thread rather than the main thread.
 */
package cn.renridex.streamer.upgrade.http;

import androidx.annotation.NonNull;

import cn.renridex.streamer.utils.HttpUtil;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The update checker's http service, over the app's OkHttp client (and so the server setting).
 */
public class OKHttpUpdateHttpService implements IUpdateHttpService {
    @Override
    public void asyncGet(String url, Map<String, Object> params, Callback callback) {
        // HttpUrl.get throws on a malformed url before anything is enqueued; parameters already in
        // the url are kept, and the new ones are appended.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // String.valueOf turns a null value into "null".
            builder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        HttpUtil.CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // try-with-resources closes the body after it is read and skips a null resource. A
                // non-2xx status is reported as an error with its code, for example "HTTP 404".
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        callback.onSuccess(body.string());
                    } else {
                        callback.onError(new IOException("HTTP " + response.code()));
                    }
                }
            }
        });
    }

    @Override
    public void download(String url, String path, String fileName, DownloadCallback callback) {
        HttpUtil.CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // FileOutputStream creates or truncates the file before the status is checked.
                File file = new File(path, fileName);
                try (ResponseBody body = response.body(); OutputStream out = new FileOutputStream(file)) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server gives no length, and progress then stays
                    // 0.
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    InputStream in = body.byteStream();
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        // For example, with total 20000, the first 8192-byte chunk reports 0.4096.
                        callback.onProgress(total > 0 ? (float) done / total : 0, total);
                    }
                } catch (IOException e) {
                    callback.onError(e);
                    return;
                }
                // This runs after the try block, so the file is complete and closed when it is
                // handed over.
                callback.onSuccess(file);
            }
        });
    }
}
