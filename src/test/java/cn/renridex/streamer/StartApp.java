package cn.renridex.streamer;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: starts the app under Robolectric (README: the start command) and prints what the
 * screen that LaunchActivity opens shows.
 */
@RunWith(AppTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = AppDriver.launch();
        System.out.println("LaunchActivity opened " + intent.getComponent().getShortClassName());
        Activity screen = AppDriver.open(intent).get();
        System.out.println("Screen texts: " + AppDriver.visibleTexts(screen.getWindow().getDecorView()));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
