/*
 * Checks on level 11 that the heart at tile (6, 5) stays while Dave is at full health. After the
 * barrier costs him one health, the heart is taken, which brings him back to 3 and clears the
 * tile.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HealthItemTest {

    @Test
    public void aHeartHealsAndWaitsWhileDaveIsWell() throws Exception {
        Phone phone = Phone.withRecord(10, 6);
        phone.play(10);
        Flasher barrier = phone.level().doors[0];
        // Waiting for the barrier to go dark lets Dave walk past it unhurt.
        Phone.waitFor("the barrier dark", () -> barrier.state == 0, 3000);
        phone.walk(phone.right, 100);
        assertEquals("at full health the heart stays", 18, Phone.object(6, 5));

        phone.walk(phone.left, 48);
        Phone.waitFor("the barrier to hurt him", () -> Phone.player().health == 2, 3000);
        assertEquals(2, Phone.hearts());
        phone.walk(phone.right, 100);
        assertEquals(3, Phone.player().health);
        assertEquals(0, Phone.object(6, 5));
        assertEquals(3, Phone.hearts());
    }
}
