// Stands in for the host's texture manager (rs.lib.mp.gl.TextureManager): keeps one texture per name for a render context (blank placeholders here).
package rs.lib.mp.gl;

import java.util.HashMap;
import java.util.Map;
import rs.lib.mp.pixi.Texture;

public class TextureManager {
    private final Map<String, Texture> textures = new HashMap<>();

    public Texture getTexture(String name) {
        return textures.computeIfAbsent(name, Texture::new);
    }
}
