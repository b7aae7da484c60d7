// Stands in for the host's skeleton manager factory: one manager per stage.
package spinemanager;

import rs.lib.mp.pixi.DisplayObjectContainer;

public final class SpineManagerFactory {
    public static final SpineManagerFactory INSTANCE = new SpineManagerFactory();

    private SpineManagerFactory() {
    }

    public static SpineManager create(DisplayObjectContainer stage) {
        return new SpineManager(stage);
    }
}
