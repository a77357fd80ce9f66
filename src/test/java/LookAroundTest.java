/*
 * Checks on the first level that star switches to a free look around the map while Dave stays put.
 * Arrows show on the edges where more map lies, and star or Fire returns to play with the view
 * back on him.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LookAroundTest {

    @Test
    public void starLooksAroundTheMap() throws Exception {
        Phone phone = Phone.withRecord(0, 6);
        phone.play(0);
        phone.tap(Phone.STAR);
        phone.waitForScreen(1);
        assertEquals("more map to the right only", "right", arrows(phone));
        // Holding right now scrolls the view rather than moving Dave, until scrollX reaches 128.
        phone.hold(phone.right, "the view at the right end", () -> (Integer) Phone.get(phone.canvas, "scrollX") == 128, 3000);
        assertEquals("more map to the left only", "left", arrows(phone));
        assertEquals("Dave waits", 32, Phone.x());
        phone.tap(Phone.STAR);
        phone.waitForScreen(0);
        assertEquals("the view back on him", 0, Phone.get(phone.canvas, "scrollX"));
        phone.tap(Phone.STAR);
        phone.waitForScreen(1);
        phone.tap(phone.fire);
        phone.waitForScreen(0);
        // Leaving with Fire also leaves the edge arrows hidden.
        assertFalse(((AnimatedSprite) Phone.get(phone.level(), "downSensor")).visible);
    }

    /** The arrows that show on the screen's edges within a few frames. */
    private static String arrows(Phone phone) {
        String[] names = {"left", "right", "up", "down"};
        AnimatedSprite[] sensors = new AnimatedSprite[4];
        int i = 0;
        // Field names and reported names pair by index: upSensor reports as left, downSensor as
        // right, leftSensor as up and rightSensor as down.
        for (String field : new String[] {"upSensor", "downSensor", "leftSensor", "rightSensor"}) {
            sensors[i++] = (AnimatedSprite) Phone.get(phone.level(), field);
        }
        boolean[] seen = new boolean[4];
        for (int frame = 0; frame < 12; frame++) {
            Phone.atPaint(() -> {
                for (int k = 0; k < 4; k++) {
                    // An arrow that is visible in any of the twelve paints is marked, so a
                    // blinking arrow still counts.
                    seen[k] |= sensors[k].visible;
                }
                return null;
            });
        }
        StringBuilder shown = new StringBuilder();
        for (int k = 0; k < 4; k++) {
            if (seen[k]) {
                shown.append(shown.length() == 0 ? "" : " ").append(names[k]);
            }
        }
        return shown.toString();
    }
}
