// Stands in for the host's display actor (rs.lib.mp.gl.actor.Actor): a container holding one content object, with direction, flip, play state, taps and a per-frame tick.
package rs.lib.mp.gl.actor;

import rs.core.event.TypedSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.RsMotionEvent;

public class Actor extends DisplayObjectContainer {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;

    private DisplayObject content;
    private int direction = DIRECTION_RIGHT;
    private boolean flipX;
    private boolean play = true;
    private final TypedSignal<RsMotionEvent> onTap = new TypedSignal<>();

    public Actor() {
        this(new DisplayObject());
    }

    public Actor(DisplayObject content) {
        setContent(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    public void setContent(DisplayObject value) {
        if (content == value) return;
        if (content != null && content.getParent() == this) removeChild(content);
        content = value;
        if (value != null) addChildAt(value, 0);
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public void setFlipX(boolean value) {
        flipX = value;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        doPlayChange(value);
    }

    protected void doPlayChange(boolean play) {
    }

    public TypedSignal<RsMotionEvent> getOnTap() {
        return onTap;
    }

    /** The host delivers a tap on this actor. */
    public void tap(RsMotionEvent e) {
        if (!isInteractive() || isDisposed()) return;
        onTap.dispatch(e);
    }

    /** Called every host frame while the actor is on stage and playing; dt in ms. */
    public void tick(long dt) {
    }

    @Override
    public void hostFrame(long dt) {
        if (!play) return;
        tick(dt);
        if (isDisposed()) return;
        super.hostFrame(dt);
    }
}
