// Stands in for the host's textured convex-polygon display object (rs.lib.mp.pixi.Convex): vertices, uvs, colour and texture.
package rs.lib.mp.pixi;

import geom.Vector2;

public class Convex extends DisplayObject {
    private Vector2[] vertices = new Vector2[0];
    private Vector2[] uvs = new Vector2[0];
    private int color;
    private Texture texture;

    public Vector2[] vertices() {
        return vertices;
    }

    public void setVertices(Vector2[] value) {
        vertices = value;
    }

    public Vector2[] uvs() {
        return uvs;
    }

    public void setUvs(Vector2[] value) {
        uvs = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }
}
