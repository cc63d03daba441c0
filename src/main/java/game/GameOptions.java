package game;

/**
 * Match options kept with a saved match.
 */
public final class GameOptions {
    public static int difficulty = 0;
}
