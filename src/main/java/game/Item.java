package game;

import javax.microedition.lcdui.Graphics;

/**
 * A menu entry: a label (a TextLabel or a LayoutGroup), sized from it.
 * Activating it opens its target screen, or hands it to the owner's listener.
 */
public class Item extends Widget {
    public Widget label;
    public BaseScreen owner;
    public boolean selectable;
    public boolean hidden = false;
    BaseScreen target;

    public Item(boolean selectable) {
        this.selectable = selectable;
        // The size stays 0 until update copies it from the label.
        bounds.width = 0;
        bounds.height = 0;
    }

    public Item(BaseScreen target) {
        this(true);
        this.target = target;
    }

    public void activate() {
        // Without an owner, or before the owner has a listener, activating does nothing. Fonts
        // sets the listener when the owner screen is entered.
        if (owner != null && owner.listener != null)
            owner.listener.handleEvent(owner, this);
    }

    public void update() {
        if (label != null) {
            label.update();
            // The item takes its label's size after the label has updated, so it is one frame
            // current.
            bounds.width = label.bounds.width;
            bounds.height = label.bounds.height;
        }
    }

    public void paint(Graphics g) {
        if (label == null)
            return;
        // The label is moved to the item on every paint, so sliding the item carries the label
        // with it.
        label.bounds.x = bounds.x;
        label.bounds.y = bounds.y;
        label.draw(g);
    }

    public void draw(Graphics g) {
        paint(g);
    }
}
