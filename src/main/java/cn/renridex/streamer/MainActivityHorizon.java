package cn.renridex.streamer;

/**
 * The camera streaming screen chosen by the horizon setting.
 */
public class MainActivityHorizon extends MainActivity {
}
