// Stands in for the host's stage (the display-tree root): everything under it is on stage and gets the host frames.
package rs.lib.mp.pixi;

public class Stage extends Container {
    public Stage() {
        setName("stage");
        setOnStage(true);
    }
}
