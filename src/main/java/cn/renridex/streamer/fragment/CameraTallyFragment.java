/*
 * Inflates the tally layout and, on each status change, colours the tally view and sets the state
 * text to match.
 */
package cn.renridex.streamer.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.renridex.streamer.R;

/**
 * The tally light of this camera: its number, and preview (green), program (red) or error (grey)
 * as colour and word.
 */
public class CameraTallyFragment extends TallyFragment {
    private TextView mState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tally, container, false);
        mTally = view.findViewById(R.id.tally);
        mCameraNo = view.findViewById(R.id.tally_camera_no);
        mState = view.findViewById(R.id.tally_state);
        return view;
    }

    @Override
    protected void tallyChange(String status) {
        // Only "program" and "preview" have their own look; any other status, including unknown
        // words, is shown as an error in dark grey.
        switch (status) {
            case "program":
                show(Color.RED, R.string.tally_program);
                break;
            case "preview":
                show(Color.rgb(0x2E, 0x7D, 0x32), R.string.tally_preview);
                break;
            default:
                show(Color.DKGRAY, R.string.tally_error);
                break;
        }
    }

    private void show(int color, int word) {
        // Background and text are set together here, so the colour and the word always agree.
        mTally.setBackgroundColor(color);
        mState.setText(word);
    }
}
