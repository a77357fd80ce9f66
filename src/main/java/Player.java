/*
 * Drives the player character as a per-frame state machine. The states are 0 idle, 1 walking, 2
 * jumping, 4 falling, 8 firing, 16, 32 and 64 for the climb, high jump and ledge pull-up, and 128
 * dead. Held key bits and the shared TileMap.tileData grid, read at 8-pixel resolution, drive it,
 * together with the moving platforms in level. load must run after TileMap.load and before
 * restart. update returns 0 to continue, 1 when no lives are left, 2 at the exit and 3 when a new
 * hint must be shown. Changes are signalled to the canvas through game.pendingFlags bits.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Player {
    private GameCanvas game;
    private Level     level;
	/**
	 * Copy of TileMap.rowStride taken in load, used for every row step through tileData.
	 */
	private int stride;

	public int state;
	public int facing;
    public AnimatedSprite sprite;
    private Image walkImage;
    private Image climbImage;
    public AnimatedSprite projectile;
    public int score;
    public int lives;
    public int ammo;
    public int health;

	private int hurtTimer;
    private int projectileSpeed;
    private int projectileAge;

	/**
	 * Index into level.platforms of the platform being ridden, or -1 when none.
	 */
	private int platformIndex;
    private int offsetX;
    private int offsetY;
    private int boxWidth;
    private int boxHeight;

	private int frameTimer;

	private byte[] walkRightSeq  = {0, 1, 2, 3, 4, 5};
	private byte[] walkLeftSeq   = {12, 11, 10, 9, 8, 7};
	private byte[] jumpRightSeq  = {6, 7, 8, 9};
	private byte[] jumpLeftSeq   = {6, 5, 4, 3};
	private byte[] climbSeq      = {0, 1, 2, 3, 4, 5, 6, 7, 0};
	private byte[] fireRightSeq  = {10, 11, 12};
	private byte[] fireLeftSeq   = {2, 1, 0};

    /**
     * Table the current jump or climb walks through; pathIndex is the read position.
     */
    private byte[] path;
	private int pathIndex;
	/**
	 * Entries alternate a y step and a frame index. When the final y step uses up the table, the
	 * state moves to 4.
	 */
	private byte[] jumpTable  = {-5, 0, -6, 0, -4, 0, -3, 0, -2, 0, -2, 0, -2, 0, -2, 1, -1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 4, 3, 6, 3, 5};
	/**
	 * One y step per frame during the high jump (state 32).
	 */
	private byte[] highJumpTable = {-8, -8, -7, -5, -5, -4, -4, -3, -2, -1, -1, -1, 0, 1, 1, 1, 2, 3, 4, 4, 5, 5, 7, 8, 8};
	private byte[] ledgeTable  = {-1, 19, 2, -2, 18, 2, 0, 16, 2, -5, 18, 2, -7, 24, 2, 0,};

    private int startX;
    private int startY;
    private int startFacing;
    public int exitX;
    public int exitY;

	public Player(GameCanvas canvas) throws IOException {
		game = canvas;
		level = game.level;
		canvas.resourceIndex = 28;
		walkImage = canvas.loadPngImage(0,1,0);

		climbImage = canvas.loadPngImage(2,3,0);
		sprite = new AnimatedSprite(walkImage, 16, 24);
		projectile = new AnimatedSprite(canvas.loadPngImage(4,5,0));
	}

	public final void reset() {
		score = 0;
		lives = 3;
		ammo = 0;
		health = 0;
	}

	/**
	 * Caches TileMap.rowStride, so the map for this level must already be loaded.
	 */
	public final void load(DataInputStream in) throws IOException {
		stride = TileMap.rowStride;
		startX = in.readShort();
		startY = in.readShort();
		startFacing = in.read();
		ammo = 0;
		GameCanvas.spriteLayer.add(sprite);
		GameCanvas.spriteLayer.add(projectile);

	}

	public final void restart() {
		// Setting facing to 2 makes setFacing see a change for a start facing of 0 or 1, so the
		// image and hit box get set.
		facing = 2;
		setFacing(startFacing);
		sprite.setPosition(startX, startY);
		resetMotion();
		sprite.visible = true;
		projectile.visible = false;
		hurtTimer = 0;
		platformIndex = -1;
		if (health == 0) {
			health = 3;
			// Sets the same pendingFlags bit 2 that heal uses.
			game.pendingFlags |= 2;
		}
		game.centerCamera();
		level.resetLevel();
	}


    public final int  update()
			throws IOException {

		int oldX = sprite.x;
		int y = sprite.y;
		int oldY = y;

		int keys = GameCanvas.heldKeys;

		// cleared while a scripted jump/climb path drives the vertical motion
		boolean applyGravity = true;

		// While riding a platform, the player's top is held 24 pixels above the platform's y.
		if (platformIndex >= 0) {
			y = level.platforms[platformIndex].y - 24;
		}
		// Jump (bit 2) or climb (bit 1) can only start from idle or walking. The climb uses
		// pathIndex as a countdown of 3 animation steps.
		if ((keys & 3) != 0 && state <= 1) {
			if ((keys & 2) != 0) {
				platformIndex = -1;
				state = 2;
				beginJump();
			} else {
				state = 16;
				sprite.setImage(climbImage);
				sprite.setHitBox(offsetX = 1,offsetY =  0,boxWidth =  14,boxHeight =  24 );
				sprite.setFrameOrder(climbSeq);

				pathIndex = 3;
				frameTimer = 2;
			}
		}
		int x = oldX;
		if ((keys & 12) != 0 && state <= 4) {
			// Speed is 4 pixels per frame when idle, walking or jumping, and 2 while falling.
			int speed = state <= 1 ? 4 : (state == 2 ? 4 : 2);

			if (state == 0) {
				sprite.setFrameOrder(facing == 0 ? walkLeftSeq : walkRightSeq);
				state = 1;
				frameTimer = 1;
			}
			if ((keys & 4) != 0) {
				if (isFree(x - speed, x, y)) {
					// setFacing returns true only on a turn, so the frame order is reset only when
					// direction changes. Mid-air in state 4, frame 3 is kept.
					if (setFacing(0)) {
						if (state == 1) {
							sprite.setFrameOrder(walkLeftSeq);
							frameTimer = 1;
						} else {
							sprite.setFrameOrder(jumpLeftSeq);
							if (state == 4) {
								sprite.frameIndex= 3;
							}
						}
					}
					x -= speed;
				}
			} else if (isFree(x + speed, x, y)) {
				if (setFacing(1)) {
					if (state == 1) {
						sprite.setFrameOrder(walkRightSeq);
						frameTimer = 1;
					} else {
						sprite.setFrameOrder(jumpRightSeq);
						if (state == 4) {
							sprite.frameIndex = 3;
						}
					}
				}
				x += speed;
			}
		} else if (state == 128) {
			if (lives == 0) {
				return 1;
			}
			restart();
			return 0;
		}
		// The exit counts only once no level events remain, the top y equals exitY, and exitX lies
		// within the hit box horizontally.
		if (level.eventsLeft == 0 && exitY == y && exitX >= x + offsetX && exitX <= x + offsetX + boxWidth) {
			return 2;
		}
		if (state == 1) {
			// Walking stops when no horizontal key is held or isFree blocked the move, leaving x
			// unchanged. Otherwise the frame advances every second update.
			if ((keys & 12) == 0 || oldX == x) {
				resetMotion();
			} else if (frameTimer-- == 0) {
				frameTimer = 1;
				sprite.nextFrame();
			}
		} else if (state == 2) {
			applyGravity = false;
			// On a downward step that hits ground, y is rounded down to the 8-pixel grid, for
			// example 45 to 40, and the jump ends.
			if ((y += path[pathIndex++]) > oldY && !canFall(y, x, oldY)) {
				y = (y >> 3) << 3;
				resetMotion();
			} else if (pathIndex != path.length) {
                sprite.frameIndex = path[pathIndex++];
            } else {
				state = 4;
			}
		} else if ((state & 112) != 0) {
			applyGravity = false;
            if (state == 16) {
                // frameTimer counts 2, 1, 0, so a climb frame advances every third update. After 3
                // steps, the high jump begins with its first entry of -8.
                if (frameTimer-- == 0) {
                    frameTimer = 2;
                    sprite.nextFrame();
                    if (--pathIndex == 0) {
                        path = highJumpTable;
                        y += path[0];
                        pathIndex = 1;
                        state = 32;
                        platformIndex = -1;
                    }
                }
            } else if (state == 32) {
                // Once the high jump table is used up, the player drops 4 pixels per frame. On
                // landing, setFacing with bit 16 restores the walk image and hit box.
                if (pathIndex == path.length) {
                    y += 4;
                    if (!canFall(y, x, oldY)) {
                        y = oldY;
                        setFacing(facing | 16);
                        resetMotion();
                    }
                }
                else if ((y += path[pathIndex++]) <= oldY && canGrabLedge(y + 8, x, oldY + 8)) {
                    path = ledgeTable;
                    pathIndex = 0;
                    state = 64;
                    if ((y & 7) != 0) {
                        y = ((y >> 3) + 1) << 3;
                    }
                    frameTimer = 2;
                    y--;
                }
            }
            else if (--frameTimer == 0) {
                // ledge table entries: y step, hit box height, delay
                y += path[pathIndex++];
                if (pathIndex == path.length) {
                    setFacing(facing | 16);
                    resetMotion();
                }
                else {
                    sprite.nextFrame();
                    sprite.setHitBox(1,0,14, boxHeight = path[pathIndex++]);
                    frameTimer = path[pathIndex++];
                }
            }
		} else if (state == 8 && frameTimer-- == 0) {
            if (sprite.frameIndex == sprite.frameCount -1) {

				fireProjectile(x, y);
				resetMotion();
			}
			else {
				frameTimer = 2;
                sprite.nextFrame();
			}
		}
		// Firing needs a free projectile and ammo and is blocked during any climb phase. From idle
		// it plays the firing animation first; otherwise the shot leaves at once.
		if (GameCanvas.consumeKey(16)&& !projectile.visible && ammo != 0 && (state & 112) == 0) {
			if (state == 0) {
				state = 8;
				sprite.setFrameOrder(facing == 0 ? fireLeftSeq : fireRightSeq);
				frameTimer = 2;
			} else {
				fireProjectile(x, y);
			}
		}
		if (applyGravity) {
			// The probe looks 4 pixels below. A falling player that is blocked lands with y
			// rounded up to the next multiple of 8, for example 41 to 48. A grounded player with
			// space below starts falling on frame 3.
			if (!canFall(y + 4, x, y)) {
				if (state == 4) {
					if ((y & 7) != 0) {
						y = ((y >> 3) + 1) << 3;
					}
					resetMotion();
				}
			} else if (state != 4) {
				beginJump();
				state = 4;
				sprite.frameIndex = 3;
			} else {
				y += 4;
			}
		}
		int h;
		// The mask 38 covers jumping, falling and the high jump (2, 4 and 32). findPlatform
		// returns a landing y, or 0 when it finds no platform.
		if ((state & 38) != 0 && (h = findPlatform(y, x, oldY)) != 0) {
			y = h;
		}
        if (hurtTimer != 0) {
            // During the 90 hurt frames the sprite blinks, shown only on odd counts.
            sprite.visible = (hurtTimer-- & 1) != 0;
        }
     	sprite.setPosition(x, y);

		return checkTiles(x, y);
	}

	public final void updateProjectile() {

        if (!projectile.visible) {
            return;
        }

		projectile.translate(projectileSpeed, 0);

		if (!GameCanvas.spriteLayer.overlaps(projectile)) {
			projectile.visible = false;
			return;
        }
        // Age grows by 6 per update, so the projectile stops after 37 updates (age 222) unless a
        // tile matching the mask stops it sooner.
        if ((projectileAge += 6) >= 220 || game.tileMap.findTile(projectile, 18816) != 0) {
			stopProjectile();
		}

	}
	public final void stopProjectile() {
		projectile.visible = false;
	}

	private void fireProjectile(int x, int y) {

		// The projectile spawns 12 pixels further right when facing right and 14 pixels below the
		// top. It moves 6 pixels per update in the facing direction.
		projectile.setPosition(x + (facing == 0 ? 0 : 12), y + 14);
		projectile.visible = true;
		projectileSpeed = facing == 0 ? -6 : 6;
		projectileAge = 0;
		ammo--;
		game.pendingFlags |= 8;
	}

	private void resetMotion() {
		state = 0;
		sprite.setFrameOrder(facing == 0 ? walkLeftSeq : walkRightSeq);
		// The frame order is set for the facing direction and then forced to index 5.
		sprite.frameIndex = 5;
	}

	private void beginJump() {
		path      = jumpTable;
		pathIndex = 0;

		sprite.setFrameOrder(facing == 0 ? jumpLeftSeq : jumpRightSeq);
	}

	/**
	 * facing keeps only the low 2 bits of dir. Passing facing | 16 therefore always counts as a
	 * change and re-applies the walk image and the 13x24 hit box, which is how climbing states
	 * restore them.
	 */
	private boolean setFacing(int dir) {
		if (facing != dir) {
			if ((facing = dir & 3) == 0) {
				sprite.setImage(walkImage);
				sprite.manipulation = DirectGraphics.FLIP_HORIZONTAL;
				offsetX = 1;
			} else {
                sprite.setImage(walkImage);
                offsetX = 2;
			}
            sprite.setHitBox(offsetX, offsetY = 0, boxWidth = 13, boxHeight = 24);
			return true;
		}
		return false;
	}

	public final void heal() {
		// Health is capped at 3.
		if (health != 3) {
			health++;
			game.pendingFlags |= 2;
		}
	}

	public final void takeDamage() {
		// Hits are ignored while hurtTimer runs, so there is at most one hit per 90 frames. When
		// option bit 2 is set, the vibration lasts 300 ms on the fatal hit and 100 ms otherwise.
		// Device exceptions are swallowed.
		if (hurtTimer == 0) {
			hurtTimer = 90;
			game.pendingFlags |= 18;
			if (--health == 0) {
				die();
			}
			if ((game.optionBits & 2) != 0) {
				try {
					DeviceControl.startVibra(100, health != 0 ? 100 : 300);
                } catch (Exception e) {
                }
            }
		}
    }

    private void die() {
		state = 128;
		lives--;
		game.pendingFlags |= 1;
	}

	/**
	 * When moving right, the right edge (x + 15) is tested. Staying in the same 8-pixel column is
	 * always free. Otherwise the new column is checked over 3 collision rows when y is
	 * grid-aligned and 4 otherwise. For example, y 40 checks rows 5 to 7, and any bit 16384 there
	 * blocks the move.
	 */
	private boolean isFree(int nextX, int x, int y) {
		short[] data;
		int tileIndex;
		if (nextX > x) {
			nextX += 15;
			x += 15;
		}
		if ((tileIndex = nextX >> 3) == (x >> 3)) {
			return true;
		}
		data = TileMap.tileData;
		int index = tileIndex + (y >> 3) * stride;
        int count = (y & 7) == 0 ? 3 : 4;
        while (count-- != 0) {
			if (index >= 0 && (data[index] & 16384) != 0) {
				return false;
			}
			index += stride;
		}
		return true;

	}

	/**
	 * Uses an 8-pixel foot span starting at x + 4. A ridden platform still under the feet blocks
	 * the fall; once the feet leave it, platformIndex is cleared. Movement within the same 8-pixel
	 * row is always allowed. Otherwise the entry row 3 below the top, spanning 1 or 2 columns, is
	 * tested, and a bit-256 entry there ticks a level timer.
	 */
	private boolean canFall(int nextY, int x, int y) {
		short[] data;
        OscillatingSprite[] platforms;
        OscillatingSprite platform;
		int platformX;

		x += 4;
		int row;
		platforms = level.platforms;

		int i;
		if (platformIndex >= 0) {
			if ((platformX = (platform = platforms[platformIndex]).x) < x + 8 && platformX + 16 > x) {
				return false;
			}
			platformIndex = -1;
		}
		if ((row = (nextY - 1) >> 3) == (y - 1) >> 3) {
			return true;
		}
		int index = (x >> 3) + (row + 3) * stride;
        int count = (x & 7) == 0 ? 1 : 2;
        data = TileMap.tileData;
        while (count-- != 0) {
			short tile;
			if (((tile = data[index++]) & 24992) != 0) {
				if ((tile & 256) != 0) {
					level.tickTimer(tile & 15);
				}
				return false;
			}
		}
		// Only the first holdingCount platforms are checked. A platform whose y equals the feet (y
		// + 24) and overlaps horizontally stops the fall, and i stays at 0 or above.
		i = level.holdingCount;
		y += 24;
		do {
			if (i-- == 0) {
				break;
			}
		} while (y != (platform = platforms[i]).y || x >= (platformX = platform.x) + 16 || x + 8 < platformX);

		return i < 0;
	}

	/**
	 * The ledge is grabbable only when nextY has entered a new 8-pixel row and each of the 1 or 2
	 * foot-span columns in the row below has a bit from mask 8224.
	 */
	private boolean canGrabLedge(int nextY, int x, int y) {
		int row;
		if (nextY < 0 || (row = nextY >> 3) == y >> 3) {
			return false;
		}
		x += 4;
		int index = (x >> 3) + (row + 1) * stride;
        int count = (x & 7) == 0 ? 1 : 2;
        short[] data = TileMap.tileData;
        while (count-- != 0) {
			if ((data[index++] & 8224) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scans, from last to first, the carryingCount platforms stored after the first holdingCount
	 * ones. A match needs horizontal overlap with the foot span and a platform top (y - 24)
	 * between y - 2 and nextY. The match becomes the ridden platform and the player goes idle.
	 */
	private int findPlatform(int nextY, int x, int y) {
		int i = level.carryingCount;
		int b = level.holdingCount;
        OscillatingSprite[] platforms = level.platforms;
        OscillatingSprite platform;
		int startX;
		int h;
		x += 4;
		do {
			if (i-- == 0) {
				return 0;
			}
		} while ((startX = (platform = platforms[i + b]).x) >= x + 8 || startX + 16 <= x || nextY < (h = platform.y - 24) || y - 2 > h);
		platformIndex = i + b;
		if (state == 32) {
			setFacing(facing | 16);
		}
		resetMotion();
		return h;
    }

	/**
	 * Converts the hit box to collision cells. For example, x 20, offsetX 2 and boxWidth 13 give
	 * left 2, right 4 and w 3. A negative start index skips the scan.
	 */
	private int checkTiles(int x, int y) {
		int left = (x + offsetX) >> 3;
        int w = ((x + offsetX + boxWidth - 1) >> 3) - left + 1;
        int top = (y + offsetY) >> 3;
        int h = ((y + offsetY + boxHeight - 1) >> 3) - top + 1;
        short[] tileData = TileMap.tileData;
        int rowSkip = stride - w;
        int index = left + top * stride;

		if (index < 0) {
			return 0;
		}
		do {
			if (h-- == 0) {
				return 0;
			}
            int i = w;
            while (i-- != 0) {
                short tile;
                if (((tile = tileData[index++]) & 7744) == 0) {
                    continue;
                }
                // Bit 4096 sends an event to level. Bit 64 is a hint: Java masks 1 << tile to tile
                // & 31, so each hint is recorded once, and its first touch returns 3. Later
                // touches set pendingFlags bit 32.
                if ((tile & 4096) != 0) {
                    level.processEvent(tile & 31);
                } else if ((tile & 64) != 0) {
                    if ((game.optionBits & 1) != 0) {
                        game.textIndex = tile & 31;
                        if ((game.hintsShown & 1 << tile) == 0) {
                            game.hintsShown |= 1 << tile;
                            return 3;
                        }
                        game.pendingFlags |= 32;
                    }
                } else if (state != 128) {
                    // Bit 1024 hurts unless its trigger entry is 1. Bit 512, as the Flasher
                    // constructor writes, hurts while that door's state is nonzero. Any other
                    // flagged entry always hurts.
                    if ((tile & 1024) != 0) {
                        if (level.triggers[(tile & 31)* 7] != 1) {
                            takeDamage();
                        }
                    } else if ((tile & 512) != 0) {
                        if (level.doors[tile & 31].state != 0) {
                            takeDamage();
                        }
                    } else {
                        takeDamage();
                    }
                }
            }
		} while ((index += rowSkip) <= tileData.length);
		return 0;
	}

}
