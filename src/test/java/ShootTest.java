/*
 * Checks firing. With no shots, fire does nothing. After Dave walks over five shots, each fire
 * spends one. The shot flies the way he faces until a wall hides it, and the HUD string reflects
 * what is left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShootTest {

    @Test
    public void fireShootsWhileShotsAreLeft() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        Player dave = Phone.player();
        phone.tap(phone.fire);
        // Ten frames give an unwanted shot time to show up before the check.
        phone.frames(10);
        assertFalse("no shots, no shot", dave.projectile.visible);

        phone.walk(phone.right, 100);
        assertEquals("the shots he picked up", 5, dave.ammo);
        phone.tap(phone.fire);
        Phone.waitFor("the shot", () -> dave.projectile.visible, 2000);
        assertEquals(4, dave.ammo);
        // Both x samples are taken at paint time, three frames apart, so the comparison shows the
        // direction of flight.
        int x = Phone.atPaint(() -> dave.projectile.x);
        phone.frames(3);
        assertTrue("it flies the way he faces", Phone.atPaint(() -> dave.projectile.x) > x);
        Phone.waitFor("the wall to stop it", () -> !dave.projectile.visible, 3000);

        phone.walk(phone.left, 96);
        phone.tap(phone.fire);
        Phone.waitFor("a shot to the left", () -> dave.projectile.visible, 2000);
        x = Phone.atPaint(() -> dave.projectile.x);
        phone.frames(3);
        assertTrue(Phone.atPaint(() -> dave.projectile.x) < x);
        // Two shots fired from five leave three, which opens the HUD string.
        assertEquals("3 01 03", Phone.hud());
    }
}
