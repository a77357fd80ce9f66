/*
 * Checks that in Options right and left toggle the selected row between On and Off. The low two
 * bits of optionBits follow: 2 with hints off, 1 with vibration off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void hintsAndVibrationToggleWithLeftAndRight() {
        Phone phone = new Phone();
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(8);
        assertArrayEquals("Vibration is offered, as DeviceControl answers", new String[] {"On", "On"}, phone.cells());
        phone.tap(phone.right);
        assertArrayEquals(new String[] {"Off", "On"}, phone.cells());
        assertEquals("hints off", 2, (byte) Phone.get(phone.canvas, "optionBits") & 3);
        phone.tap(phone.left);
        // Left first turns hints back on, then down moves to the Vibration row.
        phone.tap(phone.down, phone.left);
        assertArrayEquals(new String[] {"On", "Off"}, phone.cells());
        assertEquals("vibration off", 1, (byte) Phone.get(phone.canvas, "optionBits") & 3);
        phone.tap(phone.fire);
        phone.waitForScreen(6);
    }
}
