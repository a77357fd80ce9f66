/*
 * Checks on level 4 that a barrier hurts only while lit: Dave stands inside it at full health
 * while its state is 0, then loses one health soon after its state turns to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BarrierTest {

    @Test
    public void aBarrierHurtsOnlyWhileItIsLit() throws Exception {
        Phone phone = Phone.withRecord(3, 6);
        phone.play(3);
        Flasher barrier = phone.level().doors[0];
        phone.walk(phone.right, 72);
        assertEquals("the thin bridge holds him", 72, Phone.y());
        phone.walk(phone.right, 100);
        assertEquals("dark", 0, barrier.state);
        phone.frames(5);
        assertEquals("standing in it while dark", 3, Phone.player().health);
        Phone.waitFor("the barrier to light", () -> barrier.state == 1, 3000);
        Phone.waitFor("the light to hurt him", () -> Phone.player().health == 2, 500);
    }
}
