package cn.renridex.streamer;

/**
 * Player of the talkback stream, held by the USB camera screen as a field; no member is used yet.
 */
public class AudioStreamPlayer {
}
