/*
 * Starts a local MP4 recording through the streamer when the pref_mp4rec_key setting is on, and
 * afterwards passes finished files to the media scanner.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.wmspanel.libstream.Streamer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Local recording of the broadcast, when the pref_mp4rec_key setting asks for it.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean startRecord(Context context, Streamer streamer) {
        if (streamer == null || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_mp4rec_key", false)) {
            return false;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir returns null when shared storage is unavailable, and recordings then
        // go to internal storage.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Date, time and milliseconds in the name keep two starts within the same second from
        // sharing a file.
        String name = "MVI_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".mp4";
        return streamer.startRecord(new File(dir, name));
    }

    /**
     * Hands a finished recording file to the media scanner, so that galleries list it.
     */
    public static void onSaveFinished(Context context, Uri uri, Streamer.SAVE_METHOD method,
                                      MediaScannerConnection.OnScanCompletedListener listener) {
        // Only recordings saved as plain files are scanned; other save methods and a null uri are
        // skipped.
        if (uri != null && method == Streamer.SAVE_METHOD.FILE) {
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, listener);
        }
    }
}
