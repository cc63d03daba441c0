package game;

/**
 * Direction vectors from angles (256 units a turn, 16.16 fixed point).
 */
public final class Orientation {

    // Writes the unit vector (sin, cos, 0) of the angle into out
    public static void fromAngle(int[] out, int angle) {
        out[0] = FixedMath.lerpTable(angle);
        out[1] = FixedMath.lerpTable(angle + (64 << 16));
        out[2] = 0;
    }
}
