// Stands in for the host's screen actor (rs.lib.mp.gl.actor.ScreenActor): an actor placed by screen coordinates, wrapping one content object.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;

public class ScreenActor extends Actor {
    private float screenX;

    public ScreenActor() {
        super();
    }

    public ScreenActor(DisplayObject content) {
        super(content);
    }

    public float getScreenX() {
        return screenX;
    }

    public void setScreenX(float value) {
        screenX = value;
        setX(value);
    }
}
