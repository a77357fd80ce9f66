/*
 * Plays level 7 and walks Dave right. Two high jumps should land him at y 80, then at y 40. After
 * that, two events remain in the level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuarterPlatformTest {

    @Test
    public void quarterPlatformsAreLedgesWhereTheirQuartersAre() throws Exception {
        Phone phone = Phone.withRecord(7, 6);
        phone.play(7);
        phone.walk(phone.right, 84);
        phone.highJump();
        assertEquals("on the two bottom quarters", 80, Phone.y());
        phone.highJump();
        assertEquals("on the two top quarters", 40, Phone.y());
        assertEquals("the key up there", 2, phone.level().eventsLeft);
    }
}
