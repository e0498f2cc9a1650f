/*
 * Stores organisation info read from a scanned QR code and triggers a reload of the connection
 * list. It also offers a hidden route into the settings screen through taps on the version label.
 * The scan starts from the image button with request code 1 and returns through onActivityResult,
 * which passes successful results to handleScanResult. Only a success type with request code 1
 * writes "org_info" to shared preferences and calls initConnections. The settings screen is
 * started through an activity-result launcher, and a result code of 202 finishes the hosting
 * activity; while live streaming is on, the scan button is disabled and dimmed.
 */
package cn.renridex.streamer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.BuildConfig;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SocketUtils;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import com.blankj.utilcode.util.SPStaticUtils;
import com.xuexiang.xqrcode.XQRCode;

public class OrgCodeFragment extends Fragment {
    private AppCompatImageButton mBtnScan;
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;
    private ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;
    private SocketUtils socketUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_org_code, container, false);
        mBtnScan = view.findViewById(R.id.btn_scan);
        mBtnScan.setOnClickListener( v -> {
            System.out.println("LongClick");
            // Request code 1 is the one handleScanResult accepts; any other code is ignored there.
            XQRCode.startScan(this, 1);
        });

        // Registration has to happen before the fragment reaches STARTED, which holds here because
        // onCreateView runs earlier; registering later would throw.
        mSettingsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onSettingsActivityResult);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        connectionViewModel = new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);
        TextView version = view.findViewById(R.id.version);
        // The label reads "v_" followed by the build's version name.
        version.setText("v_" + BuildConfig.VERSION_NAME);
        version.setOnClickListener(v -> openSettings());
        subscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("扫码结果2：");
        System.out.println(data);
        System.out.println("requestCode:" + requestCode);
        System.out.println("resultCode:" + resultCode);
        // Cancelled or failed scans, meaning any code other than RESULT_OK, are dropped without
        // feedback.
        if (resultCode == Activity.RESULT_OK) {
            handleScanResult(requestCode, data);
        }
    }

    private void handleScanResult(int requestCode, Intent data) {
        // A null intent or null extras end the method with no effect.
        if (null != data) {
            Bundle bundle = data.getExtras();
            if (null == bundle) {
                return;
            }
            // Result type 1 carries the decoded text under "result_data", type 2 shows a failure
            // toast, and any other type is ignored.
            if (bundle.getInt("result_type") == 1) {
                if (1 == requestCode) {
                    String result = bundle.getString("result_data");
                    System.out.println("result::"+result);
                    // The decoded string is saved as it is, replacing any earlier value, before
                    // the connections reload.
                    SPStaticUtils.put("org_info", result);
                    connectionViewModel.initConnections(requireActivity());
                    return;
                }

            } else if (bundle.getInt("result_type") == 2) {
                Toast.makeText(requireActivity(), "解析二维码失败", Toast.LENGTH_LONG).show();

            }
        }


    }


    private void subscribe () {
        commonViewModel.isLiveOn.observe(getViewLifecycleOwner(), event->{
            mBtnScan.setEnabled(!event);
            // Half opacity marks the button as unavailable while live.
            mBtnScan.setAlpha((event ? 0.5f : 1.0f));
        });
    }

    /**
     * Tap state for openSettings: the count of quick consecutive taps and the time of the previous
     * tap in milliseconds.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    // opens the settings after ten quick clicks in a row
    private void openSettings() {
        // Trace: the first tap finds lastClickTime 0, so the gap is large and the count stays 0.
        // Each later tap within 1000 ms of the previous one adds one, so the eleventh quick tap
        // reaches 10 and launches settings. Every further quick tap launches it again, and a gap
        // of 1000 ms or more resets the count to 0.
        if (mSettingsActivityResultLauncher != null) {
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                clickCount++;
            } else {
                clickCount = 0;
            }
            System.out.println("clickCount:"+clickCount);
            if (clickCount >= 10) {
                mSettingsActivityResultLauncher.launch(new Intent(requireActivity(), SettingsActivity.class));
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    private void onSettingsActivityResult(final ActivityResult activityResult) {
        // Only result code 202 closes the activity; other returns from settings leave it open.
        if (activityResult.getResultCode() == 202) {
            requireActivity().finish();
        }
    }

}
