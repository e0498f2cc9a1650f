// Stand-in for the QR scanner library's scan screen (XQRCode), which is not served: the code's
// text is typed instead of read by the camera. OK returns it; an empty text counts as unreadable.
package com.xuexiang.xqrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText text = new EditText(this);
        text.setHint("QR");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String result = text.getText().toString();
            Intent data = new Intent();
            if (result.isEmpty()) {
                data.putExtra(XQRCode.RESULT_TYPE, XQRCode.RESULT_FAILED);
            } else {
                data.putExtra(XQRCode.RESULT_TYPE, XQRCode.RESULT_SUCCESS);
                data.putExtra(XQRCode.RESULT_DATA, result);
            }
            setResult(RESULT_OK, data);
            finish();
        });
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
