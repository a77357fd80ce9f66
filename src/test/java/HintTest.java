/*
 * Checks that the first hint interrupts play only once and can then be reopened with the left soft
 * key. It also checks that turning Hints off in the pause menu keeps the next hint from appearing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HintTest {

    @Test
    public void aHintShowsOnceThenOnTheLeftSoftKey() {
        Phone phone = new Phone();
        phone.play(0);
        phone.hold(phone.right, "the first hint", () -> phone.screen() == 11, 3000);
        phone.waitForScreen(11);
        assertEquals("hint 0", 0, Phone.get(phone.canvas, "textIndex"));
        phone.tap(phone.fire);
        Phone.waitFor("the game again", () -> phone.screen() == 0, 2000);
        int lineHeight = (Integer) Phone.get(phone.canvas, "lineHeight");
        // The blinking mark sits at the bottom left, one line high and ending at y 124.
        Phone.waitFor("a * blinking on the hint", () -> Phone.lightIn(4, 124 - lineHeight, 12, 124), 2000);
        phone.tap(Phone.SOFT_LEFT);
        phone.waitForScreen(11);
        assertEquals("hint 0 again", 0, Phone.get(phone.canvas, "textIndex"));
        phone.tap(phone.fire);

        // The right soft key opens the pause menu. Options is screen 8 there, and left toggles
        // Hints off before Fire goes back to the pause menu.
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitForScreen(16);
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(8);
        phone.tap(phone.left, phone.fire);
        phone.waitForScreen(16);
        phone.tap(phone.fire);
        phone.walk(phone.right, 150);
        assertEquals("with Hints off, the next hint stays quiet", 0, phone.screen());
    }
}
