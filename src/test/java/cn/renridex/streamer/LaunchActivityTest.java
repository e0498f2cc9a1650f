/*
 * Checks LaunchActivity's start-up work through the default preferences and ObjectBox: first-run
 * defaults and seed rows written only once, a legacy key migrated, and the choice of which
 * activity to start from boolean preference flags. The last test feeds a denied phone-state
 * permission back by hand and checks the retry dialog. The started screen is read from the Intent
 * that AppDriver.launch returns.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class LaunchActivityTest {
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
    }

    @Test
    public void firstRunWritesDefaultsAndSeedsRowsAndOverlaysOnce() {
        AppDriver.launch();
        // After the first launch is_first_run reads false and the defaults are in place:
        // bitrate_edit as the string 3000 and latency as the int 2000.
        assertFalse(prefs().getBoolean("is_first_run", true));
        assertEquals("3000", prefs().getString("bitrate_edit", null));
        assertEquals(2000, prefs().getInt("latency", 0));
        // commit() writes synchronously, so the second launch sees 4500; had the defaults been
        // written again it would read 3000.
        prefs().edit().putString("bitrate_edit", "4500").commit();

        AppDriver.launch();
        assertEquals("4500", prefs().getString("bitrate_edit", null));
        // Three rows of each kind after two launches shows the seed rows were inserted only on the
        // first one.
        assertEquals(3, ObjectBox.get().boxFor(Connection.class).count());
        assertEquals(3, ObjectBox.get().boxFor(ImageLayerConfig.class).count());
    }

    @Test
    public void oldVerticalVideoKeyBecomesPortrait() {
        // With is_first_run already false no defaults are written, so only the migration acts:
        // vertical_video true turns into video_orientation "1" and the old key is removed.
        prefs().edit().putBoolean("is_first_run", false).putBoolean("vertical_video", true).commit();
        AppDriver.launch();
        assertEquals("1", prefs().getString("video_orientation", null));
        assertFalse(prefs().contains("vertical_video"));
    }

    @Test
    public void eachPreferenceOpensItsScreen() {
        assertEquals(MainActivity.class.getName(), AppDriver.launch().getComponent().getClassName());
        // Each pair is a flag set to true and the activity then expected; flags are never cleared
        // between cases, so later cases also show precedence, foreground service beating horizon
        // and usb_camera beating both.
        String[][] cases = {
                {"pref_horizon_key", MainActivityHorizon.class.getName()},
                {"pref_foreground_service", StreamerServiceActivity.class.getName()},
                {"usb_camera", UsbCameraActivity.class.getName()},
        };
        for (String[] c : cases) {
            prefs().edit().putBoolean(c[0], true).commit();
            assertEquals(c[1], AppDriver.launch().getComponent().getClassName());
        }
    }

    @Test
    public void denialShowsRetryDialogAndRetryAsksAgain() {
        shadowOf(AppDriver.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The denial is delivered by hand with the request code Robolectric recorded, since no
        // system prompt is answered here.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.permissions_try_again),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing retry issues a new permission request carrying the same request code.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
