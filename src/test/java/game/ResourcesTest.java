package game;

import org.junit.BeforeClass;
import org.junit.Test;

import static game.GameDriver.*;
import static org.junit.Assert.*;

/** The data files the screens read: sprite bundles, fonts, strings, math tables and the camera. */
public class ResourcesTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once for the class, so every test below shares one started game and its loaded
        // statics.
        start(newHome());
    }

    @Test
    public void bundlesFindSpritesByNameWithTheirFrames() {
        AnimResource bars = new AnimResource("/menubars.is.anim", false, false);
        // An unknown name gives null rather than an exception.
        assertNull(bars.getSprite("no-such-sprite"));
        AnimSprite bar = bars.findAnim("bar");
        assertEquals(3, bar.frameCount);
        assertEquals(GameScreen.screenWidth, bar.frameWidth(1));
        // Sheet images stay null until load is called, although frame sizes are already known.
        assertNull("sheets wait until asked for", bar.sheetImages[0]);
        bars.load();
        assertNotNull(bar.sheetImages[0]);
        bars.unload();
        // The second unload finds nothing left to free and must not throw.
        bars.unload();
        assertNull(bar.sheetImages[0]);

        assertEquals(13, MemoryGameScreen.portraitFrames.frameCount);
        AnimResource balls = new AnimResource("/balls.is.anim", true, false);
        AnimSprite ball = balls.loadSprite("ball-white");
        assertEquals(ball.frameCount, balls.loadSprite("ball-shadow").frameCount);
        // Each frame is checked against the one before it, so frame widths rise strictly from
        // frame 0 to the last.
        for (int i = 1; i < ball.frameCount; i++)
            assertTrue("smallest first", ball.frameWidth(i) > ball.frameWidth(i - 1));
    }

    @Test
    public void fontsMeasureTextAndStandInForMissingLetters() {
        TextRenderer font = Fonts.displayFont;
        AnimSprite glyphs = font.font;
        String charset = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Glyph frames follow the order of charset, so 'A' is frame 32 and 'B' frame 33.
        int a = glyphs.frameWidth(charset.indexOf('A')), b = glyphs.frameWidth(charset.indexOf('B'));
        // Spacing goes only between letters: "AB" is a + letterSpacing + b, with nothing after the
        // last glyph.
        assertEquals(a + font.letterSpacing + b, font.measureWidth("AB"));
        // A space adds spaceWidth and also gets letterSpacing on both sides, hence two spacings
        // for "A B".
        assertEquals(a + 2 * font.letterSpacing + font.spaceWidth + b, font.stringWidth("A B"));
        assertEquals("an accent falls back to its letter", font.measureWidth("AE"), font.measureWidth("ÀÊ"));
        assertEquals("an unknown letter shows as $", font.measureWidth("$"), font.measureWidth("\u20ac"));
        assertEquals(glyphs.frameHeight(0), font.getHeight());
    }

    @Test
    public void stringsSwitchLanguage() {
        assertEquals(2, Strings.count);
        assertEquals("PLAY", Strings.get(9));
        Strings.select(1);
        assertEquals("es", Strings.getLanguageCode());
        assertEquals("JUGAR", Strings.getString(9));
        Strings.select(0);
        assertEquals("", Strings.get(999));
    }

    @Test
    public void mathTablesGiveSinesAndArcsines() {
        // Angles are 16.16 with 256 units to a turn: 64 is a quarter turn, giving sine 1.0 =
        // 65536, and 160 is 225 degrees, giving -0.7071 * 65536 ≈ -46341.
        assertEquals(65536, FixedMath.lerpTable(64 << 16), 2);
        assertEquals(-46341, FixedMath.lerpTable(160 << 16), 2);
        // 32768 is 0.5, whose arcsine is 30 degrees, or 30/360 of 256 units, which is 1398101 in
        // 16.16.
        assertEquals(30 * 65536 * 256 / 360, FixedMath.asinFixed(32768), 200);
        assertEquals((int) (Math.asin(0.9) / Math.PI / 2 * 256 * 65536), FixedMath.asinFixed(58982), 300);
    }

    @Test
    public void cameraZeroShowsTheWholeTable() {
        int[][] corners = ShotScreen.tableCorners;
        for (int i = 0; i < 4; i++) {
            assertTrue(corners[i][0] > 0 && corners[i][0] < GameScreen.screenWidth << 16);
            assertTrue(corners[i][1] > 0 && corners[i][1] < GameScreen.screenHeight << 16);
        }
        // Corners 2 and 3 form the player's edge and corners 0 and 1 the far edge.
        assertTrue("the player's end is nearer the bottom", corners[2][1] > corners[1][1]);
        assertTrue("and wider", corners[2][0] - corners[3][0] > corners[1][0] - corners[0][0]);
        int fov = Projector.cameraFov[0];
        // Reads back the value taken before loading and checks that loading one camera leaves
        // cameraFov[0] as it was.
        assertEquals(1, Projector.loadCameras("/cameras.bin", 1, 6553));
        assertEquals("a table loaded behind keeps camera 0", fov, Projector.cameraFov[0]);
    }
}
