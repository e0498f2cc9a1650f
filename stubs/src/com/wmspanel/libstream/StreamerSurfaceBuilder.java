// Stand-in for the streaming engine library (libstream), which is not served.
package com.wmspanel.libstream;

public class StreamerSurfaceBuilder extends StreamerBuilder {
    public StreamerSurface build() {
        return (context == null || listener == null) ? null : new StreamerSurface(this);
    }
}
