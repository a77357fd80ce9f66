/*
 * Checks on level 2 that holding zero scrolls the view down until scrollY is 112, and that the
 * view returns to Dave, at 0, once the key is released.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LookDownTest {

    @Test
    public void zeroLooksDownTheMap() throws Exception {
        Phone phone = Phone.withRecord(1, 6);
        phone.play(1);
        assertEquals(0, Phone.get(phone.canvas, "scrollY"));
        phone.hold(Phone.ZERO, "the view at the bottom of the map", () -> (Integer) Phone.get(phone.canvas, "scrollY") == 112, 3000);
        Phone.waitFor("the view back on Dave", () -> (Integer) Phone.get(phone.canvas, "scrollY") == 0, 3000);
    }
}
