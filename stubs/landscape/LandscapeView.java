// Stands in for the host's landscape view: the view of one landscape, with its renderer, metrics, camera, sky, light model and view model.
package landscape;

import geom.Vector2;
import rs.core.event.DeltaEvent;
import rs.core.event.ObservableValue;
import rs.core.event.TypedSignal;
import rs.lib.mp.gl.Renderer;

public class LandscapeView {
    private final Landscape landscape;
    private final Metrics metrics = new Metrics();
    private final Camera camera = new Camera();
    private final SkyView sky = new SkyView();
    private final LightModel lightModel;
    private final ViewModel model;
    private float pixelRatio = 1f;
    private int invalidations;

    public LandscapeView(Landscape landscape) {
        this.landscape = landscape;
        this.lightModel = new LightModel(landscape);
        this.model = new ViewModel(landscape);
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public LandscapeContext getContext() {
        return landscape.getContext();
    }

    public Renderer getRenderer() {
        return landscape.getRenderer();
    }

    public Renderer renderer() {
        return getRenderer();
    }

    /** The tint of the landscape's terrain by distance and layer. */
    public Landscape.TerrainColor getTerrainColor() {
        return getLandscape().getTerrainColor();
    }

    /** The physics world of the landscape shown. */
    public physics.PhysicsWorld physicsWorld() {
        return getLandscape().physicsWorld();
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public Camera getCamera() {
        return camera;
    }

    public SkyView getSky() {
        return sky;
    }

    public LightModel getLightModel() {
        return lightModel;
    }

    public ViewModel getModel() {
        return model;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }

    public void setPixelRatio(float value) {
        pixelRatio = value;
    }

    /** Asks for a redraw; counted, since nothing is drawn here. */
    public void invalidate() {
        invalidations++;
    }

    public int getInvalidations() {
        return invalidations;
    }

    /** The landscape's asset folder url. */
    public String resourceDir() {
        return landscape.getDirUrl();
    }

    /** Screen x of a world point (the stand-in view looks straight along z). */
    public float projectX(float worldX, float worldZ) {
        return worldX;
    }

    /** Screen y of a world point. */
    public float projectY(float worldY, float worldZ) {
        return worldY;
    }

    public static class Metrics {
        private float pixelsPerMeter = 30f;

        public float getPixelsPerMeter() {
            return pixelsPerMeter;
        }

        public void setPixelsPerMeter(float value) {
            pixelsPerMeter = value;
        }
    }

    public static class Camera {
        private Vector2 lookAt = new Vector2(0f, 0f);
        private float fov = 60f;
        private float width = 1280f;
        private float height = 720f;
        private int updates;

        public Vector2 getLookAt() {
            return lookAt;
        }

        public void setLookAt(Vector2 value) {
            lookAt = value;
        }

        public float getFov() {
            return fov;
        }

        public void setFov(float value) {
            fov = value;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public void invalidate() {
            updates++;
        }

        public void update() {
            updates++;
        }

        public int getUpdates() {
            return updates;
        }
    }

    /** The sky part of the view; onChange fires when wind or weather change. */
    public static class SkyView {
        private final TypedSignal<DeltaEvent> onChange = new TypedSignal<>();

        public TypedSignal<DeltaEvent> getOnChange() {
            return onChange;
        }
    }

    public static class LightModel {
        private final Landscape landscape;

        LightModel(Landscape landscape) {
            this.landscape = landscape;
        }

        /** Applies the current light to a colour transform for an object at a distance (metres) on a layer. */
        public void applyLight(float[] ct, float distance, String layer) {
            landscape.getContext().applyDistanceColorTransform(ct, distance, layer);
        }
    }

    public static class ViewModel {
        private final Landscape landscape;

        ViewModel(Landscape landscape) {
            this.landscape = landscape;
        }

        public LandscapeContext.Moment getMoment() {
            return landscape.getContext().getMoment();
        }

        public ObservableValue<String> getSeason() {
            return landscape.getContext().getSeason();
        }

        public LandscapeContext.Weather getWeather() {
            return landscape.getContext().getWeather();
        }
    }
}
