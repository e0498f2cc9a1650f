// Stand-in for the streaming engine library (libstream), which is not served: an SRT output.
package com.wmspanel.libstream;

public class SrtConfig {
    public String host;
    public int port;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public int connectMode;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;
    public String streamid;
    public int retransmitAlgo;
}
