// Stands in for the host's plain display container (rs.lib.mp.pixi.Container).
package rs.lib.mp.pixi;

public class Container extends DisplayObjectContainer {
    public Container() {
    }

    public Container(String name) {
        setName(name);
    }
}
