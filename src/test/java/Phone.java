import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Hardy Dave started by MicroEmulator's headless mode, its keys pressed through the canvas. */
final class Phone {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', ZERO = '0', ONE = '1', THREE = '3';

    /** Paints that the emulator's display has finished. */
    static volatile int paints;

    GameCanvas canvas;
    int up, down, left, right, fire;

    /** Starts the MIDlet and waits for its main menu. */
    Phone() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "HardyDave"});
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        ((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(image -> paints++);
        attach();
    }

    /** Starts the MIDlet again in the same emulator, as the phone does after an exit: the record stores stay. */
    void restart() throws Exception {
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
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
        waitForScreen(6);
    }

    /** Presses a key until the game has taken it and shown what it does (or for a few frames), then lets it go. */
    void tap(int key) {
        canvas.keyPressed(key);
        int bits = GameCanvas.heldKeys;
        if (waitUntil(() -> (GameCanvas.consumedKeys & bits) != 0, 200)) {
            painted();
        }
        canvas.keyReleased(key);
    }

    /** Waits for the paint under way, or the next one, to finish. */
    static void painted() {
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

    /** Holds a key for a number of game frames. */
    void holdFrames(int key, int frames) {
        int end = Level.frameCounter + frames;
        hold(key, frames + " frames", () -> Level.frameCounter >= end, frames * 200L);
    }

    void frames(int frames) {
        int end = Level.frameCounter + frames;
        waitFor(frames + " frames", () -> Level.frameCounter >= end, frames * 200L);
    }

    int screen() {
        return (Integer) get(canvas, "screenState");
    }

    void waitForScreen(int screenState) {
        waitFor("screen " + screenState, () -> screen() == screenState && (Boolean) get(canvas, "screenEntered"), 5000);
        painted();
    }

    /** The texts of the menu's cells, as the game holds them. */
    String[] cells() {
        TextBuffer[] texts = (TextBuffer[]) get(canvas, "cellTexts");
        String[] out = new String[(Integer) get(canvas, "cellCount")];
        for (int i = 0; i < out.length; i++) {
            out[i] = new String(texts[i].chars, 0, texts[i].length);
        }
        return out;
    }

    int selected() {
        return (Integer) get(canvas, "selectedOffset") + (Integer) get(canvas, "firstVisibleCell");
    }

    /** A pixel of the phone's screen, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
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
