package cn.renridex.streamer.models;

/**
 * One address of the organisation's answer: its type (e.g. dtalkback), mode (e.g. request) and url.
 */
public class UrlModel {
    private String type;
    private String mode;
    private String url;

    public String getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return type + "/" + mode + " " + url;
    }
}
