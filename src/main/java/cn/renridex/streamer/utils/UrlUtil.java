package cn.renridex.streamer.utils;

/**
 * Splits a stream address at "?streamid=": "srt://h:p?streamid=x" gives url "srt://h:p" and
 * streamid "x"; an address without it is kept whole with an empty streamid.
 */
public class UrlUtil {
    public final String url;
    public final String streamid;

    public UrlUtil(String address) {
        int index = address.indexOf("?streamid=");
        if (index < 0) {
            url = address;
            streamid = "";
        } else {
            url = address.substring(0, index);
            streamid = address.substring(index + "?streamid=".length());
        }
    }
}
