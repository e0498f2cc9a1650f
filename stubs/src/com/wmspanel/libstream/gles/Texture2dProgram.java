// Stand-in for the streaming engine library's GL helpers (libstream), which are not served. Plain:
// no shader is compiled.
package com.wmspanel.libstream.gles;

public class Texture2dProgram {
    public enum ProgramType {TEXTURE_2D, TEXTURE_EXT}

    public Texture2dProgram(ProgramType programType) {
    }
}
