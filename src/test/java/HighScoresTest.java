/*
 * Checks that on a first start the High scores screen shows five AAAAA names with the default
 * scores, and that the last line it draws is the fifth row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void aFirstStartShowsFiveDefaultScores() {
        Phone phone = new Phone();
        phone.tap(phone.down, phone.down, phone.fire);
        phone.waitForScreen(9);
        char[][] names = (char[][]) Phone.get(phone.canvas, "highScoreNames");
        for (char[] name : names) {
            assertEquals("AAAAA", new String(name));
        }
        assertArrayEquals(new int[] {2500, 2000, 1500, 1000, 500}, (int[]) Phone.get(phone.canvas, "highScores"));
        // A row reads as its rank, the name and a five-digit score padded with zeros.
        assertEquals("the last line drawn", "5 AAAAA 00500", phone.lastLine());
        phone.tap(phone.fire);
        phone.waitForScreen(6);
    }
}
