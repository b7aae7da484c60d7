// Stands in for the host skeletal runtime's skeleton (skin, setup pose, bones, slots) of a SpineObject.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

public class SpineSkeleton {
    private final SpineObject owner;
    private String skin = "default";
    private final Map<String, SpineBone> bones = new HashMap<>();

    SpineSkeleton(SpineObject owner) {
        this.owner = owner;
    }

    public SpineObject getOwner() {
        return owner;
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String value) {
        skin = value;
    }

    /** Bones are created on first use; a placeholder skeleton has every bone, at its asset position or the origin. */
    public SpineBone findBone(String name) {
        SpineBone bone = bones.get(name);
        if (bone == null) {
            bone = new SpineBone(name);
            float[] position = owner.getSkeletonData().bonePositions.get(name);
            if (position != null) {
                bone.setX(position[0]);
                bone.setY(position[1]);
            }
            bones.put(name, bone);
        }
        return bone;
    }

    public void setToSetupPose() {
        for (SpineBone bone : bones.values()) bone.setToSetupPose();
    }

    void copyFrom(SpineSkeleton other) {
        skin = other.skin;
    }
}
