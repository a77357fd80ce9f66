/*
 * Checks on level 3 that the first falling block starts to fall once Dave has jumped the spikes
 * and the pit, hurts him when he is beneath it, lands at y 88 and then goes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FallingBlockTest {

    @Test
    public void aBlockFallsWhenDaveComesNearAndHurtsHimBelowIt() throws Exception {
        Phone phone = Phone.withRecord(2, 6);
        phone.play(2);
        short[] blocks = (short[]) Phone.get(phone.level(), "flagData");
        AnimatedSprite block = ((AnimatedSprite[]) Phone.get(phone.level(), "flags"))[0];
        phone.walk(phone.right, 60);
        phone.jump(Phone.THREE);
        phone.walk(phone.right, 140);
        phone.jump(Phone.THREE);
        assertEquals("over the spikes and the pit unhurt", 3, Phone.player().health);
        // flagData holds each block's state as these checks read it: 1 while falling, 2 or more
        // once on the floor, and 20 when it has gone.
        assertEquals("the block falls once he is near", 1, blocks[0]);

        phone.hold(phone.right, "the block to hit him", () -> Phone.player().health < 3, 2000);
        Phone.waitFor("the block on the floor", () -> blocks[0] >= 2, 2000);
        assertEquals(88, (int) Phone.atPaint(() -> block.y));
        Phone.waitFor("the block to go", () -> blocks[0] == 20 && !block.visible, 3000);
    }
}
