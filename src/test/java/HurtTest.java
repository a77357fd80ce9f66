/*
 * Checks on level 6 that the spike pit costs health, that losing all health costs a life and
 * restarts the level, and that losing every life ends the game. Vibration is traced by capturing
 * System.out, where the emulator prints its DeviceControl calls. It is then switched off in
 * Options to check that later hurts stay silent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HurtTest {

    @Test
    public void hurtsCostHealthThenLivesThenTheGame() throws Exception {
        Phone phone = Phone.withRecord(5, 7);
        phone.play(5);
        ByteArrayOutputStream vibrator = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes the output readable as it is written, and the finally below restores
        // System.out even when an assertion fails.
        System.setOut(new PrintStream(vibrator, true));
        try {
            play(phone, vibrator);
        } finally {
            System.setOut(out);
        }
    }

    private static void play(Phone phone, ByteArrayOutputStream vibrator) throws Exception {
        Player dave = Phone.player();
        intoThePit(phone);
        assertEquals(2, Phone.hearts());
        assertTrue("with Vibration on the vibrator starts", vibrator.toString().contains("DeviceControl.startVibra(100, 100)"));
        Phone.waitForBlinking("him to blink", dave.sprite);
        Phone.waitFor("no health left", () -> dave.lives == 2, 10000);
        Phone.waitFor("the long buzz", () -> vibrator.toString().contains("DeviceControl.startVibra(100, 300)"), 2000);
        // Being back at x 16 with full health marks the level's start after a lost life.
        Phone.waitFor("the level to start again", () -> Phone.x() == 16 && dave.health == 3, 2000);
        assertEquals("2 lives", "2", Phone.hud().substring(0, 1));

        phone.tap(Phone.SOFT_LEFT);
        phone.waitForScreen(16);
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(8);
        // Down selects the Vibration row and left turns it off. It was on before this, as the
        // check on the first hurt shows.
        phone.tap(phone.down, phone.left, phone.fire);
        phone.waitForScreen(16);
        phone.tap(phone.fire);
        vibrator.reset();
        intoThePit(phone);
        assertFalse("with Vibration off it stays still", vibrator.toString().contains("startVibra"));

        // Dave keeps dropping into the pit until his last life goes. After every lost life except
        // the last, he is back at x 16 and walks in again.
        while (dave.lives > 0) {
            int lives = dave.lives;
            Phone.waitFor("a life lost", () -> dave.lives < lives, 10000);
            if (dave.lives > 0) {
                Phone.waitFor("the level to start again", () -> Phone.x() == 16, 2000);
                intoThePit(phone);
            }
        }
        phone.waitForScreen(17);
        phone.tap(phone.fire);
        phone.waitForScreen(6);
        // The table's last entry stays 500, so the game-over score was not entered.
        assertEquals("a score below the table is not entered", 500, ((int[]) Phone.get(phone.canvas, "highScores"))[4]);
    }

    /** Walks into the pit of spikes while the shuttle is away, and waits there for the first hurt. */
    private static void intoThePit(Phone phone) {
        // Waiting for the shuttle at x 144 lets Dave drop to the pit floor at y 120 instead of
        // being carried over the pit.
        OscillatingSprite shuttle = phone.level().platforms[0];
        phone.walk(phone.right, 64);
        Phone.waitFor("the shuttle away", () -> Phone.atPaint(() -> shuttle.x) == 144, 3000);
        phone.hold(phone.right, "the fall into the pit", () -> Phone.y() == 120, 2000);
        Phone.waitFor("the spikes to hurt him", () -> Phone.player().health == 2, 2000);
    }
}
