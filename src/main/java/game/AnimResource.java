package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A sprite bundle (.is.anim): an index of named sprites read at once, their
 * sheet images loaded when asked for or when first drawn.
 * File layout: short sprites; per sprite its name, short sheets and the
 * sheet paths, short frames and per frame byte sheet, short x, y, width,
 * height; a font bundle ends with its charset (glyph i is frame i).
 */
public final class AnimResource {
    // Charset of the last font bundle read, taken by TextRenderer
    public static String charset;

    private String[] names = new String[0];
    private AnimSprite[] sprites = new AnimSprite[0];

    public AnimResource(String path, boolean preload, boolean isFont) {
        try {
            DataInputStream in = new DataInputStream(AnimResource.class.getResourceAsStream(path));
            int count = in.readShort();
            names = new String[count];
            sprites = new AnimSprite[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                String[] paths = new String[in.readShort()];
                for (int s = 0; s < paths.length; s++)
                    paths[s] = in.readUTF();
                int frames = in.readShort();
                byte[] sheets = new byte[frames];
                short[][] rects = new short[frames][4];
                for (int f = 0; f < frames; f++) {
                    sheets[f] = in.readByte();
                    for (int k = 0; k < 4; k++)
                        rects[f][k] = in.readShort();
                }
                sprites[i] = new AnimSprite(paths, sheets, rects);
            }
            if (isFont)
                charset = in.readUTF();
            in.close();
        } catch (Exception ex) {
            System.out.println("Cannot read " + path + ": " + ex);
        }
        if (preload)
            load();
    }

    public AnimSprite getSprite(String name) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return sprites[i];
        return null;
    }

    public AnimSprite findAnim(String name) {
        return getSprite(name);
    }

    public AnimSprite loadSprite(String name) {
        return getSprite(name);
    }

    public AnimSprite loadFont(String name) {
        return getSprite(name);
    }

    public void load() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i].reload();
    }

    public void reload() {
        load();
    }

    public void unload() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i].release();
    }

    public void release() {
        unload();
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }
}
