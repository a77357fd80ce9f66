/*
 * Paints the part of a tile grid that falls inside the current clip. The grid offset x,y is taken
 * relative to the clip origin. A tile byte of 0 is empty, a negative byte is mapped through
 * tileFlags, and a positive value is a 1-based index into the tileset image.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingTileLayer extends TileLayer {

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipRight = clipX + clipW;
		int clipBottom = clipY + clipH;
		// With x -40, y -20, 16-pixel tiles and 30 columns, this gives index 2 + 30 = 32, drawX
		// clipX-8 and drawY clipY-4.
		int index = Math.abs(x / tileWidth) + Math.abs(y / tileHeight * columns);
		int startIndex = index;
		int drawX = clipX + x % tileWidth;
		int drawY = clipY + y % tileHeight;

		int drawW = clipRight - drawX;
		if (drawW > width) {
			drawW = width;
		}
		int drawH = clipBottom - drawY;
		if (drawH > height) {
			drawH = height;
		}

		// Rows and columns stop once the remaining clip or layer size is used up.
		for (; drawH > 0; drawH -= tileHeight) {
			int x2 = drawX;
			for (int w = drawW; w > 0; x2 += tileWidth) {
				int tile = tiles[index++];
				if (tile != 0) {
					if (tile < 0) {
						tile = tileFlags[-tile - 1];
					}
					int clipRectX = x2 >= clipX ? x2 : clipX;
					int clipRectY = drawY >= clipY ? drawY : clipY;
					int clipRectW = x2 + tileWidth <= clipRight ? x2 + tileWidth - clipRectX : clipRight - clipRectX;
					int clipRectH = drawY + tileHeight <= clipBottom ? drawY + tileHeight - clipRectY : clipBottom - clipRectY;
					g.setClip(clipRectX, clipRectY, clipRectW, clipRectH);
					tile--;
					// The source offset assumes 16-pixel cells in the tileset whatever tileWidth
					// is.
					g.drawImage(tileset, x2 - (tile % tilesPerRow << 4), drawY - (tile / tilesPerRow << 4), Graphics.TOP | Graphics.LEFT);
				}
				w -= tileWidth;
			}

			startIndex += columns;
			index = startIndex;
			drawY += tileHeight;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
}
