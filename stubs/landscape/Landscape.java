// Stands in for the host's landscape: owns the stage, renderer, view, context, skeleton manager, storage and asset folder
// ("assets://<id>", read from the class path), hosts the landscape parts and runs their lifecycle, and passes host frames to its stage.
package landscape;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscapecontext.LandscapeContextDelta;
import landscapes.ViewBounds;
import rs.core.event.DeltaEvent;
import rs.core.task.Task;
import rs.core.task.TaskGroup;
import rs.lib.mp.gl.Renderer;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadController;
import scene.Viewport;
import spinemanager.SpineManager;
import spinemanager.SpineManagerFactory;
import time.Clock;
import yo.lib.mp.model.landscape.LandscapeInfo;

public class Landscape {
    private final LandscapeInfo info;
    private final Renderer renderer = new Renderer();
    private final Stage stage = new Stage();
    private final LandscapeContext context;
    private final LandscapeView view;
    private final SpineManager spineManager;
    private final String dirUrl;
    private final SoundContext soundContext = new SoundContext();
    private final Viewport viewport = new Viewport();
    private final ZoneManager zoneManager = new ZoneManager(4);
    private final WeatherEffects weatherEffects = new WeatherEffects();
    private final TerrainColor terrainColor;
    private final List<ViewBounds> parts = new ArrayList<>();
    private boolean play = true;
    private boolean loaded;
    private boolean disposed;
    private final Function1<Long, Unit> onFrame = dt -> {
        frame(dt);
        return Unit.INSTANCE;
    };

    public Landscape(String id) {
        info = new LandscapeInfo(id);
        context = new LandscapeContext(id);
        view = new LandscapeView(this);
        spineManager = SpineManagerFactory.create(stage);
        dirUrl = "assets://" + id;
        terrainColor = new TerrainColor(context);
        Clock.getOnFrame().add(onFrame);
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    /** The persistent store of the landscape (named timestamps). */
    public LandscapeInfo getStorage() {
        return info;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public Renderer renderer() {
        return renderer;
    }

    private final physics.PhysicsWorld physicsWorld = new physics.PhysicsWorld();

    /** The landscape's physics world (ropes, kites); it steps on the host clock while it holds shapes. */
    public physics.PhysicsWorld physicsWorld() {
        return physicsWorld;
    }

    public ThreadController getThreadController() {
        return renderer.getThreadController();
    }

    public ThreadController thread() {
        return renderer.getThreadController();
    }

    /** True once the preload has finished. */
    public boolean isLoaded() {
        return loaded;
    }

    /** An actor's x in the landscape. */
    public float getX(yo.lib.mp.gl.landscape.actor.LandscapeActor actor) {
        return actor.getWorldX();
    }

    public Stage getStage() {
        return stage;
    }

    public LandscapeContext getContext() {
        return context;
    }

    public LandscapeView getView() {
        return view;
    }

    public SpineManager getSpineManager() {
        return spineManager;
    }

    public String getDirUrl() {
        return dirUrl;
    }

    public SoundContext getSoundContext() {
        return soundContext;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public ZoneManager getZoneManager() {
        return zoneManager;
    }

    public WeatherEffects getWeatherEffects() {
        return weatherEffects;
    }

    public TerrainColor getTerrainColor() {
        return terrainColor;
    }

    public List<ViewBounds> getParts() {
        return parts;
    }

    public boolean isPlay() {
        return play;
    }

    public boolean isDisposed() {
        return disposed;
    }

    // --- the host's part lifecycle ---

    public void addPart(ViewBounds part) {
        if (part.getLandscape() == null) part.setLandscape(this);
        parts.add(part);
    }

    /** Starts every part's preload task; the returned group finishes when all of them have. */
    public Task preload() {
        TaskGroup group = new TaskGroup();
        for (ViewBounds p : new ArrayList<>(parts)) group.add(p.createPreloadTask());
        group.getOnFinishSignal().add(e -> {
            loaded = true;
            return Unit.INSTANCE;
        });
        group.start();
        getThreadController().flush();
        return group;
    }

    public void init() {
        for (ViewBounds p : new ArrayList<>(parts)) p.init();
        getThreadController().flush();
    }

    public void attach() {
        for (ViewBounds p : new ArrayList<>(parts)) p.attach();
        getThreadController().flush();
    }

    public void detach() {
        for (ViewBounds p : new ArrayList<>(parts)) p.detach();
        getThreadController().flush();
    }

    public void setPlay(boolean value) {
        play = value;
        for (ViewBounds p : new ArrayList<>(parts)) p.setPlay(value);
        getThreadController().flush();
    }

    /** Offers a special event to every part; true when one of them handled it. */
    public boolean specialEvent(String name) {
        boolean handled = false;
        for (ViewBounds p : new ArrayList<>(parts)) {
            if (p.specialEvent(name)) handled = true;
        }
        getThreadController().flush();
        return handled;
    }

    public void keyEvent(KeyEvent e) {
        for (ViewBounds p : new ArrayList<>(parts)) p.keyEvent(e);
        getThreadController().flush();
    }

    public void dispose() {
        if (disposed) return;
        for (ViewBounds p : new ArrayList<>(parts)) {
            if (p.isAttached()) p.detach();
            if (!p.isDisposed()) p.dispose();
        }
        Clock.getOnFrame().remove(onFrame);
        getThreadController().dispose();
        spineManager.dispose();
        stage.dispose();
        disposed = true;
    }

    /** One host frame: posted work first, then everything on stage. */
    protected void frame(long dt) {
        if (disposed) return;
        getThreadController().flush();
        if (!play) return;
        stage.hostFrame(dt);
    }

    // --- the host changing the context ---

    public void setWindSpeed(float value) {
        context.setWindSpeed(value);
        LandscapeContextDelta d = new LandscapeContextDelta();
        d.wind = true;
        view.getSky().getOnChange().dispatch(new DeltaEvent(d));
    }

    public void setRain(boolean rain) {
        context.setRain(rain);
        LandscapeContextDelta d = new LandscapeContextDelta();
        d.weather = true;
        view.getSky().getOnChange().dispatch(new DeltaEvent(d));
    }

    public void setSeason(String id) {
        context.setSeason(id);
    }

    public void setHour(float hour) {
        context.setHour(hour);
    }

    public static class SoundContext {
        private final SoundManager soundManager = new SoundManager();

        public SoundManager getSoundManager() {
            return soundManager;
        }
    }

    public static class SoundManager {
        private final Mixer mixer = new Mixer();

        public Mixer getMixer() {
            return mixer;
        }
    }

    /** The sound mixer's settings. */
    public static class Mixer {
        private boolean lowPass;
        private float volume = 1f;
        private float cutoff = 22050f;
        private float fadeTime;

        public boolean isLowPass() {
            return lowPass;
        }

        public void setLowPass(boolean value) {
            lowPass = value;
        }

        public float getVolume() {
            return volume;
        }

        public void setVolume(float value) {
            volume = value;
        }

        public float getCutoff() {
            return cutoff;
        }

        public void setCutoff(float value) {
            cutoff = value;
        }

        public float getFadeTime() {
            return fadeTime;
        }

        public void setFadeTime(float value) {
            fadeTime = value;
        }
    }

    public static class ZoneManager {
        private final List<Zone> zones = new ArrayList<>();

        ZoneManager(int count) {
            for (int i = 0; i < count; i++) zones.add(new Zone(i));
        }

        public List<Zone> getZones() {
            return zones;
        }
    }

    public static class Zone {
        private final int index;
        private final ZoneLight light = new ZoneLight();

        Zone(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public ZoneLight getLight() {
            return light;
        }
    }

    public static class ZoneLight {
        private boolean overridden;
        private boolean on = true;

        public boolean isOverridden() {
            return overridden;
        }

        public void setOverridden(boolean value) {
            overridden = value;
        }

        public boolean isOn() {
            return on;
        }

        public void setOn(boolean value) {
            on = value;
        }
    }

    public static class WeatherEffects {
        private float intensity;

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float value) {
            intensity = value;
        }
    }

    /** Ground colour by distance and light: tints a colour transform like the context's distance transform. */
    public static class TerrainColor {
        private final LandscapeContext context;

        TerrainColor(LandscapeContext context) {
            this.context = context;
        }

        public void applyTint(float[] ct, float distance, String layer) {
            context.applyDistanceColorTransform(ct, distance, layer);
        }
    }
}
