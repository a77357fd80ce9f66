/*
 * Holds one level's objects and runs their per-frame rules: pickup tiles, step-triggered tiles,
 * dropping sprites, timers, enemies, trap-fired bullets and the edge markers. The constructor
 * loads images shared by all levels. load reads a level stream in a fixed field order, writes
 * tiles and tag values into TileMap, and registers sprites with GameCanvas.spriteLayer. resetLevel
 * restores the start state, and update advances everything by one frame and reports whether the
 * player was hit. load must run before resetLevel or update, since the per-level arrays stay null
 * until then, and reset drops them again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Level {
  /**
   * Counts the type-0 tiles still to collect, plus one. It starts at the count byte read by load,
   * and processEvent lowers it for each type-0 pickup. At 1 the type-1 tile in slot 1 appears, and
   * picking that up sets it to 0. While it is 1 or 0, update points the markers at
   * eventCodes[eventsLeft].
   */
  public int eventsLeft;
  /**
   * Seven shorts per trigger: state (1 idle, 2 stepping up, 4 at top, 8 stepping down), tile x and
   * y, pixel x of the tile centre, pixel y of its bottom, a delay countdown, and the tile index
   * currently shown (3 to 5).
   */
  public short[] triggers;
  public int holdingCount;
  public int carryingCount;
  /**
   * Shared frame count: update and placeSensors each add one, and resetLevel zeroes it. Its low
   * bit paces blinking and bullet break-up, bit 2 paces marker flashing, and trap fire times are
   * compared against it.
   */
  public static int frameCounter;
  public Flasher[] doors;
  public Random random = new Random(System.currentTimeMillis());
  private PatrolSprite[] enemies;
  /**
   * Four shorts per dropping sprite: state, start x, start y, and the largest player y that can
   * release it. State 0 waits, 1 falls, 2 to 19 blink, and 20 means gone.
   */
  private short[] flagData;
  private int flagCount;
  private Image tileImage;
  private AnimatedSprite[] flags;
  private AnimatedSprite upSensor;
  private AnimatedSprite downSensor;
  private AnimatedSprite leftSensor;
  private AnimatedSprite rightSensor;
  private int triggerCount;
  /**
   * Four shorts per timer: tile x and y, a countdown shown as tile 10 plus its value, and a
   * sub-count so the countdown drops once every three tickTimer calls.
   */
  private short[] timers;
  private int timerCount;
  /**
   * Number of sprites currently falling; update releases a new one only while this is 0.
   */
  private int flagsActive;
  public OscillatingSprite[] platforms;
  private ShimmerTile[] appearing;
  /**
   * Seven shorts per trap: next frame it may fire, direction 0 to 3, tile x and y, firing interval
   * in frames, chance threshold compared with a roll of 0 to 31, and the far coordinate used in
   * its view test.
   */
  private short[] trapData;
  private int trapCount;
  /**
   * Bullet slots not in use: resetLevel sets it to 4, it drops when a trap spawns a bullet, and it
   * rises when a break-up animation ends.
   */
  private int freeSlots;
  private AnimatedSprite[] bullets = new AnimatedSprite[4];
  /**
   * Per-slot velocity: x at index i, y at index i + 4.
   */
  private byte[] bulletDx = new byte[8];
  /**
   * Per-slot state: 0 free, 1 flying, 2 playing its break-up frames.
   */
  private byte[] bulletActive = new byte[4];
  private GameCanvas canvas;
  private Image[] frameImages = new Image[4];
  private Image platformImage;
  /**
   * Slot 0 holds the exit tile, slot 1 the type-1 tile, and slots 2 up the other event tiles, each
   * packed as load describes.
   */
  private int[] eventCodes = new int[30];
  
  // Enemy type table, 17 bytes per type: two image resource indices, a flag for
  // the second image, then the data handed to PatrolSprite.
  private static final byte[] enemyTypes = { 0, 1, 1, 16, 24, 2, 0, 4, 0, 1, 2, 1, 0, 0, 1, 16, 22, 0, 2, 1, 16, 24, 2, 0, 4, 0, 1, 2, 1, 0, 0, 1, 16, 22, 3, 4, 1, 16, 14, 3, 0, 4, 0, 1, 2, 1, 0, 0, 1, 15, 12, 5, 6, 1, 16, 8, 2, 0, 4, 0, 1, 2, 1, 0, 1, 1, 15, 7, 5, 7, 1, 16, 8, 2, 0, 4, 0, 1, 2, 1, 0, 1, 1, 15, 7, 8, 9, 1, 16, 24, 2, 0, 4, 0, 1, 2, 1, 0, 0, 0, 16, 24 };

  /**
   * Loads the images shared by every level, with resourceIndex set to 3: four bullet sprites, four
   * marker sprites sharing one image, the dropping-sprite image and the platform image.
   */
  public Level(GameCanvas parent) throws IOException {
    canvas = parent;
    parent.resourceIndex = 3;
    Image img = parent.loadPngImage(0, 1, 0);
    for (int i = 0; i < 4; i++) {
      bullets[i] = new AnimatedSprite(img, 6, 6);
    }

    Image sensorImg = parent.loadPngImage(2, 3, 0);
    upSensor = new AnimatedSprite(sensorImg, 12, 12);
    downSensor = new AnimatedSprite(sensorImg, 12, 12);
    leftSensor = new AnimatedSprite(sensorImg, 12, 12);
    rightSensor = new AnimatedSprite(sensorImg, 12, 12);
    tileImage = parent.loadPngImage(4, 5, 0);
    platformImage = parent.loadPngImage(6, 7, 0);
  }

  /**
   * Drops the per-level arrays and the enemy frame images so the next load starts fresh; the
   * images loaded by the constructor are kept.
   */
  public final void reset() {
    enemies = null;
    flagData = null;
    flags = null;
    triggers = null;
    doors = null;
    timers = null;
    platforms = null;
    appearing = null;
    trapData = null;

    for (int i = 0; i < frameImages.length; i++) {
      frameImages[i] = null;
    }
  }

  /**
   * Reads the level in a fixed order that must match the stream: exit, type-0 tiles, the type-1
   * tile, item tiles, enemy sets, enemies, dropping sprites, triggers, doors, timers, platforms,
   * appearing tiles and traps. SpriteLayer.draw paints from the last sprite added to the first. So
   * the markers, added first here, end up on top, and the overlay layer, added last, is painted
   * first.
   */
  public final void load(DataInputStream in) throws IOException {
    SpriteLayer sl = GameCanvas.spriteLayer;
    ScrollingTileLayer layer = TileMap.baseLayer;
    short[] grid = TileMap.tileData;

    sl.add(upSensor);
    sl.add(downSensor);
    sl.add(leftSensor);
    sl.add(rightSensor);
    // Markers start hidden until update or placeSensors shows them.
    clearSensors();

    int hi = in.read();
    int lo = in.read();
    eventCodes[0] = (hi << 8) | lo;
    // Tile coordinates become the player's pixel position: tile times 16 plus 16, with y lowered
    // by 24 to match the y + 24 foot test used in update. Example: hi 3 and lo 5 give exitX 64 and
    // exitY 72.
    GameCanvas.player.exitX = (hi << 4) + 16;
    GameCanvas.player.exitY = (lo << 4) + 16 - 24;
    int i = in.read();
    // eventsLeft takes the raw count n, and the loop below reads n - 1 type-0 tiles into slots 2
    // up, marking each on the map as it goes.
    eventsLeft = i--;

    // Event codes: x in bits 8..15, y in bits 0..7, type in the upper bits.
    int slot = 2;
    for (; i-- != 0; markTile(slot++, true)) {
      eventCodes[slot] = (in.read() << 8) | in.read();
    }

    // Bit 16 gives this tile type 1; it is read now but only marked when processEvent brings
    // eventsLeft down to 1.
    eventCodes[1] = 65536 | (in.read() << 8) | in.read();

    i = in.read();
    for (; i-- != 0; markTile(slot++, true)) {
      // Item tiles store their type byte plus 2 in bits 16 up, so types 2, 3 and 4 reach the heal,
      // life and ammo cases of processEvent.
      eventCodes[slot] = (in.read() << 8) | in.read() | (in.read() + 2) << 16;
    }

    byte[] enemySet = new byte[2];
    in.readFully(enemySet);
    canvas.resourceIndex = 2;

    // Each enemy set whose byte is not -1 loads its first image into frameImages[2j]. When the
    // table flag is set, it also loads a second image into frameImages[2j + 1], using the same two
    // resource indices with third argument 1.
    for (int j = 0; j < 2; j++) {
      if (enemySet[j] != -1) {
        i = enemySet[j] * 17;
        frameImages[j << 1] = canvas.loadPngImage(enemyTypes[i + 0], enemyTypes[i + 1], 0);
        if (enemyTypes[i + 2] != 0) {
          frameImages[(j << 1) + 1] = canvas.loadPngImage(enemyTypes[i + 0], enemyTypes[i + 1], 1);
        }
      }
    }

    enemies = new PatrolSprite[in.read()];

    // Each enemy reads its set number (0 or 1), which selects its type row (passed as the offset
    // past the three image bytes) and the two images loaded above; PatrolSprite then reads its own
    // data from the stream.
    for (int j = 0; j < enemies.length; j++) {
      i = in.read();
      int setIndex = enemySet[i];
      enemies[j] = new PatrolSprite(enemyTypes, setIndex * 17 + 3, frameImages[i << 1], frameImages[(i << 1) + 1], in);
    }

    for (int j = 0; j < 4; j++) {
      sl.add(bullets[j]);
    }

    sl.add(TileMap.baseLayer);
    flagCount = in.read();
    if (flagCount != 0) {
      flagData = new short[flagCount * 4];
      flags = new AnimatedSprite[flagCount];

      for (int j = 0; j < flagCount; j++) {
        i = j * 4;
        flagData[i + 1] = in.readShort();
        flagData[i + 2] = in.readShort();
        flagData[i + 3] = in.readShort();
        sl.add(flags[j] = new AnimatedSprite(tileImage));
      }
    }

    triggerCount = in.read();
    if (triggerCount != 0) {
      triggers = new short[triggerCount * 7];

      for (int j = 0; j < triggerCount; j++) {
        i = j * 7;
        // A new trigger starts idle, showing tile 3, with its centre x and bottom y stored in
        // pixels for the player test in update.
        triggers[i] = 1;
        short tx = (short)in.read();
        triggers[i + 1] = tx;
        short ty = (short)in.read();
        triggers[i + 2] = ty;
        triggers[i + 6] = 3;
        layer.setTile(tx, ty, 3);
        triggers[i + 3] = (short)((tx << 4) + 8);
        triggers[i + 4] = (short)((ty << 4) + 16);
        // Mark the 2x2 cell block with the trigger index.
        int cell = (tx << 1) + (ty << 1) * TileMap.rowStride;
        // Map tiles are 16 pixels and grid cells 8, so a tile at (tx, ty) covers cell, cell + 1
        // and the two cells one grid row below.
        int cellBelow = cell + TileMap.rowStride;
        int cellBelowRight = (cell + TileMap.rowStride) + 1;
        short s = (short)(1024 | j);
        grid[cellBelowRight] = s;
        grid[cellBelow] = s;
        grid[cell + 1] = s;
        grid[cell] = s;
      }
    }

    doors = new Flasher[in.read()];
    if (doors.length != 0) {
      // Flasher and ShimmerTile read the map through a static world field, which is set here
      // before any entry is built.
      Flasher.world = canvas.tileMap;

      for (int j = 0; j < doors.length; j++) {
        doors[j] = new Flasher((short)j, in);
      }
    }

    timerCount = in.read();
    if (timerCount != 0) {
      timers = new short[timerCount * 4];

      for (int j = 0; j < timerCount; j++) {
        i = j * 4;

        // Only the tile coordinates come from the stream; count and sub-count are filled in by
        // resetLevel.
        for (int k = i + 0; k <= i + 1; k++) {
          timers[k] = (short)in.read();
        }
      }
    }

    holdingCount = in.read();
    carryingCount = in.read();
    // Both groups share one array: the first holdingCount entries, followed by carryingCount more.
    platforms = new OscillatingSprite[holdingCount + carryingCount];

    for (i = 0; i < platforms.length; i++) {
      platforms[i] = new OscillatingSprite(platformImage, in);
    }

    appearing = new ShimmerTile[in.read()];
    if (appearing.length != 0) {
      ShimmerTile.world = canvas.tileMap;

      for (int j = 0; j < appearing.length; j++) {
        appearing[j] = new ShimmerTile(in);
      }
    }

    trapCount = in.read();
    if (trapCount != 0) {
      trapData = new short[trapCount * 7];

      for (int j = 0; j < trapCount; j++) {
        i = j * 7;

        // Bytes fill entries 1 to 6; entry 0, the next fire frame, is set by resetLevel.
        for (int k = i + 1; k < i + 7; k++) {
          trapData[k] = (short)in.read();
        }

        // The trap's tile index is 14 plus its direction.
        layer.setTile(trapData[i + 2], trapData[i + 3], 14 + trapData[i + 1]);
      }
    }

    sl.add(canvas.tileMap.overlayLayer);
  }

  /**
   * Puts every per-level object back to its start state without rereading the stream, and restarts
   * frameCounter at 0.
   */
  public final void resetLevel() {
    frameCounter = 0;

    int i = enemies.length;
    while (i-- != 0) {
      enemies[i].reset();
    }

    flagsActive = 0;
    i = flagCount;

    int offset;
    // Each dropping sprite returns to its start position, visible and waiting.
    for (; i-- != 0; flags[i].visible = true) {
      offset = i * 4;
      flags[i].setPosition(flagData[offset + 1], flagData[offset + 2]);
      flagData[offset + 0] = 0;
    }

    for (i = timerCount; i-- != 0;) {
      offset = i * 4;
      // A timer restarts at count 3 (shown as tile 13) with sub-count 2. Only the upper two grid
      // cells of its tile get 256 plus the timer index, and tickTimer clears the same two.
      timers[offset + 2] = 3;
      timers[offset + 3] = 2;
      short x = timers[offset + 0];
      short y = timers[offset + 1];
      TileMap.baseLayer.setTile(x, y, 10 + timers[offset + 2]);
      short[] grid = TileMap.tileData;
      offset = (x << 1) + (y << 1) * TileMap.rowStride;
      grid[offset + 1] = (short)(256 | i);
      grid[offset] = (short)(256 | i);
    }

    freeSlots = 4;

    for (i = 4; i-- != 0; bulletActive[i] = 0) {
      bullets[i].visible = false;
    }

    // A next fire frame of 0 makes every trap due on the first update.
    for (i = trapCount; i-- != 0; trapData[i * 7] = 0) {
    }
  }

  /**
   * Advances every platform one step; update does not call this, so it runs separately.
   */
  public final void updatePlatforms() {
    for (int i = platforms.length; i-- != 0;) {
      platforms[i].update();
    }
  }

  /**
   * Advances one frame in this order: markers, triggers, enemies, dropping sprites, doors,
   * appearing tiles, trap firing, bullets, then frameCounter. minX to maxY are the view's tile
   * bounds, used by the marker and trap tests. Returns true when an enemy, a dropping sprite or a
   * bullet touched the player.
   */
  public final boolean update() {
    ScrollingTileLayer layer = TileMap.baseLayer;
    TileMap tileMap = canvas.tileMap;
    int minX = tileMap.minX;
    int maxX = tileMap.maxX;
    int minY = tileMap.minY;
    int maxY = tileMap.maxY;
    AnimatedSprite playerSprite = GameCanvas.player.sprite;
    AnimatedSprite playerBullet = GameCanvas.player.projectile;
    int i;
    // Once only the type-1 tile or the exit remains, markers flash at the screen edge toward the
    // target tile while it lies outside the view's tile range. Bit 2 of frameCounter shows them
    // for 4 frames, then hides them for 4.
    if (eventsLeft <= 1) {
      SpriteLayer sl = GameCanvas.spriteLayer;
      boolean flash = (frameCounter >> 2 & 1) != 0;

      i = eventCodes[eventsLeft];
      int markerY = i & 255;
      int markerX = (i & 65280) >> 8;
      if (markerX >= minX && markerX <= maxX) {
        upSensor.visible = false;
      }
      else {
        upSensor.visible = flash;
        if (flash) {
          // upSensor gives the horizontal hint: vertically centred, at the left edge with frame 1
          // when the target is left of the view, otherwise at the right edge with frame 0.
          upSensor.y = sl.viewY + (sl.viewHeight - 12 >> 1);
          if (markerX < minX) {
            upSensor.frameIndex = 1;
            upSensor.x = sl.viewX + 2;
          }
          else {
            upSensor.frameIndex = 0;
            upSensor.x = sl.viewX + sl.viewWidth - 12 - 2;
          }
        }
      }

      // leftSensor does the same vertically: horizontally centred, at the top edge with frame 2 or
      // the bottom edge with frame 3.
      if (markerY >= minY && markerY <= maxY) {
        leftSensor.visible = false;
      }
      else {
        leftSensor.visible = flash;
        if (flash) {
          leftSensor.x = sl.viewX + (sl.viewWidth - 12 >> 1);
          if (markerY < minY) {
            leftSensor.frameIndex = 2;
            leftSensor.y = sl.viewY + 2;
          }
          else {
            leftSensor.frameIndex = 3;
            leftSensor.y = sl.viewY + sl.viewHeight - 12 - 2;
          }
        }
      }
    }

    i = triggerCount;

    while (i-- != 0) {
      int t = i * 7;
      // States 1 and 4 (the bits in mask 5) test whether the player stands on the trigger. The
      // 16-pixel-wide sprite must span the centre x, and its foot at y + 24 must lie within 32
      // pixels above the tile bottom.
      if ((triggers[t] & 5) != 0) {
        boolean inside = false;
        int px = playerSprite.x;
        if (px < triggers[t + 3] & px + 16 >= triggers[t + 3]) {
          int py = playerSprite.y + 24;
          if (py <= triggers[t + 4] && py >= triggers[t + 4] - 32) {
            inside = true;
          }
        }

        // Stepping on an idle trigger starts it stepping up with no delay; leaving one at the top
        // starts it stepping down.
        if (triggers[t] == 1) {
          if (inside) {
            triggers[t] = 2;
            triggers[t + 5] = 0;
          }
        }
        else if (!inside) {
          triggers[t] = 8;
        }
      }

      // States 2 and 8 change tile once every three frames: when the delay is 0, it is reset to 2
      // and the tile steps. Example: entering on frame f shows tile 4 at once, then tile 5 and
      // state 4 on frame f + 3. Stepping down stops at tile 3 in the idle state.
      if (triggers[t + 5] != 0) {
        triggers[t + 5] = (short)(triggers[t + 5] - 1);
      }
      else if ((triggers[t] & 5) == 0) {
        triggers[t + 5] = 2;
        if (triggers[t] == 2) {
          triggers[t + 6] = (short)(triggers[t + 6] + 1);
          if (triggers[t + 6] == 5) {
            triggers[t] = 4;
          }
        }
        else {
          triggers[t + 6] = (short)(triggers[t + 6] - 1);
          if (triggers[t + 6] == 3) {
            triggers[t] = 1;
          }
        }

        layer.setTile(triggers[t + 1], triggers[t + 2], triggers[t + 6]);
      }
    }

    boolean playerHit = false;
    i = enemies.length;

    PatrolSprite enemy;
    while (i-- != 0) {
      enemy = enemies[i];
      enemy.move();
      // Enemies with a nonzero blinkCount neither hurt the player nor take bullets. A bullet hit
      // sets blinkCount to 90, removes the player's projectile and scores 10.
      if (enemy.blinkCount == 0) {
        if (enemy.collidesWith(playerSprite)) {
          playerHit = true;
        }

        if (playerBullet.visible && enemy.collidesWith(playerBullet)) {
          enemy.blinkCount = 90;
          GameCanvas.player.stopProjectile();
          GameCanvas.player.score += 10;
          canvas.pendingFlags |= 16;
        }
      }
    }

    i = flagCount;

    while (i-- != 0) {
      int flagIndex = i * 4;
      AnimatedSprite flag = flags[i];
      // Landed sprites blink: on odd frames visibility toggles and the state counts up from 2. At
      // 20 the sprite is hidden for good, after 18 toggles.
      if (flagData[flagIndex] > 1) {
        if (flagData[flagIndex] != 20 && (frameCounter & 1) != 0) {
          flag.visible = !flag.visible;
          ++flagData[flagIndex];
          if (flagData[flagIndex] == 20) {
            flag.visible = false;
          }
        }
      }
      else {
        // A waiting sprite is released only when none is falling, the player's y lies between the
        // sprite's y and its stored limit, and the player's x is between flag.x - 24 and flag.x +
        // 16.
        if (flagData[flagIndex] == 0) {
          if (flagsActive < 1
                  && playerSprite.y >= flag.y
                  && playerSprite.y <= flagData[flagIndex + 3]) {
            if (playerSprite.x < flag.x) {
              if (playerSprite.x + 16 + 8 >= flag.x) {
                flagData[flagIndex] = 1;
                ++flagsActive;
              }
            }
            else if (playerSprite.x - 8 <= flag.x + 8) {
              flagData[flagIndex] = 1;
              ++flagsActive;
            }
          }
        }
        else {
          // Falls 8 pixels per update; the cell tested is the one holding pixel row y + 15 at the
          // sprite's x.
          flag.y += 8;
          // Stop falling once the cell below is solid.
          if ((TileMap.tileData[(flag.x >> 3) + (flag.y + 16 - 1 >> 3) * TileMap.rowStride]
                  & 0x69a0)
                  != 0) {
            ++flagData[flagIndex];
            --flagsActive;
          }
        }

        // Only waiting or falling sprites can hit the player; blinking ones are skipped.
        if (flag.collidesWith(playerSprite)) {
          playerHit = true;
        }
      }
    }

    i = doors.length;

    while (i-- != 0) {
      doors[i].flash();
    }

    i = appearing.length;

    while (i-- != 0) {
      appearing[i].update();
    }

    int roll;
    // No trap fires while all four bullet slots are in use.
    if (freeSlots != 0) {
      roll = -1;
      i = trapCount;

      while (i-- != 0) {
        int trapIndex = i * 7;
        // A due trap is rescheduled first, so one that loses the roll or is out of view still
        // waits a full interval.
        if (trapData[trapIndex] <= frameCounter) {
          trapData[trapIndex] = (short)(frameCounter + trapData[trapIndex + 4]);
          if (roll == -1) {
            // One roll of 0 to 31 is shared by all traps due this update. A trap fires when its
            // threshold is at least the roll, so threshold 15 fires on 16 of the 32 values.
            roll = Math.abs(random.nextInt()) & 31;
          }

          if (trapData[trapIndex + 5] >= roll) {
            int tx = trapData[trapIndex + 2];
            int ty = trapData[trapIndex + 3];
            int end = trapData[trapIndex + 6];
            int spawnX = 0;
            int spawnY = 0;
            int vx = 0;
            int vy = 0;
            // Direction 0 shoots left, 1 right, 2 up and any other value down, at 4 pixels per
            // update from an offset inside the tile. Each case needs the trap's row or column
            // inside the view and its position and end to pass the edge test; otherwise continue
            // moves to the next trap.
            switch (trapData[trapIndex + 1]) {
              case 0:
                if (ty < minY || ty > maxY || minX > tx || maxX < end) {
                  continue;
                }

                spawnX = -2;
                spawnY = 5;
                vx = -4;
                vy = 0;
                break;
              case 1:
                if (ty >= minY && ty <= maxY && maxX >= tx && minX <= end) {
                  spawnX = 12;
                  spawnY = 5;
                  vx = 4;
                  vy = 0;
                  break;
                }

                continue;
              case 2:
                if (tx < minX || tx > maxX || minY > ty || maxY < end) {
                  continue;
                }

                spawnX = 5;
                spawnY = -2;
                vx = 0;
                vy = -4;
                break;
              default:
                if (tx < minX || tx > maxX || maxY < ty || minY > end) {
                  continue;
                }

                spawnX = 5;
                spawnY = 12;
                vx = 0;
                vy = 4;
                break;
            }

            // i is reused for the slot search, so the break after spawning leaves the trap loop
            // and at most one bullet is launched per update. The search runs down from slot 3 and
            // stops at a free slot or at slot 0.
            i = 4;

            while (bulletActive[--i] != 0 && i != 0) {
            }

            bulletActive[i] = 1;
            bullets[i].visible = true;
            bullets[i].setPosition((trapData[trapIndex + 2] << 4) + spawnX, (trapData[trapIndex + 3] << 4) + spawnY);
            bullets[i].frameIndex = 0;
            bulletDx[i] = (byte)vx;
            bulletDx[i + 4] = (byte)vy;
            --freeSlots;
            break;
          }
        }
      }
    }

    // A flying bullet moves, then switches to break-up when it hits the player (counted as a hit)
    // or a map tile matching mask 18816. A break-up advances one frame on odd frames and frees its
    // slot when the frame index wraps to 0.
    for (i = 4; i-- != 0;) {
      if (bulletActive[i] != 0) {
        AnimatedSprite bullet = bullets[i];
        if (bulletActive[i] == 1) {
          bullet.translate(bulletDx[i], bulletDx[i + 4]);
          if (bullet.collidesWith(playerSprite)) {
            bulletActive[i] = 2;
            playerHit = true;
          }
          else if (canvas.tileMap.findTile(bullet, 18816) != 0) {
            bulletActive[i] = 2;
          }
        }
        else if ((frameCounter & 1) != 0) {
          bullet.nextFrame();
          if (bullet.frameIndex == 0) {
            bullet.visible = false;
            bulletActive[i] = 0;
            ++freeSlots;
          }
        }
      }
    }

    ++frameCounter;
    return playerHit;
  }

  /**
   * Shows each marker at a view edge only where the view can still scroll that way: upSensor at
   * the left while viewX is not 0, downSensor at the right below maxScrollX, and leftSensor and
   * rightSensor likewise for y. With slot 0 they flash on bit 2 of frameCounter, which this call
   * advances, and keep their frames; any other slot sets fixed frames.
   */
  public final void placeSensors(int slot) {
    SpriteLayer sl = GameCanvas.spriteLayer;
    int x = sl.viewX;
    int y = sl.viewY;
    ++frameCounter;
    if (slot == 0 && (frameCounter >> 2 & 1) == 0) {
      clearSensors();
    }
    else {
      if (slot != 0) {
        upSensor.frameIndex = 1;
        downSensor.frameIndex = 0;
        leftSensor.frameIndex = 2;
        rightSensor.frameIndex = 3;
      }

      upSensor.visible = x != 0;
      upSensor.setPosition(x + 2, y + (sl.viewHeight - 12 >> 1));
      downSensor.visible = x < canvas.maxScrollX;
      downSensor.setPosition(x + sl.viewWidth - 12 - 2, upSensor.y);
      leftSensor.visible = y != 0;
      leftSensor.setPosition(x + (sl.viewWidth - 12 >> 1), y + 2);
      rightSensor.visible = y < canvas.maxScrollY;
      rightSensor.setPosition(x + (sl.viewWidth - 12 >> 1), y + sl.viewHeight - 12 - 2);
    }
  }

  /**
   * Lowers the timer's countdown once every third call, because the sub-count is tested before its
   * decrement: 2, 1, 0, then reset to 2. From resetLevel's start, calls 3, 6 and 9 show tiles 12,
   * 11 and then 0, and the ninth call also clears the grid cells.
   */
  public final void tickTimer(int slot) {
    if (timers[slot * 4 + 3]-- == 0) {
      timers[slot * 4 + 3] = 2;
      ScrollingTileLayer layer = TileMap.baseLayer;
      int tx = timers[slot * 4 + 0];
      int ty = timers[slot * 4 + 1];
      timers[slot * 4 + 2] = (short)(timers[slot * 4 + 2] - 1);
      int count = timers[slot * 4 + 2];
      layer.setTile(tx, ty, count != 0 ? 10 + count : 0);
      if (count == 0) {
        short[] grid = TileMap.tileData;
        int i = (tx << 1) + (ty << 1) * TileMap.rowStride;
        grid[i + 1] = 0;
        grid[i] = 0;
      }
    }
  }

  public final void clearSensors() {
    rightSensor.visible = false;
    leftSensor.visible = false;
    downSensor.visible = false;
    upSensor.visible = false;
  }

  /**
   * Applies the event tile in the given slot by its type in bits 16 up, then removes its tile and
   * grid tags. Only type 2 can leave the tile in place, when health is already 3.
   */
  public final void processEvent(int slot) {
    Player player = GameCanvas.player;
    int code = eventCodes[slot];
    switch (code >> 16) {
      case 0:
        player.score += 15;
        // Collecting the last type-0 tile reveals the type-1 tile in slot 1.
        if (--eventsLeft == 1) {
          markTile(1, true);
        }

        canvas.pendingFlags |= 20;
        break;
      case 1:
        // Setting 0 points the markers at the exit in slot 0.
        eventsLeft = 0;
        player.score += 15;
        canvas.pendingFlags |= 16;
        break;
      case 2:
        if (player.health == 3) {
          return;
        }

        player.heal();
        break;
      case 3:
        // At 9 lives, or with ammo at 99 or more, the tile is still removed but nothing is added.
        if (player.lives < 9) {
          ++player.lives;
          canvas.pendingFlags |= 1;
        }
        break;
      case 4:
        if (player.ammo < 99) {
          player.ammo += 5;
          canvas.pendingFlags |= 8;
        }
    }

    markTile(slot, false);
  }

  /**
   * With apply true, the tile shows 1 for type 0, 2 for type 1, or 18 + (type - 2) for items (type
   * 4 gives 20), and the 2x2 cells get 4096 plus the slot. With apply false, both the tile and the
   * cells are zeroed.
   */
  private void markTile(int slot, boolean apply) {
    int code = eventCodes[slot];
    int tx = (code & 65280) >> 8;
    int ty = code & 255;
    int type = code >> 16;
    int value = !apply ? 0 : (type == 0 ? 1 : (type == 1 ? 2 : 18 + (type - 2)));
    TileMap.baseLayer.setTile(tx, ty, value);
    short[] grid = TileMap.tileData;
    int i = (tx << 1) + (ty << 1) * TileMap.rowStride;
    short s = !apply ? 0 : (short)(4096 | slot);
    grid[i + TileMap.rowStride + 1] = s;
    grid[i + TileMap.rowStride] = s;
    grid[i + 1] = s;
    grid[i] = s;
  }
}
