/*
 * Holds a row-major grid of byte tile ids plus the tileset image and sizes, for subclasses to
 * paint. setTileset must come before allocate, because allocate takes the layer's pixel size from
 * the tile size. readTiles then fills the whole grid from a stream. reset clears the grid and,
 * unless keepTileset is true, the tileset as well.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class TileLayer extends Sprite {

	public int tileWidth;
	public int tileHeight;
	public int rows;
	public int columns;
	public Image tileset;
	public int tilesPerRow;
	public byte[] tiles;
	public byte[] tileFlags;

	public final void reset(boolean keepTileset) {
		tiles = null;
		columns = rows = height = width = 0;
		if (!keepTileset) {
			tileset = null;
			tileFlags = null;
			tileWidth = tileHeight = 0;
		}
	}

	public final void setTileset(Image image, int tileW, int tileH) {
		tileset = null;
		tileset = image;
		tilesPerRow = image.getWidth() / tileW;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	public final void allocate(int cols, int rows2) {
		tiles = null;
		columns = cols;
		rows = rows2;
		tiles = new byte[cols * rows2];
		width = cols * tileWidth;
		height = rows2 * tileHeight;
	}

	public final void readTiles(DataInputStream in) throws IOException {
		in.readFully(tiles);
	}

	public final void fillRect(int x, int y, int w, int h, int tile) {
		// Both loops are do-while, so w and h must be at least 1. With x 2, y 1, w 3, h 2 and 10
		// columns, the filled cells are 12-14 and 22-24.
		int row = x + y * columns;
		do {
			int col = w;
			do {
				tiles[row++] = (byte) tile;
			} while (--col != 0);

			row += columns - w;
		} while (--h != 0);
	}

	public final void setTile(int col, int row, int tile) {
		tiles[col + row * columns] = (byte) tile;
	}
}
