/*
 * Builds the quick camera controls into a given container, backed by the default shared
 * preferences. Each cycling button keeps its own position, stores the new value, relabels itself
 * and then tells the listener. The check boxes take their first state from preferences and only
 * report changes; nothing here stores them. The flash button only forwards the click.
 */
package cn.renridex.streamer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

/**
 * The quick camera options: each option is a button that steps to the next value on a click,
 * stores it and reports it to the listener; grid and safe margins are check boxes; flash is a
 * button.
 */
public class QuickSettingsPopup {
    /**
     * The controls built here call flashClick, onCameraOptionChange and onOptionChange.
     */
    public interface CameraOptionsListener {
        void flashClick();

        void onZoom(float zoom);

        void onFocus(int policy, float aperture);

        void onCameraOptionChange(String key, String value);

        void onOptionChange(String key, boolean value);
    }

    /**
     * Each key is both the preference key and the key passed to the listener.
     */
    public final String exposureKey = "exposure_compensation";
    public final String colorTemperatureKey = "color_temperature";
    public final String focusKey = "focus_mode";
    public final String awbKey = "awb_mode";
    public final String antiFlickerKey = "antibanding_mode";
    public final String gridKey = "show_grid";
    public final String safeMarginsKey = "show_safe_margins";

    private final Context mContext;
    private final CameraOptionsListener mListener;
    private final SharedPreferences mPrefs;

    public QuickSettingsPopup(Context context, CameraOptionsListener listener) {
        mContext = context;
        mListener = listener;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Controls appear in the order they are added here. Each call adds a new set of views, so
     * calling fill twice on a container duplicates them.
     */
    public void fill(ViewGroup container) {
        addChoice(container, "对焦", focusKey, new String[]{"0", "1"}, new String[]{"自动", "无穷远"});
        addChoice(container, "白平衡", awbKey, new String[]{"0", "1", "2", "3", "4", "5", "6", "7"},
                new String[]{"自动", "白炽灯", "荧光灯", "暖荧光灯", "日光", "阴天", "黄昏", "阴影"});
        addChoice(container, "色温", colorTemperatureKey, new String[]{"2800", "4000", "5000", "6500", "7500"},
                new String[]{"2800K", "4000K", "5000K", "6500K", "7500K"});
        addChoice(container, "防闪烁", antiFlickerKey, new String[]{"0", "1", "2", "3"},
                new String[]{"关", "50Hz", "60Hz", "自动"});
        addChoice(container, "曝光", exposureKey, new String[]{"-2", "-1", "0", "1", "2"},
                new String[]{"-2", "-1", "0", "+1", "+2"});
        addCheck(container, "网格", gridKey);
        addCheck(container, "安全框", safeMarginsKey);
        Button flash = new Button(mContext);
        flash.setText("闪光灯");
        flash.setOnClickListener(v -> mListener.flashClick());
        container.addView(flash);
    }

    private void addChoice(ViewGroup container, String title, String key, String[] values, String[] labels) {
        Button button = new Button(mContext);
        // A one-element array lets the click lambda change the position. A missing preference
        // falls back to values[0], and a stored value not in the list gives indexOf -1, which max
        // turns into 0.
        int[] index = {Math.max(0, Arrays.asList(values).indexOf(mPrefs.getString(key, values[0])))};
        button.setText(title + "：" + labels[index[0]]);
        button.setOnClickListener(v -> {
            // Wraps at the end; for example, exposure at "2" (index 4) goes to (4+1)%5 = 0, which
            // is "-2".
            index[0] = (index[0] + 1) % values.length;
            // apply updates the in-memory preferences at once, so a listener that reads them sees
            // the new value.
            mPrefs.edit().putString(key, values[index[0]]).apply();
            button.setText(title + "：" + labels[index[0]]);
            mListener.onCameraOptionChange(key, values[index[0]]);
        });
        container.addView(button);
    }

    private void addCheck(ViewGroup container, String title, String key) {
        CheckBox check = new CheckBox(mContext);
        check.setText(title);
        check.setTextColor(Color.WHITE);
        check.setChecked(mPrefs.getBoolean(key, false));
        // This also fires when the state is set in code, not only on a tap.
        check.setOnCheckedChangeListener((view, checked) -> mListener.onOptionChange(key, checked));
        container.addView(check);
    }
}
