// Stands in for the host's viewport: the visible horizontal span of the landscape, in pixels.
package scene;

/** The span is in the village's x: the whole village, -900 to 900, fills the screen. */
public class Viewport {
    /** The right edge of the visible span of the current landscape. */
    public static float rightX = 900f;

    private float start = -900f;
    private float end = 900f;

    /** The newest landscape's viewport is the current one. */
    public Viewport() {
        rightX = end;
    }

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
