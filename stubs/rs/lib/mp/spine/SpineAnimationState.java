// Stands in for the host skeletal runtime's animation state (rs.lib.mp.spine.SpineAnimationState): tracks of entries, each
// advanced by the host clock and its time scale, with queues, loops, mixing, empty animations and listener calls.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import rs.core.LogSink;
import rs.core.Trace;

public class SpineAnimationState {
    private final SpineObject owner;
    private final List<SpineTrackEntry> tracks = new ArrayList<>();
    private final List<List<SpineTrackEntry>> queues = new ArrayList<>();
    private float timeScale = 1f;

    SpineAnimationState(SpineObject owner) {
        this.owner = owner;
    }

    public SpineObject getOwner() {
        return owner;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    /** The stand-in has every animation: a missing one is a blank placeholder of the default length. */
    public boolean hasAnimation(String name) {
        return true;
    }

    public float getAnimationDuration(String name) {
        return owner.getSkeletonData().findAnimation(name).duration;
    }

    private void ensure(int track) {
        while (tracks.size() <= track) {
            tracks.add(null);
            queues.add(new ArrayList<>());
        }
    }

    public SpineTrackEntry getCurrent(int track) {
        if (track < 0 || track >= tracks.size()) return null;
        return tracks.get(track);
    }

    /** The current entry of each track (null where a track is empty). */
    public SpineTrackEntry[] getTracks() {
        return tracks.toArray(new SpineTrackEntry[0]);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        ensure(track);
        for (SpineTrackEntry queued : queues.get(track)) queued.fire(SpineTrackEntry.DISPOSE, "");
        queues.get(track).clear();
        SpineTrackEntry entry = newEntry(track, name, loop);
        replace(track, entry);
        return entry;
    }

    /** With queue false the animation replaces the track's; with queue true it plays after what the track already has. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        if (queue) return addAnimation(track, name, loop, 0f);
        return setAnimation(track, name, loop);
    }

    /** Queues an animation after the last one on the track; with nothing playing it starts at once (after the delay). */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        ensure(track);
        SpineTrackEntry entry = newEntry(track, name, loop);
        entry.setDelay(delay);
        SpineTrackEntry current = tracks.get(track);
        if (current == null || current.isEmpty() && current.isComplete()) {
            replace(track, entry);
        } else {
            queues.get(track).add(entry);
        }
        return entry;
    }

    public SpineTrackEntry setEmptyAnimation(int track, float mixDuration) {
        SpineTrackEntry entry = setAnimation(track, SpineAnimationData.EMPTY, false);
        entry.setMixDuration(mixDuration);
        return entry;
    }

    public void setEmptyAnimations(float mixDuration) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i) != null) setEmptyAnimation(i, mixDuration);
        }
    }

    public void clearTrack(int track) {
        if (track < 0 || track >= tracks.size()) return;
        for (SpineTrackEntry queued : queues.get(track)) queued.fire(SpineTrackEntry.DISPOSE, "");
        queues.get(track).clear();
        SpineTrackEntry current = tracks.get(track);
        tracks.set(track, null);
        if (current != null) end(current);
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) clearTrack(i);
    }

    private SpineTrackEntry newEntry(int track, String name, boolean loop) {
        SpineTrackEntry entry = new SpineTrackEntry(this, track, name, owner.getSkeletonData().findAnimation(name), loop);
        entry.setMixDuration(owner.getDefaultMix());
        return entry;
    }

    private void replace(int track, SpineTrackEntry entry) {
        SpineTrackEntry old = tracks.get(track);
        tracks.set(track, entry);
        if (old != null) {
            old.fire(SpineTrackEntry.INTERRUPT, "");
            end(old);
        }
        if (!entry.isEmpty() && Trace.getEnabled()) {
            LogSink.write(owner.getTraceName() + ": track " + track + " " + entry.animationName);
        }
        entry.fire(SpineTrackEntry.START, "");
    }

    private void end(SpineTrackEntry entry) {
        if (entry.ended) return;
        entry.ended = true;
        entry.fire(SpineTrackEntry.END, "");
        entry.fire(SpineTrackEntry.DISPOSE, "");
    }

    /** Advances every track by delta seconds of host time. */
    public void update(float delta) {
        float scaledDelta = delta * timeScale;
        for (int i = 0; i < tracks.size(); i++) {
            SpineTrackEntry entry = tracks.get(i);
            if (entry == null) continue;
            boolean reachedEnd = entry.advance(scaledDelta);
            if (tracks.get(i) != entry) continue;
            List<SpineTrackEntry> queue = queues.get(i);
            if (!queue.isEmpty()) {
                SpineTrackEntry next = queue.get(0);
                boolean ready = entry.getLoop() ? entry.isComplete() && next.getDelay() <= 0f : entry.isComplete();
                if (ready) {
                    queue.remove(0);
                    replace(i, next);
                }
            } else if (entry.isEmpty() && entry.isComplete() && entry.getMixTime() >= entry.getMixDuration()) {
                tracks.set(i, null);
                end(entry);
            } else if (reachedEnd) {
                // A finished one-shot holds its last frame until something replaces it.
                entry.setTrackTime(Math.max(entry.getTrackTime(), entry.getTrackDuration()));
            }
        }
    }
}
