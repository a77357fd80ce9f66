// Stand-in for the Nokia UI API's DirectUtils, the phone's own class that no registry serves:
// hands out a DirectGraphics that draws through MIDP 2 Graphics, mirrored for FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				if ((manipulation & FLIP_HORIZONTAL) != 0) {
					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
				} else {
					g.drawImage(image, x, y, anchor);
				}
			}
		};
	}
}
