// Stands in for the host skeletal runtime's animation data: an animation's length and its named events (from the placeholder asset).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineAnimationData {
    public static final String EMPTY = "<empty>";

    public static class NamedEvent {
        public final String name;
        public final float time;

        public NamedEvent(String name, float time) {
            this.name = name;
            this.time = time;
        }
    }

    public final String name;
    public final float duration;
    public final boolean empty;
    public final List<NamedEvent> events = new ArrayList<>();

    public SpineAnimationData(String name, float duration, boolean empty) {
        this.name = name;
        this.duration = duration;
        this.empty = empty;
    }
}
