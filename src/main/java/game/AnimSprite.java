package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A named sprite: frames are rectangles on one or more sheet images.
 * Sheets loaded from files can be released and come back when next drawn.
 */
public final class AnimSprite {
    // Set when a draw narrowed the clip; whoever draws next resets it first
    public static boolean clipDirty = false;

    public Image[] sheetImages;
    public int frameCount;
    private String[] paths;
    /**
     * sheets[i] is the sheet index of frame i, and rects[i] is {x, y, width, height} on that
     * sheet.
     */
    private byte[] sheets;
    private short[][] rects;
    private boolean editLoaded = false;

    AnimSprite(String[] paths, byte[] sheets, short[][] rects) {
        this.paths = paths;
        this.sheets = sheets;
        this.rects = rects;
        sheetImages = new Image[paths.length];
        frameCount = rects.length;
    }

    // A single image as a one-frame sprite; null when the image is missing
    public static AnimSprite loadSprite(String path) {
        Image image = AnimResource.loadImage(path);
        if (image == null)
            return null;
        // The single frame lies on sheet 0 and covers the whole image.
        AnimSprite sprite = new AnimSprite(new String[] {path}, new byte[1],
                new short[][] {{0, 0, (short) image.getWidth(), (short) image.getHeight()}});
        sprite.sheetImages[0] = image;
        return sprite;
    }

    // A blank mutable image holding n frames side by side
    public static AnimSprite create(int width, int height, int n) {
        short[][] rects = new short[n][];
        for (int i = 0; i < n; i++)
            rects[i] = new short[] {(short) (i * width / n), 0, (short) (width / n), (short) height};
        // The path is null, so release never drops the mutable image and reload never tries to
        // load it.
        AnimSprite sprite = new AnimSprite(new String[1], new byte[n], rects);
        sprite.sheetImages[0] = Image.createImage(width, height);
        return sprite;
    }

    public short getWidth(int i) {
        return rects[i][2];
    }

    public short getHeight(int i) {
        return rects[i][3];
    }

    public short frameWidth(int i) {
        return rects[i][2];
    }

    public short frameHeight(int i) {
        return rects[i][3];
    }

    public int getX(int i) {
        return rects[i][0];
    }

    public int getY(int i) {
        return rects[i][1];
    }

    public void setBounds(int i, int x, int y, int width, int height) {
        rects[i][0] = (short) x;
        rects[i][1] = (short) y;
        rects[i][2] = (short) width;
        rects[i][3] = (short) height;
    }

    private Image sheet(int i) {
        int s = sheets[i];
        // Only a sheet with a path is loaded again; a sheet without one stays as it is, including
        // null.
        if (sheetImages[s] == null && paths[s] != null)
            sheetImages[s] = AnimResource.loadImage(paths[s]);
        return sheetImages[s];
    }

    // Draws frame i with its top-left corner at x, y
    public void paintFrame(Graphics g, int i, int x, int y) {
        if (clipDirty) {
            // A clip of twice the screen size covers the whole screen, undoing a clip narrowed by
            // the five-argument paintFrame.
            g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
            clipDirty = false;
        }
        drawRegion(g, i, x, y);
    }

    // Draws frame i inside the clip rectangle {x, y, width, height}
    public void paintFrame(Graphics g, int i, int x, int y, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        clipDirty = true;
        drawRegion(g, i, x, y);
    }

    public void draw(Graphics g, int i, int x, int y) {
        paintFrame(g, i, x, y);
    }

    public void drawFrame(Graphics g, int i, int x, int y) {
        paintFrame(g, i, x, y);
    }

    public void drawAt(Graphics g, int i, int x, int y) {
        paintFrame(g, i, x, y);
    }

    private void drawRegion(Graphics g, int i, int x, int y) {
        Image image = sheet(i);
        short[] r = rects[i];
        // A missing sheet or a frame with zero or negative size draws nothing.
        if (image == null || r[2] <= 0 || r[3] <= 0)
            return;
        g.drawRegion(image, r[0], r[1], r[2], r[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Copies frame srcIndex of another sprite over frame dstIndex of this one
    public void copyFrame(AnimSprite src, int srcIndex, int dstIndex) {
        // Graphics is obtained only from a mutable image, which is one made by create; an image
        // loaded from a file throws IllegalStateException here.
        Graphics g = sheet(dstIndex).getGraphics();
        short[] r = rects[dstIndex];
        g.setColor(0);
        // Clearing to black first keeps the old frame from showing through the transparent pixels
        // of the new one.
        g.fillRect(r[0], r[1], r[2], r[3]);
        // The clip keeps a larger source frame from spilling onto neighbouring frames of the
        // sheet.
        g.setClip(r[0], r[1], r[2], r[3]);
        src.drawRegion(g, srcIndex, r[0], r[1]);
    }

    // Loads the sheets for copying; endEdit releases them again if they were loaded for it
    public void beginEdit() {
        // This is true when at least one file sheet had to be loaded; endEdit then releases every
        // file sheet, including ones that were loaded before.
        editLoaded = false;
        for (int s = 0; s < sheetImages.length; s++)
            editLoaded |= sheetImages[s] == null && paths[s] != null;
        reload();
    }

    public void endEdit() {
        if (editLoaded)
            release();
        editLoaded = false;
    }

    public void release() {
        for (int s = 0; s < sheetImages.length; s++)
            if (paths[s] != null)
                sheetImages[s] = null;
    }

    public void reload() {
        for (int s = 0; s < sheetImages.length; s++)
            if (sheetImages[s] == null && paths[s] != null)
                sheetImages[s] = AnimResource.loadImage(paths[s]);
    }
}
