// Stands in for the host's asynchronous task (rs.core.task.Task): started once, finishes once (success, error or cancel), then tells its listeners.
package rs.core.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.event.TypedSignal;

public class Task {
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean success;
    private String error;
    private Function1<? super TaskEvent, Unit> onFinishCallback;
    private final TypedSignal<TaskEvent> onFinishSignal = new TypedSignal<>();
    private String name;

    public TypedSignal<TaskEvent> getOnFinishSignal() {
        return onFinishSignal;
    }

    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
        onFinishCallback = callback;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public void start() {
        if (started) return;
        started = true;
        doStart();
    }

    /** The work; subclasses call done() or errorFinish() when it ends. The base task has no work and finishes at once. */
    protected void doStart() {
        done();
    }

    protected void doCancel() {
    }

    public void cancel() {
        if (finished) return;
        cancelled = true;
        doCancel();
        finish();
    }

    protected void done() {
        if (finished) return;
        success = true;
        finish();
    }

    protected void errorFinish(String message) {
        if (finished) return;
        error = message;
        finish();
    }

    private void finish() {
        finished = true;
        TaskEvent event = new TaskEvent(this);
        if (onFinishCallback != null) onFinishCallback.invoke(event);
        onFinishSignal.dispatch(event);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return started && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        return finished && success;
    }

    public String getError() {
        return error;
    }
}
