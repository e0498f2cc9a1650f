package cn.renridex.streamer;

import android.content.Context;

import io.objectbox.BoxStore;

/**
 * Holds the app's one ObjectBox store, opened from MyObjectBox's model in the app's files folder.
 */
public class ObjectBox {
    private static BoxStore boxStore;

    public static void init(Context context) {
        // A store left open by an earlier Application instance in this process is closed first.
        if (boxStore != null) {
            boxStore.close();
        }
        boxStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).build();
    }

    public static BoxStore get() {
        return boxStore;
    }
}
