/*
 * Starts a phone with no record. The main menu has no Select level entry, and two pixels reach the
 * title and background colours.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheTitleAndTheMainMenu() {
        Phone phone = new Phone();
        assertArrayEquals(new String[] {"New game", "Options", "High scores", "Help", "Exit"}, phone.cells());
        Phone.waitFor("the title on the menu background",
                () -> Phone.pixel(64, 20) == 0xC08030 && Phone.pixel(2, 120) == 0x445577, 2000);
    }
}
