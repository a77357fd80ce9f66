/*
 * Checks on level 6 that the shuttle carries Dave across the pit without his y going past 104. It
 * also checks that the lift, boarded at its bottom, carries him up to y 40 or above.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovingPlatformTest {

    @Test
    public void aShuttleHoldsDaveAndALiftCarriesHim() throws Exception {
        Phone phone = Phone.withRecord(5, 6);
        phone.play(5);
        OscillatingSprite shuttle = phone.level().platforms[0];
        OscillatingSprite lift = phone.level().platforms[1];
        phone.walk(phone.right, 64);
        Phone.waitFor("the shuttle at the edge", () -> Phone.atPaint(() -> shuttle.x) == 64, 3000);
        // A one-element array lets the lambda keep the largest y seen across paints.
        int[] lowest = {0};
        phone.hold(phone.right, "the far side", () -> Phone.atPaint(() -> {
            lowest[0] = Math.max(lowest[0], Phone.player().sprite.y);
            return Phone.player().sprite.x >= 160;
        }), 3000);
        assertEquals("held over the pit", 104, lowest[0]);

        phone.walk(phone.right, 188);
        Phone.waitFor("the lift down", () -> Phone.atPaint(() -> lift.y) == 128, 5000);
        phone.jump(phone.up);
        Phone.waitFor("the lift to carry him up", () -> Phone.y() <= 40, 3000);
        // State 0 means standing, the same state the high-jump helper waits for.
        assertEquals("standing on it", 0, Phone.player().state);
    }
}
