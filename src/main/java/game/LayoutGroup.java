/*
 * Places widgets along one row or one column, each centred on a stored coordinate, and paints them
 * offset by the group's own origin. refresh updates every widget before calling layout, so
 * positions are computed from current sizes. Widget bounds stay relative to the group.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayoutGroup extends BaseScreen {

    /**
     * items and positions are parallel vectors: entry i of positions holds the Integer centre
     * coordinate for the widget at entry i of items.
     */
    private Vector items;
    private Vector positions;
    private int flags;

    public LayoutGroup(int flags) {
        this.flags = flags;
        items = new Vector();
        positions = new Vector();
        bounds.width = 0;
        bounds.height = 0;
    }

    public void refresh() {
        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            w.update();
        }
        layout();
    }

    public void hide() {
    }

    public final void addItem(Widget w, int pos) {
        items.addElement(w);
        positions.addElement(new Integer(pos));
    }

    public void layout() {
        int count = items.size();
        // Bit 1 of flags selects a row, where pos is the x centre and each widget is centred
        // vertically within the tallest one. Otherwise pos is the y centre and widgets are centred
        // horizontally within the widest.
        if ((flags & 1) != 0) {
            bounds.height = 0;
            int i;
            for (i = 0; i < count; i++) {
                Widget w = (Widget) items.elementAt(i);
                if (w.bounds.height > bounds.height) {
                    bounds.height = w.bounds.height;
                }
            }

            for (i = 0; i < count; i++) {
                Widget w = (Widget) items.elementAt(i);
                int pos = ((Integer) positions.elementAt(i)).intValue();
                // Subtraction binds tighter than the shift. A widget 40 wide at pos 100 gets x =
                // 80, and one 10 high in a row 30 high gets y = 10.
                w.bounds.x = (short) (pos - (w.bounds.width >> 1));
                w.bounds.y = (short) (bounds.height - w.bounds.height >> 1);
            }
        } else {
            bounds.width = 0;
            int h;
            for (h = 0; h < count; h++) {
                Widget w = (Widget) items.elementAt(h);
                if (w.bounds.width > bounds.width) {
                    bounds.width = w.bounds.width;
                }
            }

            for (h = 0; h < count; h++) {
                Widget w = (Widget) items.elementAt(h);
                int pos = ((Integer) positions.elementAt(h)).intValue();
                w.bounds.y = (short) (pos - (w.bounds.height >> 1));
                w.bounds.x = (short) (bounds.width - w.bounds.width >> 1);
            }
        }
    }

    public void paint(Graphics g) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Widget w = (Widget) items.elementAt(i);
            // The group origin is added only around the draw call and removed afterwards, so
            // stored positions never accumulate it across frames.
            w.bounds.x = (short) (w.bounds.x + bounds.x);
            w.bounds.y = (short) (w.bounds.y + bounds.y);
            w.draw(g);
            w.bounds.x = (short) (w.bounds.x - bounds.x);
            w.bounds.y = (short) (w.bounds.y - bounds.y);
        }
    }

    public boolean handleKey(int down, int held) {
        return false;
    }
}
