/*
 * Draws TextBuffer contents with a platform Font in one colour, adding a drop shadow one pixel
 * down and right when the shadow colour differs. setStyle must run before measuring or drawing.
 * drawWrapped lays text into a box, breaking at spaces or '>', and returns where to resume.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

	public Font font;
	public int textColor;
	public int shadowColor;
	public int lineSpacing = 2;

	public final int getHeight() {
		return font.getHeight();
	}

	public final void setStyle(int fontFlags, int textColor, int shadowColor) {
		// Bits 0x60 give the face, 0x07 the style and 0x18 the size, matching the MIDP Font
		// constant values.
		font = Font.getFont(fontFlags & 0x60, fontFlags & 7, fontFlags & 0x18);
		this.textColor = textColor;
		this.shadowColor = shadowColor;
	}

	public final int measureString(TextBuffer text) {
		return measureSubstring(text, 0, text.length);
	}

	public final int measureSubstring(TextBuffer text, int start, int length) {
		int width = font.charsWidth(text.chars, start, length);
		if (textColor != shadowColor) {
			// Counts the extra pixel the shadow adds.
			width++;
		}
		return width;
	}

	public final int drawString(Graphics g, int x, int y, TextBuffer text) {
		return drawChars(g, x, y, text.chars, 0, text.length);
	}

	public final int drawStringCentered(Graphics g, int y, TextBuffer text) {
		return drawChars(g, g.getClipX() + (g.getClipWidth() - measureString(text) >> 1), y, text.chars, 0, text.length);
	}

	public final int drawChars(Graphics g, int x, int y, char[] chars, int offset, int length) {
		int originalColor = g.getColor();
		if (textColor != shadowColor) {
			g.setColor(shadowColor);
			g.drawChars(chars, offset, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(textColor);
		g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(originalColor);
		// The returned pen position leaves out the shadow pixel.
		return x + font.charsWidth(chars, offset, length);
	}

	/**
	 * Returns 0 once all text from startIndex is drawn; otherwise it returns the index of the
	 * first undrawn char. A negative x centres each line in a box starting at -x.
	 */
	public final int drawWrapped(Graphics g, int x, int y, int width, int height, TextBuffer text, int startIndex) {
		int start = startIndex;
		int index = startIndex;
		int lineHeight = font.getHeight() + lineSpacing;
		short length = text.length;
		char[] chars = text.chars;
		char active = '\0';
		int endY = height + y;

		while (y + lineHeight <= endY) {
			int lineWidth = 0;
			// Collects chars until the width is reached, the text ends, or a '>' forces a break.
			while (lineWidth < width && index != length && (active = chars[index]) != '>') {
				lineWidth += font.charWidth(active);
				index++;
			}

			// Drops the char that pushed the line past the width, unless it is a space.
			if (lineWidth > width && active != ' ') {
				font.charWidth(active);
				index--;
			}

			if (index != length && active != '>') {
				// Unless at the end or a forced break, backs up to the last space on the line; a
				// word with no space is cut at the width.
				int lastSpace = text.lastIndexOfChar(' ', index - 1, index - start);
				if (lastSpace != -1) {
					index = lastSpace;
				}
			}

			// With x -10, width 100 and a 60-pixel line, drawX is 10 + 20 = 30.
			int drawX = x >= 0 ? x : x * -1 + (width - font.charsWidth(chars, start, index - start) >> 1);
			drawChars(g, drawX, y, chars, start, index - start);
			if (index == length) {
				return 0;
			}

			// Skips the space or '>' that ended the line.
			if (chars[index] == ' ' || chars[index] == '>') {
				index++;
			}
			y += lineHeight;
			start = index;
		}
		// The box height ran out before the text ended.
		return start;
	}
}
