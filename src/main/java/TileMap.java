/*
 * Holds two tile layers and builds the static collision grid tileData that Player and Flasher read
 * directly. load reads width and height, skips 2 bytes, fills the overlay layer from the stream
 * and sizes the base layer. It then reads one byte per map cell and expands it into a 2x2 block of
 * collision entries. The low nibble picks which quadrants get a flag, and the high bits add hint
 * or 0x80 markers. contains tests inclusive bounds set elsewhere, and findTile scans a sprite's
 * covered cells for a flag mask.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TileMap {

    public static ScrollingTileLayer baseLayer = new ScrollingTileLayer();
    public ScrollingTileLayer overlayLayer = new ScrollingTileLayer();
    public int width;
    public int height;
    public static int rowStride;
    public static short[] tileData;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public final void unload(boolean isLoading) {
        baseLayer.reset(true);
        overlayLayer.reset(true);
        tileData = null;
    }

    public TileMap(GameCanvas canvas) throws IOException {
        baseLayer.setTileset(Image.createImage("/30"), 16, 16);
        overlayLayer.setTileset(Image.createImage("/25"), 16, 16);
    }

    public final void load(DataInputStream in) throws IOException {
        int y;
        int x;

        width = in.read();
        height = in.read();
        in.skip(2L);

        overlayLayer.allocate(this.width, this.height);
        overlayLayer.readTiles(in);
        baseLayer.allocate(this.width, this.height);
        // Each collision row has two entries per map cell. For example, width 20 gives a stride of
        // 40 and width × height × 4 entries in all.
        rowStride = this.width << 1;
        tileData = null;
        // each map cell is split into 2x2 collision entries
        tileData = new short[(this.width * this.height) << 2];
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                short tl;
                short tr;
                short bl;
                short br;
                tr = bl = br = tl = 0;
                int i;
                // Low nibble 1 makes all four quadrants 0x4000. Values 2 to 7 set 0x2000 on a half
                // or a single quadrant, and 8 and 9 set 2048. Any other value leaves the cell
                // empty.
                switch ((i = in.read()) & 15) {
                    case 1:
                        tl = tr = bl = br = 0x4000;
                        break;

                    case 2:
                        tl = tr = 0x2000;
                        break;

                    case 3:
                        bl = br = 0x2000;
                        break;

                    case 4:
                        tl = 0x2000;
                        break;

                    case 5:
                        tr = 0x2000;
                        break;

                    case 6:
                        bl = 0x2000;
                        break;

                    case 7:
                        br = 0x2000;
                        break;

                    case 8:
                        tl = tr = bl = br = 2048;
                        break;

                    case 9:
                        tl = tr = 2048;
                        break;
                }
                // Bit 128 replaces all four entries with 64 plus the low nibble. Otherwise bit 64,
                // then 32, then 16 (first match wins) add 0x80 to the top, left or right half.
                if ((i & 240) != 0) {
                    if ((i & 128) != 0) {
                        tl = tr = bl = br = (short) (64 | (i & 15));
                    } else if ((i & 64) != 0) {
                        tl |= 0x80;
                        tr |= 0x80;
                    } else if ((i & 32) != 0) {
                        tl |= 0x80;
                        bl |= 0x80;
                    } else if ((i & 16) != 0) {
                        tr |= 0x80;
                        br |= 0x80;
                    }
                }
                // The quadrants map into the grid. For map cell (3, 2) with stride 40, they land
                // at 166, 167, 206 and 207.
                tileData[((y << 1) * rowStride + (x << 1))] = tl;
                tileData[((y << 1) * rowStride + (x << 1) + 1)] = tr;
                tileData[(((y << 1) + 1) * rowStride + (x << 1))] = bl;
                tileData[(((y << 1) + 1) * rowStride + (x << 1) + 1)] = br;
            }

        }

    }

    public final boolean contains(int x, int y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * The sprite's pixel bounds are turned into cell ranges by shifting right 3. Indices outside
     * tileData are skipped. The first entry sharing a bit with flagsMask is returned whole, and 0
     * means no match.
     */
    public final int findTile(AnimatedSprite sprite, int flagsMask) {
        int x;
        int y;
        int width;
        int height;
        int rowSkip;
        int index;
        int dataSize;
        x = sprite.getLeft() >> 3;
        width = (sprite.getRight() >> 3) - x + 1;
        y = sprite.getTop() >> 3;
        height = (sprite.getBottom() >> 3) - y + 1;
        rowSkip = rowStride - width;
        dataSize = tileData.length;
        for (index = x + y * rowStride; height-- != 0; index += rowSkip) {
            int i = width;
            do {
                if (i-- == 0) {
                    break;
                }
                if (index >= 0 && index < dataSize && (tileData[index] & flagsMask) != 0) {
                    return tileData[index];
                }
                index++;
            } while (true);
        }

        return 0;

    }
}
