// Stands in for the host's vector-drawing display object (rs.lib.mp.pixi.Graphics): colour, alpha and line width of what it would draw.
package rs.lib.mp.pixi;

public class Graphics extends DisplayObjectContainer {
    private int color;
    private float lineWidth = 1f;

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float value) {
        lineWidth = value;
    }
}
