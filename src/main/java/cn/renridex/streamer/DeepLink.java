/*
 * Imports a settings link in steps that may run at different times, keeping the result in one
 * shared instance. isDeepLinkUrl checks the link and parseDeepLink checks the JSON and stores it.
 * getImportConfirmationBody builds HTML for confirming the import. importSettings writes the
 * connections to the stored address rows and the settings to the default preferences, and
 * getImportResultBody reports the counts. reset clears everything before another link is used.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.utils.UrlUtil;

import io.objectbox.Box;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Settings import by deep link: scheme://host?data=JSON, with scheme and host from the string
 * resources and JSON {"connections":[{"name":…,"url":…}, …], "settings":{"key":"value", …}}. The
 * n-th connection fills the n-th stream address row; a setting is imported under a key that the
 * preferences already hold (those initConfig writes), with that key's type.
 */
public final class DeepLink {
    private static final DeepLink INSTANCE = new DeepLink();
    /**
     * At most this many link entries are shown or imported; entries after the third are ignored.
     */
    private static final int ROWS = 3;

    private JSONObject mParsed;
    /**
     * Stays -1 until importSettings runs; after that, 0 means it ran but filled no row.
     */
    private int mImportedConnections = -1;
    private int mImportedSettings;

    public static DeepLink getInstance() {
        return INSTANCE;
    }

    public void reset() {
        mParsed = null;
        mImportedConnections = -1;
        mImportedSettings = 0;
    }

    public boolean isDeepLinkUrl(Context context, Uri uri) {
        return uri != null
                && context.getString(R.string.deep_link_scheme).equals(uri.getScheme())
                && context.getString(R.string.deep_link_host).equals(uri.getHost());
    }

    public void parseDeepLink(Uri uri) throws JSONException {
        // The query value comes back decoded; a link without it throws JSONException, the same
        // kind of failure as bad JSON.
        String data = uri.getQueryParameter("data");
        if (data == null) {
            throw new JSONException("no data");
        }
        JSONObject json = new JSONObject(data);
        JSONObject parsed = new JSONObject();
        // A missing or non-array connections value becomes an empty array, and settings likewise
        // an empty object, so later code never checks for null.
        parsed.put("connections", json.optJSONArray("connections") == null ? new JSONArray() : json.getJSONArray("connections"));
        parsed.put("settings", json.optJSONObject("settings") == null ? new JSONObject() : json.getJSONObject("settings"));
        // Each url is read only as a check: an entry that isn't an object, or that has no url,
        // throws, and the whole link is rejected.
        for (int i = 0; i < parsed.getJSONArray("connections").length(); i++) {
            parsed.getJSONArray("connections").getJSONObject(i).getString("url");
        }
        // Stored only after every check has passed, so a failed parse leaves the previous result
        // in place.
        mParsed = parsed;
    }

    public boolean hasParsedSettings() {
        // A link with neither connections nor settings counts as having nothing to import.
        return mParsed != null && (connections().length() > 0 || settings().length() > 0);
    }

    private JSONArray connections() {
        return mParsed.optJSONArray("connections");
    }

    private JSONObject settings() {
        return mParsed.optJSONObject("settings");
    }

    /**
     * The settings that the preferences hold a key for, as key → stored value.
     */
    private Map<String, ?> known(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getAll();
    }

    public String getImportConfirmationBody(Context context) {
        if (!hasParsedSettings()) {
            return null;
        }
        StringBuilder html = new StringBuilder();
        JSONArray connections = connections();
        // Only the entries that importSettings may fill are listed.
        int rows = Math.min(ROWS, connections.length());
        if (rows > 0) {
            html.append("<b>直播地址</b><br>");
            for (int i = 0; i < rows; i++) {
                JSONObject connection = connections.optJSONObject(i);
                // Names and addresses come from the link and are escaped, because the body is
                // shown as HTML.
                html.append(i + 1).append(". ").append(TextUtils.htmlEncode(connection.optString("name")))
                        .append(": ").append(TextUtils.htmlEncode(connection.optString("url"))).append("<br>");
            }
        }
        Map<String, ?> known = known(context);
        StringBuilder settings = new StringBuilder();
        JSONObject values = settings();
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys that have no stored preference are left off the list, since importSettings
            // can't type them.
            if (known.containsKey(key)) {
                settings.append(TextUtils.htmlEncode(key)).append(" = ")
                        .append(TextUtils.htmlEncode(values.optString(key))).append("<br>");
            }
        }
        if (settings.length() > 0) {
            html.append("<b>设置</b><br>").append(settings);
        }
        return html.toString();
    }

    public void importSettings(Context context) {
        if (!hasParsedSettings()) {
            return;
        }
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        // The first three rows by id are the address rows. The import only fills rows that already
        // exist and never creates one, so with two stored rows a third link entry is dropped.
        List<Connection> rows = box.query().order(Connection_.id).build().find(0, ROWS);
        JSONArray connections = connections();
        mImportedConnections = 0;
        for (int i = 0; i < Math.min(rows.size(), connections.length()); i++) {
            JSONObject item = connections.optJSONObject(i);
            Connection connection = rows.get(i);
            String address = item.optString("url");
            // as the rows store it: an srt address keeps its stream id apart and needs one
            if (SettingsUtils.UriResult.isSrt(Uri.parse(address).getScheme())) {
                UrlUtil split = new UrlUtil(address);
                // An srt address without a stream id is skipped, leaves its row as it was, and is
                // not counted.
                if (split.streamid.isEmpty()) {
                    continue;
                }
                connection.url = split.url;
                connection.streamid = split.streamid;
            } else {
                connection.url = address;
            }
            // The address is kept exactly as given in the link, next to its split form.
            connection.originalUri = address;
            // An empty or missing name keeps the row's current name.
            if (!item.optString("name").isEmpty()) {
                connection.name = item.optString("name");
            }
            // Every filled row is switched on.
            connection.active = true;
            box.put(connection);
            mImportedConnections++;
        }

        Map<String, ?> known = known(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        JSONObject values = settings();
        mImportedSettings = 0;
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The type of the stored value picks the put method. For example, a stored Integer
            // with "720" becomes putInt 720, while "abc" throws NumberFormatException and is not
            // counted.
            Object current = known.get(key);
            String value = values.optString(key);
            try {
                if (current instanceof Boolean) {
                    // parseBoolean never throws: any text other than "true" (ignoring case) is
                    // stored as false.
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if (current instanceof Integer) {
                    editor.putInt(key, Integer.parseInt(value));
                } else if (current instanceof String) {
                    editor.putString(key, value);
                } else {
                    // Keys that aren't stored, or that are held as another type such as long or
                    // float, are skipped and not counted.
                    continue;
                }
                mImportedSettings++;
            } catch (NumberFormatException e) {
                // a value that doesn't fit the key's type is left out
            }
        }
        // commit writes synchronously, so the preferences hold the new values once importSettings
        // returns.
        editor.commit();
    }

    public boolean hasImportedSettings() {
        return mImportedConnections >= 0;
    }

    public String getImportResultBody(Context context, boolean html) {
        if (!hasImportedSettings()) {
            return null;
        }
        // For example, 2 rows and 5 settings give "已导入 2 个直播地址和 5 项设置".
        String text = "已导入 " + mImportedConnections + " 个直播地址和 " + mImportedSettings + " 项设置";
        return html ? "<b>" + text + "</b>" : text;
    }
}
