/*
 * Runs a 128x128 game screen: the constructor loads text, digit fonts and saved records, then
 * starts a thread whose run loop does one logic tick and one repaint every 40 ms. run and paint
 * share screenState and screenEntered: a screen change clears screenEntered, paint draws that
 * screen's static parts on its first call and sets the flag, and only after that does run handle
 * the screen's input. Key handlers set bits in heldKeys, and consumeKey turns those bits into
 * one-shot presses. Menus use a shared cell list with dirty bits and a blinking selection, sprite
 * frames are rebuilt as in-memory PNG bytes, and progress, options and high scores are kept in a
 * single record store entry that is written when the loop ends.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the game loop thread and holds the state of every screen, so most
 * fields only mean something while a particular screenState is active.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public HardyDave midlet;
    public boolean vibrationSupported;
    private Graphics currentGraphics;
    /**
     * Bit 0x8000 marks the canvas as hidden; the rest is 0 to stop the loop, 2 while menus are
     * shown and 3 during play.
     */
    private int state;
    /**
     * Bit 0 and bit 1 hold the two toggles on the options screen; the byte is saved with the
     * records and defaults to 7.
     */
    public byte optionBits;
    /**
     * levelIndex is zero-based; progress is the highest index reached by completing levels, capped
     * at 12, and level selection offers levels up to it.
     */
    private byte levelIndex, progress;
    /**
     * Menu screens use a 128x128 background, but during play this is only the 128x16 HUD strip,
     * which is why in-game screens erase with fills instead of copying from it.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    public static SpriteLayer spriteLayer;
    public static Player player;
    public TileMap tileMap;
    public Level level;
    public int textIndex, hintsShown;
    private int page;
    /**
     * Start offset of the following page for each page of paged text, or 0 once the text has
     * ended; this caps paged text at 12 pages.
     */
    private short[] pageEnds = new short[12];
    private char[][] highScoreNames = new char[5][5];
    private int[] highScores = new int[5];
    /**
     * newRank is the high-score slot found by insertHighScore and later filled by name entry;
     * scrollX and scrollY are the top-left corner of the 128x112 play view in world pixels.
     */
    private int newRank, scrollX, scrollY;
    public int maxScrollX, maxScrollY;
    /**
     * Where the player sits inside the view: 42 or 70 pixels from the left depending on facing,
     * and 51 pixels from the top.
     */
    private int cameraBiasX, cameraBiasXAlt, cameraBiasY;
    /**
     * screenState selects what paint draws and what run handles; screenEntered stays false until
     * paint has drawn the static part of that screen once.
     */
    private int screenState;
    private boolean screenEntered;
    public TextRenderer textRenderer = new TextRenderer();
    public BitmapFont digitSheetSmall = new BitmapFont();
    public BitmapFont digitSheetLarge = new BitmapFont();
    private int lineHeight;
    /**
     * Bits that ask paint to redraw HUD pieces: 1 lives, 4 and 8 the two counters, 2 the health
     * icons, 0x20 a blinking marker; paint clears each bit as it draws.
     */
    public int pendingFlags;
    private static String recordStoreName = "/p";
    public static TextBuffer[] textTable;
    private TextBuffer cursorMarker = new TextBuffer("*");
    private TextBuffer scratchText = new TextBuffer(30);
    /**
     * State of the blinking line: its Y, the frames left until the next toggle, and mode bits (bit
     * 0 erases by fill, bit 1 means the text is currently shown).
     */
    private int pendingY, effectTimer, effectMode;
    private TextBuffer pendingText;
    /**
     * heldKeys has one bit per key that is down; consumedKeys marks bits already reported by
     * consumeKey and is cleared only when the key is released.
     */
    public static int heldKeys, consumedKeys;
    private int[] crcTable = new int[256];
    /**
     * Write cursor and buffer used while loadPngImage assembles an image; both are only valid
     * during that call.
     */
    private int pngWriteOffset;
    private byte[] pngBuffer;
    /**
     * Fixed leading bytes of every generated image; the width and height bytes at offsets 19 and
     * 23 are patched for each image.
     */
    private static final byte[] pngHeader = { -119, 80, 78,
            71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0,
            0, 0, 0, 0, 0, 0, 0, 8, 3,
            0, 0, 0 };
    private static final byte[] pngTrailer = { 0, 0, 0, 0,
            73, 69, 78, 68, -82, 66, 96, -126 };
    /**
     * Name of the resource that readSpriteData opens, as a decimal number; it is set before each
     * loadPngImage call.
     */
    public int resourceIndex;
    /**
     * Values left by the last readSpriteData call: frame size, transparency count (-1 when there
     * is none), palette entry count, and where the palette starts in the returned array. textX and
     * textY anchor cell lists and letter entry.
     */
    private int frameWidth, frameHeight, transparencyCount, paletteCount, pixelDataOffset, textX, textY;
    /**
     * blinkTimer counts frames to the next blink; dirtyMask has one bit per cell or letter that
     * needs a redraw; cellSpacing is the gap between rows or letters.
     */
    private int blinkTimer, dirtyMask, cellSpacing;
    private TextBuffer[] cellTexts;
    /**
     * layoutFlags: bit 0 means the selected cell's text is shown in the current blink phase, bit 1
     * erases by fill, bit 2 centers, bit 3 right-aligns at textX.
     */
    private int cellCount, selectedOffset, visibleCells, firstVisibleCell, maxCellWidth, layoutFlags;
    /**
     * Letters offered in name entry; there are 27 of them, and selection wraps at both ends.
     */
    private static final char[] alphabet = { 'A', 'B', 'C',
            'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V', 'W',
            'X', 'Y', 'Z', ' ' };
    private int nameLength;
    private char[] letters;
    private byte blinkOn;
    /**
     * repeatDirection is 2 while up repeats, 1 while down repeats and 0 otherwise; repeatCounter
     * counts frames until the next repeat.
     */
    private int selectedLetter, repeatDirection, repeatCounter;
    private byte[] letterIndices;
    private int letterCellWidth;

    /**
     * The order of steps matters: textTable, the fonts and the Level, Player and TileMap objects
     * created in loadRecords must exist before changeScreen(0) uses them. changeScreen(0) must
     * also set state to 2 before the thread starts, because run exits at once while state is 0.
     */
    public GameCanvas(HardyDave midlet) throws IOException {
        // Builds the reflected CRC-32 table: each byte value is shifted eight times, and the
        // polynomial is folded in whenever the low bit is set.
        for (int idx = 0; idx < 256; idx++) {
            int crc = idx;
            int bit = 8;
            while (--bit >= 0) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc = crc >>> 1;
                }
            }
            crcTable[idx] = crc;
        }

        // Room for up to 15 menu cells of 20 characters each.
        cellTexts = new TextBuffer[15];
        for (int i = 0; i < 15; i++) cellTexts[i] = new TextBuffer(20);

        this.midlet = midlet;
        cameraBiasXAlt = 42;
        cameraBiasX = 70;
        cameraBiasY = 51;

        DataInputStream stream;
        // The text resource starts with a 16-bit string count, followed by that many strings.
        textTable = new TextBuffer[(stream = new DataInputStream(getClass().getResourceAsStream("/Txt"))).readShort()];
        for (int idx = 0; idx < textTable.length; idx++) {
            textTable[idx] = new TextBuffer(stream, false);
        }
        stream.close();

        resourceIndex = 0;

        // Two images from resource 0, read with limits 1 and 2, become the small and large digit
        // fonts.
        Image image = loadPngImage(0, 1, 0);
        digitSheetSmall.loadFont(1, image);
        image = loadPngImage(0, 2, 0);
        digitSheetLarge.loadFont(1, image);

        textRenderer.setStyle(Font.FACE_MONOSPACE | Font.SIZE_SMALL, 0xFFFFFF, 0);
        // lineHeight drives every text layout below, including how many rows fit on a screen.
        lineHeight = textRenderer.getHeight();

        loadRecords();
        // Enters the main menu, which sets state to 2 before the thread starts.
        changeScreen(0);

        Thread thread = new Thread(this);
        thread.start();
    }

    // Canvas.hideNotify() override
    public final void hideNotify() {
        // Marks the canvas as hidden; run keeps its timing but skips game logic and repainting
        // while this bit is set.
        state |= 0x8000;
    }

    // Canvas.showNotify() override
    public final void showNotify() {
        // Clears the hidden bit. In menus nothing else happens; during play the game comes back on
        // the pause menu with a full redraw.
        if ((state &= ~0x8000) == 2) return;
        if (state == 3) {
            screenState = 16;
            screenEntered = false;
        }
    }

    // Canvas.paint(Graphics) override — draws the full game screen based on current screenState
    public final void paint(Graphics graphics) {
        // Stores graphics for the helper methods. entered is true only on paints after the first
        // one since the last screen change, so first paints draw static content and later ones
        // update it piece by piece.
        currentGraphics = graphics;
        boolean entered;
        if (!(entered = screenEntered)) {
            screenEntered = true;
        }
        resetClip();
        graphics.setFont(textRenderer.font);
        switch (screenState) {
            case 0: // gameplay
            case 1: // map look-around
                // The HUD strip is copied from the back buffer only once. After that, only the HUD
                // pieces flagged in pendingFlags are redrawn, while the 128x112 play view is
                // cleared and drawn every frame.
                if (!entered) drawImageClip(backBuffer, graphics, 0, 0, 128, 16, 0, 0);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 16, 128, 112);
                spriteLayer.draw(graphics, 0, 16);
                if ((pendingFlags & 1) != 0) {
                    pendingFlags &= ~1;
                    drawStatLine(0);
                }
                if ((pendingFlags & 4) != 0) {
                    pendingFlags &= ~4;
                    drawStatLine(1);
                }
                if ((pendingFlags & 8) != 0) {
                    pendingFlags &= ~8;
                    drawStatLine(2);
                }
                if ((pendingFlags & 2) != 0) {
                    pendingFlags &= ~2;
                    // Draws one 9x8 icon per health point, starting at x 12 in steps of 8, then
                    // restores the HUD background from the end of the last icon up to x 37.
                    // Example: health 1 draws at 12 and restores from 21 with width 16; health 3
                    // fills up to 37, so nothing is restored.
                    int remaining = player.health;
                    int iconX = 12;
                    while (remaining-- != 0) {
                        drawImageClip(TileMap.baseLayer.tileset, graphics, 116, 20, 9, 8, iconX, 3);
                        iconX += 8;
                    }
                    int health;
                    if ((health = player.health) != 3) {
                        if (health != 0) iconX++;
                        drawImageClip(backBuffer, graphics, iconX, 3, 37 - iconX, 8, iconX, 3);
                    }
                }
                if ((pendingFlags & 0x20) != 0) {
                    pendingFlags &= ~0x20;
                    // The marker blinks with bit 2 of the level frame counter, so it is on for 4
                    // frames and off for 4; it is drawn only while something keeps setting bit
                    // 0x20.
                    if ((Level.frameCounter & 4) != 0) textRenderer.drawString(graphics, 4, 128 - (lineHeight + 4), cursorMarker);
                }
                break;
            case 6: // Main menu
                if (!entered) {
                    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Entry textTable[1] is left out until progress is non-zero, so the list has 5
                    // or 6 cells; run shifts the choice to make up for this.
                    int count = progress != 0 ? 6 : 5;
                    setupCells(count, count, 0);
                    int cell = 0;
                    for (int idx = 0; idx <= 5; idx++) {
                        if (idx != 1 || progress != 0) setCellText(cell++, textTable[idx]);
                    }
                    layoutCells(0, 34, 128, 94);
                }
                drawCells();
                return;
            case 7: // Level selection screen
                if (!entered) {
                    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int rowH;
                    // rowH is two lines plus 4 pixels for the wrapped heading, and the height left
                    // over sets how many level rows are visible. For example, lineHeight 10 gives
                    // rowH 24 and (128 - 66) / 11 = 5 rows.
                    textRenderer.drawWrapped(graphics, -4, 34, 120, rowH = (lineHeight << 1) + 4, textTable[10], 0);
                    TextBuffer countText = textTable[11];
                    byte count;
                    // The levels offered are 2 to count+1, so after the 12th level the count is
                    // clamped to 11; level 1 is reached through the main menu's first entry.
                    if ((count = progress) == 12) count = 11;
                    setupCells(count + 1, (128 - (34 + rowH + 8)) / (lineHeight + 1), 0);
                    // Centered on the width of the count string before its digits are replaced,
                    // since every entry has that same length.
                    textX = 128 - textRenderer.measureString(countText) >> 1;
                    textY = 34 + rowH + 4;
                    for (int idx = 0; idx < count; idx++) {
                        // Drops the last two characters and appends the level number padded to two
                        // digits.
                        countText.setLength(countText.length - 2);
                        countText.appendNumber(idx + 2, 2);
                        setCellText(idx, countText);
                    }
                    // The final cell returns to the main menu.
                    setCellText(count, textTable[18]);
                }
                drawCells();
                return;
            case 8: // Options menu
                if (!entered) {
                    int top;
                    // From the main menu the whole background is restored; from the pause menu the
                    // area below the HUD is filled instead, since the back buffer then holds only
                    // the HUD.
                    if (state == 2) {
                        drawImageClip(backBuffer, graphics, 0, 0, 128, 128, 0, 0);
                        top = 34;
                    } else {
                        clearBand(false);
                        top = 16;
                    }
                    int optionCount = vibrationSupported ? 2 : 1;
                    int rowStep;
                    // Centers optionCount label/value pairs, each taking two rows of rowStep, in
                    // the space below top.
                    int startY = top + (128 - top - (rowStep = lineHeight + 1) * (optionCount << 1) >> 1);
                    // Layout 4 centers cells and erases them from the back buffer; in play, layout
                    // 6 also sets fill erasing because the back buffer holds only the HUD.
                    setupCells(optionCount, optionCount, state == 2 ? 4 : 6);
                    maxCellWidth = 128;
                    textX = 0;
                    // With cellSpacing set to rowStep, value cells step by lineHeight + rowStep,
                    // the same step as the label lines.
                    cellSpacing = rowStep;
                    textY = startY + rowStep - 1;
                    int itemH = rowStep + lineHeight;
                    textRenderer.drawStringCentered(graphics, startY, textTable[6]);
                    // A toggle of 0 only fills the value cell with text taken from the current
                    // bit.
                    toggleOption(0, 0);
                    int y2 = startY + itemH;
                    if (vibrationSupported) {
                        textRenderer.drawStringCentered(graphics, y2, textTable[9]);
                        toggleOption(1, 0);
                    }
                    // Returns before drawCells, so the cells are first drawn on the next paint.
                    // From then on, left or right flips the selected option; either direction just
                    // flips the bit.
                    return;
                } else if (consumeKey(4)) toggleOption(selectedOffset, -1);
                else if (consumeKey(8)) toggleOption(selectedOffset, 1);
                drawCells();
                return;
            case 9: // High scores
                if (!entered) {
                    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Vertically centers five rows, each lineHeight + 2 high.
                    int y3 = 128 - (lineHeight + 2) * 5 >> 1;
                    for (int row = 0; row < 5; row++) {
                        scratchText.setNumber(row + 1);
                        scratchText.appendChar(' ');
                        scratchText.setChars(highScoreNames[row], 2, 0, 5);
                        scratchText.appendChar(' ');
                        scratchText.appendNumber(highScores[row], 5);
                        textRenderer.drawStringCentered(graphics, y3, scratchText);
                        y3 += lineHeight + 2;
                    }
                    // Mode 0 blinks the prompt by restoring its line from the menu background.
                    scheduleText(128 - (lineHeight + 4), textTable[13], 0);
                }
                stepEffect();
                return;
            case 10: // paged text opened from the main menu
            case 11: // paged text shown during play
            case 12: // paged text after the last level
            case 13: // paged text before the first level
                if (!entered) {
                    // Screen 11 keeps the textIndex set elsewhere; screens 10, 12 and 13 pick text
                    // 9, 8 and 10, which turnPage reads from textTable[textIndex + 27].
                    if (screenState != 11) textIndex = screenState == 10 ? 9 : screenState == 12 ? 8 : 10;
                    // Page starts at -1 so that turnPage(true) lands on page 0; key state is
                    // cleared so the key that opened the text does not also turn a page.
                    page = -1;
                    turnPage(true);
                    consumedKeys = 0;
                    heldKeys = 0;
                    return;
                } else if (pageEnds[page] == 0) stepEffect();
                // Mask 6 lets up or left go back and mask 9 lets down or right go forward; the
                // first page cannot go back and the last page cannot go forward.
                if (page != 0 && consumeKey(6)) {
                    turnPage(false);
                    return;
                }
                if (pageEnds[page] != 0 && consumeKey(9)) turnPage(true);
                return;
            case 14: // Level start
            {
                // Drawn on every paint, whatever entered is. run loads the level on its next tick
                // and switches to screen 15, so this screen shows while loading.
                int y = 128 - (lineHeight + 4);
                clearBand(true);
                textRenderer.drawStringCentered(graphics, y, textTable[12]);
                TextBuffer countText;
                (countText = textTable[11]).setLength(countText.length - 2);
                countText.appendNumber(levelIndex + 1, 2);
                textRenderer.drawStringCentered(graphics, 128 - lineHeight >> 1, countText);
                // The prompt is scheduled on the same line as textTable[12]; screen 15 erases that
                // line and starts blinking the prompt there.
                scheduleText(y, textTable[13], 1);
                return;
            }
            case 15: // Level intro, waits for a key
                if (!entered) {
                    // Erases the text that screen 14 left at pendingY before the prompt starts
                    // blinking.
                    graphics.setColor(0x445577);
                    graphics.fillRect(0, pendingY, 128, lineHeight);
                }
                stepEffect();
                return;
            case 16: // Pause menu
                if (!entered) {
                    clearBand(false);
                    // Three cells with layout 2 (fill erase), placed in the 112 pixels below the
                    // HUD.
                    setupCells(3, 3, 2);
                    setCellText(0, textTable[23]);
                    setCellText(1, textTable[2]);
                    setCellText(2, textTable[5]);
                    layoutCells(0, 16, 128, 112);
                }
                drawCells();
                return;
            case 17: // Level failed
                if (!entered) {
                    clearBand(false);
                    // The message is centered in the play area below the HUD.
                    textRenderer.drawStringCentered(graphics, (112 - lineHeight >> 1) + 16, textTable[14]);
                    scheduleText(128 - (lineHeight + 4), textTable[13], 1);
                }
                stepEffect();
                return;
            case 18: // Level complete (score summary)
                if (!entered) {
                    clearBand(false);
                    Image tileset = TileMap.baseLayer.tileset;
                    int step = lineHeight + 2;
                    int top = (112 - step * 5 >> 1) + 16;
                    int fire;
                    // Score summary: ammo times 50, then hits times 25 where hits = (lives - 1) *
                    // 3 + health, then their sum and the new total. Example: ammo 4, lives 2 and
                    // health 2 give 200 + 5 * 25 = 325.
                    scratchText.setPaddedNumber(fire = player.ammo, 2);
                    scratchText.appendString(" * 50 = ");
                    int fireScore;
                    scratchText.appendNumber(fireScore = fire * 50, 5);
                    // The first row, plus a 13-pixel icon column, is centered; the later rows are
                    // right-aligned to the first row's right edge.
                    int left = (128 - textRenderer.measureString(scratchText) - 13 >> 1) + 13;
                    textRenderer.drawString(graphics, left, top, scratchText);
                    drawImageClip(tileset, graphics, 146, 19, 11, 10, left - 13, top + (lineHeight - 10 >> 1));
                    resetClip();
                    int right = left + textRenderer.measureString(scratchText);
                    int hits;
                    scratchText.setPaddedNumber(hits = (player.lives - 1) * 3 + player.health, 2);
                    scratchText.appendString(" * 25 = ");
                    int hitScore;
                    scratchText.appendNumber(hitScore = hits * 25, 5);
                    int row2;
                    textRenderer.drawString(graphics, right - textRenderer.measureString(scratchText), row2 = top + step, scratchText);
                    drawImageClip(tileset, graphics, 116, 20, 9, 8, right - textRenderer.measureString(scratchText) - 12, row2 + (lineHeight - 8 >> 1));
                    resetClip();
                    scratchText.setBuffer(textTable[15]);
                    int total;
                    scratchText.appendNumber(total = fireScore + hitScore, 5);
                    int row3;
                    textRenderer.drawString(graphics, right - textRenderer.measureString(scratchText), row3 = row2 + step, scratchText);
                    // The bonus is added during the entry paint, which happens once per visit to
                    // this screen.
                    player.score += total;
                    scratchText.setBuffer(textTable[16]);
                    scratchText.appendNumber(player.score, 5);
                    textRenderer.drawString(graphics, right - textRenderer.measureString(scratchText), row3 + step, scratchText);
                    scheduleText(128 - (step + 4), textTable[13], 1);
                    return;
                }
                stepEffect();
                return;
            case 19: // High-score name entry
                if (!entered) {
                    clearBand(false);
                    int y;
                    textRenderer.drawStringCentered(graphics, y = 72 - lineHeight, textTable[17]);
                    // Five letters; resetLetterEntry(false) keeps the letters from the previous
                    // entry.
                    nameLength = 5;
                    cellSpacing = 0;
                    letters = alphabet;
                    resetLetterEntry(false);
                    // Centers five cells of letterCellWidth, which resetLetterEntry has just
                    // computed.
                    textX = 128 - letterCellWidth * 5 >> 1;
                    textY = y + lineHeight + 1;
                    scheduleText(128 - (lineHeight + 4), textTable[13], 1);
                }
                updateLetterEntry();
                stepEffect();
                break;
        }
    }

    // Runnable.run() override — main game loop: updates game state and repaints at 25fps
    public final void run() {
        // Each pass runs one tick of the current screen, then repaints and waits out the rest of a
        // 40 ms frame. An IOException from a screen change or level load ends the loop early;
        // either way the records are then saved and the midlet is destroyed.
        try {
            while (state != 0) {
                long currentTimeMillis = System.currentTimeMillis();
                // Logic runs only while visible and only after paint has drawn the current screen
                // once.
                if ((state & 0x8000) == 0 && screenEntered) {
                    switch (screenState) {
                        case 0: // in-game gameplay loop
                        case 1: // map look-around, scrolled by the direction keys
                            if (screenState == 0) {
                                level.updatePlatforms();
                                int result;
                                // Result 3 opens in-game paged text, 1 the failed screen (17) and
                                // 2 the level-complete screen (18).
                                if ((result = player.update()) != 0) {
                                    screenState = result == 3 ? 11 : 17 + (result - 1);
                                    screenEntered = false;
                                    break;
                                } else {
                                    int targetX;
                                    // The camera target keeps the player at the bias offset,
                                    // clamped to the map; scroll then moves toward it by at most 8
                                    // pixels per tick.
                                    if ((targetX = player.sprite.x - (player.facing != 0 ? cameraBiasXAlt : cameraBiasX)) < 0) targetX = 0;
                                    else if (targetX > maxScrollX) targetX = maxScrollX;
                                    if (scrollX != targetX) {
                                        if (scrollX < targetX) {
                                            if ((scrollX += 8) > targetX) scrollX = targetX;
                                        } else {
                                            if ((scrollX -= 8) < targetX) scrollX = targetX;
                                        }
                                    }
                                    // While key 0 is held, the view pans down 4 pixels per tick
                                    // instead of following the player vertically.
                                    if ((heldKeys & 0x1000) == 0) {
                                        int targetY;
                                        if ((targetY = player.sprite.y - cameraBiasY) < 0) targetY = 0;
                                        else if (targetY > maxScrollY) targetY = maxScrollY;
                                        if (scrollY != targetY) {
                                            if (scrollY < targetY) {
                                                if ((scrollY += 8) > targetY) scrollY = targetY;
                                            } else {
                                                if ((scrollY -= 8) < targetY) scrollY = targetY;
                                            }
                                        }
                                    } else {
                                        if ((scrollY += 4) > maxScrollY) scrollY = maxScrollY;
                                    }
                                    // Star enters look-around mode.
                                    if (consumeKey(8192)) {
                                        level.placeSensors(1);
                                        screenState = 1;
                                        break;
                                    }
                                }
                            } else {
                                // In look-around, held direction keys scroll the view 4 pixels per
                                // tick, kept within the map.
                                if ((heldKeys & 4) != 0) {
                                    if ((scrollX -= 4) < 0) scrollX = 0;
                                } else if ((heldKeys & 8) != 0) {
                                    if ((scrollX += 4) > maxScrollX) scrollX = maxScrollX;
                                }
                                if ((heldKeys & 2) != 0) {
                                    if ((scrollY -= 4) < 0) scrollY = 0;
                                } else if ((heldKeys & 1) != 0) {
                                    if ((scrollY += 4) > maxScrollY) scrollY = maxScrollY;
                                }
                                // Until star or fire is pressed, only the view bounds and sensors
                                // are updated, so the player, projectiles and level stay frozen.
                                if (!consumeKey(8208)) {
                                    spriteLayer.setBounds(scrollX, scrollY, 128, 112);
                                    level.placeSensors(0);
                                    break;
                                }
                                // Leaving look-around clears the keys so the exit press does not
                                // also act, and snaps the camera back without easing.
                                screenState = 0;
                                consumedKeys = 0;
                                heldKeys = 0;
                                level.clearSensors();
                                centerCamera();
                            }
                            // Visible tile range for 16-pixel tiles. Example: scrollX 40 gives
                            // columns 2 to (40 + 127) >> 4 = 10.
                            tileMap.minX = scrollX >> 4;
                            tileMap.maxX = scrollX + 128 - 1 >> 4;
                            tileMap.minY = scrollY >> 4;
                            tileMap.maxY = scrollY + 112 - 1 >> 4;
                            spriteLayer.setBounds(scrollX, scrollY, 128, 112);
                            player.updateProjectile();
                            // A true result from the level update costs the player damage.
                            if (level.update()) player.takeDamage();
                            // Bit 0x8000 (keycode -6) opens the in-game text while the marker is
                            // active.
                            if ((pendingFlags & 0x20) != 0 && consumeKey(32768)) {
                                screenState = 11;
                                screenEntered = false;
                            }
                            // Either bit 0x4000 or 0x8000 opens the pause menu. This test comes
                            // after the one above, so a press already consumed there does not also
                            // pause.
                            if (consumeKey(49152)) {
                                screenState = 16;
                                screenEntered = false;
                            }
                            break;
                        case 6: // Main menu
                        {
                            int choice;
                            if ((choice = pollSelection()) != -1) {
                                if (choice == 0) {
                                    levelIndex = 0;
                                    changeScreen(1);
                                } else {
                                    // Without progress the second cell is hidden, so later choices
                                    // are shifted up by one to match the full list: 1 level select
                                    // (7), 2 options (8), 3 high scores (9), 4 paged text (10), 5
                                    // ends the loop.
                                    if (progress == 0) ++choice;
                                    if (choice == 5) {
                                        state = 0;
                                    } else {
                                        screenState = 7 + (choice - 1);
                                        screenEntered = false;
                                    }
                                }
                            }
                        }
                        break;
                        case 7: // Level selection screen
                        {
                            int choice;
                            if ((choice = pollSelection()) != -1) {
                                if (choice == cellCount - 1) {
                                    screenState = 6;
                                    screenEntered = false;
                                } else {
                                    // Cell n holds level n + 2, so levelIndex becomes n + 1.
                                    levelIndex = (byte) (choice + 1);
                                    changeScreen(1);
                                }
                            }
                        }
                        break;
                        case 8: // Options menu
                            if (pollSelection() != -1) {
                                // Returns to whichever menu opened the options.
                                screenState = state == 2 ? 6 : 16;
                                screenEntered = false;
                            }
                            break;
                        case 9: // High scores
                        case 10: // paged text opened from the main menu
                            if (consumeKey(16)) {
                                screenState = 6;
                                screenEntered = false;
                            }
                            break;
                        case 11: // paged text shown during play
                            if (consumeKey(16)) {
                                screenState = 0;
                                consumedKeys = 0;
                                heldKeys = 0;
                            }
                            break;
                        case 12: // paged text after the last level
                            if (consumeKey(16)) {
                                // A score that qualifies goes through name entry; otherwise play
                                // returns to the main menu.
                                if (insertHighScore()) {
                                    screenState = 19;
                                    screenEntered = false;
                                } else changeScreen(0);
                            }
                            break;
                        case 13: // paged text before the first level
                            if (consumeKey(16)) {
                                screenState = 14;
                                screenEntered = false;
                            }
                            break;
                        case 14: // Level start, loads the level data
                        {
                            // Releases the previous level before loading, so its memory can be
                            // reclaimed first.
                            tileMap.unload(true);
                            level.reset();
                            spriteLayer = null;
                            System.gc();
                            spriteLayer = new SpriteLayer(10);

                            // Each resource m0, m1, ... holds three levels. After one leading byte
                            // comes a table of 16-bit values; the level's value is read and that
                            // many more bytes are skipped to reach its data. Example: levelIndex 4
                            // opens m1 and skips 3 bytes to its table entry.
                            DataInputStream stream;
                            (stream = new DataInputStream(getClass().getResourceAsStream(
                                    "m" + levelIndex / 3))).skip(1 + levelIndex % 3 * 2);
                            stream.skip(stream.readShort());
                            tileMap.load(stream);
                            player.load(stream);
                            level.load(stream);
                            stream.close();

                            System.gc();
                            // Maps are measured in 16-pixel tiles; a map smaller than the 128x112
                            // view gets no scrolling.
                            if ((maxScrollX = tileMap.width * 16 - 128) < 0) maxScrollX = 0;
                            if ((maxScrollY = tileMap.height * 16 - 112) < 0) maxScrollY = 0;
                            scrollY = 0;
                            scrollX = 0;
                            textIndex = -1;
                            // Forces a redraw of every HUD piece except the marker.
                            pendingFlags = 31;
                            screenState = 15;
                            screenEntered = false;
                            break;
                        }
                        case 15: // Level intro, waits for a key
                            if (consumeKey(16)) {
                                player.restart();
                                screenState = 0;
                                screenEntered = false;
                            }
                            break;
                        case 16: // Pause menu
                        {
                            int choice;
                            if ((choice = pollSelection()) != -1) {
                                switch (choice) {
                                    case 0:
                                        screenState = 0;
                                        consumedKeys = 0;
                                        heldKeys = 0;
                                        break;
                                    case 1:
                                        screenState = 8;
                                        screenEntered = false;
                                        break;
                                    case 2:
                                        changeScreen(0);
                                        break;
                                }
                            }
                            break;
                        }
                        case 17: // Level failed
                            if (consumeKey(16)) {
                                if (insertHighScore()) {
                                    screenState = 19;
                                    screenEntered = false;
                                } else changeScreen(0);
                            }
                            break;
                        case 18: // Level complete (score summary)
                            if (consumeKey(16)) {
                                // After the 12th level, a first completion shows the closing text,
                                // which leads on to the high score check, while a repeat goes to
                                // the high score check directly; progress then stays at 12.
                                if (++levelIndex == 12) {
                                    if (levelIndex != progress) {
                                        screenState = 12;
                                        screenEntered = false;
                                    } else if (insertHighScore()) {
                                        screenState = 19;
                                        screenEntered = false;
                                    } else changeScreen(0);
                                    progress = levelIndex;
                                    break;
                                }
                                // screenEntered stays true: the level-start paint does not depend
                                // on it, and the next tick loads the next level.
                                if (levelIndex > progress) progress = levelIndex;
                                screenState = 14;
                            }
                            break;
                        case 19: // High-score name entry
                            if (consumeKey(16)) {
                                // The entered name goes into the slot that insertHighScore opened.
                                copyLettersTo(highScoreNames[newRank]);
                                changeScreen(0);
                            }
                            break;
                    }
                }
                if ((state & 0x8000) == 0) {
                    repaint();
                    serviceRepaints();
                }
                long delay;
                // Sleeps for the rest of the 40 ms frame (25 ticks per second), or for 2 ms when
                // the tick ran over.
                if ((delay = 40L - (System.currentTimeMillis() - currentTimeMillis)) < 0L) delay = 2L;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException interrupted) {
                }
            }
        } catch (IOException ioe) {
        }
        // Saves one record: a progress byte, an options byte, then five entries of 5 chars and an
        // int, 72 bytes in all. Record 1 is replaced when it exists, and any error is ignored.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).write(progress);
            stream1.write(optionBits);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) stream1.writeChar(highScoreNames[row][col]);
                stream1.writeInt(highScores[row]);
            }
            byte[] data = stream.toByteArray();
            if (store.getNumRecords() != 0) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closeEx) {
            }
        }
        midlet.destroyApp(false);
    }

    // probes vibration support, creates the game subsystems and loads persisted game records from RecordStore /p
    private void loadRecords() throws IOException {
        // startVibra with zero duration probes for vibration support; an IllegalStateException
        // means there is none.
        try {
            DeviceControl.startVibra(0, 0L);
            vibrationSupported = true;
        } catch (IllegalStateException unsupported) {
            vibrationSupported = false;
        }
        // These objects are created here, before the records are read, because changeScreen(0) in
        // the constructor needs them.
        level = new Level(this);
        player = new Player(this);
        tileMap = new TileMap(this);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            // Reads the layout that run saves. Any failure, including the missing record on first
            // start, falls back to defaults: progress 0, options 7, scores from 2500 down to 500
            // in steps of 500, and names of five A characters.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            progress = (byte) stream.read();
            optionBits = (byte) stream.read();
            for (int idx = 0; idx < 5; idx++) {
                for (int col = 0; col < 5; col++) highScoreNames[idx][col] = stream.readChar();
                highScores[idx] = stream.readInt();
            }
            stream.close();
        } catch (Exception loadError) {
            progress = 0;
            optionBits = 7;
            for (int idx = 0; idx < 5; idx++) {
                highScores[idx] = 2500 - idx * 500;
                for (int col = 0; col < 5; col++) highScoreNames[idx][col] = 'A';
            }
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Snaps the view straight to the same target that run eases toward, clamped to 0..maxScroll.
     */
    public final void centerCamera() {
        if ((scrollX = player.sprite.x - (player.facing != 0 ? cameraBiasXAlt : cameraBiasX)) < 0) scrollX = 0;
        else if (scrollX > maxScrollX) scrollX = maxScrollX;
        if ((scrollY = player.sprite.y - cameraBiasY) < 0) scrollY = 0;
        else if (scrollY > maxScrollY) scrollY = maxScrollY;
    }

    // creates a back buffer image of the given dimensions
    private void createBackBuffer(int width, int height) {
        // Drops the old references before allocating, so the old image can be reclaimed first.
        backGraphics = null;
        backBuffer = null;
        backBuffer = Image.createImage(width, height);
        backGraphics = backBuffer.getGraphics();
    }

    // flips the option bit at the given index when toggle is non-zero and updates the option cell text
    private void toggleOption(int index, int toggle) {
        // Index 0 uses bit 0 and index 1 uses bit 1. Any non-zero toggle flips the bit, while zero
        // only refreshes the cell text: text 19 when the bit is set, 20 when it is clear.
        TextBuffer text = null;
        if (index == 0) {
            if (toggle != 0) {
                if ((optionBits & 1) != 0) optionBits &= ~1;
                else optionBits |= 1;
            }
            text = textTable[(optionBits & 1) != 0 ? 19 : 20];
        }
        if (index == 1) {
            if (toggle != 0) {
                if ((optionBits & 2) != 0) optionBits &= ~2;
                else optionBits |= 2;
            }
            text = textTable[(optionBits & 2) != 0 ? 19 : 20];
        }
        setCellText(index, text);
    }

    // transitions to a new game state, reloading resources as needed for menus or gameplay
    private void changeScreen(int screen) throws IOException {
        // Screen 0 rebuilds the 128x128 menu background only when coming from play, because play
        // replaces the back buffer with the HUD strip; screen 1 starts play at levelIndex.
        screenEntered = false;
        switch (screen) {
            case 0: // main menu — rebuild the background image if not already in menu mode
                if (state != 2) {
                    state = 2;
                    tileMap.unload(false);
                    level.reset();
                    System.gc();
                    createBackBuffer(128, 128);
                    backGraphics.setColor(0x445577);
                    backGraphics.fillRect(0, 0, 128, 128);
                    // The top 45 rows of image /29 are drawn over the background colour.
                    drawImageClip(Image.createImage("/29"), backGraphics, 0, 0, 128, 45, 0, 0);
                    System.gc();
                }
                screenState = 6;
                return;
            case 1: // gameplay — build the 128x16 HUD strip and reset the player
                state = 3;
                createBackBuffer(128, 16);
                // The HUD image comes from resource 3.
                resourceIndex = 3;
                drawImageClip(loadPngImage(8, 9, 0), backGraphics, 0, 0, 128, 16, 0, 0);
                hintsShown = 0;
                player.reset();
                // The first level opens with intro text (13); other levels go straight to level
                // start (14).
                screenState = levelIndex == 0 ? 13 : 14;
                break;
        }
    }

    // checks if current score qualifies as a high score, inserts it if so
    private boolean insertHighScore() {
        // Scans from the lowest score upward for the first entry strictly higher than the score;
        // the new rank is just below that entry, or 0 when none is higher, so ties rank above the
        // equal entry. Example: with scores 2500..500, a score of 1200 stops at 1500 (slot 2),
        // giving newRank 3. Returns false only when slot 4 is already higher.
        int score = player.score;
        int idx = 5;
        newRank = 0;
        do {
            if (highScores[--idx] > score) {
                if (idx == 4) return false;
                newRank = idx + 1;
                break;
            }
        } while (idx != 0);
        // Shifts the lower entries down one slot, dropping the last one; the name at newRank is
        // written later by name entry.
        int slot = 4;
        while (newRank != slot) {
            highScores[slot] = highScores[slot - 1];
            System.arraycopy(highScoreNames[slot - 1], 0, highScoreNames[slot], 0, 5);
            slot--;
        }
        highScores[newRank] = score;
        return true;
    }

    // advances or retreats the help text pager and redraws the body area; forward=true means next page
    private void turnPage(boolean forward) {
        // In-game text opened from screen 11 keeps the 16-pixel HUD visible; menu text starts at x
        // -4 and in-game text at x 4.
        int rowHeight = lineHeight;
        int margin, startX;
        if (state == 2) {
            margin = 0;
            startX = -4;
        } else {
            margin = screenState == 11 ? 16 : 0;
            startX = 4;
        }
        clearBand(margin == 0);
        page += forward ? 1 : -1;
        // drawWrapped continues from the previous page's end offset and returns where the next
        // page starts, or 0 when the text is done; going back reuses the stored offset. The body
        // leaves one line free at the top and one at the bottom.
        pageEnds[page] = (short) textRenderer.drawWrapped(currentGraphics, startX, margin + rowHeight, 120,
                128 - margin - (rowHeight << 1), textTable[textIndex + 27], page == 0 ? 0 : pageEnds[page - 1]);
        if (page != 0) textRenderer.drawStringCentered(currentGraphics, margin, textTable[25]);
        if (pageEnds[page] != 0) textRenderer.drawStringCentered(currentGraphics, 128 - rowHeight, textTable[26]);
        else scheduleText(128 - rowHeight, textTable[13], 1);
    }

    // fills the screen with the background colour; top=true from y 0 (whole screen), false from y 16 (below the HUD)
    private void clearBand(boolean top) {
        // Resets the clip first, because drawImageClip leaves it narrowed.
        resetClip();
        currentGraphics.setColor(0x445577);
        int y;
        currentGraphics.fillRect(0, y = top ? 0 : 16, 128, 128 - y);
    }

    // sets up a blinking text line at the given Y; mode bit 0 erases with a plain fill instead of the back buffer
    private void scheduleText(int y, TextBuffer text, int mode) {
        // effectTimer 1 makes the next stepEffect show the text at once; bit 1 of mode starts
        // clear, which means not shown.
        pendingY = y;
        effectTimer = 1;
        pendingText = null;
        pendingText = text;
        effectMode = mode;
    }

    // toggles the scheduled text line on and off every 4 frames
    private void stepEffect() {
        // Every 4 calls it alternates: shown text is erased from the back buffer, or by a fill
        // when mode bit 0 is set, and hidden text is drawn centered.
        if (--effectTimer == 0) {
            effectTimer = 4;
            if ((effectMode & 2) != 0) {
                effectMode &= ~2;
                if ((effectMode & 1) == 0) {
                    drawImageClip(backBuffer, currentGraphics, 0, pendingY, 128, lineHeight, 0, pendingY);
                    resetClip();
                    return;
                }
                currentGraphics.setColor(0x445577);
                currentGraphics.fillRect(0, pendingY, 128, lineHeight);
            } else {
                effectMode |= 2;
                textRenderer.drawStringCentered(currentGraphics, pendingY, pendingText);
            }
        }
    }

    // draws a HUD counter above the game view: 0=lives, 1=keys left, 2=ammo
    private void drawStatLine(int index) {
        // Each counter first restores its HUD patch from the back buffer, then draws its digits in
        // the large font at y 1. The second counter shows eventsLeft - 1, never below 0.
        int x = 0;
        BitmapFont digits = digitSheetLarge;
        switch (index) {
            case 0: {
                x = 2;
                drawImageClip(backBuffer, currentGraphics, 2, 1, 9, 12, 2, 1);
                scratchText.setNumber(player.lives);
                break;
            }
            case 1: {
                x = 62;
                drawImageClip(backBuffer, currentGraphics, 62, 1, 17, 12, 62, 1);
                scratchText.setPaddedNumber(level.eventsLeft > 1 ? level.eventsLeft - 1 : 0, 2);
                break;
            }
            case 2: {
                x = 108;
                drawImageClip(backBuffer, currentGraphics, 108, 1, 17, 12, 108, 1);
                scratchText.setPaddedNumber(player.ammo, 2);
                break;
            }
        }
        digits.drawText(currentGraphics, x, 1, scratchText);
        resetClip();
    }

    // draws region from source image to dest with clip, using drawImage with offset — persists clip state
    public final void drawImageClip(Image image, Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // The clip limits drawing to the destination rectangle, and the image is drawn shifted so
        // its source region lands there; callers reset the clip afterwards.
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // resets the current clip to full screen (128x128)
    public final void resetClip() {
        currentGraphics.setClip(0, 0, 128, 128);
    }

    // handles key press; sets bits in heldKeys; numeric keys 1/3 and gameAction keys map to held bit values
    public final void keyPressed(int keyCode) {
        // Bits: 1 down, 2 up, 4 left, 8 right, 0x10 fire, 0x1000 key 0, 0x2000 star, 0x4000
        // keycode -7, 0x8000 keycode -6. Key 1 sets up and left together, and key 3 sets up and
        // right.
        switch (keyCode) {
            case -7:
                heldKeys |= 0x4000;
                return;
            case -6:
                heldKeys |= 0x8000;
                return;
            case KEY_STAR:
                heldKeys |= 0x2000;
                return;
            case KEY_NUM0:
                heldKeys |= 0x1000;
                return;
            case KEY_NUM1:
                heldKeys |= 6;
                return;
            case KEY_NUM3:
                heldKeys |= 0xA;
                return;
            default:
                int gameAction;
                if ((gameAction = getGameAction(keyCode)) != 0) {
                    switch (gameAction) {
                        case UP:
                            heldKeys |= 2;
                            break;
                        case LEFT:
                            heldKeys |= 4;
                            break;
                        case RIGHT:
                            heldKeys |= 8;
                            break;
                        case DOWN:
                            heldKeys |= 1;
                            break;
                        case FIRE:
                            heldKeys |= 0x10;
                            break;
                    }
                }
                break;
        }
    }

    // handles key release; clears the corresponding held and consumed bits from key constants/gameAction
    public final void keyReleased(int keyCode) {
        // Clears the same bits from both masks, so the key can be consumed again after its next
        // press. Releasing key 1 or 3 clears both of its bits, even if a direction key is still
        // down.
        int mask = 0;
        switch (keyCode) {
            case -7:
                mask = 0x4000;
                break;
            case -6:
                mask = 0x8000;
                break;
            case KEY_STAR:
                mask = 0x2000;
                break;
            case KEY_NUM0:
                mask = 0x1000;
                break;
            case KEY_NUM1:
                mask = 6;
                break;
            case KEY_NUM3:
                mask = 10;
                break;
            default:
                int gameAction;
                if ((gameAction = getGameAction(keyCode)) != 0) {
                    switch (gameAction) {
                        case UP:
                            mask = 2;
                            break;
                        case LEFT:
                            mask = 4;
                            break;
                        case RIGHT:
                            mask = 8;
                            break;
                        case DOWN:
                            mask = 1;
                            break;
                        case FIRE:
                            mask = 16;
                            break;
                    }
                }
                break;
        }
        int inverse;
        heldKeys &= inverse = ~mask;
        consumedKeys &= inverse;
    }

    // returns true if key is held and not already consumed, marking it as consumed
    public static final boolean consumeKey(int key) {
        // Reports a press only once: every held bit in the mask is marked consumed, so with a mask
        // such as 0xC000, holding either key blocks the other until release.
        if ((heldKeys & key) != 0 && (consumedKeys & key) == 0) {
            consumedKeys |= heldKeys & key;
            return true;
        }
        return false;
    }

    // reads a packed sprite's pixel data and palette from the current resource into a byte array
    private byte[] readSpriteData(int index, int limit) throws IOException {
        // The resource starts with a table of 4-byte offsets. Entries index and index + 1 bound
        // the frame, and a later entry bounds a block of 3-byte palette colours. The frame begins
        // with a 16-bit width, a 16-bit height and a transparency byte, and these 5 bytes are
        // taken off pixelSize. The result holds the pixels followed by the palette, split at
        // pixelDataOffset.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(String.valueOf(resourceIndex)));
        int end;
        int start;
        if (index == 0) start = (stream.readInt() + 1) * 4;
        else {
            stream.skip(index * 4);
            start = stream.readInt();
        }
        end = stream.readInt();
        int gap;
        int secondOffset;
        if ((gap = limit - (index + 2)) < 0) secondOffset = end;
        else {
            if (gap != 0) stream.skip(limit * 4);
            secondOffset = stream.readInt();
        }
        int tailSize = stream.readInt() - secondOffset;
        int pixelSize = end - start;
        int padding = secondOffset - (start + pixelSize);
        pixelSize -= 5;
        // Assumes the reads above leave the stream at byte (limit + 2) * 4, so this skip lands on
        // the frame start.
        stream.skip(start - (limit + 2) * 4);
        frameWidth = stream.readShort();
        frameHeight = stream.readShort();
        // Read as signed, so a stored 255 becomes -1, which means no transparency chunk.
        transparencyCount = (byte) stream.read();
        paletteCount = tailSize / 3;
        pixelDataOffset = pixelSize;
        byte[] data = new byte[pixelSize + tailSize];
        int filled = 0;
        int chunk;
        // read may return fewer bytes than asked for, so both blocks are read in loops.
        do {
            chunk = stream.read(data, filled, pixelSize - filled);
            filled += chunk;
        } while (chunk != -1 && filled < pixelSize);
        stream.skip(padding);
        int filled2 = 0;
        int chunk2;
        do {
            chunk2 = stream.read(data, pixelSize + filled2, tailSize - filled2);
            filled2 += chunk2;
        } while (chunk2 != -1 && filled2 < tailSize);
        stream.close();
        return data;
    }

    // builds an indexed PNG (palette, optional transparency, stored zlib data, CRC-32 chunks) from packed sprite data; flip 1 mirrors each row
    public final Image loadPngImage(int index, int count, int flip) throws IOException {
        // The buffer size is an estimate: palette bytes, one filter byte plus the width for each
        // row, 80 bytes of fixed chunk overhead, and 13 + count more when transparency is present.
        byte[] data = readSpriteData(index, count);
        if (flip > 3) {
            int swap = frameWidth;
            frameWidth = frameHeight;
            frameHeight = swap;
        }
        int size = paletteCount * 3 + (frameWidth + 1) * frameHeight + 80;
        if (transparencyCount > -1) size += 13 + transparencyCount;
        pngBuffer = new byte[size];
        for (int idx = 0; idx < pngHeader.length; idx++) pngBuffer[idx] = pngHeader[idx];
        // Only the low bytes are written into the header, so width and height must be below 256.
        pngBuffer[19] = (byte) frameWidth;
        pngBuffer[23] = (byte) frameHeight;
        pngWriteOffset = 29;
        // The CRC covers the 17 bytes from offset 12: the chunk type plus 13 data bytes.
        writeBigEndianInt(crc32(pngBuffer, 12, 17));
        // Each chunk is a big-endian length, a 4-byte type, the data, and then a CRC over the type
        // and data.
        writeBigEndianInt(paletteCount * 3);
        int paletteStart = pngWriteOffset;
        writeBigEndianInt(1347179589L);
        for (int idx = 0; idx < paletteCount * 3; idx++) pngBuffer[pngWriteOffset++] = data[idx + pixelDataOffset];
        writeBigEndianInt(crc32(pngBuffer, paletteStart, pngWriteOffset - paletteStart));
        if (transparencyCount > -1) {
            writeBigEndianInt(transparencyCount + 1);
            int transStart = pngWriteOffset;
            writeBigEndianInt(1951551059L);
            // Writes transparencyCount entries of 0xFF followed by a single 0, so only palette
            // index transparencyCount gets the 0 value.
            for (int idx = 0; idx < transparencyCount; idx++) pngBuffer[pngWriteOffset++] = -1;
            pngBuffer[pngWriteOffset++] = 0;
            writeBigEndianInt(crc32(pngBuffer, transStart, pngWriteOffset - transStart));
        }
        int rowBytes = (frameWidth + 1) * frameHeight;
        // The chunk length is rowBytes + 11: 2 stream header bytes, 5 block header bytes and a
        // 4-byte checksum. Example: a 16x16 frame gives rowBytes 272 and a length of 283.
        writeBigEndianInt(rowBytes + 11);
        int idatStart = pngWriteOffset;
        writeBigEndianInt(1229209940L);
        pngBuffer[pngWriteOffset++] = 120;
        pngBuffer[pngWriteOffset++] = -38;
        // A single block holds all rows: a byte of value 1, the length in little-endian order,
        // then its one's complement, so rowBytes must fit in 16 bits.
        pngBuffer[pngWriteOffset++] = 1;
        pngBuffer[pngWriteOffset++] = (byte) (rowBytes & 0xFF);
        pngBuffer[pngWriteOffset++] = (byte) (rowBytes >>> 8 & 0xFF);
        pngBuffer[pngWriteOffset] = (byte) ~pngBuffer[pngWriteOffset - 2];
        pngWriteOffset++;
        pngBuffer[pngWriteOffset] = (byte) ~pngBuffer[pngWriteOffset - 2];
        pngWriteOffset++;
        int dataStart = pngWriteOffset;
        // Each row starts with filter byte 0; flip 1 copies each row from right to left.
        switch (flip) {
            case 0: {
                int srcIdx = 0;
                for (int row = 0; row < frameHeight; row++) {
                    pngBuffer[pngWriteOffset++] = 0;
                    for (int col = 0; col < frameWidth; col++) pngBuffer[pngWriteOffset++] = data[srcIdx++];
                }
                break;
            }
            case 1:
                for (int row = 0; row < frameHeight; row++) {
                    int srcPos = (row + 1) * frameWidth - 1;
                    pngBuffer[pngWriteOffset++] = 0;
                    for (int col = 0; col < frameWidth; col++) pngBuffer[pngWriteOffset++] = data[srcPos--];
                }
                break;
        }
        // Two running sums modulo 65521 over the row bytes, the low sum starting at 1, stored
        // after the data as high << 16 | low.
        int s1 = 1;
        int s2 = 0;
        for (int pos = 0; pos < rowBytes; pos++) {
            int next;
            int sum = (next = s1 + (pngBuffer[dataStart + pos] & 0xFF)) + s2;
            s1 = next % 65521;
            s2 = sum % 65521;
        }
        writeBigEndianInt(s2 << 16 | s1);
        writeBigEndianInt(crc32(pngBuffer, idatStart, pngWriteOffset - idatStart));
        for (int pos = 0; pos < pngTrailer.length; pos++) pngBuffer[pngWriteOffset++] = pngTrailer[pos];
        // The buffer is dropped once the image has been created.
        Image image = Image.createImage(pngBuffer, 0, pngWriteOffset);
        pngBuffer = null;
        return image;
    }

    // writes a 32-bit big-endian int to the PNG buffer
    private void writeBigEndianInt(long value) {
        // Takes a long so that values up to 0xFFFFFFFF from crc32 are written correctly.
        pngBuffer[pngWriteOffset++] = (byte) (value >>> 24 & 0xFF);
        pngBuffer[pngWriteOffset++] = (byte) (value >>> 16 & 0xFF);
        pngBuffer[pngWriteOffset++] = (byte) (value >>> 8 & 0xFF);
        pngBuffer[pngWriteOffset++] = (byte) (value & 0xFF);
    }

    // computes CRC-32 of a byte range using the precomputed crcTable
    private long crc32(byte[] data, int offset, int count) {
        // Starts from all ones and inverts the result; masking to 32 bits keeps the returned long
        // non-negative.
        int crc = -1;
        while (--count >= 0) crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        return ~crc & 0xFFFFFFFFL;
    }

    // initializes cell layout; count = number of cells, visible = rows visible on screen, layout = flags
    private void setupCells(int count, int visible, int layout) {
        // Clears every cell's text and dirty bits, then selects cell 0 through scrollCells, which
        // treats the previous index as 0 while selectedOffset is -1.
        cellCount = count;
        visibleCells = count > visible ? visible : count;
        selectedOffset = -1;
        dirtyMask = 0;
        firstVisibleCell = 0;
        cellSpacing = 1;
        layoutFlags = layout;
        for (int idx = 0; idx < count; idx++) cellTexts[idx].setLength(0);
        scrollCells(0);
    }

    // sets the text for cell at index and marks it dirty for redrawing
    private void setCellText(int index, TextBuffer text) {
        // The dirty bit uses the absolute cell index, so dirtyMask can track at most 32 cells.
        cellTexts[index].setBuffer(text);
        dirtyMask |= 1 << index;
    }

    // moves selection to target; scrolls if needed and marks the affected cells dirty
    private void scrollCells(int target) {
        // Keeps target inside the visible window: moving down scrolls so target is the last
        // visible row, moving up so it is the first, and any scroll dirties every visible row.
        // Example: with 5 visible and first 0, target 5 gives first 1; wrapping from 0 to 11 of 12
        // gives first 7.
        int newFirst = firstVisibleCell;
        int prevIndex;
        if (selectedOffset != -1) {
            if ((prevIndex = selectedOffset + firstVisibleCell) == target) return;
            // If the old selection is hidden in its blink phase, it is redrawn so its text comes
            // back.
            if ((layoutFlags & 1) == 0) dirtyMask |= 1 << prevIndex;
        } else prevIndex = 0;
        if (target > prevIndex) {
            if (target - (visibleCells - 1) > firstVisibleCell) newFirst = target - (visibleCells - 1);
        } else {
            if (target < firstVisibleCell) newFirst = target;
        }
        if (newFirst != firstVisibleCell) {
            firstVisibleCell = newFirst;
            for (int idx = firstVisibleCell; idx < firstVisibleCell + visibleCells; idx++) dirtyMask |= 1 << idx;
        }
        selectedOffset = target - firstVisibleCell;
        // The new selection starts in its shown phase with a full 4-frame blink.
        layoutFlags |= 1;
        blinkTimer = 4;
    }

    // finds maximum string width among all cells for centered rendering
    private void computeMaxCellWidth() {
        // The widest text sets both the centered column and the erase width used by drawCells.
        int remaining = cellCount;
        int idx = 0;
        maxCellWidth = 0;
        while (remaining-- != 0) {
            int measured;
            if ((measured = textRenderer.measureString(cellTexts[idx++])) > maxCellWidth) maxCellWidth = measured;
        }
    }

    // computes text Y and centers cells horizontally, slots visible cells vertically
    private void layoutCells(int x, int y, int w, int h) {
        // Rows are lineHeight high with cellSpacing between them. Example: 3 rows, lineHeight 10
        // and spacing 1 within y 16, h 112 make a 32-pixel block, so textY is 56.
        textY = y + (h - (visibleCells * (lineHeight + cellSpacing) - cellSpacing) >> 1);
        computeMaxCellWidth();
        textX = x + (w - maxCellWidth >> 1);
    }

    // handles up/down key input for list selection and returns chosen index
    private int pollSelection() {
        // Down moves to the next cell and up to the previous one, each wrapping, and a frame that
        // moves does not accept fire. Otherwise the selected cell blinks by flipping layout bit 0
        // every 4 frames, and fire returns its absolute index; the result is -1 in every other
        // case.
        int current;
        int next = current = selectedOffset + firstVisibleCell;
        if (consumeKey(1)) {
            if (++next == cellCount) next = 0;
        } else {
            if (consumeKey(2)) {
                int prev = next;
                next = prev - 1;
                if (prev == 0) next = cellCount - 1;
            }
        }
        if (next != current) scrollCells(next);
        else {
            if (--blinkTimer == 0) {
                blinkTimer = 4;
                dirtyMask |= 1 << next;
                if ((layoutFlags & 1) != 0) layoutFlags &= ~1;
                else layoutFlags |= 1;
            }
            if (consumeKey(16)) return selectedOffset + firstVisibleCell;
        }
        return -1;
    }

    // redraws all dirty cells, applying optional horizontal alignment
    private void drawCells() {
        // Only visible rows with a dirty bit are redrawn. Each is erased across maxCellWidth,
        // starting at textX or at textX - maxCellWidth when right-aligned, and its text is then
        // drawn unless it is the selected row in its hidden blink phase.
        int remaining = visibleCells;
        int idx = firstVisibleCell;
        while (remaining-- != 0) {
            if ((dirtyMask & 1 << idx) != 0) {
                dirtyMask &= ~(1 << idx);
                int rowY = textY + (lineHeight + cellSpacing) * (idx - firstVisibleCell);
                int cellX = (layoutFlags & 8) == 0 ? textX : textX - maxCellWidth;
                if ((layoutFlags & 2) == 0) drawImageClip(backBuffer, currentGraphics, cellX, rowY, maxCellWidth, lineHeight, cellX, rowY);
                else {
                    currentGraphics.setColor(0x445577);
                    currentGraphics.fillRect(cellX, rowY, maxCellWidth, lineHeight);
                }
                if (idx != selectedOffset + firstVisibleCell || (layoutFlags & 1) != 0) {
                    int textXpos;
                    if ((layoutFlags & 0xC) != 0) {
                        int measured = textRenderer.measureString(cellTexts[idx]);
                        if ((layoutFlags & 4) != 0) textXpos = textX + (maxCellWidth - measured >> 1);
                        else textXpos = textX - measured;
                    } else textXpos = textX;
                    textRenderer.drawString(currentGraphics, textXpos, rowY, cellTexts[idx]);
                }
            }
            idx++;
        }
        resetClip();
    }

    // initializes letter-entry mode; resets the letter indices if requested
    private void resetLetterEntry(boolean clear) {
        // Reuses the index array when the length matches, so with clear false the previous name
        // stays; every letter is marked dirty. The cell width is the widest letter plus 2.
        blinkTimer = 4;
        blinkOn = 1;
        repeatCounter = 0;
        repeatDirection = 0;
        selectedLetter = 0;
        if (letterIndices == null || nameLength != letterIndices.length) {
            letterIndices = null;
            letterIndices = new byte[nameLength];
        }
        for (int idx = 0; idx < letterIndices.length; idx++) {
            if (clear) letterIndices[idx] = 0;
            dirtyMask |= 1 << idx;
        }
        letterCellWidth = 0;
        for (int idx = 0; idx < letters.length; idx++) {
            int charWidth;
            if ((charWidth = textRenderer.font.charWidth(letters[idx])) > letterCellWidth) letterCellWidth = charWidth;
        }
        letterCellWidth += 2;
    }

    // handles left/right/up/down key input for letter entry and redraws changed letters
    private void updateLetterEntry() {
        // Left and right move the cursor. Holding up or down changes the letter at once, again
        // after 10 frames, then every 2 frames; up steps forward through the letters and down
        // steps backward.
        if (--blinkTimer == 0) {
            blinkTimer = 4;
            blinkOn = (byte) ((blinkOn != 0) ? 0 : 1);
            dirtyMask |= 1 << selectedLetter;
        }
        if (consumeKey(4)) moveLetterSelection(selectedLetter - 1);
        else if (consumeKey(8)) moveLetterSelection(selectedLetter + 1);
        else if ((heldKeys & 2) != 0) {
            if (repeatDirection != 2) {
                repeatDirection = 2;
                repeatCounter = 10;
                changeLetter(true);
            } else if (--repeatCounter == 0) {
                repeatCounter = 2;
                changeLetter(true);
            }
        } else if ((heldKeys & 1) != 0) {
            if (repeatDirection != 1) {
                repeatDirection = 1;
                repeatCounter = 10;
                changeLetter(false);
            } else if (--repeatCounter == 0) {
                repeatCounter = 2;
                changeLetter(false);
            }
        } else repeatDirection = 0;
        if (dirtyMask == 0) return;
        // Redraws dirty letters: each cell is filled, then its letter is drawn unless it is the
        // cursor in its off phase.
        int index = nameLength;
        while (index-- != 0) {
            if ((dirtyMask & 1 << index) != 0) {
                dirtyMask &= ~(1 << index);
                currentGraphics.setColor(0x445577);
                int x;
                currentGraphics.fillRect(x = textX + index * (letterCellWidth + cellSpacing), textY, letterCellWidth, lineHeight);
                if (index != selectedLetter || blinkOn != 0) textRenderer.drawChars(currentGraphics, x, textY, letters, letterIndices[index], 1);
            }
        }
        resetClip();
    }

    // copies the current letter-entry indices into the provided buffer as chars
    private void copyLettersTo(char[] target) {
        // Writes nameLength chars, so the target must hold at least that many.
        int index = nameLength;
        while (index-- != 0) target[index] = letters[letterIndices[index]];
    }

    // cycles to next/previous letter in alphabet at the selected position
    private void changeLetter(boolean forward) {
        // Wraps between the first and last letter; blinkOn is forced on so the change shows at
        // once.
        byte current = letterIndices[selectedLetter];
        byte next;
        if (forward) {
            if ((next = (byte) (current + 1)) == letters.length) next = 0;
        } else {
            next = (byte) (current - 1);
            if (current == 0) next = (byte) (letters.length - 1);
        }
        blinkOn = 1;
        letterIndices[selectedLetter] = next;
        dirtyMask |= 1 << selectedLetter;
    }

    // moves selection to new position, wrapping around bounds, and marks old/new cells dirty
    private void moveLetterSelection(int index) {
        // Wraps past the last position to 0 and before 0 to the last; both the old and the new
        // cell are redrawn.
        if (index >= nameLength) index = 0;
        else {
            if (index < 0) index = nameLength - 1;
        }
        dirtyMask |= 1 << selectedLetter | 1 << index;
        selectedLetter = index;
    }
}
