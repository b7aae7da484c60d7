// Stands in for the host's task finish event (rs.core.task.TaskEvent): carries the task that finished.
package rs.core.task;

public class TaskEvent {
    private final Task task;

    public TaskEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
