/*
 * Checks on the first level that the edge arrows point the way: none while keys remain, then
 * toward the golden key, then back toward the door, and none once the door is in view. The helper
 * samples both arrow sprites over twelve paints and collects the distinct frame indices of those
 * that are visible.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArrowsTest {

    @Test
    public void arrowsPointToTheGoldenKeyThenToTheDoor() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        // The horizontal and vertical pointers are the level's upSensor and leftSensor sprites,
        // read by reflection.
        AnimatedSprite arrow = (AnimatedSprite) Phone.get(phone.level(), "upSensor");
        AnimatedSprite vertical = (AnimatedSprite) Phone.get(phone.level(), "leftSensor");
        phone.frames(10);
        assertEquals("none while keys are left", "", shown(arrow, vertical));
        phone.walk(phone.right, 124);
        assertEquals("the golden key is off to the right", "0", shown(arrow, vertical));
        phone.walk(phone.right, 176);
        phone.highJump();
        phone.walk(phone.right, 220);
        assertEquals("the door is off to the left", "1", shown(arrow, vertical));
        phone.walk(phone.left, 60);
        assertEquals("none with the door on screen", "", shown(arrow, vertical));
    }

    /** The frames that the arrows show within a few frames: 0 right, 1 left, 2 up, 3 down. */
    private static String shown(AnimatedSprite arrow, AnimatedSprite vertical) {
        StringBuilder frames = new StringBuilder();
        for (int frame = 0; frame < 12; frame++) {
            Phone.atPaint(() -> {
                for (AnimatedSprite a : new AnimatedSprite[] {arrow, vertical}) {
                    String f = String.valueOf(a.frameIndex);
                    // Each index is kept once, in the order first seen, so a pointer showing right
                    // and then left over the twelve paints gives "01".
                    if (a.visible && frames.indexOf(f) < 0) {
                        frames.append(f);
                    }
                }
                return null;
            });
        }
        return frames.toString();
    }
}
