// Stands in for the host's landscape actor (yo.lib.mp.gl.landscape.actor.LandscapeActor): an actor with a world position in the landscape (x, y, z in pixels), its view, landscape and context.
package yo.lib.mp.gl.landscape.actor;

import geom.Vector2;
import landscape.Landscape;
import landscape.LandscapeContext;
import landscape.LandscapeView;
import rs.lib.mp.gl.actor.ScreenActor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

public class LandscapeActor extends ScreenActor {
    private final LandscapeView landscapeView;
    private float worldX;
    private float worldY;
    private float worldZ;
    private float pseudoZ = Float.NaN;
    private float vx;
    private float vy;
    private float vz;
    private float width;
    private float height;
    private Rectangle hitRect = new Rectangle();
    private boolean zOrderUpdateEnabled;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
        super(content);
        this.landscapeView = landscapeView;
    }

    public LandscapeActor(Landscape landscape, DisplayObject content) {
        this(landscape.getView(), content);
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public Landscape getLandscape() {
        return landscapeView.getLandscape();
    }

    public LandscapeContext getContext() {
        return landscapeView.getContext();
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
        updateScreenPosition();
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
        updateScreenPosition();
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
        updateScreenPosition();
    }

    public void setWorldPosition(float x, float y, float z) {
        worldX = x;
        worldY = y;
        worldZ = z;
        updateScreenPosition();
    }

    /** A new array (x, y, z). */
    public float[] getWorldPosition() {
        return new float[] {worldX, worldY, worldZ};
    }

    public void setWorldPosition(float[] p) {
        setWorldPosition(p[0], p[1], p[2]);
    }

    /** A new vector (x, y). */
    public Vector2 getWorldPositionXY() {
        return new Vector2(worldX, worldY);
    }

    public void setWorldPositionXY(Vector2 v) {
        worldX = v.getValues()[0];
        worldY = v.getValues()[1];
        updateScreenPosition();
    }

    /** A new vector (x, z). */
    public Vector2 getWorldPositionXZ() {
        return new Vector2(worldX, worldZ);
    }

    public void setWorldPositionXZ(Vector2 v) {
        worldX = v.getValues()[0];
        worldZ = v.getValues()[1];
        updateScreenPosition();
    }

    /** Distance from the camera in metres. */
    public float getDistanceMeters() {
        return worldZ / landscapeView.getMetrics().getPixelsPerMeter();
    }

    /** The depth used for drawing order; the world z unless set apart. */
    public float getPseudoZ() {
        return Float.isNaN(pseudoZ) ? worldZ : pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }

    public float getVx() {
        return vx;
    }

    public void setVx(float value) {
        vx = value;
    }

    public float getVy() {
        return vy;
    }

    public void setVy(float value) {
        vy = value;
    }

    public float getVz() {
        return vz;
    }

    public void setVz(float value) {
        vz = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle value) {
        hitRect = value;
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
    }

    private int coordinateSpace;
    private physics.ActorPhysics physics;

    /** 0: the actor's world position places its content; 1: the content is laid out in world coordinates. */
    public int getCoordinateSpace() {
        return coordinateSpace;
    }

    public void setCoordinateSpace(int value) {
        coordinateSpace = value;
    }

    /** The actor's shape in the landscape's physics world, made on first use. */
    public physics.ActorPhysics physics() {
        if (physics == null) physics = new physics.ActorPhysics(this);
        return physics;
    }

    public java.util.List<Long> getPhysicsBody() {
        return physics().getBodies();
    }

    public void addConvexShape(float mass, float drag, float windFactor, float angularDamping, float lift, float gravity) {
        physics().addConvexShape(mass, drag, windFactor, angularDamping, lift, gravity);
    }

    public java.util.Collection<Number> addRopeShape(float length, float mass, Vector2 gravity, float windFactor, boolean hanging, boolean pinFirst) {
        return physics().addRopeShape(length, mass, gravity, windFactor, hanging, pinFirst);
    }

    public java.util.Collection<Number> addRopeShape(float length, float mass, Vector2 gravity, float windFactor, boolean hanging) {
        return addRopeShape(length, mass, gravity, windFactor, hanging, false);
    }

    public void addJointBall(LandscapeActor other, int index, int otherIndex, Vector2 anchor, Vector2 otherAnchor) {
        physics().addJointBall(other, index, otherIndex, anchor, otherAnchor);
    }

    public void applyTorque(float torque) {
        physics().applyTorque(torque);
    }

    public void removeShape() {
        physics().removeShape();
    }

    /** The screen x is where the world x projects; setting it moves the world x there (the view looks straight along z). */
    @Override
    public float getScreenX() {
        return landscapeView.projectX(worldX, worldZ);
    }

    @Override
    public void setScreenX(float value) {
        setWorldX(value);
    }

    /** The screen position follows the world position through the view's projection. */
    protected void updateScreenPosition() {
        setX(landscapeView.projectX(worldX, worldZ));
        setY(landscapeView.projectY(worldY, worldZ));
    }

    /** Moves by the velocity (pixels per second) every frame. */
    @Override
    public void tick(long dt) {
        if (vx != 0f || vy != 0f || vz != 0f) {
            float s = dt / 1000f;
            worldX += vx * s;
            worldY += vy * s;
            worldZ += vz * s;
            updateScreenPosition();
        }
    }
}
