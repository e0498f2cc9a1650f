/*
 * Covers the hidden route into SettingsActivity and some of its preferences. tap() advances the
 * Robolectric clock 100 ms per click so taps count as quick, and the eleventh tap on the version
 * label starts SettingsActivity for a result. click() finds a preference by its key resource in
 * the first fragment, clicks it, then idles the looper so dialogs and started intents can be read.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.preference.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class SettingsScreenTest {
    private static void tap(TextView label, int times) {
        for (int i = 0; i < times; i++) {
            label.performClick();
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }

    private static SettingsActivity openSettings(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static void click(SettingsActivity settings, int key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference(settings.getString(key)).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void elevenQuickTapsOpenSettingsAndResetClosesThemAndTheScreen() throws Exception {
        MainActivity main = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        TextView version = main.findViewById(R.id.version);
        shadowOf(main).clearNextStartedActivities();
        // Ten taps 100 ms apart start nothing; the eleventh opens settings.
        tap(version, 10);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        tap(version, 1);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());

        SettingsActivity settings = openSettings(opened.intent);
        assertEquals(settings.getString(R.string.pref_fragment_header_help_and_support), settings.getTitle().toString());
        // Confirming the reset removes the preferences, is_first_run included, and finishes
        // settings with result code 202; fed back to MainActivity that code finishes it too.
        click(settings, R.string.reset_app_settings_key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("is_first_run"));
        assertTrue(settings.isFinishing());
        assertEquals(202, shadowOf(settings).getResultCode());

        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void diagnosticsLinksAndAbout() {
        CameraManager cameras = (CameraManager) AppDriver.app().getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is registered so the diagnostics text can start with "camera 0:".
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AppDriver.launch();
        SettingsActivity settings = openSettings(new Intent(AppDriver.app(), SettingsActivity.class));

        click(settings, R.string.send_diagnostics_key);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // Diagnostics go out through a chooser, and the ACTION_SEND intent itself is carried in
        // its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("camera 0:"));

        click(settings, R.string.faq_key);
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The FAQ preference opens the faq_link string with a VIEW intent.
        assertEquals(settings.getString(R.string.faq_link), link.getDataString());

        click(settings, R.string.about_us_key);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.version);
        // The about dialog shows the version name followed by the version code 120 in brackets.
        assertEquals("版本 2.1.2（120）", version.getText().toString());
    }
}
