// Stand-in for the streaming engine library (libstream), which is not served: what both builders
// take.
package com.wmspanel.libstream;

import android.content.Context;

public abstract class StreamerBuilder {
    Context context;
    Streamer.Listener listener;
    AudioConfig audioConfig = new AudioConfig();
    VideoConfig videoConfig = new VideoConfig();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Streamer.Listener listener) {
        this.listener = listener;
    }

    public void setAudioConfig(AudioConfig config) {
        audioConfig = config;
    }

    public void setVideoConfig(VideoConfig config) {
        videoConfig = config;
    }
}
