/*
 * Fills a drop-down with the names of stored connections whose stream id contains "c_". It keeps
 * the activity-wide camera number in CommonViewModel matched to the chosen entry. That number
 * counts from 1, while list positions count from 0. onViewCreated fetches the activity-scoped view
 * models, registers the observers and then builds the list; each later emission of the connection
 * list rebuilds the adapter and listener through initData. While live streaming is on, the
 * drop-down is disabled, so the camera number cannot change mid-stream.
 */
package cn.renridex.streamer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public class CameraNoSpinnerFragment extends Fragment {
    /**
     * Set by the first onItemSelected callback and never cleared, so within one fragment instance
     * only that first callback skips writing the camera number.
     */
    private boolean isSpinnerInitialized = false;
    private AppCompatSpinner spinner;
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;
    private ToastViewModel toastViewModel;

    private String type;
    public CameraNoSpinnerFragment() {

    }
    public CameraNoSpinnerFragment(String type) {
        this.type = type;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_no, container, false);
        // Kept in a field because initData and the live-state observer both reach the spinner
        // after the view is built.
        spinner = view.findViewById(R.id.camera_no_spinner);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toastViewModel = new ViewModelProvider(requireActivity()).get(ToastViewModel.class);
        commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        connectionViewModel = new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);
        subscribe();
        initData();
    }

    /**
     * Rebuilds the adapter from the store on every call and attaches a fresh listener, replacing
     * the previous one.
     */
    public void initData() {
        System.out.println("biaozhi 2");
        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        // Unboxing to int needs the camera number to hold a value already; a null value would
        // throw here.
        int cameraNo = commonViewModel.getCameraNo().getValue();
        commonViewModel.isTalkbackOn();
        ArrayList<Object> dataList = new ArrayList<>();
        // Reads the whole box each time, so the list reflects the store at this moment and in its
        // order; the nth matching connection sits at position n-1.
        List<Connection> data = connectionBox.getAll();
        // only camera streams are offered as camera numbers
        for(int i=0;i<data.size();i++) {
            System.out.println(data.get(i).name);
            // Connections with a null stream id are skipped rather than tested, so they never
            // appear in the list.
            if(data.get(i).streamid != null && data.get(i).streamid.contains("c_")) {
                dataList.add(data.get(i).name);
            }
        }
        ArrayAdapter adapter = new ArrayAdapter(
                requireActivity(), android.R.layout.simple_expandable_list_item_1, dataList);
        // The closed spinner shows a one-line item, and the open list uses the platform's spinner
        // drop-down row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        System.out.println("cameraNo:"+cameraNo+" "+dataList.size());
        // Spinner positions start at 0 and camera numbers at 1, so camera 3 selects position 2. An
        // unset number (0) or one larger than the list falls back to the first entry.
        if(cameraNo>0 && cameraNo<=dataList.size()) {
            spinner.setSelection(cameraNo-1);
        } else {
            spinner.setSelection(0);
        }
        // An unset camera number (0) becomes 1 when a camera is offered.
        if(cameraNo==0 && dataList.size()>0) {
            commonViewModel.setCameraNo(1);
        }
        // The selection is set before the listener is attached, yet the spinner still reports it
        // to this listener once it lays out; the flag absorbs that report.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                System.out.println("onItemSelected");
                // the first callback comes from the initial selection, not from the user
                if(isSpinnerInitialized) {
                    // Position i maps to camera i + 1, and this write reaches every observer of
                    // the camera number.
                    commonViewModel.setCameraNo(i + 1);
                } else {
                    isSpinnerInitialized = true;
                }
                System.out.println("cameraNo:"+commonViewModel.getCameraNo().getValue());
                System.out.println("onItemSelected."+i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
    }

    /**
     * Both observers are bound to the view lifecycle, so they stop when the view is destroyed and
     * are registered again with the next view.
     */
    private void subscribe () {
        // Every change to the connection list rebuilds the spinner items. The view is the owner,
        // so these observers go with it.
        connectionViewModel.connections.observe(getViewLifecycleOwner(), event ->{
            initData();
        });

        commonViewModel.isLiveOn.observe(getViewLifecycleOwner(), event -> {
            // Live on disables the spinner and live off enables it again.
            spinner.setEnabled(!event);
        });

    }
}
