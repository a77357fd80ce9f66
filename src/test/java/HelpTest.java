/*
 * Checks that Help pages forward with down or right and back with up or left, that it stops at the
 * first page, and that Fire returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpPagesForwardAndBack() {
        Phone phone = new Phone();
        phone.tap(phone.up, phone.up, phone.fire);
        phone.waitForScreen(10);
        assertEquals(0, page(phone));
        phone.tap(phone.down);
        assertEquals(1, page(phone));
        phone.tap(phone.right);
        assertEquals(2, page(phone));
        phone.tap(phone.up);
        assertEquals(1, page(phone));
        phone.tap(phone.left, phone.left);
        assertEquals("no page before the first", 0, page(phone));
        for (int i = 0; i < 5; i++) {
            phone.tap(phone.down);
        }
        short[] ends = (short[]) Phone.get(phone.canvas, "pageEnds");
        // pageEnds holds where each page's text stops, and an entry of 0 marks the page that runs
        // to the end of the text.
        assertEquals("the last page ends the text", 0, ends[page(phone)]);
        phone.tap(phone.fire);
        phone.waitForScreen(6);
    }

    private static int page(Phone phone) {
        return (Integer) Phone.get(phone.canvas, "page");
    }
}
