/*
 * Turns the entries added in order into lines and paints them inside its bounds. layout splits
 * each text at newlines, wraps each paragraph at spaces to the bounds width less both paddings,
 * gives each sprite frame a line of its own, and sums the lines into frame and contentBounds.
 * Entries reach the screen only after layout, show or refresh runs. paint centres each line across
 * the bounds and shifts it by the scroll offset.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of word-wrapped text and pictures, each line centred. Style 1 is a
 * page read from the top that scrolls; style 3 centres the content in the
 * box. With revealMode 1 the text appears letter by letter.
 */
public class Dialog extends BaseScreen {
    public int style = 0;
    public int revealMode = 0;
    /**
     * Space kept on each side of the content: a box 100 wide with padding 2 wraps text at 96
     * pixels.
     */
    public int padding = 2;
    public int lineHeight = 0;
    // Size of the laid-out content
    public Rect frame = new Rect(0, 0, 0, 0);
    // The content with its padding, placed in the box
    public Rect contentBounds = new Rect(0, 0, 0, 0);
    // Pixels the content moved on the last scroll
    public int velocity = 0;

    // Added entries: {TextRenderer, String} or {AnimSprite, Integer frame}
    private Vector entries = new Vector();
    // Laid-out lines: {TextRenderer or AnimSprite, String or Integer, int[] {width, height}}
    private Vector lines = new Vector();
    /**
     * Scroll position in 16.16 pixels: 0 shows the top, and it only goes negative, down to the
     * overflow.
     */
    private int offset = 0;
    private int revealed = 0;

    public void clear() {
        entries.removeAllElements();
        lines.removeAllElements();
        frame.width = 0;
        frame.height = 0;
    }

    public void addText(TextRenderer font, String text) {
        entries.addElement(new Object[] {font, text});
    }

    public void setText(TextRenderer font, String text) {
        clear();
        addText(font, text);
    }

    public void addImage(AnimSprite sprite, int frameIndex) {
        entries.addElement(new Object[] {sprite, new Integer(frameIndex)});
    }

    public void addSprite(AnimSprite sprite, int frameIndex) {
        addImage(sprite, frameIndex);
    }

    /**
     * Layout runs before reset, so a new text starts at the top with nothing revealed; bounds must
     * already be set, since wrapping reads their width.
     */
    public void show() {
        layout();
        reset();
    }

    public void refresh() {
        show();
    }

    public void reset() {
        offset = 0;
        velocity = 0;
        revealed = 0;
    }

    public void layout() {
        lines.removeAllElements();
        int maxWidth = bounds.width - padding * 2;
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry[0] instanceof AnimSprite) {
                AnimSprite sprite = (AnimSprite) entry[0];
                int frameIndex = ((Integer) entry[1]).intValue();
                addLine(sprite, entry[1], sprite.frameWidth(frameIndex), sprite.frameHeight(frameIndex));
                continue;
            }
            TextRenderer font = (TextRenderer) entry[0];
            String text = (String) entry[1];
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                // The last paragraph has no newline. A trailing newline adds no empty line, but
                // two newlines in a row give an empty paragraph.
                if (end < 0)
                    end = text.length();
                wrap(font, text.substring(start, end), maxWidth);
                start = end + 1;
            }
        }
        frame.width = 0;
        frame.height = 0;
        for (int i = 0; i < lines.size(); i++) {
            int[] size = (int[]) ((Object[]) lines.elementAt(i))[2];
            if (size[0] > frame.width)
                frame.width = (short) size[0];
            frame.height += size[1];
        }
        contentBounds.width = (short) (frame.width + padding * 2);
        contentBounds.height = (short) (frame.height + padding * 2);
        place();
    }

    // Puts the content where the box now stands
    private void place() {
        contentBounds.x = (short) (bounds.x + (bounds.width - contentBounds.width) / 2);
        contentBounds.y = (short) (style == 3 ? bounds.y + (bounds.height - contentBounds.height) / 2 : bounds.y);
    }

    // Breaks one paragraph into lines at spaces so each fits the width
    private void wrap(TextRenderer font, String text, int maxWidth) {
        int height = lineHeight > 0 ? lineHeight : font.height();
        String line = "";
        int start = 0;
        // The loop runs up to and including the end, so the last word is taken, and an empty
        // paragraph still yields one empty line of full height.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0)
                end = text.length();
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            // A word moves down only when the line already holds something, so a word wider than
            // maxWidth stays alone on an overlong line.
            if (line.length() > 0 && font.measureWidth(longer) > maxWidth) {
                addLine(font, line, font.measureWidth(line), height);
                line = word;
            } else {
                line = longer;
            }
            start = end + 1;
        }
        addLine(font, line, font.measureWidth(line), height);
    }

    private void addLine(Object drawer, Object content, int width, int height) {
        lines.addElement(new Object[] {drawer, content, new int[] {width, height}});
    }

    // Moves the content by delta (16.16 pixels, negative is up); false once its end is reached
    public boolean scroll(int delta) {
        // Content 150 tall in a box 100 tall gives lowest -50 pixels; content that fits gives 0,
        // so every scroll then returns false.
        int lowest = -((contentBounds.height - bounds.height) << 16);
        if (lowest > 0)
            lowest = 0;
        int before = offset >> 16;
        offset += delta;
        if (offset > 0)
            offset = 0;
        boolean more = offset > lowest;
        if (!more)
            offset = lowest;
        // velocity is in whole pixels: from offset -49, a delta of -3 pixels clamps to -50, gives
        // -1 and returns false.
        velocity = (offset >> 16) - before;
        return more;
    }

    public void paint(Graphics g) {
        // Placing on every paint lets the content follow the box while it moves, as in a slide,
        // without a new layout.
        place();
        int y = contentBounds.y + padding + (offset >> 16);
        // revealed++ hands out 0 on the first paint, so nothing shows until the second; after that
        // the count grows by one character per paint.
        int charsLeft = revealMode == 1 ? revealed++ : Integer.MAX_VALUE;
        int[] clip = AnimPlayer.clipRect;
        for (int i = 0; i < lines.size() && charsLeft > 0; i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            int[] size = (int[]) line[2];
            int x = bounds.x + (bounds.width - size[0]) / 2;
            // Lines outside the box are skipped but still move y and use up characters, so the
            // reveal keeps its place while scrolled.
            if (y + size[1] > bounds.y && y < bounds.y + bounds.height) {
                if (line[0] instanceof TextRenderer) {
                    String text = (String) line[1];
                    ((TextRenderer) line[0]).drawText(g, charsLeft < text.length() ? text.substring(0, charsLeft) : text, x, y, bounds);
                } else {
                    clip[0] = bounds.x;
                    clip[1] = bounds.y;
                    clip[2] = bounds.width;
                    clip[3] = bounds.height;
                    ((AnimSprite) line[0]).paintFrame(g, ((Integer) line[1]).intValue(), x, y, clip);
                }
            }
            // Sprite lines count as no characters, and the spaces dropped at wrap points are never
            // counted.
            if (line[0] instanceof TextRenderer)
                charsLeft -= ((String) line[1]).length();
            y += size[1];
        }
    }
}
