package cn.renridex.streamer;

/**
 * The camera streaming screen chosen by the foreground service setting.
 */
public class StreamerServiceActivity extends MainActivity {
}
