/*
 * Checks on the first level that a crouched high jump brings Dave back to y 72 where nothing is
 * above him, but lands him on the ledge at y 24 at x 176.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClimbTest {

    @Test
    public void downMakesAHighJumpThatClimbsOntoALedge() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        phone.walk(phone.right, 60);
        phone.highJump();
        assertEquals("with no ledge above he comes back down", 72, Phone.y());

        phone.walk(phone.right, 176);
        phone.highJump();
        assertEquals("he stands on the ledge", 24, Phone.y());
        assertEquals(176, Phone.x());
    }
}
