// Stands in for the host's renderer: here only the owner of the render thread's controller (nothing is drawn).
package rs.lib.mp.gl;

import rs.lib.mp.thread.ThreadController;

public class Renderer {
    private final ThreadController threadController = new ThreadController();

    public ThreadController getThreadController() {
        return threadController;
    }

    public ThreadController threadController() {
        return threadController;
    }

    private final RenderContext renderContext = new RenderContext();

    /** The render context sprites of this renderer are made with. */
    public RenderContext renderContext() {
        return renderContext;
    }
}
