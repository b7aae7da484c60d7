// Stands in for the host's delay task (rs.core.task.DelayTask): finishes when the host clock has advanced by the delay.
package rs.core.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import time.Clock;

public class DelayTask extends Task {
    private final long delayMs;
    private long endTime;
    private final Function1<Long, Unit> onFrame = dt -> {
        check();
        return Unit.INSTANCE;
    };

    public DelayTask(long delayMs) {
        this.delayMs = delayMs;
    }

    public DelayTask(int delayMs) {
        this((long) delayMs);
    }

    public long getDelay() {
        return delayMs;
    }

    @Override
    protected void doStart() {
        endTime = Clock.currentTimeMillis() + delayMs;
        if (delayMs <= 0) {
            done();
            return;
        }
        Clock.getOnFrame().add(onFrame);
    }

    private void check() {
        if (Clock.currentTimeMillis() >= endTime) {
            Clock.getOnFrame().remove(onFrame);
            done();
        }
    }

    @Override
    protected void doCancel() {
        Clock.getOnFrame().remove(onFrame);
    }
}
