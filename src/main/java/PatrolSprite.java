/*
 * Moves a sprite along one axis between minPos and maxPos, taking its looks from a shared byte
 * record at dataOffset. The record holds frame width and height (0, 1), step (2), axis (3, 0 for
 * horizontal), frame count (4), frame indices from 5, and the hit box from 10. reset must run
 * before move, since it sets the position, direction, image, hit box and frames. move steps, turns
 * at the bounds, advances a frame every second call and counts down blinking.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PatrolSprite extends AnimatedSprite {

	private byte[] data;
	private int dataOffset;
	private int minPos;
	private int maxPos;
	private Image horizontalImage;
	private Image verticalImage;
	private int direction;
	private int frameDelay;
	private int startX;
	private int startY;
	private int initialDirection;
	public int blinkCount;

	public PatrolSprite(byte[] data, int dataOffset, Image horizontalImage, Image verticalImage, DataInputStream in) throws IOException {
		super(horizontalImage, data[dataOffset + 0], data[dataOffset + 1]);
		frameOrder = null;
		frameCount = data[dataOffset + 4];
		// Sized to the record's frame count; applyDirection fills it.
		frameOrder = new byte[frameCount];
		GameCanvas.spriteLayer.add(this);

		this.data = data;
		this.dataOffset = dataOffset;
		this.horizontalImage = horizontalImage;
		this.verticalImage = verticalImage;
		minPos = in.readShort();
		maxPos = in.readShort();
		startX = in.readShort();
		startY = in.readShort();
		initialDirection = in.read();
	}

	public final void reset() {
		setPosition(startX, startY);
		applyDirection(initialDirection);
		visible = true;
		blinkCount = 0;
	}

	public final void move() {
		int step = data[dataOffset + 2];
		int axis = data[dataOffset + 3];
		int pos = axis == 0 ? x : y;
		if (direction == 0) {
			pos -= step;
			// Overshoot is clamped to the bound before turning, so the step need not divide the
			// range.
			if (pos <= minPos) {
				pos = minPos;
				applyDirection(1);
			}
		} else {
			pos += step;
			if (pos >= maxPos) {
				pos = maxPos;
				applyDirection(0);
			}
		}

		// frameDelay is reset to 1, so the frame advances on every second call.
		if (frameDelay-- == 0) {
			frameDelay = 1;
			nextFrame();
		}

		if (axis == 0) {
			setPosition(pos, startY);
		} else {
			setPosition(startX, pos);
		}

		if (blinkCount != 0) {
			// The low bit of the count before decrement sets visibility. For example, 4 gives
			// hidden, shown, hidden, shown, then blinking stops with the sprite visible.
			visible = (blinkCount-- & 1) != 0;
		}
	}

	private void applyDirection(int dir) {
		int pos = dataOffset + 10;
		byte hitX = data[pos++];
		byte hitY = data[pos++];
		byte hitWidth = data[pos++];
		byte hitHeight = data[pos];
		direction = dir;

		// Direction 0 uses the horizontal image, the record's hit box and the frames in order.
		// Direction 1 uses verticalImage, the hit box mirrored along the moving axis and the
		// frames reversed. With no verticalImage, direction 1 keeps the current image, box and
		// frames.
		if (dir == 0) {
			setImage(horizontalImage);
			setHitBox(hitX, hitY, hitWidth, hitHeight);
			int count = data[dataOffset + 4];
			int src = dataOffset + 5;
			for (int i = 0; i < count; i++) {
				frameOrder[i] = data[src++];
			}
			frameIndex = 0;
		} else if (verticalImage != null) {
			setImage(verticalImage);
			if (data[dataOffset + 3] == 0) {
				// Mirrors across the width: width 24, hitX 2, hitWidth 16 gives hitX 6.
				setHitBox(width - hitWidth - hitX, hitY, hitWidth, hitHeight);
			} else {
				setHitBox(hitX, height - hitHeight - hitY, hitWidth, hitHeight);
			}
			int count = data[dataOffset + 4];
			int src = dataOffset + 5;
			while (count-- != 0) {
				frameOrder[count] = data[src++];
			}
			frameIndex = 0;
		}

		frameDelay = 1;
	}
}
