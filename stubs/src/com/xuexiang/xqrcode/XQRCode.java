// Stand-in for the QR scanner library (XQRCode), a camera scanner that is not served: a scan opens
// ScanActivity, where the code's text is entered.
package com.xuexiang.xqrcode;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public final class XQRCode {
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_DATA = "result_data";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    private XQRCode() {
    }

    public static void startScan(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ScanActivity.class), requestCode);
    }

    public static void startScan(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), ScanActivity.class), requestCode);
    }
}
