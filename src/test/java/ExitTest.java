/*
 * Checks that Exit saves the options and high scores that a restart in the same emulator reads
 * back: hints are turned off in Options, the MIDlet is ended through the menu, then it is started
 * again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitSavesTheRecordsThatTheNextStartReads() throws Exception {
        Phone phone = new Phone();
        phone.tap(phone.down, phone.fire);
        phone.waitForScreen(8);
        phone.tap(phone.right, phone.fire);
        phone.waitForScreen(6);
        phone.tap(phone.up, phone.fire);
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HardyDave), 3000);

        phone.restart();
        assertEquals("hints stay off", 6, (byte) Phone.get(phone.canvas, "optionBits"));
        assertEquals(500, ((int[]) Phone.get(phone.canvas, "highScores"))[4]);
    }
}
