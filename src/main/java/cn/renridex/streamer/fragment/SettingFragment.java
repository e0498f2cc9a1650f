/*
 * Besides saving, each latency click writes the chosen value into every stored connection whose
 * name lacks the talkback marker. The connection-list observer refreshes the latency label from
 * the saved preference. Labels are set from stored values when the view is inflated. The click
 * handlers read the stored value again before choosing the next one, so the cycle follows what is
 * saved rather than the fields. The view models are fetched in onViewCreated, after the handlers
 * are attached, and the handlers use them only once a click arrives; while live streaming is on,
 * the latency, resolution, bitrate mode and bitrate buttons are disabled, and each view creation
 * starts an update check.
 */
package cn.renridex.streamer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.upgrade.custom.CustomUpdatePrompter;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import com.blankj.utilcode.util.SPStaticUtils;
import com.xuexiang.xupdate.XUpdate;

import io.objectbox.Box;

import java.util.List;

/**
 * Quick-setting buttons for latency, resolution, bitrate mode and bitrate. Each click moves to the
 * next value and saves it through SPStaticUtils. Resolution, bitrate mode and bitrate are also
 * posted to CommonViewModel.
 */
public class SettingFragment extends Fragment {
    private AppCompatImageButton mSettings;
    private AppCompatTextView mLatency;
    private AppCompatTextView mFps;
    private AppCompatTextView mResolution;
    private AppCompatTextView mVideoBitrateMode;
    private AppCompatTextView mVideoBitrate;
    private List<Connection> connectionList;
    /**
     * Latency in milliseconds, replaced from preferences when the view is inflated and again by
     * each click.
     */
    private int latency = 5000;
    /**
     * The frame rate is only shown; nothing here changes or saves it.
     */
    private String fps = "30";
    /**
     * Resolution code: "1" is 1080P, "2" is 720P and "3" is 540P.
     */
    private String video_size_list = "1";
    /**
     * Bitrate-mode code: only "1" is shown as VBR, and anything else is shown as CBR.
     */
    private String video_bitrate_mode = "1";
    /**
     * When set, the bitrate label shows the automatic choice whatever bitrate is stored.
     */
    private boolean use_bitrate_table = false;
    /**
     * Stored bitrate string, one of "1500", "3000", "4500" or "6000", labelled automatic, 3M, 4.5M
     * and 6M.
     */
    private String video_bitrate ="1";

    private int new_latency = 5000;
    /**
     * Each of these holds the value chosen by the latest click, which is what gets saved and
     * posted; they start empty.
     */
    private String new_video_size_list = "";
    private String new_video_bitrate_mode = "";
    private String new_video_bitrate = "";

    private final String KEY_LATENCY = "latency" ;
    private final String KEY_VIDEO_SIZE_LIST = "video_size_list" ;
    private final String KEY_VIDEO_BITRATE_MODE = "video_bitrate_mode" ;
    private final String KEY_USE_BITRATE_TABLE = "use_bitrate_table" ;
    private final String KEY_VIDEO_BITRATE = "bitrate_edit" ;
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;
    private Box<Connection> connectionBox;
    public SettingFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The box is opened on attach so the latency handler can write connections back.
        connectionBox = ObjectBox.get().boxFor(Connection.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        mLatency = view.findViewById(R.id.latency);
        // Only 500, 5000 and 45000 get labels here; any other stored value leaves the layout's own
        // text.
        latency = SPStaticUtils.getInt(KEY_LATENCY);
        if(latency==500) {
            mLatency.setText("0.5S");
            mLatency.setTextSize(12.0f);
        } else if(latency==5000) {
            mLatency.setText("5s");
            mLatency.setTextSize(15.0f);
        } else if(latency==45000) {
            mLatency.setText("45s");
            mLatency.setTextSize(15.0f);
        }

        mLatency.setOnClickListener(v-> {
            // A click moves 45000 to 500, 500 to 5000 and any other value (5000, or the 2000 of a
            // fresh install, shown as 5s) to 45000, then applies the result to the connections.
            if(latency!=45000 && latency!=500) {
                latency = 45000;
                mLatency.setText("45s");
                mLatency.setTextSize(15.0f);
            } else if(latency==45000) {
                latency = 500;
                mLatency.setText("0.5S");
                mLatency.setTextSize(12.0f);
            } else {
                latency = 5000;
                mLatency.setText("5s");
                mLatency.setTextSize(15.0f);
            }

            // talkback connections keep their own latency
            connectionList = connectionBox.getAll();
            for (Connection connection: connectionList) {
                if(!connection.name.contains("(对讲)")) {
                    connection.latency = latency;
                    // put writes each changed connection back into the store, one call per
                    // connection.
                    connectionBox.put(connection);
                }
            }
            // The preference is saved after the connections, and it is what the inflation code and
            // the observer read later.
            SPStaticUtils.put(KEY_LATENCY, latency);

        });

        mFps = view.findViewById(R.id.fps);
        mFps.setText(fps);


        mResolution = view.findViewById(R.id.resolution);
        // A missing preference reads as "1", so a fresh install shows 1080P.
        video_size_list = SPStaticUtils.getString(KEY_VIDEO_SIZE_LIST, "1");
        if(video_size_list.equals("1")) {
            mResolution.setText("1080P");
        } else if(video_size_list.equals("2")) {
            mResolution.setText("720P");
        } else if (video_size_list.equals("3")) {
            mResolution.setText("540P");
        }

        mResolution.setOnClickListener( v->{
            // Example: stored "2" shows 540P and saves "3"; stored "3" wraps to 1080P and saves
            // "1".
            video_size_list = SPStaticUtils.getString(KEY_VIDEO_SIZE_LIST, "1");
            if(video_size_list.equals("1")) {
                mResolution.setText("720P");
                new_video_size_list = "2";
            } else if(video_size_list.equals("2")) {
                mResolution.setText("540P");
                new_video_size_list = "3";
            } else if (video_size_list.equals("3") ) {
                mResolution.setText("1080P");
                new_video_size_list = "1";
            }
            // No stored value reads as "1". If the stored value is none of the three,
            // new_video_size_list keeps its previous value, and that value is still saved and posted.
            SPStaticUtils.put(KEY_VIDEO_SIZE_LIST, new_video_size_list);
            // postValue hands the new code to the main thread, so observers see it after this
            // handler returns.
            commonViewModel.videoSizeList.postValue(new_video_size_list);
        });

        mVideoBitrateMode = view.findViewById(R.id.video_bitrate_mode);
        video_bitrate_mode = SPStaticUtils.getString(KEY_VIDEO_BITRATE_MODE);
        if(video_bitrate_mode.equals("1")) {
            mVideoBitrateMode.setText("VBR");
        } else {
            mVideoBitrateMode.setText("CBR");
        }
        mVideoBitrateMode.setOnClickListener( v-> {
            // Toggle: stored "1" becomes "2" (CBR), and any other stored value becomes "1" (VBR).
            video_bitrate_mode = SPStaticUtils.getString(KEY_VIDEO_BITRATE_MODE);
            System.out.println("mVideoBitrateMode:"+video_bitrate_mode);
            if(video_bitrate_mode.equals("1")) {
                System.out.println("11");
                mVideoBitrateMode.setText("CBR");
                new_video_bitrate_mode = "2";
            } else {
                System.out.println("22");
                System.out.println(video_bitrate_mode.equals("2"));
                mVideoBitrateMode.setText("VBR");
                new_video_bitrate_mode = "1";
            }
            System.out.println("new_video_bitrate_mode:"+new_video_bitrate_mode);
            SPStaticUtils.put(KEY_VIDEO_BITRATE_MODE, new_video_bitrate_mode);
            commonViewModel.videoBitrateMode.postValue(new_video_bitrate_mode);
        });

        mVideoBitrate = view.findViewById(R.id.video_bitrate);
        use_bitrate_table = SPStaticUtils.getBoolean(KEY_USE_BITRATE_TABLE);
        video_bitrate = SPStaticUtils.getString(KEY_VIDEO_BITRATE);
        System.out.println("1.use_bitrate_table:"+use_bitrate_table);
        System.out.println("1.video_bitrate:"+video_bitrate);
        // The table flag wins over the stored bitrate. With the flag off, 1500 is also shown as
        // automatic, and values outside the four leave the layout text.
        if(use_bitrate_table) {
            System.out.println("2.use_bitrate_table:"+use_bitrate_table);
            mVideoBitrate.setText("自动");
        } else {
            System.out.println("3.use_bitrate_table:"+use_bitrate_table);
            if(video_bitrate.equals("1500")) {
                mVideoBitrate.setText("自动");
            } else if(video_bitrate.equals("3000")) {
                mVideoBitrate.setText("3M");
            } else if(video_bitrate.equals("4500")) {
                mVideoBitrate.setText("4.5M");
            } else if(video_bitrate.equals("6000")) {
                mVideoBitrate.setText("6M");
            }
        }
        mVideoBitrate.setOnClickListener( v->{
            // Trace: with the table flag on, a click turns it off and saves "3000" (3M). Otherwise
            // the bitrate steps 1500 to 3000 to 4500 to 6000 and wraps back to 1500 (automatic); a
            // value outside these four writes nothing.
            use_bitrate_table = SPStaticUtils.getBoolean(KEY_USE_BITRATE_TABLE);
            video_bitrate = SPStaticUtils.getString(KEY_VIDEO_BITRATE);
            System.out.println("use_bitrate_table:"+use_bitrate_table);
            System.out.println(use_bitrate_table);
            System.out.println("video_bitrate:"+video_bitrate);
            if(use_bitrate_table) {
                mVideoBitrate.setText("3M");
                SPStaticUtils.put(KEY_USE_BITRATE_TABLE, false);
                SPStaticUtils.put(KEY_VIDEO_BITRATE, "3000");

            } else if(video_bitrate.equals("1500")) {
                mVideoBitrate.setText("3M");
                SPStaticUtils.put(KEY_VIDEO_BITRATE, "3000");
            } else if(video_bitrate.equals("3000")) {
                mVideoBitrate.setText("4.5M");
                SPStaticUtils.put(KEY_VIDEO_BITRATE, "4500");
            } else if(video_bitrate.equals("4500")) {
                mVideoBitrate.setText("6M");
                SPStaticUtils.put(KEY_VIDEO_BITRATE, "6000");
            } else if(video_bitrate.equals("6000")) {
                mVideoBitrate.setText("自动");
                SPStaticUtils.put(KEY_VIDEO_BITRATE, "1500");
            }
            // Reading back from preferences makes the posted value exactly what was saved, or the
            // unchanged stored value when nothing was written.
            new_video_bitrate = SPStaticUtils.getString(KEY_VIDEO_BITRATE);
            commonViewModel.videoBitrate.postValue(new_video_bitrate);
        });

        mSettings = view.findViewById(R.id.btn_settings);
        mSettings.setOnClickListener(v->{
            // Opens settings without waiting for a result.
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        connectionViewModel = new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);
        subscribeViewModel();
        // Runs on every view creation, so recreating the view starts another update check.
        checkUpgrade();
    }


    private void subscribeViewModel () {
        commonViewModel.isLiveOn.observe(getViewLifecycleOwner(), event->{
            System.out.println("wwwwwwwwwwwq "+event);
            // The fps label and the settings button keep their state while live.
            mLatency.setEnabled(!event);
            mResolution.setEnabled(!event);
            mVideoBitrateMode.setEnabled(!event);
            mVideoBitrate.setEnabled(!event);
        });

        connectionViewModel.connections.observe(getViewLifecycleOwner(), event->{
            // The latency label is refreshed only when there is at least one connection; an empty
            // list leaves it untouched.
            connectionList = event.getAll();
            if(connectionList.size()>0) {
                latency = SPStaticUtils.getInt(KEY_LATENCY);
                Connection connection = connectionList.get(0);
                System.out.println("latency:"+connection.latency);
                // This set differs from the one used at inflation: 3000, 5000, 45000 and 1500 get
                // labels here, and any other value, 500 included, keeps the current text.
                if(latency==3000) {
                    mLatency.setText("3s");
                    mLatency.setTextSize(15.0f);
                } else if(latency==5000) {
                    mLatency.setText("5s");
                    mLatency.setTextSize(15.0f);
                } else if(latency==45000) {
                    mLatency.setText("45s");
                    mLatency.setTextSize(15.0f);
                }else if(latency==1500) {
                    mLatency.setText("1.5s");
                    mLatency.setTextSize(15.0f);
                }
            }

        });
    }

    /**
     * Builds an XUpdate request for the fixed update address and runs it, with
     * CustomUpdatePrompter shown for any update found.
     */
    public void checkUpgrade() {
        XUpdate.newBuild(requireActivity())
                .updateUrl("https://updates.streamer-app.example/app/update.single_broadcaster/android")
                // 使用自定义默认提示界面及自定义升级提示界面
                .updatePrompter(new CustomUpdatePrompter())
                .update();
    }

}
