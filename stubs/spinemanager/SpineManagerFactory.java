// Stands in for the host's skeleton manager factory: one manager per stage.
package spinemanager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import rs.lib.mp.pixi.DisplayObjectContainer;

public final class SpineManagerFactory {
    public static final SpineManagerFactory INSTANCE = new SpineManagerFactory();

    /** The stage's manager while its holders (the landscape, its parts) keep it. */
    private static final Map<DisplayObjectContainer, WeakReference<SpineManager>> managers = new WeakHashMap<>();

    private SpineManagerFactory() {
    }

    public static synchronized SpineManager create(DisplayObjectContainer stage) {
        WeakReference<SpineManager> ref = managers.get(stage);
        SpineManager manager = ref == null ? null : ref.get();
        if (manager == null) {
            manager = new SpineManager(stage);
            managers.put(stage, new WeakReference<>(manager));
        }
        return manager;
    }
}
