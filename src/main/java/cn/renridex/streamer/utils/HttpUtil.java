package cn.renridex.streamer.utils;

import com.blankj.utilcode.util.SPStaticUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's one HTTP client for its own servers. When the server_url setting holds a base such as
 * http://127.0.0.1:8089, every request (and the tally WebSocket) goes there instead of the scheme,
 * host and port written in the code; path and query stay.
 */
public class HttpUtil {
    public static final String KEY_SERVER_URL = "server_url";

    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(serverUrl(chain.request().url())).build()))
            .build();

    public static HttpUrl serverUrl(HttpUrl url) {
        HttpUrl base = HttpUrl.parse(SPStaticUtils.getString(KEY_SERVER_URL, ""));
        if (base == null) {
            return url;
        }
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /**
     * Posts the body and returns the answer's text, whatever its status.
     */
    public String post(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            return response.body() == null ? "" : response.body().string();
        }
    }
}
