/*
 * Checks on level 9 that walking to x 40 takes a life and five shots and clears their tiles at (2,
 * 6) and (3, 6).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemsTest {

    @Test
    public void shotsAndLivesArePickedUp() throws Exception {
        Phone phone = Phone.withRecord(8, 6);
        phone.play(8);
        assertEquals("3 02 00", Phone.hud());
        phone.walk(phone.right, 40);
        assertEquals("a life and 5 shots", "4 02 05", Phone.hud());
        assertEquals(0, Phone.object(2, 6));
        assertEquals(0, Phone.object(3, 6));
    }
}
