/*
 * Plays level 0. Walking right scrolls the view, and turning left mirrors the sprite. An up jump
 * peaks 27 pixels above y 72 and lands where it started. The three and one keys jump right and
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkAndJumpTest {

    @Test
    public void daveWalksJumpsAndTheCameraFollows() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        assertEquals(0, view());
        phone.walk(phone.right, 140);
        assertTrue("the camera follows him to the right", view() > 0);
        assertEquals("his front on the right", 0x3060FF, front(12));
        phone.walk(phone.left, 100);
        assertEquals("left turns him round", 0, Phone.player().facing);
        assertEquals("drawn mirrored, his front on the left", 0x3060FF, front(2));

        // top starts at the standing y of 72 and keeps the smallest y seen at each paint, so a 27
        // pixel jump leaves 72 − 27 = 45.
        int[] top = {72};
        // Up is pressed and released by hand, so the landing wait can sample every frame of the
        // arc.
        phone.canvas.keyPressed(phone.up);
        Phone.waitFor("the jump", () -> Phone.player().state == 2, 2000);
        phone.canvas.keyReleased(phone.up);
        Phone.waitFor("the landing", () -> Phone.atPaint(() -> {
            top[0] = Math.min(top[0], Phone.player().sprite.y);
            return Phone.player().state <= 1;
        }), 3000);
        assertEquals("up jumps 27 pixels", 45, top[0]);
        assertEquals("and lands where it started", 100, Phone.x());

        phone.jump(Phone.THREE);
        assertTrue("3 jumps to the right", Phone.x() > 140);
        assertEquals(72, Phone.y());
        int x = Phone.x();
        // The jump left must carry him more than 40 pixels back from x.
        phone.jump(Phone.ONE);
        assertTrue("1 jumps to the left", Phone.x() < x - 40);
    }

    /** The colour at a column of Dave's head on the screen (the placeholder marks his front there). */
    private static int front(int dx) {
        return Phone.atPaint(() -> {
            AnimatedSprite dave = Phone.player().sprite;
            // Subtracting the sprite layer's view offsets turns Dave's level coordinates into
            // screen coordinates. dx then picks the column within his sprite.
            return Phone.pixel(dave.x - GameCanvas.spriteLayer.viewX + dx, 16 + dave.y - GameCanvas.spriteLayer.viewY + 4);
        });
    }

    private static int view() {
        // The sprite layer's horizontal view offset is read at paint time. It stays 0 until the
        // camera scrolls.
        return Phone.atPaint(() -> GameCanvas.spriteLayer.viewX);
    }
}
