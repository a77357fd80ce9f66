/*
 * Drives a horizontal strip of tiles that switches between an off and an on phase on a fixed cycle
 * of Level.frameCounter. The constructor reads position, span, period, start offset and an invert
 * flag as bytes; state 2 matches neither phase, so the first update writes. Updates happen only
 * while either end of the strip is inside world. Each update writes the frame number into
 * TileMap.baseLayer and, on a phase change, fills TileMap.tileData.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ShimmerTile {

	public static TileMap world;

	private int tileX;
	private int tileY;
	private int spanWidth;
	private int period;
	private int offset;
	private int invertFlag;
	private int state;
	private int lastShift;

	public ShimmerTile(DataInputStream in) throws IOException {
		tileX = in.read();
		tileY = in.read();
		spanWidth = in.read();
		period = in.read();
		offset = in.read();
		invertFlag = in.read();
		state = 2;
	}

	public final void update() {
		if (!world.contains(tileX, tileY) && !world.contains(tileX + spanWidth - 1, tileY)) {
			return;
		}

		// Alternates between off and on periods; the tile frame ramps up and down at the edges of an on period.
		int elapsed = Level.frameCounter;
		int phase = 0;
		if (elapsed >= offset) {
			elapsed -= offset;
			// Before the offset the phase is 0. After it, the phase alternates every period, with
			// invertFlag choosing which half is on. For example, period 40, offset 10 and frame 55
			// give elapsed 45 and an odd half, so phase is 1 when invertFlag is 0.
			if ((elapsed / period & 1) == 0) {
				phase = invertFlag;
			} else {
				phase = invertFlag == 0 ? 1 : 0;
			}
		}

		int animFrame;
		int mask;
		if (phase == 0) {
			if (state == 0) {
				return;
			}
			mask = 0;
			animFrame = -10;
		} else {
			int phaseStep = elapsed % period;
			// Ramps over the first and last 12 steps. With period 40, step 5 gives frame 1, step
			// 30 gives (39-30)>>2 = 2, and the middle gives 3. Frames are stored as 10..13, or 0
			// when off.
			if (phaseStep < 12) {
				animFrame = phaseStep >> 2;
			} else if (period - phaseStep <= 12) {
				animFrame = period - 1 - phaseStep >> 2;
			} else {
				animFrame = 3;
			}

			if (state == 1 && lastShift == animFrame) {
				return;
			}
			mask = 8192;
			lastShift = animFrame;
		}

		TileMap.baseLayer.fillRect(tileX, tileY, spanWidth, 1, animFrame + 10);
		if (state == phase) {
			return;
		}

		state = phase;
		short[] cells = TileMap.tileData;
		// tileData holds two shorts per tile, so x and y are doubled.
		int idx = (tileX << 1) + (tileY << 1) * TileMap.rowStride;
		int count = spanWidth << 1;
		do {
			cells[idx++] = (short) mask;
		} while (--count != 0);
	}
}
