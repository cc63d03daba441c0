/*
 * Paints one sprite frame as a widget, sized once at construction to its starting frame and
 * clipped to the game screen's clip rectangle.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a sprite as a widget; state picks a following frame
 * (0 normal, 1 active, 2 locked).
 */
public class AnimPlayer extends Widget {
    public static int[] clipRect = new int[4];
    public AnimSprite sprite;
    public int frame;
    public int state = 0;

    public AnimPlayer(AnimSprite sprite, int frame) {
        this.sprite = sprite;
        this.frame = frame;
        bounds.width = sprite.frameWidth(frame);
        bounds.height = sprite.frameHeight(frame);
    }

    public void paint(Graphics g) {
        clipRect[0] = GameScreen.clip.x;
        clipRect[1] = GameScreen.clip.y;
        clipRect[2] = GameScreen.clip.width;
        clipRect[3] = GameScreen.clip.height;
        // state offsets the frame, so frame 4 with state 2 draws frame 6 while bounds keep the
        // size of frame 4.
        sprite.paintFrame(g, frame + state, bounds.x, bounds.y, clipRect);
    }

    public void draw(Graphics g) {
        paint(g);
    }
}
