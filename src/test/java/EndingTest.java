/*
 * Plays level 12 from a seeded high-score table to its end, then goes through the completion
 * screen, the ending text and the name entry. It then checks where the new score lands in the
 * table and that High scores draws it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void afterLevelTwelveTheEndingThenTheNameForTheHighScores() throws Exception {
        // The seeded table has 400 in third place, so a final score of 505 ranks third and moves
        // 400 and 300 down one place each.
        Phone phone = Phone.withRecord(11, 6, new String[] {"ANN  ", "BEN  ", "CAT  ", "DAN  ", "EVE  "},
                new int[] {2500, 2000, 400, 300, 200});
        phone.play(11);
        phone.hold(phone.right, "the end of level 12", () -> phone.screen() == 18, 10000);
        phone.waitForScreen(18);
        phone.tap(phone.fire);
        phone.waitForScreen(12);
        assertEquals("the ending", 8, Phone.get(phone.canvas, "textIndex"));
        phone.tap(phone.fire);
        phone.waitForScreen(19);

        // The keys spell the name asserted below: up makes B, right moves on, two ups make C,
        // right then down turns an A into a space, two rights skip an A, and up makes B, giving
        // "BC AB".
        phone.tap(phone.up, phone.right, phone.up, phone.up, phone.right, phone.down, phone.right, phone.right, phone.up);
        phone.tap(phone.fire);
        phone.waitForScreen(6);
        char[][] names = (char[][]) Phone.get(phone.canvas, "highScoreNames");
        assertEquals("up and down change a letter, left and right move", "BC AB", new String(names[2]));
        assertEquals("the lower ones move down", "CAT  DAN  ", new String(names[3]) + new String(names[4]));
        assertArrayEquals(new int[] {2500, 2000, 505, 400, 300}, (int[]) Phone.get(phone.canvas, "highScores"));
        assertEquals("all twelve levels reached", (byte) 12, Phone.get(phone.canvas, "progress"));
        phone.tap(phone.down, phone.down, phone.down, phone.fire);
        phone.waitForScreen(9);
        assertEquals("High scores shows the table to its last line", "5 DAN   00300", phone.lastLine());
    }
}
