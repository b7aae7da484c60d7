// Stands in for the host's overlay display object (rs.lib.mp.pixi.Overlay), drawn above an actor.
package rs.lib.mp.pixi;

public class Overlay extends DisplayObjectContainer {
}
