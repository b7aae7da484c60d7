// Stands in for the host skeletal-animation display object (rs.lib.mp.spine.SpineObject): no skeleton files exist here, so it
// plays any animation name from its placeholder data, advancing its animation state with the host clock while on stage and playing.
package rs.lib.mp.spine;

import geom.Vector2;
import java.util.HashMap;
import java.util.Map;
import rs.core.event.TypedSignal;
import rs.lib.mp.gl.Renderer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;
import spinemanager.SpineManager;

public class SpineObject extends DisplayObject {
    private final Renderer renderer;
    private final SpineManager spineManager;
    private SpineSkeletonData skeletonData;
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final SpineSkeleton skeleton = new SpineSkeleton(this);
    private final TypedSignal<SpineObject> onPreUpdate = new TypedSignal<>();
    private final TypedSignal<SpineObject> onPostUpdate = new TypedSignal<>();
    private final Map<String, String> attachments = new HashMap<>();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();
    private boolean playing;
    private boolean loaded;
    private boolean useCulling;
    private float defaultMix;
    private SpineTexture texture;

    public SpineObject(Renderer renderer, SpineManager spineManager) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        this.skeletonData = new SpineSkeletonData("spine");
    }

    public SpineObject() {
        this(null, null);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public SpineManager getSpineManager() {
        return spineManager;
    }

    public SpineSkeletonData getSkeletonData() {
        return skeletonData;
    }

    /** Makes this object a loaded skeleton of the given data. */
    public void setSkeletonData(SpineSkeletonData data) {
        skeletonData = data;
        loaded = true;
        texture = new SpineTexture(true);
    }

    /** The prefix of trace lines: the object's name, else its actor's, else its skeleton's. */
    public String getTraceName() {
        if (getName() != null) return getName();
        if (getParent() != null && getParent().getName() != null) return getParent().getName();
        return skeletonData.name;
    }

    public SpineAnimationState getState() {
        return state;
    }

    public SpineSkeleton getSkeleton() {
        return skeleton;
    }

    /** Switches to another skeleton of the same asset folder ("<name>.skel" or "<name>"). */
    public void setSkeleton(String fileName) {
        String name = fileName.endsWith(".skel") ? fileName.substring(0, fileName.length() - 5) : fileName;
        skeletonData = SpineSkeletonData.load(skeletonData.resourceDir + name + ".events", name);
    }

    public TypedSignal<SpineObject> getOnPreUpdate() {
        return onPreUpdate;
    }

    public TypedSignal<SpineObject> getOnPostUpdate() {
        return onPostUpdate;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public SpineTexture getTexture() {
        return texture;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    public boolean getUseCulling() {
        return useCulling;
    }

    public boolean isUseCulling() {
        return useCulling;
    }

    public void setUseCulling(boolean value) {
        useCulling = value;
    }

    public float getDefaultMix() {
        return defaultMix;
    }

    public void setDefaultMix(float value) {
        defaultMix = value;
    }

    /** Takes over the loaded skeleton of another object (the other one stays as it was). */
    public void copyFrom(SpineObject other) {
        skeletonData = other.skeletonData;
        loaded = other.loaded;
        texture = other.texture;
        defaultMix = other.defaultMix;
        skeleton.copyFrom(other.skeleton);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        return state.setAnimation(track, name, loop, queue);
    }

    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        return state.addAnimation(track, name, loop, delay);
    }

    public float getAnimationDuration(String name) {
        return state.getAnimationDuration(name);
    }

    /** Advances the animation by delta seconds, with the update signals around it. */
    public void update(float delta) {
        onPreUpdate.dispatch(this);
        state.update(delta);
        onPostUpdate.dispatch(this);
    }

    @Override
    public void hostFrame(long dt) {
        if (!playing || !loaded) return;
        if (spineManager != null && (spineManager.isPaused() || spineManager.isDisposed())) return;
        update(dt / 1000f);
    }

    public Rectangle getBounds(int mode) {
        float scale = getScale();
        return new Rectangle(skeletonData.boundsX * scale, skeletonData.boundsY * scale, skeletonData.boundsWidth * scale, skeletonData.boundsHeight * scale);
    }

    public void setAttachment(String slot, String attachmentName) {
        attachments.put(slot, attachmentName);
    }

    public String getAttachment(String slot) {
        return attachments.get(slot);
    }

    public void setSlotColorTransform(String slot, float[] transform) {
        setSlotColorTransform(slot, transform, false);
    }

    public void setSlotColorTransform(String slot, float[] transform, boolean copy) {
        slotColorTransforms.put(slot, copy && transform != null ? transform.clone() : transform);
    }

    public float[] getSlotColorTransform(String slot) {
        return slotColorTransforms.get(slot);
    }

    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float sx, float sy,
                                     float x, float y, float mixDuration, boolean discardSlot, SpineObject target) {
        slotSkeletons.put(slot, target);
        if (discardSlot) attachments.put(slot, "");
    }

    public void removeSkeletonFromSlot(String slot) {
        slotSkeletons.remove(slot);
    }

    public SpineObject getSkeletonInSlot(String slot) {
        return slotSkeletons.get(slot);
    }

    /** A bone's position relative to the skeleton origin; placeholder bones sit at the origin unless moved. */
    public Vector2 getBonePosition(String bone) {
        SpineBone b = skeleton.findBone(bone);
        return new Vector2(b.getX(), b.getY());
    }

    /** The position of bone number index in the skeleton's bone order; placeholder bones sit at the origin. */
    public Vector2 getBonePosition(int index) {
        return getBonePosition("bone" + index);
    }

    public Vector2 getBonePosition(String bone, float time) {
        return getBonePosition(bone);
    }

    public void setBonePosition(String bone, Vector2 position) {
        SpineBone b = skeleton.findBone(bone);
        b.setX(position.getValues()[0]);
        b.setY(position.getValues()[1]);
    }

    @Override
    protected void doDispose() {
        state.clearTracks();
        onPreUpdate.removeAll();
        onPostUpdate.removeAll();
        playing = false;
    }
}
