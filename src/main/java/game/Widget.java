/*
 * Base for drawable items: full-screen default bounds, an optional update hook and an abstract
 * draw.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public Rect bounds = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    public void update() {
    }

    public abstract void draw(Graphics g);
}
