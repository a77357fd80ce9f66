/*
 * Checks that New game shows the story and pages it with down, then shows Level 01. Play then
 * starts with three lives, one key to find, no shots, three hearts and the map drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameTellsTheStoryThenStartsLevelOne() {
        Phone phone = new Phone();
        phone.tap(phone.fire);
        phone.waitForScreen(13);
        assertEquals("the story", 10, Phone.get(phone.canvas, "textIndex"));
        phone.tap(phone.down);
        assertEquals("its second page", 1, Phone.get(phone.canvas, "page"));
        phone.tap(phone.fire);
        phone.waitForScreen(15);
        assertEquals("Level 01", Phone.text(GameCanvas.textTable[11]));
        phone.tap(phone.fire);
        phone.waitForScreen(0);
        assertEquals("3 lives, 1 key to find, no shots", "3 01 00", Phone.hud());
        assertEquals(3, Phone.hearts());
        // A pixel at (8, 40) that is not black shows the map drawn below the HUD.
        assertNotEquals("the map is drawn below the HUD", 0, Phone.pixel(8, 40));
    }
}
