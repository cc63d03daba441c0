/*
 * Draws a framed bar whose filled segment shows a window of size visible at offset value within a
 * range of total, laid out across or down the widget bounds. Callers set total and visible, move
 * the window with setValue or move, and draw paints it clipped to the bounds.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final
class ProgressBar extends Widget {
    private int horizontal;
    /**
     * Both default to the screen height, so the segment fills the whole track until changed.
     */
    public int total        = GameScreen.screenHeight;
    public int value        = 0;
    public int visible      = GameScreen.screenHeight;
    public int borderColor  = -5263441;
    public int backColor    = -5263441;
    public int barColor     = -1;
    public int borderWidth  = 1;

    public
    ProgressBar(int horizontal) {
        this.horizontal = horizontal;
    } //initializer

    public final
    void setValue(int val) {
        // Clamps to 0..total-visible. With total 320 and visible 100, values run from 0 to 220, so
        // setValue(250) stores 220.
        value = (val < 0) ? 0 : ((val > (total - visible)) ? (total - visible) : val);
    } //setValue

    public final
    void move(int delta) {
        setValue(value + delta);
    } //move

    public final
    void draw(Graphics g) {
        // Nothing is drawn when the window is larger than the range.
        if (total < visible)
            return;
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        // Tells GameScreen's overlay painters to widen the clip again.
        AnimSprite.clipDirty = true;
        g.setColor(borderColor);
        for (int i = 0; i < borderWidth; i++)
            g.drawRect((bounds.x + i), (bounds.y + i), ((bounds.width - 1) - (i * 2)), ((bounds.height - 1) - (i * 2)));
        g.setColor(backColor);
        g.fillRect((bounds.x + borderWidth), (bounds.y + borderWidth), (bounds.width - (borderWidth * 2)),
                   (bounds.height - (borderWidth * 2)));
        // The segment starts value*inner/total past the border and spans visible*inner/total, both
        // rounded down. Inner 98, total 320, visible 80 and value 120 give offset 36 and length
        // 24.
        g.setColor(barColor);
        // 1 = horizontal bar, anything else = vertical bar
        if (horizontal == 1)
            g.fillRect((bounds.x + borderWidth) + ((value * (bounds.width - (borderWidth * 2))) / total),
                       (bounds.y + borderWidth), ((visible * (bounds.width - (borderWidth * 2))) / total),
                       (bounds.height - (borderWidth * 2)));
        else
            g.fillRect((bounds.x + borderWidth),
                       (bounds.y + borderWidth) + ((value * (bounds.height - (borderWidth * 2))) / total),
                       (bounds.width - (borderWidth * 2)), ((visible * (bounds.height - (borderWidth * 2))) / total));
    } //draw
} //ProgressBar
