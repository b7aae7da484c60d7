// Stands in for the host's persistent landscape record (yo.lib.mp.model.landscape.LandscapeInfo): its id and named timestamps (ms on the host clock).
package yo.lib.mp.model.landscape;

import java.util.HashMap;
import java.util.Map;
import time.Clock;

public class LandscapeInfo {
    private final String id;
    private final Map<String, Long> timestamps = new HashMap<>();

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The stored time in ms, 0 when never set. */
    public long getTimestamp(String key) {
        Long v = timestamps.get(key);
        return v == null ? 0L : v;
    }

    public void setTimestamp(String key, long value) {
        timestamps.put(key, value);
    }

    /** Stores the current host time. */
    public void setGmtTimestamp(String key) {
        timestamps.put(key, Clock.currentTimeMillis());
    }

    public void resetTimestamp(String key) {
        timestamps.remove(key);
    }
}
