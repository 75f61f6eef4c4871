/*
 * Checks that the last main-menu item ends the MIDlet: 2 wraps the selection up from the first
 * item, and 5 selects it.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;

public class ExitTest {

    @Test
    public void exitEndsTheMIDlet() {
        XMAS_N40_128_160 midlet = Phone.menu();
        Phone.press('2', '5');
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
