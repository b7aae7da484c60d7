// Stands in for the host's pointer event (rs.lib.mp.pixi.RsMotionEvent): a tap at a screen point.
package rs.lib.mp.pixi;

public class RsMotionEvent {
    private final float x;
    private final float y;
    private boolean consumed;

    public RsMotionEvent(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void consume() {
        consumed = true;
    }
}
