/*
 * Starts with a record that adds Select level to the main menu. The test opens the level list,
 * backs out and reopens it. It then starts the second listed level and checks that its map is 20
 * wide.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectLevelTest {

    @Test
    public void selectLevelListsTheLevelsReachedAndStartsOne() throws Exception {
        Phone phone = Phone.withRecord(2, 6);
        assertArrayEquals(new String[] {"New game", "Select level", "Options", "High scores", "Help", "Exit"}, phone.cells());
        // Down, then fire, picks the second cell, Select level. Screen 7 is the list of levels.
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(7);
        assertArrayEquals(new String[] {"Level 02", "Level 03", "Back"}, phone.cells());
        // lineHeight is read by name from the canvas, so the light check follows the font's real
        // line height rather than a fixed row.
        int lineHeight = (Integer) Phone.get(phone.canvas, "lineHeight");
        assertTrue("the caption's second line", Phone.lightIn(4, 36 + lineHeight, 124, 36 + 2 * lineHeight));
        // Up, then fire, leads back to screen 6, where the menu is listed again.
        phone.tap(phone.up, phone.fire);
        phone.waitForScreen(6);
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(7);
        // On the reopened list, down and fire start Level 03. Screen 15 shows its name in
        // textTable entry 11 until fire begins play.
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(15);
        assertEquals("Level 03", Phone.text(GameCanvas.textTable[11]));
        phone.tap(phone.fire);
        phone.waitForScreen(0);
        assertEquals("the third level's map", 20, phone.canvas.tileMap.width);
    }
}
