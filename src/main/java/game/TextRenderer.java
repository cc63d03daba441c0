/*
 * Draws text with a bitmap font. The constructor takes the charset string left in
 * AnimResource.charset, loads the glyph sprite named fontFile, and maps each character code to the
 * frame at that character's position in the charset. measureWidth and drawText advance by the same
 * glyph widths, extras, spaceWidth and letterSpacing, except that measureWidth adds no spacing
 * after the last character. Characters missing from the font fall back to other glyphs, and the
 * drawSpaced and measureSpaced variants use a fixed cell width instead. getWidth, stringWidth,
 * getHeight and drawString only forward to other methods.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	public AnimSprite font;
	private String charset;
	public String name;
	private short[] charIndex;
	/**
	 * These start inverted so that the charset scan narrows them to its real code range.
	 */
	private short minChar = 255;
	private short maxChar = 0;
	private int maxHeight = 0;
	public int letterSpacing = 1;
	public int spaceWidth = 4;
	public int maxWidth = 0;
	public int extraTop = 0;
	public int extraBottom = 0;
	public int extraLeft = 0;
	public int extraRight = 0;
	private static int[] clipBuffer = new int[4];

	public TextRenderer(AnimResource resource, String fontFile) {
		if (resource == null)
			return;
		// The shared charset is cleared once taken, so it must be set before each font is
		// constructed. With a null resource or font the constructor returns early, leaving the
		// table unbuilt.
		this.charset = AnimResource.charset;
		AnimResource.charset = null;
		this.name = fontFile;
		this.font = resource.loadFont(this.name);
		if (this.font == null)
			return;
		for (short i = 0; i < this.font.frameCount; ++i) {
			this.maxWidth = (int) (this.font.getWidth(i) > this.maxWidth ? this.font
					.getWidth(i) : this.maxWidth);
		}
		for (short i = 0; i < this.charset.length(); ++i) {
			if (this.charset.charAt(i) > this.maxChar) {
				this.maxChar = (short) this.charset.charAt(i);
			}
			if (this.charset.charAt(i) < this.minChar) {
				this.minChar = (short) this.charset.charAt(i);
			}
		}
		// Lookup table from character code to glyph frame, -1 for missing glyphs
		this.charIndex = new short[this.maxChar - this.minChar + 1];
		for (short i = 0; i < this.maxChar - this.minChar + 1; ++i) {
			this.charIndex[i] = -1;
		}
		for (short i = 0; i < this.charset.length(); ++i) {
			this.charIndex[(short) this.charset.charAt(i) - this.minChar] = i;
			this.maxHeight = (this.font.getHeight(i) > this.maxHeight ? this.font
					.getHeight(i) : this.maxHeight);
		}
	}

	public final short height() {
		return (short) (this.maxHeight + this.extraTop + this.extraBottom);
	}

	private short glyphIndex(char ch) {
		int offset;
		// Codes outside minChar..maxChar return -1 without touching the table.
		if ((offset = (short) ch - this.minChar) >= 0
				&& offset <= this.maxChar - this.minChar) {
			return this.charIndex[offset];
		} else {
			return -1;
		}
	}

	// Falls back to the unaccented letter, then to '$' or 'X', for characters the font lacks
	private short glyphIndexFallback(char ch) {
		short index2;
		if ((index2 = glyphIndex(ch)) == -1 && ch != 0 && ch != '\t'
				&& ch != '\n' && ch != '\u001a' && ch != ' ') {
			if ("ÀÁÂÄ".indexOf(ch) >= 0) {
				return glyphIndex('A');
			} else if ("ÈÉÊ".indexOf(ch) >= 0) {
				return glyphIndex('E');
			} else if ("ÌÍÎÏ".indexOf(ch) >= 0) {
				return glyphIndex('I');
			} else if ("ÒÓÔÖ".indexOf(ch) >= 0) {
				return glyphIndex('O');
			} else if ("ÙÚÛÜ".indexOf(ch) >= 0) {
				return glyphIndex('U');
			} else if ("Ñ".indexOf(ch) >= 0) {
				return glyphIndex('N');
			} else if ("Ç".indexOf(ch) >= 0) {
				return glyphIndex('C');
			} else {
				return ((index2 = glyphIndex('$')) == -1) ? glyphIndex('X')
						: index2;
			}
		} else {
			return index2;
		}
	}

	/**
	 * For example, glyph widths 5 and 6 with zero extras and letterSpacing 1 give "AB" a width of
	 * 5+1+6=12. A character with no glyph adds only the spacing.
	 */
	public final short measureWidth(String text) {
		int offset = 0;
		int len = text.length();
		for (int i = 0; i < len; ++i) {
			char ch;
			if ((ch = text.charAt(i)) == ' ') {
				offset += this.spaceWidth;
			} else {
				short index2;
				if ((index2 = glyphIndexFallback(ch)) != -1) {
					offset += this.font.getWidth(index2) + this.extraLeft
							+ this.extraRight;
				}
			}
			if (i < len - 1) {
				offset += this.letterSpacing;
			}
		}
		return (short) offset;
	}

	public final short getWidth(String text) {
		return measureWidth(text);
	}

	public final short stringWidth(String text) {
		return measureWidth(text);
	}

	public final short getHeight() {
		return height();
	}

	public final void drawString(Graphics g, String text, int x, int y, Rect clip) {
		drawText(g, text, x, y, clip);
	}

	public final short maxGlyphWidth(String text) {
		short max = 0;
		for (int i = 0; i < text.length(); ++i) {
			short index2;
			if ((index2 = glyphIndexFallback(text.charAt(i))) != -1) {
				short w = this.font.getWidth(index2);
				max = (short) (max > w ? max : w);
			}
		}
		return (short) max;
	}

	/**
	 * For example, charWidth 8 and letterSpacing 1 give "abc" a width of 24+2=26.
	 */
	public final short measureWidthSpaced(String text, int charWidth) {
		if (charWidth == 0) {
			return measureWidth(text);
		} else {
			return (short) (charWidth * text.length() + this.letterSpacing
					* (text.length() - 1));
		}
	}

	public final void drawText(Graphics g, String text, int x, int y, Rect clip) {
		// The clip goes into the static clipBuffer, which all instances share, for every
		// paintFrame call in the loop.
		clipBuffer[0] = clip.x;
		clipBuffer[1] = clip.y;
		clipBuffer[2] = clip.width;
		clipBuffer[3] = clip.height;
		int len = text.length();
		int offset = x;
		for (int i = 0; i < len; ++i) {
			char ch;
			if ((ch = text.charAt(i)) == ' ') {
				offset += this.spaceWidth;
			} else {
				short index2;
				if ((index2 = glyphIndexFallback(ch)) != -1) {
					this.font.paintFrame(g, index2, offset + this.extraLeft, y
							+ this.extraTop, clipBuffer);
					offset += this.font.getWidth(index2) + this.extraLeft
							+ this.extraRight;
				}
			}
			// Spacing is added after every character, including the last and those without a
			// glyph.
			offset += this.letterSpacing;
		}
	}

	// Draws with a fixed cell width per character, centring each glyph in its cell
	public final void drawTextSpaced(Graphics g, String text, int x, int y,
			Rect clip, int charWidth) {
		if (charWidth == 0) {
			drawText(g, text, x, y, clip);
			return;
		}
		clipBuffer[0] = clip.x;
		clipBuffer[1] = clip.y;
		clipBuffer[2] = clip.width;
		clipBuffer[3] = clip.height;
		int len = text.length();
		int offset = x;
		for (int i = 0; i < len; ++i) {
			char ch;
			if ((ch = text.charAt(i)) == ' ') {
				offset += charWidth;
			} else {
				short index2;
				if ((index2 = glyphIndexFallback(ch)) != -1) {
					// The glyph is centred in its cell, so a cell of 10 and a glyph of 6 give a
					// pad of 2, and a glyph wider than the cell gets no pad.
					int pad = (int) ((charWidth > this.font.getWidth(index2)) ? charWidth
							- this.font.getWidth(index2) >> 1
							: 0);
					this.font.paintFrame(g, index2, offset + this.extraLeft
							+ pad, y + this.extraTop, clipBuffer);
					// Only a drawn glyph advances by a full cell, so a character with no glyph
					// moves on by letterSpacing alone.
					offset += charWidth + this.extraLeft + this.extraRight;
				}
			}
			offset += this.letterSpacing;
		}
	}
}
