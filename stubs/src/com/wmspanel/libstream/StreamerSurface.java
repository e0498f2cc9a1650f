// Stand-in for the streaming engine library (libstream), which is not served: the streamer fed
// through an encoder input surface. Its surface is a plain one that nothing encodes.
package com.wmspanel.libstream;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class StreamerSurface extends Streamer {
    private final SurfaceTexture texture = new SurfaceTexture(0);
    private final Surface encoderSurface = new Surface(texture);

    StreamerSurface(StreamerBuilder builder) {
        super(builder);
    }

    public Surface getEncoderSurface() {
        return encoderSurface;
    }

    @Override
    public void release() {
        super.release();
        encoderSurface.release();
        texture.release();
    }
}
