// Stands in for the host's interaction (tap) event on a display object (rs.lib.mp.pixi.InteractionEvent).
package rs.lib.mp.pixi;

public class InteractionEvent {
    private final DisplayObject target;

    public InteractionEvent(DisplayObject target) {
        this.target = target;
    }

    public DisplayObject getTarget() {
        return target;
    }
}
