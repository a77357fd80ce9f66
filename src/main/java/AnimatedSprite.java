/*
 * Draws one cell of a sprite-sheet image and tests hit-box overlap between sprites. setImageFrames
 * derives the grid of cells from the frame size. It also resets the frame order to every cell in
 * sequence and sets the hit box to the whole frame. setImage swaps the sheet but keeps the frame
 * size, frame order and hit box. nextFrame steps cyclically through frameOrder. paint draws the
 * cell named by frameOrder[frameIndex]: it narrows the clip to the sprite's rectangle, shifts the
 * sheet so only that cell shows, then restores the caller's clip.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {

	public Image image;
	public int cellCount;
	public int columns;
	/**
	 * Cell indices played in sequence. The array can be longer than frameCount because
	 * setFrameOrder reuses it when it is large enough, so only the first frameCount entries count.
	 */
	public byte[] frameOrder;
	public int frameIndex;
	public int frameCount;
	public int hitX;
	public int hitY;
	public int hitWidth;
	public int hitHeight;
	/**
	 * Transform flag passed to Nokia DirectGraphics.drawImage when non-zero; zero means plain
	 * drawing. setImageFrames and setImage reset it to 0.
	 */
	public int manipulation;

	public AnimatedSprite() {
	}

	public AnimatedSprite(Image image) {
		setImageFrames(image, image.getWidth(), image.getHeight());
	}

	public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
		setImageFrames(image, frameWidth, frameHeight);
	}

	public final void setImageFrames(Image image, int frameWidth, int frameHeight) {
		this.image = null;
		this.image = image;
		width = frameWidth;
		height = frameHeight;
		// Integer division drops any partial column or row. For example, a 100x32 sheet with 16x16
		// frames gives 6 columns and 12 cells.
		columns = image.getWidth() / width;
		cellCount = columns * (image.getHeight() / height);
		manipulation = 0;
		// Runs after cellCount is set, so the default order covers every cell.
		setFrameOrder(null);
		setHitBox(0, 0, width, height);
	}

	public final void setImage(Image image) {
		this.image = null;
		this.image = image;
		columns = image.getWidth() / width;
		cellCount = columns * (image.getHeight() / height);
		manipulation = 0;
	}

	public final void setFrameOrder(byte[] order) {
		// A null order means every cell in sequence. For example, cellCount 12 gives the order
		// 0..11 and frameCount 12.
		int count = order != null ? order.length : cellCount;
		if (frameOrder == null || frameOrder.length < count) {
			frameOrder = null;
			frameOrder = new byte[count];
		}

		if (order != null) {
			System.arraycopy(order, 0, frameOrder, 0, count);
		} else {
			for (int i = 0; i < count; i++) {
				frameOrder[i] = (byte) i;
			}
		}

		frameIndex = 0;
		frameCount = count;
	}

	public final void nextFrame() {
		// Wraps to the first entry after the last; with frameCount 3 the index runs 0, 1, 2, 0.
		if (++frameIndex == frameCount) {
			frameIndex = 0;
		}
	}

	/**
	 * Compares hit boxes, not frame rectangles. The far-side comparisons are strict, so boxes that
	 * only share an edge do not collide.
	 */
	public final boolean collidesWith(AnimatedSprite other) {
		int left = x + hitX;
		int otherLeft = other.x + other.hitX;
		if (left >= otherLeft + other.hitWidth || left + hitWidth <= otherLeft) {
			return false;
		}

		int top = y + hitY;
		int otherTop = other.y + other.hitY;
		return top < otherTop + other.hitHeight && top + hitHeight > otherTop;
	}

	public final void setHitBox(int hitX, int hitY, int hitWidth, int hitHeight) {
		this.hitX = hitX;
		this.hitY = hitY;
		this.hitWidth = hitWidth;
		this.hitHeight = hitHeight;
	}

	public final int getLeft() {
		return x + hitX;
	}

	public final int getRight() {
		// Bounds are inclusive: a box with left 10 and width 4 has right 13.
		return x + hitX + hitWidth - 1;
	}

	public final int getTop() {
		return y + hitY;
	}

	public final int getBottom() {
		return y + hitY + hitHeight - 1;
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipRight = clipX + g.getClipWidth();
		int clipBottom = clipY + g.getClipHeight();
		// The sprite position is taken relative to the current clip origin, not the graphics
		// origin.
		int drawX = clipX + x;
		int drawY = clipY + y;
		int drawRight = drawX + width;
		int drawBottom = drawY + height;
		// The sprite lies wholly outside the clip, so nothing is drawn and the clip is left
		// unchanged.
		if (drawX >= clipRight || drawRight <= clipX || drawY >= clipBottom || drawBottom <= clipY) {
			return;
		}

		if (drawX < clipX) {
			drawX = clipX;
		}
		if (drawY < clipY) {
			drawY = clipY;
		}
		if (drawRight > clipRight) {
			drawRight = clipRight;
		}
		if (drawBottom > clipBottom) {
			drawBottom = clipBottom;
		}
		// Clipping to the intersection keeps the neighbouring cells of the sheet hidden.
		g.setClip(drawX, drawY, drawRight - drawX, drawBottom - drawY);

		int frame = frameOrder[frameIndex];
		if (manipulation != 0) {
			// The sheet is shifted left by the cell's column and up by its row. For example, frame
			// 7 with 6 columns and 16x16 frames is column 1, row 1, so the sheet is drawn 16
			// pixels left of and 16 pixels above the sprite.
			DirectUtils.getDirectGraphics(g).drawImage(image, clipX + x - (frame % columns) * width, clipY + y - (frame / columns) * height, Graphics.TOP | Graphics.LEFT, manipulation);
		} else {
			g.drawImage(image, clipX + x - (frame % columns) * width, clipY + y - (frame / columns) * height, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
	}
}
