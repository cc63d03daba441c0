package game;

import javax.microedition.lcdui.Graphics;

/**
 * A screen or panel of the menus: painted through paint, told when it is
 * shown and hidden, and handed the keys while it is the current screen.
 */
public abstract class BaseScreen extends Widget {
    // Receives the activations of the screen's items
    public SceneListener listener;

    /**
     * The empty defaults let a screen override only the hooks it uses.
     */
    public void paint(Graphics g) {
    }

    public void draw(Graphics g) {
        paint(g);
    }

    // keys: the key bits just pressed; keyCode: the key itself. True when the key was used.
    public boolean handleKey(int keys, int keyCode) {
        // Fonts ignores the result and passes only bits that were not down before the press.
        return false;
    }

    // Called when the screen is shown: enter, refresh, then onEnter
    public void enter() {
    }

    public void refresh() {
    }

    /**
     * The listener is already set when this runs, because Fonts assigns it on every enter.
     */
    public void onEnter() {
    }

    // Called when the screen is shown again by going back
    public void resume() {
    }

    // Called when another screen is shown: hide, then leave
    public void hide() {
    }

    public void leave() {
    }

    public void layout() {
    }

    // Gets ready to be painted
    public void prepare() {
        // Subclasses that override layout get it through prepare.
        layout();
    }

    // Back to the screen's starting state
    public void reset() {
    }

    // Frees and restores what the screen loaded
    public void release() {
    }

    public void reload() {
    }
}
