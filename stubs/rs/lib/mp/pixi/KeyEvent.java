// Stands in for the host's key event (rs.lib.mp.pixi.KeyEvent): action 0 is key down; key codes number A as 29 and digit 1 as 8.
package rs.lib.mp.pixi;

public class KeyEvent {
    private final int action;
    private final int keyCode;

    public KeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
