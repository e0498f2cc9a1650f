/*
 * Checks pairing the device with an org code, scanned as text of the form "name|code", against a
 * stub HTTP server whose answers come from stubs/server/orgs.json. The base URL stored under
 * HttpUtil.KEY_SERVER_URL points requests at that server. A scan is simulated either by clicking
 * the scan button on the org_code_fragment panel and returning a result Intent, or by calling
 * MainActivity.onActivityResult with SCAN_ORG_CODE directly. Success is seen as an
 * IncomingConnection row, the stored org_code, the org name on screen and a toast; failures as
 * toasts with nothing stored.
 */
package cn.renridex.streamer;

import static cn.renridex.streamer.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.renridex.streamer.utils.HttpUtil;

import com.blankj.utilcode.util.SPStaticUtils;

import io.objectbox.Box;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class OrgPairingTest {
    private StubServer stub;
    private MainActivity activity;

    @Before
    public void serverAndScreen() throws Exception {
        AppDriver.launch();
        // start(0) serves on a free port and returns the base URL that is then stored as the
        // server setting.
        stub = new StubServer(new File("stubs/server/orgs.json"));
        SPStaticUtils.put(HttpUtil.KEY_SERVER_URL, stub.start(0));
        // MainActivity opens only after the server URL is stored, so the requests it makes point
        // at the stub.
        activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
    }

    @After
    public void stopServer() throws Exception {
        stub.stop();
    }

    private static Intent scanned(String text) {
        // result_type 1 and result_data are the extras the scan result is read from.
        return new Intent().putExtra("result_type", 1).putExtra("result_data", text);
    }

    private void scanOnPanel(String text) {
        activity.getSupportFragmentManager().findFragmentByTag("org_code_fragment").requireView()
                .findViewById(R.id.btn_scan).performClick();
        // The button starts the scanner for a result; receiveResult hands the scanned text back as
        // if the scanner had returned it.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, scanned(text));
    }

    @Test
    public void pairingStoresTheTalkbackConnectionAndTheOrg() throws Exception {
        Box<IncomingConnection> incoming = ObjectBox.get().boxFor(IncomingConnection.class);
        scanOnPanel("示范学校|DEMO123456");
        // The pairing request completes off the test thread, so the test polls until both the row
        // and the displayed org name appear.
        waitFor(() -> incoming.count() == 1 && "示范学校".equals(activity.binding.orgName.getText().toString()));
        IncomingConnection talkback = incoming.getAll().get(0);
        // The talkback row's fields come from the stub's answer for DEMO123456, stored with mode 2
        // and ticked active.
        assertEquals("导播机", talkback.name);
        assertEquals("srt://127.0.0.1:9000", talkback.url);
        assertEquals("talkback_demo", talkback.streamid);
        assertEquals(2, talkback.mode);
        assertTrue(talkback.active);
        assertEquals("DEMO123456", SPStaticUtils.getString("org_code"));
        assertEquals("机构连接配对成功", ShadowToast.getTextOfLatestToast());
        // the tally panel fetches the talkback again for the new org code; that fetch ends here
        waitFor(() -> incoming.count() == 1 && incoming.getAll().get(0).id == 2);
    }

    @Test
    public void unknownOrInvalidCodesAreRefused() throws Exception {
        // An unknown code is refused with a toast, stores no row and leaves org_code empty; text
        // with no separator is refused as invalid.
        scanOnPanel("无此机构|ZZZZZZZZZZ");
        waitFor(() -> "机构码不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ObjectBox.get().boxFor(IncomingConnection.class).count());
        assertEquals("", SPStaticUtils.getString("org_code"));

        scanOnPanel("not an org code");
        waitFor(() -> "机构码不合法".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAnswerThatIsNotTheOrgsJsonIsShownAndStoresNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two queued answers are served in order: a 502 with an HTML body for the first scan,
        // whose toast carries the JSON parser's BEGIN_OBJECT error, then a default empty 200 for
        // the second, which shows the empty-answer toast.
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        server.enqueue(new MockResponse());
        server.start();
        SPStaticUtils.put(HttpUtil.KEY_SERVER_URL, server.url("/").toString());
        try {
            scanOnPanel("示范学校|DEMO123456");
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("BEGIN_OBJECT"));
            scanOnPanel("示范学校|DEMO123456");
            waitFor(() -> "服务器应答为空".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, ObjectBox.get().boxFor(IncomingConnection.class).count());
            assertEquals("", SPStaticUtils.getString("org_code"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void theScreensOwnScanRegistersTheDevice() throws Exception {
        // Calling onActivityResult directly covers the screen's own scan handler, apart from the
        // panel's; a known code puts JSON containing org_code into deviceInfo and shows the org
        // name, while its unknown-org toast text differs from the panel's.
        activity.onActivityResult(ActivityCommons.RequestCode.SCAN_ORG_CODE, Activity.RESULT_OK, scanned("示范学校|DEMO123456"));
        waitFor(() -> activity.commonViewModel.deviceInfo.getValue() != null);
        assertTrue(activity.commonViewModel.deviceInfo.getValue().contains("\"org_code\":\"DEMO123456\""));
        assertEquals("示范学校", activity.binding.orgName.getText().toString());

        activity.onActivityResult(ActivityCommons.RequestCode.SCAN_ORG_CODE, Activity.RESULT_OK, scanned("无此机构|ZZZZZZZZZZ"));
        waitFor(() -> "机构不存在".equals(ShadowToast.getTextOfLatestToast()));

        activity.onActivityResult(ActivityCommons.RequestCode.SCAN_ORG_CODE, Activity.RESULT_OK, scanned("no code"));
        // Idling lets the ToastUtils toast post before its text is read.
        ShadowLooper.idleMainLooper();
        // utilcodex's ToastUtils shows its text in a view of its own
        android.widget.TextView text = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.institution_code_is_invalid), text.getText().toString());
    }

    @Test
    public void theServerSettingKeepsPathAndQuery() {
        // A stored server replaces the request URL's scheme, host and port while path and query
        // are kept; an empty setting leaves the request URL as it was.
        SPStaticUtils.put(HttpUtil.KEY_SERVER_URL, "http://127.0.0.1:8089");
        assertEquals("http://127.0.0.1:8089/api/url/urls?a=1",
                HttpUtil.serverUrl(HttpUrl.get("https://media.orgstream.example/api/url/urls?a=1")).toString());
        SPStaticUtils.put(HttpUtil.KEY_SERVER_URL, "");
        assertEquals("https://media.orgstream.example/tally",
                HttpUtil.serverUrl(HttpUrl.get("https://media.orgstream.example/tally")).toString());
    }
}
