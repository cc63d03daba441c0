/*
 * Lays out a text dialog beside a slider and paints both; layout must run dialog.show() before
 * reading contentBounds, so the slider's total is the measured text height set against the visible
 * page height.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text that the player scrolls, with a slider at its right edge.
 */
public class ScrollScreen extends BaseScreen {
    public Dialog dialog = new Dialog();
    public ProgressBar slider = new ProgressBar(0);

    public ScrollScreen() {
        slider.bounds.width = 4;
    }

    public void layout() {
        slider.bounds.x = (short) (bounds.x + bounds.width - slider.bounds.width - 2);
        slider.bounds.y = bounds.y;
        slider.bounds.height = bounds.height;
        dialog.bounds.x = (short) (bounds.x + 4);
        dialog.bounds.y = bounds.y;
        // Leaves 4 pixels on each side plus twice the slider's width: bounds 176 wide with a
        // slider 4 wide give a dialog 160 wide.
        dialog.bounds.width = (short) (bounds.width - 8 - slider.bounds.width * 2);
        dialog.bounds.height = bounds.height;
        dialog.show();
        slider.total = dialog.contentBounds.height;
        slider.visible = bounds.height;
        slider.setValue(0);
    }

    public void refresh() {
        layout();
    }

    public void paint(Graphics g) {
        dialog.draw(g);
        slider.draw(g);
    }
}
