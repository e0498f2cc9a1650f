package cn.renridex.streamer;

/**
 * Talkback voice control, held by the USB camera screen as a field; no member is used yet.
 */
public class VoiceControl {
}
