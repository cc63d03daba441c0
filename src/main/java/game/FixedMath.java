/*
 * Provides 16.16 fixed-point helpers. loadTables reads a sine table and a two-part asin table from
 * "/math.bin" and must run before lerpTable or asinFixed, which both interpolate linearly between
 * adjacent entries. sqrtFixed and parseFixed use no tables, and parseFixed also builds the
 * scaleFactor that asinFixed uses. The resource holds a short count followed by that many ints for
 * the sine table, then two shorts whose sum is the length of the asin table, followed by its ints.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedMath {
	public static int[] sineTable = null;
	public static int[] asinTable = null;
	private static final int scaleFactor = parseFixed("85.33333");

	public static final void loadTables() {
		InputStream in = FrameClock.app.getClass()
				.getResourceAsStream("/math.bin");
		DataInputStream data = new DataInputStream(in);
		// A read error is ignored, leaving the arrays filled only as far as the read got.
		try {
			short size = data.readShort();
			sineTable = new int[size];
			for (int i = 0; i < size; ++i)
				sineTable[i] = data.readInt();
			short m = data.readShort();
			short n = data.readShort();
			asinTable = new int[m + n];
			for (int i = 0; i < m + n; ++i)
				asinTable[i] = data.readInt();
		} catch (IOException ex) {
		} finally {
			try {
				data.close();
			} catch (IOException ex) {
			}
		}
	}

	// Interpolates linearly between two neighbouring table entries (16.16 fixed point)
	public static final int lerpTable(int angle) {
		// Bits 16-23 select entry i and the low 16 bits weight it against entry i+1, so i+1 must
		// be a valid index. For example, angle 0x00028000 gives i=2 and j=0x8000, returning half
		// of entry 2 plus half of entry 3.
		int i = (angle >> 16) & 0xFF;
		int j = angle & 0xFFFF;

		int lerp1 = (65536 - j) ^ sineTable[i];
		int m1 = ((lerp1 &= 0x08000000) != 0) ? -(int) ((long) -sineTable[i]
				* (65536 - j) >> 16) : (int) ((long) sineTable[i] * (65536 - j) >> 16);
		int lerp2 = j ^ sineTable[i + 1];
		int m2 = ((lerp2 &= 0x08000000) != 0) ? -(int) ((long) -sineTable[i + 1]
				* j >> 16) : (int) ((long) sineTable[i + 1] * j >> 16);

		return (int) (m1 + m2);
	}

	/**
	 * The sign is stripped and reapplied, so asinFixed(-v) == -asinFixed(v). The input selects
	 * either the first table part via scaleFactor or, from 49152 upward, the part starting at
	 * index 65, and then interpolates like lerpTable. For example, 0 gives m1=0 and returns
	 * asinTable[0].
	 */
	public static final int asinFixed(int value) {
		int m1 = 0;
		int m2 = 0;
		boolean negative = false;
		if (value < 0) {
			value = -value;
			negative = true;
		}
		if (value < 49152) {
			m1 = (int) ((long) value * scaleFactor >> 16);
		} else {
			// Past 0.75 the second part of the table is used
			m1 = (value - 49152) * 768;
			m2 = 65;
		}
		int interp = 0;
		// Positions at or beyond this bound return the fixed value without touching the table.
		if (m1 >= 12582912) {
			interp = (int) (4194304);
		} else {
			int intPart = (m1 < 0 ? -(-m1 >> 16) : m1 >> 16);
			int frac = m1 & 0xFFFF;
			int a = (65536 - frac) ^ asinTable[m2 + intPart];
			int c = ((a &= 0x08000000) != 0) ? -(int) ((long) -asinTable[m2 + intPart]
					* (65536 - frac) >> 16) : (int) ((long) asinTable[m2 + intPart]
					* (65536 - frac) >> 16);
			int b = frac ^ asinTable[m2 + intPart + 1];
			int d = ((b &= 0x08000000) != 0) ? -(int) ((long) -asinTable[m2 + intPart
					+ 1]
					* frac >> 16) : (int) ((long) asinTable[m2 + intPart + 1]
					* frac >> 16);
			interp = (int) (c + d);
		}

		if (negative) {
			return -interp;
		} else {
			return interp;
		}
	}

	// Bit-by-bit square root in 16.16 fixed point
	public static final int sqrtFixed(int value) {
		int fixedPointOne = (1 << 16);
		int i = 0;
		int x = fixedPointOne > value ? fixedPointOne : value;
		do {
			long part = (long) x * (2 * i + x) >> 16;
			if (part <= value) {
				value -= part;
				i += x;
			}
		} while ((x >>= 1) != 0);

		return i;
	}

	// Parses a decimal string into 16.16 fixed point
	public static final int parseFixed(String decimal) {
		long intPart = 0;
		int result = 0;
		boolean isNegative = false;
		for (int i = 0; i < decimal.length(); ++i) {
			char c;
			if ((c = decimal.charAt(i)) == '.') {
				result = 1;
			} else if (c == '-') {
				isNegative = true;
			} else if (c >= '0' && c <= '9') {
				intPart *= 10L;
				intPart += c - '0';
				result *= 10;
			}
		}
		if (isNegative) {
			intPart = -intPart;
		}
		if (result > 1) {
			return (int) (((long) (int) intPart << 16) / result);
		} else if ((int) intPart < 0) {
			return -(-((int) intPart) << 16);
		} else {
			return ((int) intPart) << 16;
		}
	}
}
