/*
 * Checks that while the router switch is on, the camera button shows the close-router tip and
 * starts nothing, and that once the switch is off it starts UsbCameraActivity. Each toggle must
 * also set TVURouterManager.isRunning and tvuViewModel.isTvuOn to match.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.SwitchCompat;

import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class TvuSwitchTest {
    @Test
    public void theRouterSwitchBlocksTheCameraButtonWhileOn() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.open(AppDriver.launch()).get();
        SwitchCompat router = activity.findViewById(R.id.tvu_switch);

        router.setChecked(true);
        assertTrue(TVURouterManager.isRunning);
        assertEquals(Boolean.TRUE, activity.tvuViewModel.isTvuOn.getValue());
        // Started activities are cleared so the null check below sees only what this click starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.binding.cameraButton.performClick();
        assertEquals(activity.getString(R.string.close_router_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        router.setChecked(false);
        assertFalse(TVURouterManager.isRunning);
        assertEquals(Boolean.FALSE, activity.tvuViewModel.isTvuOn.getValue());
        // With the router off, the same click must start UsbCameraActivity by class name.
        activity.binding.cameraButton.performClick();
        assertEquals(UsbCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
