import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Hardy Dave started by MicroEmulator's headless mode, its keys pressed through the canvas. */
final class Phone {

    /**
     * Fixed codes for the soft keys and number keys. The arrow and fire codes come from getKeyCode
     * in attach.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', ZERO = '0', ONE = '1', THREE = '3';

    /** Paints that the emulator's display has finished. */
    static volatile int paints;
    /**
     * Set by atPaint and run once by the repaint listener after a paint finishes; probed holds its
     * result.
     */
    private static volatile Supplier<?> probe;
    private static volatile Object probed;

    GameCanvas canvas;
    int up, down, left, right, fire;

    /** Starts the MIDlet and waits for its main menu. */
    Phone() {
        // A 128 by 128 screen: the pixel positions read below assume that size.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "HardyDave"});
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        ((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(image -> {
            // Read once, since atPaint may replace the probe at any moment.
            Supplier<?> read = probe;
            if (read != null) {
                probed = read.get();
                // Cleared only after probed is written, since a null probe tells atPaint the
                // result is ready.
                probe = null;
            }
            paints++;
        });
        attach();
    }

    /** Starts the MIDlet with a record store as a player's earlier exit left it: levels reached and option bits. */
    static Phone withRecord(int progress, int options) throws Exception {
        return withRecord(progress, options, null, null);
    }

    /** The same, with a high-score table of five names of five letters and their scores. */
    static Phone withRecord(int progress, int options, String[] names, int[] scores) throws Exception {
        Phone phone = new Phone();
        // Exit first so the game writes its record, then edit the record while the MIDlet is down.
        phone.tap(phone.up, phone.fire);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HardyDave), 3000);
        RecordStore store = RecordStore.openRecordStore("/p", false);
        byte[] data = store.getRecord(1);
        // Byte 0 is progress and byte 1 the option bits; five rows of 14 bytes follow from byte 2.
        data[0] = (byte) progress;
        data[1] = (byte) options;
        // names and scores go together: both need five entries, and each name needs five letters.
        for (int row = 0; names != null && row < 5; row++) {
            for (int i = 0; i < 5; i++) {
                // Each letter takes two bytes, with the letter in the second, so row 1's letters
                // sit at bytes 17, 19, 21, 23 and 25.
                data[2 + row * 14 + i * 2 + 1] = (byte) names[row].charAt(i);
            }
            // The four-byte score follows the name at 12 + 14 * row. Only the low 16 bits are
            // written, so scores must be 0 to 65535.
            System.arraycopy(new byte[] {0, 0, (byte) (scores[row] >> 8), (byte) scores[row]}, 0, data, 12 + row * 14, 4);
        }
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        phone.restart();
        return phone;
    }

    /** Starts level n (from 0) and waits for the play: New game for the first, Select level for the others. */
    void play(int n) {
        // Level 0 goes through New game and its story screen. Others go through Select level,
        // where n - 1 downs from the first entry reach level n.
        if (n == 0) {
            tap(fire);
            waitForScreen(13);
        } else {
            tap(down, fire);
            waitForScreen(7);
            for (int i = 1; i < n; i++) {
                tap(down);
            }
        }
        tap(fire);
        waitForScreen(15);
        tap(fire);
        waitForScreen(0);
    }

    static Player player() {
        return GameCanvas.player;
    }

    Level level() {
        return canvas.level;
    }

    /** Holds a key until Dave has walked to x. */
    void walk(int key, int x) {
        boolean rightward = key == right;
        // Any key but right waits for x to fall to the target.
        hold(key, "Dave at x " + x, () -> rightward ? x() >= x : x() <= x, 10000);
    }

    /** Holds a jump key ('1', '3' or up) until Dave is back on his feet. */
    void jump(int key) {
        // Released in finally, so a failed wait leaves no key held.
        canvas.keyPressed(key);
        try {
            waitFor("the jump", () -> player().state == 2, 2000);
            // The landing is read at a paint, as state 1 or 0.
            waitFor("the landing", () -> atPaint(() -> player().state <= 1), 5000);
        } finally {
            canvas.keyReleased(key);
        }
    }

    /** Presses down for a high jump and waits for Dave back on his feet, on a ledge or where he was. */
    void highJump() {
        canvas.keyPressed(down);
        waitFor("the crouch", () -> player().state == 16, 2000);
        // Letting go of down after the crouch starts the jump.
        canvas.keyReleased(down);
        waitFor("him back on his feet", () -> atPaint(() -> player().state == 0), 5000);
        // Checked again three frames on, so he is known to stay on his feet.
        frames(3);
        waitFor("him settled", () -> atPaint(() -> player().state == 0), 2000);
    }

    /** The tile of the objects' layer at a map tile. */
    static int object(int tx, int ty) {
        // Tiles are row-major: (3, 6) is tiles[3 + 6 * columns].
        return TileMap.baseLayer.tiles[tx + ty * TileMap.baseLayer.columns];
    }

    /** The HUD digit drawn at x (each digit is a box of its own colour), or -1. */
    static int digit(int x) {
        // The index is the digit: white is 0, red 1, and so on. Other colours give -1.
        int[] colours = {0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000, 0x8000FF, 0x808080};
        // Sampled 3 pixels into the digit's box, at y 5.
        int colour = pixel(x + 3, 5);
        for (int digit = 0; digit < 10; digit++) {
            if (colours[digit] == colour) {
                return digit;
            }
        }
        return -1;
    }

    /** Whether the screen has a light pixel (text, say) in the rectangle from (x0, y0) up to (x1, y1). */
    static boolean lightIn(int x0, int y0, int x1, int y1) {
        return atPaint(() -> {
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    // Light means every channel is at least 0x80. x1 and y1 lie outside the
                    // rectangle.
                    if ((pixel(x, y) & 0x808080) == 0x808080) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** Waits for a sprite to be seen both hidden and shown. */
    static void waitForBlinking(String what, Sprite sprite) {
        boolean[] seen = new boolean[2];
        waitFor(what, () -> atPaint(() -> {
            seen[sprite.visible ? 1 : 0] = true;
            return seen[0] && seen[1];
        }), 3000);
    }

    /** The HUD's numbers: lives, keys still to find, shots. */
    static String hud() {
        // One lives digit at x 2, two key digits at 62 and 70, and two shot digits at 108 and 116.
        return atPaint(() -> digit(2) + " " + digit(62) + digit(70) + " " + digit(108) + digit(116));
    }

    /** The hearts the HUD shows. */
    static int hearts() {
        return atPaint(() -> {
            int hearts = 0;
            // Heart pixels sit at x 16, 24 and 32; counting stops at the first gap.
            while (hearts < 3 && pixel(16 + hearts * 8, 6) == 0xFF3060) {
                hearts++;
            }
            return hearts;
        });
    }

    /** Reads the game right after a paint: while it paints, its sprites stand in view coordinates. */
    @SuppressWarnings("unchecked")
    static <T> T atPaint(Supplier<T> read) {
        // One probe at a time: a second caller before the paint would replace this one. Fails if
        // no paint comes within 2 seconds.
        probe = read;
        waitFor("a paint", () -> probe == null, 2000);
        return (T) probed;
    }

    static int x() {
        return atPaint(() -> GameCanvas.player.sprite.x);
    }

    static int y() {
        return atPaint(() -> GameCanvas.player.sprite.y);
    }

    /** Starts the MIDlet again in the same emulator, as the phone does after an exit: the record stores stay. */
    void restart() throws Exception {
        // Calls Common's initMIDlet through reflection on its instance field; the record stores
        // stay in the same emulator.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method init = Common.class.getDeclaredMethod("initMIDlet", boolean.class);
        init.setAccessible(true);
        init.invoke(instance.get(null), true);
        attach();
    }

    private void attach() {
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof HardyDave
                && ((HardyDave) MIDletBridge.getCurrentMIDlet()).iCanvas != null, 5000);
        canvas = ((HardyDave) MIDletBridge.getCurrentMIDlet()).iCanvas;
        // Key codes depend on the device, so they are read again for each canvas.
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
        // Ready once the main menu, screen 6, is up.
        waitForScreen(6);
    }

    /** Presses a key until the game has taken it and shown what it does (or for a few frames), then lets it go. */
    void tap(int key) {
        canvas.keyPressed(key);
        // Read right after the press: the bits of the key now held, which consumedKeys shows once
        // the game takes it.
        int bits = GameCanvas.heldKeys;
        boolean taken = waitUntil(() -> (GameCanvas.consumedKeys & bits) != 0, 200);
        if (taken) {
            // Waits for the paint that shows the result before letting go.
            painted();
        }
        canvas.keyReleased(key);
        if (!taken) {
            // the paint under way may still have seen the key held: the next one sees it let go
            painted();
            painted();
        }
    }

    /** Waits for the paint under way, or the next one, to finish. */
    static void painted() {
        // Taken before waiting, so only a paint that ends afterwards counts.
        int count = paints;
        waitFor("a paint", () -> paints > count, 2000);
    }

    void tap(int... keys) {
        for (int key : keys) {
            tap(key);
        }
    }

    /** Holds a key until the condition holds. */
    void hold(int key, String what, BooleanSupplier until, long timeout) {
        canvas.keyPressed(key);
        try {
            waitFor(what, until, timeout);
        } finally {
            canvas.keyReleased(key);
        }
    }

    /** Waits for a number of game frames. */
    void frames(int frames) {
        int end = Level.frameCounter + frames;
        // Allows 200 ms a frame.
        waitFor(frames + " frames", () -> Level.frameCounter >= end, frames * 200L);
    }

    int screen() {
        return (Integer) get(canvas, "screenState");
    }

    void waitForScreen(int screenState) {
        // screenEntered shows the screen has started, and a paint then shows it on the display.
        waitFor("screen " + screenState, () -> screen() == screenState && (Boolean) get(canvas, "screenEntered"), 5000);
        painted();
    }

    /** The texts of the menu's cells, as the game holds them. */
    String[] cells() {
        TextBuffer[] texts = (TextBuffer[]) get(canvas, "cellTexts");
        String[] out = new String[(Integer) get(canvas, "cellCount")];
        for (int i = 0; i < out.length; i++) {
            out[i] = text(texts[i]);
        }
        return out;
    }

    static String text(TextBuffer buffer) {
        return new String(buffer.chars, 0, buffer.length);
    }

    /** The last line the game wrote in its scratch text: a score line, a high score. */
    String lastLine() {
        return text((TextBuffer) get(canvas, "scratchText"));
    }

    int selected() {
        // The cursor's row in the visible window plus the first visible cell gives the entry's
        // index.
        return (Integer) get(canvas, "selectedOffset") + (Integer) get(canvas, "firstVisibleCell");
    }

    /** A pixel of the phone's screen, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The mask drops the alpha byte.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static Object get(Object target, String name) {
        try {
            // A Class target reads a static field.
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test as assertion errors.
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long timeout) {
        if (!waitUntil(condition, timeout)) {
            fail("timed out waiting for " + what);
        }
    }

    static boolean waitUntil(BooleanSupplier condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // Checks at least once, even with no time left, then polls every 2 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(2);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
