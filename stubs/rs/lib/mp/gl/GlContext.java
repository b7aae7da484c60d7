// Stands in for the host's GL context (rs.lib.mp.gl.GlContext): owner of the shader library.
package rs.lib.mp.gl;

public class GlContext {
    private final Shaders shaders = new Shaders();

    public Shaders shaders() {
        return shaders;
    }
}
