// Stands in for the host's display container (rs.lib.mp.pixi.DisplayObjectContainer): really holds, orders and finds children.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    List<DisplayObject> getChildrenSnapshot() {
        return new ArrayList<>(children);
    }

    public int getNumChildren() {
        return children.size();
    }

    public DisplayObject addChild(DisplayObject child) {
        return addChildAt(child, children.size());
    }

    public DisplayObject addChildAt(DisplayObject child, int index) {
        if (child == null) return null;
        DisplayObjectContainer oldParent = child.getParent();
        if (oldParent != null) oldParent.removeChild(child);
        if (index > children.size()) index = children.size();
        children.add(index, child);
        child.setParentInternal(this);
        if (isOnStage()) child.setOnStage(true);
        return child;
    }

    public DisplayObject removeChild(DisplayObject child) {
        if (child == null || !children.remove(child)) return child;
        child.setParentInternal(null);
        if (child.isOnStage()) child.setOnStage(false);
        return child;
    }

    public void removeChildren() {
        for (DisplayObject child : getChildrenSnapshot()) removeChild(child);
    }

    public boolean contains(DisplayObject child) {
        return children.contains(child);
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    public int getChildIndex(DisplayObject child) {
        return children.indexOf(child);
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
        }
        return null;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        return getChildByName(name);
    }

    public DisplayObject getChildByNameOrNullRecursive(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
        }
        for (DisplayObject child : children) {
            if (child instanceof DisplayObjectContainer) {
                DisplayObject found = ((DisplayObjectContainer) child).getChildByNameOrNullRecursive(name);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void disposeChildren() {
        for (DisplayObject child : getChildrenSnapshot()) child.dispose();
    }

    @Override
    protected void doDispose() {
        disposeChildren();
    }

    @Override
    public void hostFrame(long dt) {
        for (DisplayObject child : getChildrenSnapshot()) {
            if (child.getParent() == this && !child.isDisposed()) child.hostFrame(dt);
        }
    }
}
