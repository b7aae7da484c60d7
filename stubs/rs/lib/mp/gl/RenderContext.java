// Stands in for the host's render context (rs.lib.mp.gl.RenderContext): the GL context and texture manager that sprites are created with.
package rs.lib.mp.gl;

public class RenderContext {
    private final GlContext gl = new GlContext();
    private final TextureManager textureManager = new TextureManager();

    public GlContext gl() {
        return gl;
    }

    public TextureManager textureManager() {
        return textureManager;
    }
}
