// Stands in for the host skeletal runtime's texture of a loaded skeleton (ready once loaded; there are no images here).
package rs.lib.mp.spine;

public class SpineTexture {
    private final boolean ready;

    public SpineTexture(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
