/*
 * Gets the TvuViewModel scoped to the activity, so the isTvuOn value posted here is seen by
 * everything else in that activity that uses the same model; the switch drives TVURouterManager
 * directly.
 */
package cn.renridex.streamer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.R;
import cn.renridex.streamer.viewmodels.TvuViewModel;

import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;

/**
 * The switch of the TVU bonding router: it starts and stops the router and posts the state.
 */
public class TvuFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvu, container, false);
        TvuViewModel tvuViewModel = new ViewModelProvider(requireActivity()).get(TvuViewModel.class);
        SwitchCompat tvuSwitch = view.findViewById(R.id.tvu_switch);
        // Set before the listener is attached, so this first value neither starts nor stops the
        // router.
        tvuSwitch.setChecked(TVURouterManager.isRunning);
        tvuSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                TVURouterManager.getTVURouterManager().startRouter();
            } else {
                TVURouterManager.getTVURouterManager().stopRouter();
            }
            // The posted value is read back from the router rather than taken from isChecked, so
            // the view model reports the router's own state.
            tvuViewModel.isTvuOn.setValue(TVURouterManager.isRunning);
        });
        return view;
    }
}
