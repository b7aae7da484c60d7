// Stands in for the host skeletal runtime's bone: local position, scale and rotation, with world coordinates equal to the local ones (placeholder skeletons have flat bone trees).
package rs.lib.mp.spine;

public class SpineBone {
    private final String name;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;

    public SpineBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getWorldX() {
        return x;
    }

    public float getWorldY() {
        return y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    public void setScale(float value) {
        scaleX = value;
        scaleY = value;
    }

    public float getScale() {
        return scaleX;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    public void setToSetupPose() {
        x = 0f;
        y = 0f;
        scaleX = 1f;
        scaleY = 1f;
        rotation = 0f;
    }
}
