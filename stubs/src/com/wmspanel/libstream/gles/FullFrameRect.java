// Stand-in for the streaming engine library's GL helpers (libstream), which are not served. Plain:
// it draws nothing; texture names are counted so that each is distinct.
package com.wmspanel.libstream.gles;

public class FullFrameRect {
    private static int lastTexture;

    public FullFrameRect(Texture2dProgram program) {
    }

    public int createTextureObject() {
        return ++lastTexture;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }
}
