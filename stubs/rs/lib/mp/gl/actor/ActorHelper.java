// Stands in for the host's actor helper (rs.lib.mp.gl.actor.ActorHelper): prepares a part's container for actors.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public final class ActorHelper {
    public static final ActorHelper INSTANCE = new ActorHelper();

    private ActorHelper() {
    }

    /** Makes every actor already in the container play and take taps. */
    public static void setup(DisplayObjectContainer container) {
        for (DisplayObject child : container.getChildren()) {
            if (child instanceof Actor) ((Actor) child).setPlay(true);
        }
        container.setInteractive(true);
    }
}
