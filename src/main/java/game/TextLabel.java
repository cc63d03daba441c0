/*
 * A widget that draws one string in a given font. Its bounds take the measured width, with extra
 * per-character spacing, and the font height.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {

    private TextRenderer font;
    public String text;
    public int charWidth = 0;
    public boolean visible = true;

    public TextLabel(TextRenderer font, String text) {
        this.font = font;
        setText(text);
    }

    public TextLabel(TextRenderer font, String text, int charWidth) {
        this.font = font;
        this.charWidth = charWidth;
        setText(text);
    }

    /**
     * Bounds are re-measured on every text change because layouts centre the label from
     * bounds.width.
     */
    public final void setText(String s) {
        text = s;
        bounds.width = font.measureWidthSpaced(text, charWidth);
        bounds.height = font.height();
    }

    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        // The clip is reset only when flagged dirty, and the flag is then cleared.
        if (AnimSprite.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            AnimSprite.clipDirty = false;
        }
        font.drawTextSpaced(g, text, bounds.x, bounds.y, GameScreen.clip, charWidth);
    }
}
