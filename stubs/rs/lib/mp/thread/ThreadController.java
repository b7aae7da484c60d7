// Stands in for the host's thread controller: work posted to the render thread runs in order at the start of the next host frame (or when the host flushes).
package rs.lib.mp.thread;

import java.util.ArrayDeque;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import time.Clock;

public class ThreadController {
    private final ArrayDeque<Function0<Unit>> queue = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    private final Function1<Long, Unit> onFrame = dt -> {
        flush();
        return Unit.INSTANCE;
    };
    private boolean attached;

    public void post(Function0<Unit> work) {
        queue.add(work);
        if (!attached) {
            attached = true;
            Clock.getOnFrame().add(onFrame);
        }
    }

    /** Runs everything posted so far, and what that work posts in turn. */
    public void flush() {
        Function0<Unit> work;
        while ((work = queue.poll()) != null) work.invoke();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void checkThread() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("Not on the render thread");
    }

    public boolean isThread() {
        return Thread.currentThread() == thread;
    }

    /** Stops taking frames (the view is disposed). */
    public void dispose() {
        queue.clear();
        if (attached) {
            attached = false;
            Clock.getOnFrame().remove(onFrame);
        }
    }
}
