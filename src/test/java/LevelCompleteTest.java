/*
 * Checks on the first level that taking the last key reveals the golden key, and that the door
 * then ends the level with bonuses added. It also checks that the next level starts with the score
 * kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelCompleteTest {

    @Test
    public void everyKeyThenTheGoldenKeyThenTheDoorEndTheLevel() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        String label = "Your score after this level: ";
        GameCanvas.textTable[16].setText(label); // a longer translation: no room left for the digits in the game's line
        assertEquals("the golden key is hidden", 0, Phone.object(14, 2));
        phone.walk(phone.right, 176);
        assertEquals("taking the last key shows it", 2, Phone.object(14, 2));
        phone.highJump();
        phone.walk(phone.right, 220);
        assertEquals(0, phone.level().eventsLeft);
        phone.hold(phone.left, "the door", () -> phone.screen() == 18, 5000);
        phone.waitForScreen(18);
        assertEquals("two keys at 15, then 5 shots * 50 and (2 lives * 3 + 3 hearts) * 25", 30 + 250 + 225, Phone.player().score);
        // Even with the longer label, the scratch text holds the label followed by the five-digit
        // score.
        assertEquals(label + "00505", phone.lastLine());

        phone.tap(phone.fire);
        phone.waitForScreen(15);
        assertEquals("Level 02", Phone.text(GameCanvas.textTable[11]));
        // progress rises from the seeded 0 to 1 once this level ends.
        assertEquals("the level reached", (byte) 1, Phone.get(phone.canvas, "progress"));
        phone.tap(phone.fire);
        phone.waitForScreen(0);
        assertEquals("the score stays", 505, Phone.player().score);
    }
}
