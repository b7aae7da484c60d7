// Stands in for the host skeletal runtime's skeleton data: read from a small plain-text placeholder asset per skeleton
// (no skeleton files exist here). Asset lines: "# comment", "default <seconds>", "bounds <x> <y> <width> <height>",
// "bone <name> <x> <y>" (a bone's placeholder position), "<animation> <seconds> [<event>@<seconds> ...]". Every other animation name plays with the default length (1 s).
package rs.lib.mp.spine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpineSkeletonData {
    public final String name;
    /** The class-path folder the asset came from, ending with "/". */
    public String resourceDir = "";
    public float defaultDuration = 1f;
    public float boundsX = -50f;
    public float boundsY = -100f;
    public float boundsWidth = 100f;
    public float boundsHeight = 100f;
    private final Map<String, SpineAnimationData> animations = new HashMap<>();
    /** Placeholder bone positions (x, y) by bone name; every other bone sits at the origin. */
    public final Map<String, float[]> bonePositions = new HashMap<>();
    private static final SpineAnimationData EMPTY_ANIMATION = new SpineAnimationData(SpineAnimationData.EMPTY, 0f, true);

    public SpineSkeletonData(String name) {
        this.name = name;
    }

    public SpineAnimationData findAnimation(String animationName) {
        if (animationName == null || SpineAnimationData.EMPTY.equals(animationName)) return EMPTY_ANIMATION;
        SpineAnimationData animation = animations.get(animationName);
        if (animation == null) {
            animation = new SpineAnimationData(animationName, defaultDuration, false);
            animations.put(animationName, animation);
        }
        return animation;
    }

    public static SpineAnimationData emptyAnimation() {
        return EMPTY_ANIMATION;
    }

    /** Reads the placeholder asset "<dir>/<name>.events" from the class path; a missing asset gives a blank skeleton. */
    public static SpineSkeletonData load(String resourcePath, String name) {
        SpineSkeletonData data = new SpineSkeletonData(name);
        int slash = resourcePath.lastIndexOf('/');
        data.resourceDir = slash < 0 ? "" : resourcePath.substring(0, slash + 1);
        InputStream in = SpineSkeletonData.class.getClassLoader().getResourceAsStream(resourcePath);
        if (in == null) return data;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) data.parseLine(line.trim());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resourcePath, e);
        }
        return data;
    }

    private void parseLine(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] parts = line.split("\\s+");
        if (parts[0].equals("default") && parts.length == 2) {
            defaultDuration = Float.parseFloat(parts[1]);
            return;
        }
        if (parts[0].equals("bone") && parts.length == 4) {
            bonePositions.put(parts[1], new float[] {Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
            return;
        }
        if (parts[0].equals("bounds") && parts.length == 5) {
            boundsX = Float.parseFloat(parts[1]);
            boundsY = Float.parseFloat(parts[2]);
            boundsWidth = Float.parseFloat(parts[3]);
            boundsHeight = Float.parseFloat(parts[4]);
            return;
        }
        float duration = parts.length > 1 ? Float.parseFloat(parts[1]) : defaultDuration;
        SpineAnimationData animation = new SpineAnimationData(parts[0], duration, false);
        for (int i = 2; i < parts.length; i++) {
            int at = parts[i].lastIndexOf('@');
            animation.events.add(new SpineAnimationData.NamedEvent(parts[i].substring(0, at), Float.parseFloat(parts[i].substring(at + 1))));
        }
        animations.put(animation.name, animation);
    }
}
