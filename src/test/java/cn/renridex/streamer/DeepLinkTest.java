/*
 * Drives the import link end to end: a JSON payload of connections and settings is URL-encoded
 * into the data query parameter of a VIEW intent, LaunchActivity is started with it, and the tests
 * read the confirmation dialog. They then check what the positive and negative buttons write to
 * the ObjectBox Connection rows and default preferences, and which screen starts next. Each test
 * relies on installed() having run a launch first, so the seeded rows exist and bitrate_edit
 * already holds 3000 before a link is opened.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DeepLinkTest {
    /**
     * Two connections, the first an SRT address whose streamid query the import stores in its own
     * field, plus two settings given as strings even where the preference is a boolean, as
     * use_bitrate_table is read back with getBoolean.
     */
    private static final String LINK = "{\"connections\":[{\"name\":\"主机位\",\"url\":\"srt://10.0.0.5:9000?streamid=c_1\"},"
            + "{\"name\":\"备份\",\"url\":\"rtmp://live.example/app/key\"}],"
            + "\"settings\":{\"bitrate_edit\":\"4500\",\"use_bitrate_table\":\"true\"}}";

    @Before
    public void installed() {
        AppDriver.launch();
        // Granted before every test, so the READ_PHONE_STATE request LaunchActivity makes (see
        // LaunchActivityTest) is already answered.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static Uri link(String json) {
        // Uri.encode escapes the braces, quotes, colons and non-ASCII names, so the whole JSON
        // survives as the single data query value.
        return Uri.parse("renridex://streamer.import?data=" + Uri.encode(json));
    }

    private static LaunchActivity launchWith(Uri uri) {
        // setup() runs create, start and resume, so any dialog raised for the VIEW intent is
        // already showing when this returns.
        return Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
    }

    @Test
    public void yesImportsTheListedAddressesAndSettings() throws Exception {
        LaunchActivity launch = launchWith(link(LINK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog body numbers connections from 1 as "n. name: url", then lists each setting as
        // "key = value".
        String body = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(body, body.contains("1. 主机位: srt://10.0.0.5:9000?streamid=c_1"));
        assertTrue(body, body.contains("2. 备份: rtmp://live.example/app/key"));
        assertTrue(body, body.contains("bitrate_edit = 4500") && body.contains("use_bitrate_table = true"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the click run before the box and preferences
        // are read.
        ShadowLooper.idleMainLooper();
        Connection first = ObjectBox.get().boxFor(Connection.class).get(1);
        assertEquals("srt://10.0.0.5:9000", first.url);
        assertEquals("c_1", first.streamid);
        assertEquals("主机位", first.name);
        assertTrue(first.active);
        assertEquals("rtmp://live.example/app/key", ObjectBox.get().boxFor(Connection.class).get(2).url);
        assertEquals("4500", prefs().getString("bitrate_edit", null));
        assertTrue(prefs().getBoolean("use_bitrate_table", false));

        // After the answer LaunchActivity starts MainActivity, and opening it shows a toast
        // counting the imports, here 2 addresses and 2 settings, followed by a blank line.
        Intent screen = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        AppDriver.open(screen);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导入 2 个直播地址和 2 项设置\n\n"));
    }

    @Test
    public void noImportsNothing() {
        launchWith(link(LINK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With the negative answer row 1 keeps the null url it was seeded with and bitrate_edit
        // keeps the first-run default 3000.
        assertNull(ObjectBox.get().boxFor(Connection.class).get(1).url);
        assertEquals("3000", prefs().getString("bitrate_edit", null));
    }

    @Test
    public void aMalformedLinkLaunchesWithoutADialog() {
        // A payload cut off mid-array makes parseDeepLink throw JSONException when called
        // directly; launched through the activity, text that is not JSON is absorbed instead, with
        // no dialog, no parsed settings and the normal start of MainActivity.
        assertThrows(JSONException.class, () -> DeepLink.getInstance().parseDeepLink(link("{\"connections\":[{\"name\":1}")));
        LaunchActivity launch = launchWith(link("not json"));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(DeepLink.getInstance().hasParsedSettings());
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }
}
