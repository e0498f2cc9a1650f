/*
 * Base fragment that links this camera to a tally socket and turns tally messages into one of
 * three states. It starts the shared SocketUtils instance and joins with each org code the view
 * model emits, then reloads the connection list. It reports each camera-number change to the
 * socket and feeds every tally JSON message to onTallyChange. That method calls tallyChange with
 * "preview", "program" or "error"; tallyChange is protected with an empty body, so any visible
 * effect comes from a subclass override, and mCameraNo and mTally are not assigned in this class.
 */
package cn.renridex.streamer.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.SocketUtils;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TallyFragment extends Fragment {
    /**
     * Not set in this class; while it is null, the camera number is only stored, not shown.
     */
    protected TextView mCameraNo;
    protected ConstraintLayout mTally;
    protected ConnectionViewModel connectionViewModel;
    protected CommonViewModel commonViewModel;

    private SocketUtils socketUtils;


    /**
     * Latest camera number from the view model, 0 until the first emission, and the value compared
     * with the program list.
     */
    protected int cameraNo = 0;

    protected boolean isPrg = false;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectionViewModel = new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);
        commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        // The socket is there before an observer can use it; the observers go with the view.
        initSocket();
        commonViewModel.getOrgCode().observe(getViewLifecycleOwner(), event -> {
            System.out.println("[socketUtils]getOrgCode "+(socketUtils==null));
            // Each emitted org code is passed to join before the connection list reloads.
            socketUtils.join(event);
            connectionViewModel.initConnections(requireActivity()); // 获取全部摄像头编号
        });
        System.out.println("commonViewModel.getCameraNo:"+commonViewModel.getCameraNo().getValue());

        commonViewModel.getCameraNo().observe(getViewLifecycleOwner(), event->{
            System.out.println("camera_no::"+event);
            System.out.println(mCameraNo);
            // The field is updated before the socket call, so changeCameraNo runs with the new
            // number in place.
            cameraNo = event;
            if(mCameraNo!=null) {
                mCameraNo.setText(event.toString());
            }
            System.out.println("[socketUtils]getCameraNo "+(socketUtils==null));
            socketUtils.changeCameraNo();   // 发送摄像头编号部署
        });

        commonViewModel.getTally().observe(getViewLifecycleOwner(), event->{
            System.out.println("onChanged");
            System.out.println(event);
            onTallyChange(event);
        });

    }

    @Override
    public void onStop() {
        System.out.println("TallyFragment.onStop");

        super.onStop();
    }

    /**
     * The null check is per fragment instance, so each new instance fetches the singleton again
     * and calls init and startSocket with its own activity and view model.
     */
    private void initSocket() {
        if(socketUtils==null) {
            socketUtils = SocketUtils.getInstance();
            socketUtils.init(requireActivity(), commonViewModel);
            socketUtils.startSocket();
        }

    }

    /**
     * Empty hook; status is "preview", "program" or "error".
     */
    protected void tallyChange(String status) {

    }

    private void onTallyChange(JSONObject json) {
        try {
            // A missing "cmd" throws JSONException, which is caught below and printed, leaving the
            // tally as it was.
            String cmd = (String)json.get("cmd");
            switch (cmd) {
                case "join":
                    System.out.println("join "+cameraNo);

                    tallyChange("preview");

                    break;
                case "switch":
                    System.out.println("switch "+cameraNo);
                    JSONObject data = (JSONObject)json.get("data");
                    System.out.println("2.switch "+cameraNo);
                    // Preview is sent before "prgs" is read, so a message without that array
                    // leaves the camera in preview.
                    tallyChange("preview");
                    System.out.println("3.switch "+cameraNo);
                    System.out.println("4.switch "+cameraNo);
                    // this camera is on air if its number is among the program cameras
                    JSONArray arr = data.getJSONArray("prgs");
                    for(int i=0;i<arr.length();i++){
                        System.out.println("prg "+arr.getInt(i)+" "+cameraNo);
                        if(arr.getInt(i)==cameraNo) {
                            tallyChange("program");
                            // Stopping at the first match means program is sent at most once per
                            // message.
                            break;
                        }
                    }
                    System.out.println("5.switch "+cameraNo);
                    break;
                case "error":

                    tallyChange("error");
                    break;
                // Unknown commands change nothing.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
