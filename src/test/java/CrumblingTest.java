/*
 * Checks on level 5 that the crumbling platform at tile (9, 6) clears to 0 under Dave and drops
 * him, while tile (10, 6) next to it keeps its value 13.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrumblingTest {

    @Test
    public void aCrumblingPlatformGivesWayUnderDave() throws Exception {
        Phone phone = Phone.withRecord(4, 6);
        phone.play(4);
        phone.walk(phone.right, 148);
        assertEquals("on the crumbling platform", 72, Phone.y());
        Phone.waitFor("it to crumble", () -> Phone.object(9, 6) == 0, 2000);
        Phone.waitFor("him to fall", () -> Phone.y() > 72, 1000);
        assertEquals("its neighbour stands", 13, Phone.object(10, 6));
    }
}
