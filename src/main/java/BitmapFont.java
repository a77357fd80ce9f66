/*
 * Loads a fixed-size glyph sheet and its layout from a resource named by a numeric id, then draws
 * character arrays from that sheet one clipped glyph at a time. loadFont must run before any
 * drawing. It reads a header, an optional table of digit positions, and a bitmask of the character
 * codes that have glyphs. Each present glyph gets the next cell of the image in row-major order.
 * drawChars clips to each glyph cell, offsets the sheet so that cell lands at the pen, and returns
 * the pen x after the last character.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private Image fontImage;
	private short[] glyphX;
	private short[] glyphY;
	/**
	 * Read as ten unsigned bytes. drawChars reads them as x,y pairs starting at index digit*2.
	 */
	private short[] digitOffsets = new short[10];
	private int glyphWidth;
	private int glyphHeight;
	private int hasDigitTable;
	/**
	 * Besides flagging the table, its value is the clip height used for a drawn digit.
	 */
	private int baselineOffset;
	private int superscriptOffset;
	public int letterSpacing;
	private int firstChar;

	public final void loadFont(int id, Image image) throws IOException {
		fontImage = null;
		glyphX = null;
		glyphY = null;
		fontImage = image;

		InputStream resource = getClass().getResourceAsStream("/" + id + ".fnt");
		DataInputStream in = new DataInputStream(resource);
		// The header is single bytes: first character code, glyph count, cell width, cell height,
		// signed letter spacing, and the digit-table flag.
		firstChar = in.read();
		int totalChars = in.read();
		glyphX = new short[totalChars];
		glyphY = new short[totalChars];
		glyphWidth = in.read();
		glyphHeight = in.read();
		letterSpacing = (byte) in.read();
		hasDigitTable = in.read();
		if (hasDigitTable != 0) {
			baselineOffset = (byte) in.read();
			superscriptOffset = (byte) in.read();
			for (int i = 0; i < 10; i++) {
				digitOffsets[i] = (short) in.readUnsignedByte();
			}
		}

		// Set bits mark the characters present in the sheet; their glyphs are laid out row by row.
		int outIndex = 0;
		boolean started = false;
		short x = 0;
		short y = 0;
		// Masks are 32-bit big-endian ints read from the top bit down. Slots only start counting
		// at the first set bit. After that every bit takes one slot, so slot i stands for
		// character firstChar + i. A clear bit leaves its slot at 0,0 and uses no sheet cell.
		while (outIndex != totalChars) {
			int mask = in.readInt();
			int bit = 32;
			while (bit-- != 0) {
				if ((mask & 1 << bit) != 0) {
					started = true;
					glyphX[outIndex] = x;
					glyphY[outIndex] = y;
					// Wraps to the next row only when x reaches exactly the image width; 8-pixel
					// glyphs on a 64-pixel sheet give 8 per row.
					if ((x += glyphWidth) == fontImage.getWidth()) {
						x = 0;
						y += glyphHeight;
					}
				}
				if (started && ++outIndex == totalChars) {
					break;
				}
			}
		}
		in.close();
	}

	public final int drawText(Graphics g, int x, int y, TextBuffer text) {
		return drawChars(g, x, y, text.chars, 0, text.length);
	}

	public final int drawChars(Graphics g, int x, int y, char[] values, int index, int count) {
		int drawX = x;
		int clipY = g.getClipY();
		int clipH = g.getClipHeight();
		int clipX = g.getClipX();
		int clipW = g.getClipWidth();
		// Glyph tops sit baselineOffset above the given y.
		int drawY = y - baselineOffset;
		while (count-- != 0) {
			int superOffset = 0;
			char value = values[index++];
			// A backslash escape carries a digit to draw over the following character.
			if (value == '\\') {
				// An escape takes three chars: the backslash, a digit, then the character. y is
				// then reused as the digit's vertical offset: superscriptOffset for a lowercase
				// letter, otherwise baselineOffset.
				superOffset = values[index++];
				value = values[index++];
				y = value >= 'a' && value <= 'z' ? superscriptOffset : baselineOffset;
			}

			// Spaces and underscores advance the pen but draw nothing.
			if (value != ' ' && value != '_') {
				if (value == 'i' && superOffset == 0) {
					superOffset = '3';
					y = superscriptOffset;
					count += 2;
				}
				// The clip is one cell, so only this glyph of the sheet appears.
				g.setClip(drawX, drawY, glyphWidth, glyphHeight);
				int src = value - firstChar;
				g.drawImage(fontImage, drawX - glyphX[src], drawY - glyphY[src], Graphics.TOP | Graphics.LEFT);
			}

			if (superOffset != 0) {
				// Draws the digit's cell from the digit table, placed y pixels below the glyph
				// top.
				g.setClip(drawX, drawY + y, glyphWidth, hasDigitTable);
				int src = superOffset - '0' << 1;
				g.drawImage(fontImage, drawX - digitOffsets[src], drawY - digitOffsets[src + 1] + y, Graphics.TOP | Graphics.LEFT);
				count -= 2;
			}

			// letterSpacing is signed, so a negative value overlaps neighbouring glyphs.
			drawX += glyphWidth + letterSpacing;
		}

		g.setClip(clipX, clipY, clipW, clipH);
		return drawX;
	}
}
