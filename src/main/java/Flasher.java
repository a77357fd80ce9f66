/*
 * Reads a strip's position, width in map tiles, period and invert flag from the stream. It stamps
 * the strip's top collision row with the given attributes plus bit 512 and draws end-cap tile 6 on
 * the base layer. Each frame, flash() skips strips with neither end inside world's bounds.
 * Otherwise it derives an on/off phase from Level.frameCounter and redraws the caps and interior.
 * State starts at 2, so the first visible flash always redraws, even in the off phase.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Flasher {
    public static TileMap world;
    private int tileX;
    private int tileY;
    private int widthTiles;
    private int period;

    public int state;
    private int invert;

   private static byte[] palette = {8, 9};

	public Flasher(short attributes, DataInputStream in) throws IOException {
		this.tileX = in.read();
		this.tileY = in.read();
		this.widthTiles = in.read();
		this.period = in.read();
		this.invert = in.read();
		this. state = 2;
        short[] tileData = TileMap.tileData;
        // Each map tile spans two collision entries across, so widthTiles 3 writes 6 entries.
        // Index example: tileX 2, tileY 1, rowStride 40 gives 4 + 80 = 84.
        int count = widthTiles << 1;
        int index = (tileX << 1) + (tileY << 1) * TileMap.rowStride;
        short value = (short) (attributes | 512);
        while (count-- != 0) {
            tileData[index++] = value;
        }
        ScrollingTileLayer layer = TileMap.baseLayer;
        layer.setTile(tileX, tileY, 6);
        layer.setTile(tileX + widthTiles - 1, tileY, 6);
    }

    public final void flash() {
        int colorIndex;
        int counter;
        int active;
        if (!Flasher.world.contains(tileX, tileY) && !Flasher.world.contains(tileX + widthTiles - 1, tileY)){
            return;
        }
        // the on/off phase toggles every 'period' frames
        if (((counter = Level.frameCounter) / period & 1) == 0) {
            active = invert;
        } else {
            active = invert == 0 ? 1 : 0;
        }
        // Once an off frame has been drawn, state is 0, and further off frames skip the redraw.
        if (active != 0 || state != 0) {
            state = active;
            int tileIndex;
            int colorValue;
            if (active == 0) {
                tileIndex = 6;
                colorValue = 0;
            } else {
                // While on, both caps alternate between tile 7 on odd frames and tile 6 on even
                // frames.
                tileIndex =( (counter & 1) != 0 ? 7 : 6);
                // The interior's first colour is 8 or 9, chosen from the frame's position within
                // its period.
                colorValue = palette[counter % period % palette.length];
            }
            ScrollingTileLayer layer = TileMap.baseLayer;
            // The right cap lands at tileX + 1 + (widthTiles - 2). For widthTiles 5, the caps sit
            // at tileX and tileX + 4, with 3 interior cells between them.
            colorIndex = widthTiles - 2 ;
            int x = tileX;
            layer.setTile(x++, tileY, tileIndex);
            layer.setTile(x + colorIndex, tileY, tileIndex);
            while(colorIndex-- != 0) {
                layer.setTile(x++, tileY, colorValue);
                // While on, the interior alternates 8, 9, 8 and so on. While off, every interior
                // cell is 0.
                if (active != 0 && colorValue++ == 9) {
                    colorValue = 8;
                }
            }
        }
    }
}
