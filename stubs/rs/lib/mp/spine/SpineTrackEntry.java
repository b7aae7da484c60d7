// Stands in for the host skeletal runtime's track entry (rs.lib.mp.spine.SpineTrackEntry): one animation playing on one track, its time, loop, mix, alpha and listeners.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    /** Listener event types, in the skeletal runtime's order. */
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int DISPOSE = 3;
    public static final int COMPLETE = 4;
    public static final int EVENT = 5;

    final SpineAnimationState state;
    final int trackIndex;
    final String animationName;
    final SpineAnimationData animation;
    private boolean loop;
    private float trackTime;
    private float trackDuration;
    private float timeScale = 1f;
    private float mixDuration;
    private float mixTime;
    private float alpha = 1f;
    private float delay;
    private boolean completed;
    boolean ended;
    private Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener;
    private final List<Function0<Unit>> onComplete = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, SpineAnimationData animation, boolean loop) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.animation = animation;
        this.loop = loop;
        this.trackDuration = animation.duration;
    }

    /** Frame index of a time at the given frames per second. */
    public static float toFrame(float time, float fps) {
        return (float) Math.floor(time * fps + 0.0001f);
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public String getAnimationName() {
        return animationName;
    }

    public boolean isEmpty() {
        return animation.empty;
    }

    public boolean getLoop() {
        return loop;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean value) {
        loop = value;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float value) {
        trackTime = value;
    }

    /** The length of one pass of the animation, in seconds. */
    public float getTrackDuration() {
        return trackDuration;
    }

    public void setTrackDuration(float value) {
        trackDuration = value;
    }

    public float getAnimationEnd() {
        return trackDuration;
    }

    /** The time within the current pass. */
    public float getAnimationTime() {
        if (trackDuration <= 0f) return 0f;
        if (loop) return trackTime % trackDuration;
        return Math.min(trackTime, trackDuration);
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float value) {
        mixDuration = value;
    }

    public float getMixTime() {
        return mixTime;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public float getDelay() {
        return delay;
    }

    public void setDelay(float value) {
        delay = value;
    }

    /** True once the end of a one-shot is reached, or after the first full pass of a loop. */
    public boolean isComplete() {
        return completed || (trackDuration > 0f ? trackTime >= trackDuration : animation.empty);
    }

    public boolean isEnded() {
        return ended;
    }

    /** Freezes the entry at its current frame. */
    public void stop() {
        timeScale = 0f;
    }

    public Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> getListener() {
        return listener;
    }

    public void setListener(Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> value) {
        listener = value;
    }

    public void removeListener() {
        listener = null;
        onComplete.clear();
    }

    /** Runs the callback once, the first time this entry completes (at once if it already has). */
    public void runOnComplete(Function0<Unit> callback) {
        onComplete.add(callback);
    }

    void fire(int type, String eventName) {
        if (listener != null) listener.invoke(state, type, this, eventName == null ? "" : eventName);
        if (type == COMPLETE && !onComplete.isEmpty()) {
            List<Function0<Unit>> callbacks = new ArrayList<>(onComplete);
            onComplete.clear();
            for (Function0<Unit> callback : callbacks) callback.invoke();
        }
    }

    /**
     * Advances by delta seconds (already scaled by the state), firing the named events passed and the complete
     * callbacks; returns true when a one-shot reached its end during this step.
     */
    boolean advance(float delta) {
        if (delay > 0f) {
            delay -= delta;
            if (delay > 0f) return false;
            delta = -delay;
            delay = 0f;
        }
        if (mixTime < mixDuration) mixTime = Math.min(mixDuration, mixTime + delta);
        float scaledDelta = delta * timeScale;
        float from = trackTime;
        float to = from + scaledDelta;
        trackTime = to;
        if (scaledDelta <= 0f) return false;
        float dur = trackDuration;
        if (dur <= 0f) {
            if (!completed) {
                completed = true;
                fire(COMPLETE, "");
                return !loop;
            }
            return false;
        }
        if (!loop) {
            if (from >= dur) return false;
            fireEvents(from, Math.min(to, dur));
            if (to >= dur) {
                completed = true;
                fire(COMPLETE, "");
                return true;
            }
            return false;
        }
        // Looping: walk every pass crossed during this step.
        float passStart = (float) Math.floor(from / dur) * dur;
        float t = from;
        while (t < to && !ended) {
            float passEnd = passStart + dur;
            float segEnd = Math.min(to, passEnd);
            fireEvents(t - passStart, segEnd - passStart);
            if (to >= passEnd) {
                completed = true;
                fire(COMPLETE, "");
            }
            t = passEnd;
            passStart = passEnd;
        }
        return false;
    }

    private void fireEvents(float from, float to) {
        for (SpineAnimationData.NamedEvent e : animation.events) {
            boolean inside = (e.time > from && e.time <= to) || (from == 0f && e.time == 0f);
            if (inside && !ended) fire(EVENT, e.name);
        }
    }

    @Override
    public String toString() {
        return "SpineTrackEntry(" + trackIndex + ", " + animationName + ", t=" + trackTime + ")";
    }
}
