/*
 * Computes fixed-point vector lengths and unit vectors by choosing one of three paths from the
 * 16.16 sum of squares. Short vectors have their components scaled up by 32, vectors whose sum
 * exceeds the int range are scaled down by 256, and all others are used as they are. The square
 * root runs on the rescaled sum and the length is scaled back. The direction comes from the
 * rescaled components and the rescaled root, so the scale cancels.
 */
package game;

/**
 *   Vector math operations: normalize and length for 2D, normalize for 3D.
 *   All arrays are length-2 (xy) or length-3 (xyz), 16.16 fixed-point.
 *   Very short or very long vectors are rescaled before the square root to keep precision and avoid overflow.
 */
public final
class VectorMath {

    /**
     * outXYZ[3]: Output vector array.
     * inXYZ[3]:  Input vector array.
     * Returns:   Length of the input vector.
     */
    public static final
    int normalize3D(int[] outXYZ, int[] inXYZ) {
        // Each square is shifted right 16 to stay 16.16. The sum is kept in a long so the check
        // below can see when it exceeds the int range.
        long sumOfSquares1 = (((long)inXYZ[0] * inXYZ[0]) >> 16) + (((long)inXYZ[1] * inXYZ[1]) >> 16)
                             + (((long)inXYZ[2] * inXYZ[2]) >> 16);

        // A sum of 16 or less means a length under about 0.0156. It yields a zero vector and
        // length, which also keeps len1 from being 0 in the division below.
        if (sumOfSquares1 <= 16L) {
            outXYZ[2] = 0;
            outXYZ[1] = 0;
            outXYZ[0] = 0;
            return 0;
        } //if
        int len1, ret;
        int[] ijk;

        // 2097152 is 32.0. Below it, components shift left 5, so the sum grows by 1024 and the
        // root by 32, and len1 >> 5 recovers the length with five extra bits of precision.
        if (sumOfSquares1 < 2097152L) {
            // Shifting the magnitude and then negating treats negative components the same as
            // positive ones.
            ijk = new int[] { (inXYZ[0] < 0) ? -(-inXYZ[0] << 5) : (inXYZ[0] << 5),
                              (inXYZ[1] < 0) ? -(-inXYZ[1] << 5) : (inXYZ[1] << 5),
                              (inXYZ[2] < 0) ? -(-inXYZ[2] << 5) : (inXYZ[2] << 5)};

            int sumOfSquares2 = (int)((((long)ijk[0] * ijk[0]) >> 16) + (((long)ijk[1] * ijk[1]) >> 16)
                                      + (((long)ijk[2] * ijk[2]) >> 16));

            len1    = FixedMath.sqrtFixed(sumOfSquares2);
            ret     = len1 >> 5;
        }
        else if (sumOfSquares1 > 2147483647L) {
            // Above the int range, components shift right 8, the sum shrinks by 65536, and the
            // root is shifted back left 8.
            ijk = new int[] { (inXYZ[0] < 0) ? -(-inXYZ[0] >> 8) : (inXYZ[0] >> 8),
                              (inXYZ[1] < 0) ? -(-inXYZ[1] >> 8) : (inXYZ[1] >> 8),
                              (inXYZ[2] < 0) ? -(-inXYZ[2] >> 8) : (inXYZ[2] >> 8)};

            int sumOfSquares2 = (int)((((long)ijk[0] * ijk[0]) >> 16) + (((long)ijk[1] * ijk[1]) >> 16)
                                      + (((long)ijk[2] * ijk[2]) >> 16));

            len1    = FixedMath.sqrtFixed(sumOfSquares2);
            ret     = len1 << 8;
        }
        else {
            // Even when the same array is passed as input and output, each output component below
            // reads only its own index before writing it.
            ijk  = inXYZ;
            len1 = FixedMath.sqrtFixed((int)sumOfSquares1);
            ret  = len1;
        } //else

        // invLen is 1/len in 16.16 (2^32 / len1); pairing the rescaled len1 with the rescaled
        // components keeps their ratio right.
        int invLen = (int)((0x100000000L / (long)len1));

        // Magnitudes are multiplied and the sign put back afterwards, so truncation goes toward
        // zero for negative components too.
        outXYZ[0] = (((ijk[0] ^ invLen) & 0x80000000) != 0) ? -(int)(((long)-ijk[0] * invLen) >> 16)
                                                           : (int)(((long)ijk[0] * invLen) >> 16);
        outXYZ[1] = (((ijk[1] ^ invLen) & 0x80000000) != 0) ? -(int)(((long)-ijk[1] * invLen) >> 16)
                                                           : (int)(((long)ijk[1] * invLen) >> 16);
        outXYZ[2] = (((ijk[2] ^ invLen) & 0x80000000) != 0) ? -(int)(((long)-ijk[2] * invLen) >> 16)
                                                           : (int)(((long)ijk[2] * invLen) >> 16);
        return ret;
    } //normalize3D

    /**
     * Overflow-safe 2D vector length. Returns sqrt(x^2 + y^2).
     */
    public static final
    int length2D(int[] xy) {
        // Same three paths as normalize3D, but only the length is produced.
        long sumOfSquares1 = (((long)xy[0] * xy[0]) >> 16) + (((long)xy[1] * xy[1]) >> 16);

        if (sumOfSquares1 <= 16L) return 0;
        int len1, ret;
        int[] ijk;

        if (sumOfSquares1 < 2097152L) {
            ijk = new int[] { (xy[0] < 0) ? -(-xy[0] << 5) : (xy[0] << 5),
                              (xy[1] < 0) ? -(-xy[1] << 5) : (xy[1] << 5)};

            int sumOfSquares2 = (int)((((long)ijk[0] * ijk[0]) >> 16) + (((long)ijk[1] * ijk[1]) >> 16));

            len1    = FixedMath.sqrtFixed(sumOfSquares2);
            ret     = len1 >> 5;
        }
        else if (sumOfSquares1 > 2147483647L) {
            ijk = new int[] { (xy[0] < 0) ? -(-xy[0] >> 8) : (xy[0] >> 8),
                              (xy[1] < 0) ? -(-xy[1] >> 8) : (xy[1] >> 8)};

            int sumOfSquares2 = (int)((((long)ijk[0] * ijk[0]) >> 16) + (((long)ijk[1] * ijk[1]) >> 16));

            len1    = FixedMath.sqrtFixed(sumOfSquares2);
            ret     = len1 << 8;
        }
        else {
            // The middle path needs no rescaling, since the sum already fits an int.
            len1 = FixedMath.sqrtFixed((int)sumOfSquares1);
            ret  = len1;
        } //else

        return ret;
    } //length2D


    /**
     * outXY[2]: Output vector array.
     * inXY[2]:  Input vector array.
     * Returns:  Length of the input vector.
     */
    public static final
    int normalize2D(int[] outXY, int[] inXY) {
        long sumOfSquares1 = (((long)inXY[0] * inXY[0]) >> 16) + (((long)inXY[1] * inXY[1]) >> 16);

        if (sumOfSquares1 <= 16L) {
            outXY[1] = 0;
            outXY[0] = 0;
            return 0;
        } //if
        int len1, ret;
        int[] ijk;

        if (sumOfSquares1 < 2097152L) {
            ijk = new int[] { (inXY[0] < 0) ? -(-inXY[0] << 5) : (inXY[0] << 5),
                              (inXY[1] < 0) ? -(-inXY[1] << 5) : (inXY[1] << 5)};

            int sumOfSquares2 = (int)((((long)ijk[0] * ijk[0]) >> 16) + (((long)ijk[1] * ijk[1]) >> 16));

            len1    = FixedMath.sqrtFixed(sumOfSquares2);
            ret     = len1 >> 5;
        }
        else if (sumOfSquares1 > 2147483647L) {
            ijk = new int[] { (inXY[0] < 0) ? -(-inXY[0] >> 8) : (inXY[0] >> 8),
                              (inXY[1] < 0) ? -(-inXY[1] >> 8) : (inXY[1] >> 8)};

            int sumOfSquares2 = (int)((((long)ijk[0] * ijk[0]) >> 16) + (((long)ijk[1] * ijk[1]) >> 16));

            len1    = FixedMath.sqrtFixed(sumOfSquares2);
            ret     = len1 << 8;
        }
        else {
            ijk  = inXY;
            len1 = FixedMath.sqrtFixed((int)sumOfSquares1);
            ret  = len1;
        } //else

        // For example, (3.0, 4.0) = (196608, 262144) sums to 1638400 (25.0) and takes the scale-up
        // path to 1677721600. Its root is 10485760 (160.0), so the method returns 327680 (5.0),
        // with invLen 409.
        int invLen = (int)((0x100000000L / (long)len1));

        // Continuing the example, 96*409 and 128*409 give 39264 and 52352, about 0.599 and 0.799,
        // slightly under 0.6 and 0.8 from truncation.
        outXY[0] = (((ijk[0] ^ invLen) & 0x80000000) != 0) ? -(int)(((long)-ijk[0] * invLen) >> 16)
                                                          : (int)(((long)ijk[0] * invLen) >> 16);
        outXY[1] = (((ijk[1] ^ invLen) & 0x80000000) != 0) ? -(int)(((long)-ijk[1] * invLen) >> 16)
                                                          : (int)(((long)ijk[1] * invLen) >> 16);
        return ret;
    } //normalize2D
} //VectorMath
