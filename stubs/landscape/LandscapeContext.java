// Stands in for the host's landscape context: season, local time, weather, wind, light, mode and game state of a landscape;
// the host changes them through its setters, which dispatch onChange with a LandscapeContextDelta.
package landscape;

import landscapecontext.LandscapeContextDelta;
import rs.core.event.DeltaEvent;
import rs.core.event.ObservableValue;
import rs.core.event.TypedSignal;
import time.Clock;

public class LandscapeContext {
    private final TypedSignal<DeltaEvent> onChange = new TypedSignal<>();
    private final ObservableValue<String> season = new ObservableValue<>("summer");
    private final Environment environment = new Environment(season);
    private final SeasonInfo seasonInfo = new SeasonInfo(season);
    private final ContextModel model = new ContextModel();
    private final Ambient ambient = new Ambient();
    private final LandscapeLocation location;
    private final GameState gameState = new GameState();
    private final Suppression suppression = new Suppression();
    private final Moment moment = new Moment();
    private final ContextClock clock = new ContextClock(moment);
    private final Weather weather = new Weather();
    private float windSpeed;
    private int mode;

    public LandscapeContext(String locationName) {
        location = new LandscapeLocation(locationName, season);
    }

    public TypedSignal<DeltaEvent> getOnChange() {
        return onChange;
    }

    /** Tells the listeners what changed. */
    public void fireChange(LandscapeContextDelta delta) {
        onChange.dispatch(new DeltaEvent(delta));
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public float windSpeed() {
        return windSpeed;
    }

    /** Wind in m/s; the sign is the direction. */
    public void setWindSpeed(float value) {
        windSpeed = value;
        LandscapeContextDelta d = new LandscapeContextDelta();
        d.weather = true;
        d.wind = true;
        fireChange(d);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public SeasonInfo getSeasonInfo() {
        return seasonInfo;
    }

    public void setSeason(String id) {
        season.setValue(id);
        LandscapeContextDelta d = new LandscapeContextDelta();
        d.season = true;
        fireChange(d);
    }

    public ObservableValue<String> getSeason() {
        return season;
    }

    public ContextModel getModel() {
        return model;
    }

    public Ambient getAmbient() {
        return ambient;
    }

    public LandscapeLocation getLocation() {
        return location;
    }

    public GameState getGameState() {
        return gameState;
    }

    public Suppression getSuppression() {
        return suppression;
    }

    public Moment getMoment() {
        return moment;
    }

    public ContextClock getClock() {
        return clock;
    }

    public Weather getWeather() {
        return weather;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    /** Sets the local hour (0..23) by moving the time zone; fires a time and light change. */
    public void setHour(float hour) {
        long now = Clock.currentTimeMillis();
        long dayStart = now - Math.floorMod(now, 86400000L);
        long target = dayStart + (long) (hour * 3600000L);
        moment.setOffset(target - now);
        LandscapeContextDelta d = new LandscapeContextDelta();
        d.time = true;
        d.light = true;
        fireChange(d);
    }

    /** Sets rain on or off, in the sky and in the weather kind, and tells the weather listeners. */
    public void setRain(boolean rain) {
        weather.getSky().getPrecipitation().setMode(rain ? "rain" : "no");
        gameState.getCurrentState().getKind().setId(rain ? "rain" : "clear");
        weather.getOnChange().dispatch(weather);
        LandscapeContextDelta d = new LandscapeContextDelta();
        d.weather = true;
        fireChange(d);
    }

    /** Darkens the colour transform by the light level (distance in metres does not fade here). */
    public void applyDistanceColorTransform(float[] ct, float distance) {
        applyDistanceColorTransform(ct, distance, "ground");
    }

    public void applyDistanceColorTransform(float[] ct, float distance, String layer) {
        if (ct == null) return;
        float level = (float) model.getLight().getLevel();
        ct[0] = level;
        ct[1] = level;
        ct[2] = level;
    }

    public static class Environment {
        private final ObservableValue<String> season;

        Environment(ObservableValue<String> season) {
            this.season = season;
        }

        public ObservableValue<String> getSeason() {
            return season;
        }
    }

    public static class SeasonInfo {
        private final ObservableValue<String> season;

        SeasonInfo(ObservableValue<String> season) {
            this.season = season;
        }

        public String getSeasonId() {
            return season.getValue();
        }
    }

    public static class ContextModel {
        private final Light light = new Light();

        public Light getLight() {
            return light;
        }
    }

    public static class Light {
        private double level = 1.0;

        public double getLevel() {
            return level;
        }

        public void setLevel(double value) {
            level = value;
        }
    }

    public static class Ambient {
        private int color = 0xffffff;

        public int getColor() {
            return color;
        }

        public void setColor(int value) {
            color = value;
        }
    }

    /** The place the landscape shows: its winter version (while the season is winter) is named "winter". */
    public static class LandscapeLocation {
        private final String name;
        private final ObservableValue<String> season;

        LandscapeLocation(String name, ObservableValue<String> season) {
            this.name = name;
            this.season = season;
        }

        public String getName() {
            return "winter".equals(season.getValue()) ? "winter" : name;
        }
    }

    public static class Suppression {
        private boolean suppressed;

        public boolean isSuppressed() {
            return suppressed;
        }

        public void setSuppressed(boolean value) {
            suppressed = value;
        }
    }

    /** The landscape's local time: the host clock plus the location's offset. */
    public static class Moment {
        private long offset;

        public long getLocalTime() {
            return Clock.currentTimeMillis() + offset;
        }

        public long getTimeMs() {
            return Clock.currentTimeMillis();
        }

        public long getOffset() {
            return offset;
        }

        public void setOffset(long value) {
            offset = value;
        }
    }

    public static class ContextClock {
        private final Moment moment;

        ContextClock(Moment moment) {
            this.moment = moment;
        }

        /** Local hour with its fraction, 0 <= hour < 24. */
        public float getHour() {
            return Math.floorMod(moment.getLocalTime(), 86400000L) / 3600000f;
        }
    }

    /** A reading that may be missing. */
    public static class Reading {
        private Float value;

        public Reading(Float value) {
            this.value = value;
        }

        public boolean isDefined() {
            return value != null;
        }

        public boolean isProvided() {
            return value != null;
        }

        public float getValue() {
            return value == null ? Float.NaN : value;
        }

        public void setValue(Float v) {
            value = v;
        }
    }

    public static class GameState {
        private final TypedSignal<Object> onChange = new TypedSignal<>();
        private final WeatherState currentState = new WeatherState();
        private final Reading reading = new Reading(null);
        private final Forecast forecast = new Forecast();

        public TypedSignal<Object> getOnChange() {
            return onChange;
        }

        public WeatherState getCurrentState() {
            return currentState;
        }

        public Reading getReading() {
            return reading;
        }

        public Forecast getForecast() {
            return forecast;
        }

        public void fireChange() {
            onChange.dispatch(this);
        }
    }

    public static class Forecast {
        private final Reading reading = new Reading(null);

        public Reading getReading() {
            return reading;
        }
    }

    public static class WeatherState {
        private final Kind kind = new Kind("clear");
        private final Temperature temperature = new Temperature();
        private boolean severe;

        public Kind getKind() {
            return kind;
        }

        public Temperature getTemperature() {
            return temperature;
        }

        public boolean isSevere() {
            return severe;
        }

        public void setSevere(boolean value) {
            severe = value;
        }
    }

    public static class Kind {
        private String id;

        Kind(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            id = value;
        }
    }

    public static class Temperature {
        private boolean extreme;

        public boolean isExtreme() {
            return extreme;
        }

        public void setExtreme(boolean value) {
            extreme = value;
        }
    }

    public static class Weather {
        private final TypedSignal<Object> onChange = new TypedSignal<>();
        private final Reading temperature = new Reading(20f);
        private final Apparent apparent = new Apparent();
        private final Sky sky = new Sky();

        public TypedSignal<Object> getOnChange() {
            return onChange;
        }

        public Reading getTemperature() {
            return temperature;
        }

        public Apparent getApparent() {
            return apparent;
        }

        public Sky getSky() {
            return sky;
        }
    }

    public static class Apparent {
        private final Reading temperature = new Reading(null);

        public Reading getTemperature() {
            return temperature;
        }
    }

    public static class Sky {
        private final Clouds clouds = new Clouds();
        private final Precipitation precipitation = new Precipitation();
        private boolean thunder;

        public Clouds getClouds() {
            return clouds;
        }

        public Precipitation getPrecipitation() {
            return precipitation;
        }

        public boolean hasThunder() {
            return thunder;
        }

        public void setThunder(boolean value) {
            thunder = value;
        }
    }

    public static class Clouds {
        private String mode = "clear";

        public String getMode() {
            return mode;
        }

        public void setMode(String value) {
            mode = value;
        }
    }

    public static class Precipitation {
        private String mode = "no";

        public String getMode() {
            return mode;
        }

        public void setMode(String value) {
            mode = value;
        }

        public boolean isFalling() {
            return !"no".equals(mode);
        }

        public boolean isRain() {
            return "rain".equals(mode);
        }

        public boolean isSnow() {
            return "snow".equals(mode);
        }
    }
}
