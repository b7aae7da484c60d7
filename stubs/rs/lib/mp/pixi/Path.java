// Stands in for the host's textured polyline display object (rs.lib.mp.pixi.Path): its points, colour, thickness and texture.
package rs.lib.mp.pixi;

import geom.Vector2;

public class Path extends DisplayObject {
    private Vector2[] points = new Vector2[0];
    private int color;
    private float thickness = 1f;
    private int segments = 1;
    private Texture texture;
    private final boolean free;

    public Path(Object shaders, Object textureManager) {
        this(shaders, textureManager, false);
    }

    public Path(Object shaders, Object textureManager, boolean free) {
        this.free = free;
    }

    public Vector2[] points() {
        return points;
    }

    public void setPoints(Vector2[] value) {
        points = value;
    }

    /** Length of the polyline. */
    public float length() {
        float sum = 0f;
        for (int i = 1; i < points.length; i++) {
            float dx = points[i].getValues()[0] - points[i - 1].getValues()[0];
            float dy = points[i].getValues()[1] - points[i - 1].getValues()[1];
            sum += (float) Math.sqrt(dx * dx + dy * dy);
        }
        return sum;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    public float getThickness() {
        return thickness;
    }

    public void setThickness(float value) {
        thickness = value;
    }

    public int getSegments() {
        return segments;
    }

    public void setSegments(int value) {
        segments = value;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }

    public boolean isFree() {
        return free;
    }
}
