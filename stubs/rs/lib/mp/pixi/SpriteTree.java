// Stands in for the host's loaded sprite sheet: textures by name.
package rs.lib.mp.pixi;

import java.util.HashMap;
import java.util.Map;

public class SpriteTree {
    private final Map<String, Texture> textures = new HashMap<>();

    public Texture getTexture(String name) {
        return textures.computeIfAbsent(name, Texture::new);
    }
}
