// Stands in for the host's display-tree node (rs.lib.mp.pixi.DisplayObject): name, parent, position, scale, alpha, visibility, colour transform, stage and frame hooks.
package rs.lib.mp.pixi;

public class DisplayObject {
    private String name;
    private int nameHash;
    private DisplayObjectContainer parent;
    private float x;
    private float y;
    private float scale = 1f;
    private float rotation;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean interactive;
    private float[] colorTransform;
    private boolean disposed;
    private boolean onStage;

    public static int hashOf(String name) {
        return name == null ? 0 : name.hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
        nameHash = hashOf(value);
    }

    public int getNameHash() {
        return nameHash;
    }

    public DisplayObjectContainer getParent() {
        return parent;
    }

    void setParentInternal(DisplayObjectContainer value) {
        parent = value;
    }

    public DisplayObjectContainer requireParent() {
        if (parent == null) throw new IllegalStateException("DisplayObject " + name + " has no parent");
        return parent;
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

    public float getScale() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
    }

    public float getScaleX() {
        return scale;
    }

    public float getScaleY() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    /** The live colour transform: 4 multipliers (r, g, b, a) then 4 offsets; created as identity on first request. */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }

    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] value) {
        colorTransform = value;
    }

    /** Marks the colour transform as changed; the stand-in has no renderer, so the values just stay as they are. */
    public void applyColorTransform() {
    }

    public boolean isOnStage() {
        return onStage;
    }

    void setOnStage(boolean value) {
        if (onStage == value) return;
        onStage = value;
        if (value) doAdded();
        else doRemoved();
        if (this instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) this).getChildrenSnapshot()) child.setOnStage(value);
        }
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        if (parent != null) parent.removeChild(this);
        doDispose();
        disposed = true;
    }

    protected void doDispose() {
    }

    /** One host frame of dt ms; the display tree passes it down from the stage. */
    public void hostFrame(long dt) {
    }
}
