/*
 * Checks on the first level that the HUD reads lives, keys left and shots: five shots picked up by
 * x 100, then the one key taken by x 124.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HudTest {

    @Test
    public void theHudCountsKeysAndShots() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        assertEquals("3 01 00", Phone.hud());
        phone.walk(phone.right, 100);
        assertEquals("the shots picked up", "3 01 05", Phone.hud());
        phone.walk(phone.right, 124);
        assertEquals("the key taken", "3 00 05", Phone.hud());
        assertEquals(3, Phone.hearts());
    }
}
