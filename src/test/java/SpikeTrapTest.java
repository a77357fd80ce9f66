/*
 * Checks a spike trap on level 2. The object at (5, 5) reads 3 while the spikes are down and 5
 * while up. Jumping over leaves health at 3. Standing on the trap hurts Dave, and trap[0] returns
 * to 1 as the spikes go back down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpikeTrapTest {

    @Test
    public void spikesComeUpUnderDaveAndGoBackDown() throws Exception {
        Phone phone = Phone.withRecord(2, 6);
        phone.play(2);
        short[] trap = phone.level().triggers;
        assertEquals("the spikes down", 3, Phone.object(5, 5));
        phone.walk(phone.right, 60);
        phone.jump(Phone.THREE);
        assertEquals("jumped over unhurt", 3, Phone.player().health);

        phone.walk(phone.left, 100);
        Phone.waitFor("the trap to settle", () -> trap[0] == 1, 3000);
        // Left is kept held until health falls below 3, so Dave stays over the trap while it
        // fires.
        phone.hold(phone.left, "the spikes to hurt him", () -> Phone.player().health < 3, 3000);
        Phone.waitFor("the spikes up", () -> Phone.object(5, 5) == 5, 2000);
        phone.walk(phone.left, 24);
        Phone.waitFor("the spikes back down", () -> trap[0] == 1 && Phone.object(5, 5) == 3, 3000);
    }
}
