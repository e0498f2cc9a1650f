// Stand-in for the streaming engine library (libstream), which is not served: the audio settings
// that the app hands to a streamer builder.
package com.wmspanel.libstream;

public class AudioConfig {
    public int audioSource;
    public int sampleRate = 44100;
    public int channelCount = 1;
    public int bitRate;
}
