/*
 * Plays level 6 and samples the level's bullet arrays by name at paint time. It looks for a
 * left-moving bullet at y 85 whose state is 2, and checks it stopped between x 150 and 160 with
 * Dave unhurt. Then Dave walks right until a bullet lowers his health.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurretTest {

    @Test
    public void turretBulletsFlyUntilSomethingStopsThemAndHurt() throws Exception {
        Phone phone = Phone.withRecord(6, 6);
        phone.play(6);
        AnimatedSprite[] bullets = (AnimatedSprite[]) Phone.get(phone.level(), "bullets");
        byte[] active = (byte[]) Phone.get(phone.level(), "bulletActive");
        byte[] speed = (byte[]) Phone.get(phone.level(), "bulletDx");
        // A one-element array lets the lambda record the stopping x, since captured locals must be
        // effectively final.
        int[] stop = {-1};
        Phone.waitFor("a bullet from the left-facing turret to burst", () -> Phone.atPaint(() -> {
            for (int i = 0; i < 4; i++) {
                // Only state 2, dx -4 and y 85 together single out the bullet from the left-facing
                // turret.
                if (active[i] == 2 && speed[i] == -4 && bullets[i].y == 85) {
                    stop[0] = bullets[i].x;
                }
            }
            return stop[0] != -1;
        }), 5000);
        assertTrue("the shield of column 9 stops it, at " + stop[0], stop[0] >= 150 && stop[0] <= 160);
        assertTrue(Phone.player().health == 3);

        phone.walk(phone.right, 176);
        Phone.waitFor("a bullet to hit him", () -> Phone.player().health < 3, 5000);
    }
}
