// Stand-in for the streaming engine library (libstream), which is not served: the video settings
// that the app hands to a streamer builder.
package com.wmspanel.libstream;

import android.media.MediaCodecInfo;

public class VideoConfig {
    public String type = "video/avc";
    public Streamer.Size videoSize = new Streamer.Size(1280, 720);
    public int bitRate = 2000000;
    public float fps = 30;
    public int keyFrameInterval = 2;
    public MediaCodecInfo.CodecProfileLevel profileLevel;
    public int bitRateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
}
