package cn.renridex.streamer;

/**
 * Held by the streaming screens as a field; no member of it is used yet.
 */
public class CommonActivity {
}
