package cn.renridex.streamer.fragment;

/**
 * The tally light of the USB camera screen, shown as on the camera screen.
 */
public class USBCameraTallyFragment extends CameraTallyFragment {
}
