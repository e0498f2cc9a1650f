// Stand-in for the streaming engine library (libstream), which is not served: an RTMP/RTSP output.
package com.wmspanel.libstream;

public class ConnectionConfig {
    public String uri;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public int auth;
    public String username;
    public String password;
}
