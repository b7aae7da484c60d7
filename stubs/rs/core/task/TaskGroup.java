// Stands in for the host's task group (rs.core.task.TaskGroup): runs its children together and finishes when all of them have.
package rs.core.task;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;

public class TaskGroup extends Task {
    private final List<Task> children = new ArrayList<>();

    public void add(Task task) {
        if (task == null) return;
        children.add(task);
        task.getOnFinishSignal().add(e -> {
            checkAll();
            return Unit.INSTANCE;
        });
        if (isStarted() && !task.isStarted()) task.start();
        checkAll();
    }

    public List<Task> getChildren() {
        return children;
    }

    @Override
    protected void doStart() {
        for (Task t : new ArrayList<>(children)) {
            if (!t.isStarted()) t.start();
        }
        checkAll();
    }

    @Override
    protected void doCancel() {
        for (Task t : new ArrayList<>(children)) t.cancel();
    }

    private void checkAll() {
        if (!isStarted() || isFinished()) return;
        for (Task t : children) {
            if (!t.isFinished()) return;
        }
        done();
    }
}
