/*
 * Checks on the first level that the right soft key pauses with Continue, Options and Exit, and
 * that the frame counter stands still meanwhile. It also checks that hiding the canvas behind
 * another screen brings up the pause menu on return.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void softKeysAndHidingPauseTheGame() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitForScreen(16);
        assertArrayEquals(new String[] {"Continue", "Options", "Exit"}, phone.cells());
        int frame = Level.frameCounter;
        phone.tap(phone.down);
        org.junit.Assert.assertEquals("the game stands still", frame, Level.frameCounter);
        phone.tap(phone.up, phone.fire);
        phone.waitForScreen(0);

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Making a Form current hides the canvas, as an incoming call would.
        display.setCurrent(new Form("A call"));
        Phone.waitFor("the canvas hidden", () -> !phone.canvas.isShown(), 2000);
        display.setCurrent(phone.canvas);
        phone.waitForScreen(16);

        phone.tap(Phone.SOFT_LEFT);
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(8);
        phone.tap(phone.fire);
        phone.waitForScreen(16);
        // Exit in the pause menu leads back to the main menu, screen 6.
        phone.tap(phone.down, phone.down, phone.fire);
        phone.waitForScreen(6);
    }
}
