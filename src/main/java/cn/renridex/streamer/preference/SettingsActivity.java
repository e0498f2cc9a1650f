/*
 * Shows the preference fragment as the screen's whole content, with the screen titled from that
 * fragment.
 */
package cn.renridex.streamer.preference;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen: help and support.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceFragmentSupport fragment = new PreferenceFragmentSupport();
        setTitle(fragment.getTitleRes());
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the fragment it already had.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
