/*
 * Moves a sprite back and forth between two bounds, horizontally in phases 0 and 1 and vertically
 * in phases 2 and 3, pausing for two updates at each end. The constructor registers it with
 * GameCanvas.spriteLayer and reads the bounds, start position and initial phase from the stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class OscillatingSprite extends AnimatedSprite {

	private int lowerBound;
	private int upperBound;
	private int pauseCounter;
	private int phase;

	public OscillatingSprite(Image image, DataInputStream in) throws IOException {
		super(image);
		GameCanvas.spriteLayer.add(this);
		lowerBound = in.readShort();
		upperBound = in.readShort();
		setPosition(in.readShort(), in.readShort());
		phase = in.read();
		pauseCounter = 0;
	}

	public final void update() {
		if (pauseCounter == 0) {
			int value;
			int limit;
			// Horizontal moves step 4 pixels, vertical moves step 2.
			if (phase <= 1) {
				value = x;
				limit = 4;
			} else {
				value = y;
				limit = 2;
			}

			// Even phases move toward lowerBound and odd phases toward upperBound. Bounds are
			// matched by equality, so x 40 with lowerBound 20 stops after five steps of 4.
			if ((phase & 1) == 0) {
				value -= limit;
				if (value == lowerBound) {
					pauseCounter = 2;
					phase++;
				}
			} else {
				value += limit;
				if (value == upperBound) {
					pauseCounter = 2;
					phase--;
				}
			}

			if (phase <= 1) {
				setPosition(value, y);
			} else {
				setPosition(x, value);
			}
			return;
		}
		pauseCounter--;
	}
}
