/*
 * Checks on level 5 that appearing platforms come and go: Dave stands on the first at y 72, the
 * second appears at tile (6, 6), then the first clears at (3, 6) and he falls.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppearingTest {

    @Test
    public void platformsComeAndGo() throws Exception {
        Phone phone = Phone.withRecord(4, 6);
        phone.play(4);
        phone.walk(phone.right, 56);
        Phone.waitFor("the second platform to come", () -> Phone.object(6, 6) != 0, 2000);
        assertEquals("he stands on the first", 72, Phone.y());
        Phone.waitFor("the first platform to go", () -> Phone.object(3, 6) == 0, 3000);
        Phone.waitFor("him to fall", () -> Phone.y() > 72, 1000);
    }
}
