// Stands in for the host's viewport: the visible horizontal span of the landscape, in pixels.
package scene;

public class Viewport {
    /** The right edge of the visible span of the current landscape. */
    public static float rightX = 1280f;

    private float start;
    private float end = 1280f;

    public float getStart() {
        return start;
    }

    public void setStart(float value) {
        start = value;
    }

    public float getEnd() {
        return end;
    }

    public void setEnd(float value) {
        end = value;
        rightX = value;
    }
}
