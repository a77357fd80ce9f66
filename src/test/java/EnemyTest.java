/*
 * Checks on level 9 that the second enemy patrols between x 96 and x 208, that a shot at it scores
 * 10 and makes it blink out without hurting Dave, and that once it is back it hurts him.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {

    @Test
    public void enemiesPatrolHurtAndBlinkOutWhenShot() throws Exception {
        Phone phone = Phone.withRecord(8, 6);
        phone.play(8);
        PatrolSprite walker = ((PatrolSprite[]) Phone.get(phone.level(), "enemies"))[1];
        // Positions are read right after a paint, when sprites stand in view coordinates rather
        // than map coordinates.
        Phone.waitFor("the walker at the left end of its beat", () -> Phone.atPaint(() -> walker.x) == 96, 3000);
        Phone.waitFor("the walker at the right end of its beat", () -> Phone.atPaint(() -> walker.x) == 208, 5000);

        phone.walk(phone.right, 40);
        Phone.waitFor("the walker on screen", () -> Phone.atPaint(() -> walker.x) < 112, 5000);
        int score = Phone.player().score;
        phone.tap(phone.fire);
        // A non-zero blinkCount marks the hit, and the score is compared with the value read just
        // before firing.
        Phone.waitFor("the shot to hit", () -> walker.blinkCount != 0, 3000);
        assertEquals("a hit scores 10", score + 10, Phone.player().score);
        Phone.waitForBlinking("the walker to blink", walker);
        assertTrue("it stays out for a while", walker.blinkCount > 60);
        assertEquals("and does not hurt meanwhile", 3, Phone.player().health);

        Phone.waitFor("the walker back", () -> walker.blinkCount == 0, 5000);
        phone.hold(phone.right, "the walker to hurt him", () -> Phone.player().health < 3, 8000);
    }
}
