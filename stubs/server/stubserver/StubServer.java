// Stand-in for the organisation's servers (org API, device registration, update answer, tally
// channel), which can't be reached from here. Every answer is computed from the data file
// (stubs/server/orgs.json by default). Run: see README.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers requests from the JSON data file, choosing the answer by path in dispatch and reading
 * POST bodies as URL-encoded forms. The URL list gives the org found by code its talkback and
 * camera addresses, each kept only if its type and mode are in the type[] and mode[] lists, where
 * an absent list admits all; registration echoes the device fields for the org found by name. A
 * join message on the /tally WebSocket with a known code keeps the socket in joined until it
 * closes or fails. /tally/switch sends the comma-separated program numbers to each joined socket
 * of that code and answers how many sends were accepted.
 */
public class StubServer extends Dispatcher {
    static class Organisation {
        String name;
        String code;
        String talkback;
        List<String> cameras;
    }

    static class Data {
        List<Organisation> organisations;
        JsonObject update;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final MockWebServer server = new MockWebServer();
    /** tally sockets → the org code they joined with */
    private final Map<WebSocket, String> joined = new ConcurrentHashMap<>();

    public StubServer(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        server.setDispatcher(this);
    }

    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private Organisation byCode(String code) {
        return data.organisations.stream().filter(o -> o.code.equals(code)).findFirst().orElse(null);
    }

    private Organisation byName(String name) {
        return data.organisations.stream().filter(o -> o.name.equals(name)).findFirst().orElse(null);
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        Map<String, List<String>> form = "POST".equals(request.getMethod())
                ? formOf(request.getBody().readUtf8()) : Collections.emptyMap();
        switch (path) {
            case "/api/url/urls":
                return urls(form);
            case "/api/device/register":
                return register(form);
            case "/app/update.single_broadcaster/android":
                return json(data.update);
            case "/tally":
                return new MockResponse().withWebSocketUpgrade(tally);
            case "/tally/switch":
                return new MockResponse().setBody(switchTo(url.queryParameter("code"), url.queryParameter("prgs")) + " devices\n");
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static Map<String, List<String>> formOf(String body) {
        HttpUrl parsed = HttpUrl.get("http://form/?" + body);
        Map<String, List<String>> form = new HashMap<>();
        for (String name : parsed.queryParameterNames()) {
            form.put(name, parsed.queryParameterValues(name));
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    /** The org's addresses of the asked types and modes: its talkback (dtalkback/request) and cameras (camera/caller). */
    private MockResponse urls(Map<String, List<String>> form) {
        Organisation org = byCode(first(form, "code"));
        if (org == null) {
            return json(failure("机构码不存在"));
        }
        List<String> types = form.getOrDefault("type[]", Collections.emptyList());
        List<String> modes = form.getOrDefault("mode[]", Collections.emptyList());
        JsonArray urls = new JsonArray();
        addUrl(urls, types, modes, "dtalkback", "request", org.talkback);
        for (String camera : org.cameras) {
            addUrl(urls, types, modes, "camera", "caller", camera);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", urls);
        return json(answer);
    }

    private static void addUrl(JsonArray urls, List<String> types, List<String> modes, String type, String mode, String url) {
        if ((types.isEmpty() || types.contains(type)) && (modes.isEmpty() || modes.contains(mode))) {
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            item.addProperty("mode", mode);
            item.addProperty("url", url);
            urls.add(item);
        }
    }

    private MockResponse register(Map<String, List<String>> form) {
        Organisation org = byName(first(form, "org_name"));
        if (org == null) {
            return json(failure("机构不存在"));
        }
        JsonObject device = new JsonObject();
        device.addProperty("org_name", org.name);
        device.addProperty("org_code", org.code);
        device.addProperty("device_id", first(form, "device_id"));
        device.addProperty("model", first(form, "model"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", device);
        return json(answer);
    }

    /** Sends {"cmd":"switch","data":{"prgs":[…]}} to every device of the org; returns how many. */
    public int switchTo(String code, String prgs) {
        JsonArray numbers = new JsonArray();
        for (String number : (prgs == null ? "" : prgs).split(",")) {
            if (!number.trim().isEmpty()) {
                numbers.add(Integer.parseInt(number.trim()));
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("cmd", "switch");
        JsonObject payload = new JsonObject();
        payload.add("prgs", numbers);
        message.add("data", payload);
        int sent = 0;
        for (Map.Entry<WebSocket, String> device : joined.entrySet()) {
            if (device.getValue().equals(code) && device.getKey().send(message.toString())) {
                sent++;
            }
        }
        return sent;
    }

    private final WebSocketListener tally = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject message = gson.fromJson(text, JsonObject.class);
            JsonObject payload = message.getAsJsonObject("data");
            String code = payload == null || !payload.has("code") ? "" : payload.get("code").getAsString();
            if (byCode(code) == null) {
                webSocket.send("{\"cmd\":\"error\"}");
                return;
            }
            if ("join".equals(message.get("cmd").getAsString())) {
                joined.put(webSocket, code);
                webSocket.send("{\"cmd\":\"join\"}");
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            joined.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            joined.remove(webSocket);
        }
    };

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/orgs.json");
        StubServer stub = new StubServer(file);
        System.out.println("Stub server at " + stub.start(port) + " (data " + file + ")");
        System.out.println("Tally switch: curl 'http://127.0.0.1:" + port + "/tally/switch?code=DEMO123456&prgs=2'");
        Thread.currentThread().join();
    }
}
