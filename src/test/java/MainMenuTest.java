/*
 * Checks that up and down move through the five menu entries and wrap at both ends, and that Fire
 * on the third entry opens High scores, screen 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void upAndDownMoveThroughTheMenuAndFireChooses() {
        Phone phone = new Phone();
        phone.tap(phone.down);
        assertEquals(1, phone.selected());
        phone.tap(phone.up, phone.up);
        assertEquals("up from the top wraps to Exit", 4, phone.selected());
        phone.tap(phone.down);
        assertEquals("down from the bottom wraps to New game", 0, phone.selected());
        phone.tap(phone.down, phone.down, phone.fire);
        phone.waitForScreen(9);
    }
}
