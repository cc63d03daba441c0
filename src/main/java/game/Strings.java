/*
 * Reads every language's texts from a resource into static tables and serves those of one selected
 * language. loadStrings builds all the tables before publishing them, then re-checks the selection
 * against the new language count. Lookups return an empty string when no language is loaded or the
 * index is out of range. The selection is saved and restored as a single int.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's texts in every language of the strings file, and the chosen language.
 * File layout: short languages, (code, name) per language, short strings, then the strings of each language.
 */
public final class Strings {
    public static int count = 0;
    public static String[] names = new String[0];
    private static String[] codes = new String[0];
    private static String[][] texts = new String[0][0];
    private static int selected = 0;

    public static void loadStrings(String path) {
        try {
            DataInputStream in = new DataInputStream(Strings.class.getResourceAsStream(path));
            int languages = in.readShort();
            String[] newNames = new String[languages];
            String[] newCodes = new String[languages];
            for (int i = 0; i < languages; i++) {
                newCodes[i] = in.readUTF();
                newNames[i] = in.readUTF();
            }
            int size = in.readShort();
            String[][] newTexts = new String[languages][size];
            for (int i = 0; i < languages; i++)
                for (int j = 0; j < size; j++)
                    newTexts[i][j] = in.readUTF();
            in.close();
            // The new arrays replace the old ones only after the whole file has been read, so an
            // exception partway through keeps the previous tables and count.
            codes = newCodes;
            names = newNames;
            texts = newTexts;
            count = languages;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs even after a failed read and moves the selection into range; for example, a
        // selection of 3 with two languages becomes 0.
        select(selected);
    }

    public static String get(int index) {
        // With nothing loaded, count is 0, so every call returns "" instead of indexing the empty
        // tables.
        if (selected >= count || index < 0 || index >= texts[selected].length)
            return "";
        return texts[selected][index];
    }

    public static String getString(int index) {
        return get(index);
    }

    // Switches to another language; an unknown index falls back to the first
    public static void select(int language) {
        selected = (language >= 0 && language < count) ? language : 0;
    }

    public static String getLanguageCode() {
        return selected < count ? codes[selected] : "";
    }

    /**
     * The stored int is taken as it is, with no range check here.
     */
    public static void loadState(DataInputStream in) throws IOException {
        selected = in.readInt();
    }

    public static void saveState(DataOutputStream out) throws IOException {
        out.writeInt(selected);
    }
}
