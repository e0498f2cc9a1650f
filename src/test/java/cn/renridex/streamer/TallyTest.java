/*
 * Tests the tally panel of MainActivity. Messages passed to commonViewModel.setTally must change
 * the state text and colour. A panel added again after swapping fragments must still show the
 * camera number. A switch sent through StubServer must reach the device that joined with the same
 * org code. Against a MockWebServer, the app's join must carry the org code, and a later camera
 * number must also be sent. Preferences are put through SPStaticUtils after AppDriver.launch() and
 * before the activity opens.
 */
package cn.renridex.streamer;

import static cn.renridex.streamer.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.fragment.CameraNoSpinnerFragment;
import cn.renridex.streamer.fragment.CameraTallyFragment;
import cn.renridex.streamer.utils.HttpUtil;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import com.blankj.utilcode.util.SPStaticUtils;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class TallyTest {
    /**
     * The state label's text; callers poll it through waitFor rather than reading it once.
     */
    private static String state(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tally_state)).getText().toString();
    }

    /**
     * Casting assumes the panel background is a plain ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    private static int colour(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.tally).getBackground()).getColor();
    }

    @Test
    public void messagesShowPreviewProgramAndError() throws Exception {
        AppDriver.launch();
        // With camera 2: prgs [1,2] contains 2, giving "播出"; [3] does not, giving "预览"; an error
        // command gives "错误"; and a join gives "预览" again.
        SPStaticUtils.put("camera_no", 2);
        MainActivity activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        String[][] cases = {
                {"{\"cmd\":\"switch\",\"data\":{\"prgs\":[1,2]}}", "播出"},
                {"{\"cmd\":\"switch\",\"data\":{\"prgs\":[3]}}", "预览"},
                {"{\"cmd\":\"error\"}", "错误"},
                {"{\"cmd\":\"join\"}", "预览"},
        };
        for (String[] c : cases) {
            activity.commonViewModel.setTally(new JSONObject(c[0]));
            waitFor(() -> c[1].equals(state(activity)));
        }
        // The first case is sent again so that the colour check sees the on-air state, which must
        // be red.
        activity.commonViewModel.setTally(new JSONObject(cases[0][0]));
        waitFor(() -> colour(activity) == Color.RED);
        assertEquals("2", ((TextView) activity.findViewById(R.id.tally_camera_no)).getText().toString());
    }

    @Test
    public void panelsAddedAgainToAScreenFollowOnlyItsState() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Tally and camera-number fragments are looked up by tag and replaced by new instances in
        // one transaction; commitNow applies it at once, so tally.requireView() works below.
        CameraTallyFragment tally = new CameraTallyFragment();
        fragments.beginTransaction()
                .remove(fragments.findFragmentByTag("tally_fragment")).add(R.id.indicator, tally)
                .remove(fragments.findFragmentByTag("camera_no_fragment")).add(R.id.middle, new CameraNoSpinnerFragment())
                .commitNow();
        activity.commonViewModel.setCameraNo(3);
        activity.commonViewModel.setOrgCode("DEMO123456");
        // idleMainLooper delivers the LiveData updates to the new fragments; the new tally panel
        // must then show camera 3.
        new ViewModelProvider(activity).get(ConnectionViewModel.class).connections.setValue(ObjectBox.get().boxFor(Connection.class));
        ShadowLooper.idleMainLooper();
        assertEquals("3", ((TextView) tally.requireView().findViewById(R.id.tally_camera_no)).getText().toString());
    }

    @Test
    public void theOperatorsSwitchReachesThePairedCamera() throws Exception {
        AppDriver.launch();
        // The stub answers from the data file on a free port, and its base URL becomes the server
        // URL the app reads.
        StubServer stub = new StubServer(new File("stubs/server/orgs.json"));
        SPStaticUtils.put(HttpUtil.KEY_SERVER_URL, stub.start(0));
        SPStaticUtils.put("org_code", "DEMO123456");
        SPStaticUtils.put("camera_no", 2);
        try {
            MainActivity activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
            // Preview is expected once the app has joined. switchTo counts only sockets that
            // joined with that org code, so it is retried until it reaches exactly one device and
            // the state turns to "播出"; switching to camera 1 alone must return the state to
            // preview.
            waitFor(() -> "预览".equals(state(activity)));
            waitFor(() -> stub.switchTo("DEMO123456", "2") == 1 && "播出".equals(state(activity)));
            stub.switchTo("DEMO123456", "1");
            waitFor(() -> "预览".equals(state(activity)));
        } finally {
            // Stopping in finally keeps the server from outliving a failed wait.
            stub.stop();
        }
    }

    @Test
    public void joiningSendsTheOrgCodeAndANewCameraNumberIsSent() throws Exception {
        // A copy-on-write list, because onMessage adds from the server's thread while the test
        // thread streams over the list.
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        MockWebServer server = new MockWebServer();
        WebSocketListener tally = new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    received.add(new JSONObject(text));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only /tally is upgraded to a web socket; every other path gets 404.
                return "/tally".equals(request.getPath())
                        ? new MockResponse().withWebSocketUpgrade(tally) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        AppDriver.launch();
        SPStaticUtils.put(HttpUtil.KEY_SERVER_URL, server.url("/").toString());
        SPStaticUtils.put("org_code", "DEMO123456");
        try {
            MainActivity activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
            // The first message with cmd "join" must carry the org code in data.code.
            waitFor(() -> received.stream().anyMatch(m -> "join".equals(m.optString("cmd"))));
            JSONObject join = received.stream().filter(m -> "join".equals(m.optString("cmd"))).findFirst().get();
            assertEquals("DEMO123456", join.getJSONObject("data").getString("code"));

            // After setCameraNo(3), some message must carry data.cameraNo equal to 3.
            activity.commonViewModel.setCameraNo(3);
            waitFor(() -> received.stream().anyMatch(m -> m.optJSONObject("data").optInt("cameraNo") == 3));
        } finally {
            server.shutdown();
        }
    }
}
