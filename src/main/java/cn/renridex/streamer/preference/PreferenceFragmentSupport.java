/*
 * Builds the help and support preference screen from an XML resource and wires its five entries to
 * actions. Two entries open links and one sends camera diagnostics. One asks for confirmation,
 * then wipes all default shared preferences and quits the app. The last shows an about dialog with
 * the build version. Each dialog is built here and handed to showDialog from the base fragment.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.BuildConfig;
import cn.renridex.streamer.R;

public final class PreferenceFragmentSupport extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_support, rootKey);

        final Preference docs = findPreference(getString(R.string.docs_key));
        final Preference faq = findPreference(getString(R.string.faq_key));
        final Preference sendDiagnostics = findPreference(getString(R.string.send_diagnostics_key));
        final Preference resetAppSettings = findPreference(getString(R.string.reset_app_settings_key));
        final Preference aboutUs = findPreference(getString(R.string.about_us_key));

        // If any of the five preferences is absent from the inflated XML, none of the listeners
        // below are attached, not just the missing one's.
        if (docs == null || faq == null || sendDiagnostics == null || resetAppSettings == null || aboutUs == null) {
            return;
        }

        docs.setOnPreferenceClickListener((pref) -> {
            openLink(R.string.docs_link);
            // Returning true marks the click as handled, so the preference's default click
            // handling does not run; the same holds for every listener here.
            return true;
        });
        faq.setOnPreferenceClickListener((pref) -> {
            openLink(R.string.faq_link);
            return true;
        });
        sendDiagnostics.setOnPreferenceClickListener((pref) -> {
            sendCameraInfo();
            return true;
        });
        resetAppSettings.setOnPreferenceClickListener((pref) -> {
            final Context ctx = getCtx();
            showDialog(new AlertDialog.Builder(ctx)
                    .setTitle(R.string.reset_app_settings)
                    .setMessage(R.string.reset_app_settings_info)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // commit() writes synchronously, so the cleared settings reach storage
                        // before quitApp runs.
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
                        quitApp();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true));
            return true;
        });
        aboutUs.setOnPreferenceClickListener((pref) -> {
            showAboutDialog();
            return true;
        });
    }

    private void showAboutDialog() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog supplies the container through setView.
        final View view = inflater.inflate(R.layout.about_us, null);

        final TextView version = view.findViewById(R.id.version);
        // Version name and version code are passed as the two format arguments of the version
        // string resource.
        version.setText(getString(R.string.version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        final TextView releaseNotes = view.findViewById(R.id.promo);
        // LinkMovementMethod makes link spans in the promo text respond to taps; without it they
        // are drawn but do nothing when touched.
        releaseNotes.setMovementMethod(LinkMovementMethod.getInstance());

        showDialog(new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true));
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_help_and_support;
    }
}
