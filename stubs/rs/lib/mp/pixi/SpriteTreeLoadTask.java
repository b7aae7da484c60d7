// Stands in for the host's sprite-sheet load task (rs.lib.mp.pixi.SpriteTreeLoadTask): there are no images here, so it
// finishes at once with a sprite tree whose textures are blank placeholders.
package rs.lib.mp.pixi;

import rs.core.task.Task;

public class SpriteTreeLoadTask extends Task {
    private final Object renderer;
    private final String path;
    private final int flags;
    private SpriteTree spriteTree;

    public SpriteTreeLoadTask(Object renderer, String path, int flags) {
        this.renderer = renderer;
        this.path = path;
        this.flags = flags;
    }

    public String getPath() {
        return path;
    }

    @Override
    protected void doStart() {
        spriteTree = new SpriteTree();
        done();
    }

    public SpriteTree spriteTree() {
        return spriteTree;
    }
}
