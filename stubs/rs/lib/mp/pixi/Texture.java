// Stands in for the host's texture: a named image (there are no images here).
package rs.lib.mp.pixi;

public class Texture {
    private final String name;

    public Texture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
