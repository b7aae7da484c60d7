// Stands in for the host's skeleton manager of one landscape part: pausing it stops its skeletons' clocks.
package spinemanager;

import rs.lib.mp.pixi.DisplayObjectContainer;

public class SpineManager {
    private final DisplayObjectContainer stage;
    private boolean paused;
    private boolean disposed;

    public SpineManager(DisplayObjectContainer stage) {
        this.stage = stage;
    }

    public DisplayObjectContainer getStage() {
        return stage;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
