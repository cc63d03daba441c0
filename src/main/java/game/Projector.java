package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 3D projection for the match screen, 16.16 fixed point. Points are row
 * vectors (x, y, z, 1) multiplied by 4x4 matrices with the translation in
 * row 3; angles are 256 units a turn. After the view matrix, x is right,
 * y is depth and z is up; column 3 carries the perspective divisor.
 */
public final class Projector {
    public static int[] cameraFov = new int[0];
    /**
     * Each row holds distance (already multiplied by scale), p1, tilt and scale, in the order they
     * are read after fov.
     */
    public static int[][] cameraParams = new int[0][4];

    // out[2] of projectPoint runs from 0 to 1 between the ends of the playing area:
    // this far from the net along y, half as high
    private static final int depthRange = 16 << 16;
    private static int[][] view = identity(new int[4][4]);
    private static int[][] active = null;
    private static int centerX = 0;
    private static int centerY = 0;
    private static int nearW = 0;
    private static int farW = 65536;
    private static int[] vector = new int[4];
    /**
     * These buffers are reused by every projectPoint and drawMesh call.
     */
    private static int[][] screen = new int[3][4];

    // Reads the camera table: short count, then per camera fov, distance, p1, tilt, scale;
    // distances are multiplied by scale. Returns the number of cameras read.
    public static int loadCameras(String path, int first, int scale) {
        try {
            DataInputStream in = new DataInputStream(Projector.class.getResourceAsStream(path));
            int count = in.readShort();
            // cameras already loaded keep their places
            int[] fov = cameraFov;
            int[][] params = cameraParams;
            // The tables grow to first + count. Indexes below first that were never loaded stay 0.
            cameraFov = new int[Math.max(fov.length, first + count)];
            cameraParams = new int[cameraFov.length][4];
            System.arraycopy(fov, 0, cameraFov, 0, fov.length);
            System.arraycopy(params, 0, cameraParams, 0, params.length);
            for (int i = first; i < first + count; i++) {
                cameraFov[i] = in.readInt();
                for (int k = 0; k < 4; k++)
                    cameraParams[i][k] = in.readInt();
                // Only the distance is scaled; the other three values are kept as read.
                cameraParams[i][0] = mul(cameraParams[i][0], scale);
            }
            in.close();
            return count;
        } catch (Exception ex) {
            System.out.println("Cannot read " + path + ": " + ex);
            return 0;
        }
    }

    private static int mul(int a, int b) {
        // 16.16 product: 1.5 × 2 is 98304 × 131072 >> 16 = 196608, which is 3.0.
        return (int) (((long) a * b) >> 16);
    }

    private static int div(int a, int b) {
        // 16.16 quotient: a divisor of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    private static int[][] identity(int[][] m) {
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                m[r][c] = r == c ? 65536 : 0;
        return m;
    }

    // A view: pitched down by tilt, pushed distance ahead, scaled; with a focal length
    // (fov, 0 for none) the depth divided by it becomes the perspective divisor
    public static void setMatrix(int[][] m, int scale, int distance, int fov, int tilt) {
        // The cosine comes from the sine table a quarter turn on, 64 of 256 units, in 16.16.
        int cos = mul(FixedMath.lerpTable(tilt + (64 << 16)), scale);
        int sin = mul(FixedMath.lerpTable(tilt), scale);
        identity(m);
        m[0][0] = scale;
        m[1][1] = cos;
        m[1][2] = sin;
        m[2][1] = -sin;
        m[2][2] = cos;
        m[3][1] = distance;
        if (fov != 0) {
            for (int r = 0; r < 4; r++)
                m[r][3] = div(m[r][1], fov);
        }
    }

    // a = a x b, its linear part scaled; the result becomes the view used for projecting
    public static void mulMatrix(int[][] a, int[][] b, int scale) {
        int[][] product = new int[4][4];
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++) {
                long sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += (long) a[r][k] * b[k][c];
                // Sums are kept in long and shifted once, so the 16.16 products do not overflow
                // before they are added.
                product[r][c] = (int) (sum >> 16);
            }
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                a[r][c] = r < 3 ? mul(product[r][c], scale) : product[r][c];
        view = a;
        // nearW and farW are the divisors at the near and far ends of the playing area, y ±16 at z
        // 8, which map depth to 0 and 1.
        nearW = perspective(-depthRange, depthRange / 2);
        farW = perspective(depthRange, depthRange / 2);
    }

    private static int perspective(int y, int z) {
        return mul(y, view[1][3]) + mul(z, view[2][3]) + view[3][3];
    }

    public static void setViewport(int x, int y, int width, int height) {
        centerX = (x + width / 2) << 16;
        centerY = (y + height / 2) << 16;
    }

    // Writes the screen position (16.16) and a depth from 0 (near) to 1 (far) of a point;
    // false when the point is behind the camera
    public static boolean projectPoint(int[] out, int[] point) {
        vector[0] = point[0];
        vector[1] = point[1];
        vector[2] = point[2];
        vector[3] = 65536;
        if (active != null)
            transform(active);
        transform(view);
        int w = vector[3];
        // A w below 1/256 means the point is at or behind the camera; it is not projected, which
        // also avoids very large quotients.
        if (w < 256)
            return false;
        out[0] = centerX + div(vector[0], w);
        // Screen y grows downward while z is up, so z is subtracted.
        out[1] = centerY - div(vector[2], w);
        // Depth is clamped to 0..1. With nearW 2.0 and farW 4.0, w 3.0 gives 0.5.
        int depth = farW == nearW ? 0 : div(w - nearW, farW - nearW);
        out[2] = depth < 0 ? 0 : (depth > 65536 ? 65536 : depth);
        return true;
    }

    private static void transform(int[][] m) {
        // The inputs are copied first, because vector is overwritten while the product is built.
        int x = vector[0], y = vector[1], z = vector[2], w = vector[3];
        for (int c = 0; c < 4; c++)
            vector[c] = (int) (((long) x * m[0][c] + (long) y * m[1][c] + (long) z * m[2][c] + (long) w * m[3][c]) >> 16);
    }

    // A matrix that moves points by position
    public static void setTranslation(int[][] m, int[] position) {
        identity(m);
        m[3][0] = position[0];
        m[3][1] = position[1];
        m[3][2] = position[2];
    }

    // Turns the model about the y axis first: its z axis leans to (sin, 0, cos) of the angle
    public static void rollMatrix(int[][] m, int angle) {
        int sin = FixedMath.lerpTable(angle);
        int cos = FixedMath.lerpTable(angle + (64 << 16));
        for (int c = 0; c < 4; c++) {
            int x = m[0][c], z = m[2][c];
            m[0][c] = mul(cos, x) - mul(sin, z);
            m[2][c] = mul(sin, x) + mul(cos, z);
        }
    }

    // The model matrix applied before the view by projectPoint and drawMesh; null for none
    public static void setActiveMatrix(int[][] m) {
        active = m;
    }

    // Fills the triangles of a mesh in the current colour
    public static void drawMesh(Graphics g, int[][] vertices, short[] indices) {
        // Leftover indices that do not make a whole triangle are ignored.
        for (int i = 0; i + 2 < indices.length; i += 3) {
            boolean visible = true;
            for (int k = 0; k < 3; k++)
                visible &= projectPoint(screen[k], vertices[indices[i + k]]);
            if (visible)
                g.fillTriangle(screen[0][0] >> 16, screen[0][1] >> 16, screen[1][0] >> 16,
                        screen[1][1] >> 16, screen[2][0] >> 16, screen[2][1] >> 16);
        }
    }
}
