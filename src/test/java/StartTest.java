/*
 * Checks startup: the midlet starts at screen state -1, shows its menu canvas once settled,
 * reaches the intro (state 0), and pressing key -5 then gives state 1 with selection 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest {

    @Test
    public void loadingBarThenIntroThenMainMenu() {
        XMAS_N40_128_160 midlet = Phone.start();
        assertEquals(-1, XMAS_N40_128_160.screenState);
        Phone.settle();
        assertSame(midlet.menuCanvas, Phone.current());
        Phone.waitFor(() -> XMAS_N40_128_160.screenState == 0, "the intro after the loading bar");
        Phone.press(-5);
        assertEquals(1, XMAS_N40_128_160.screenState);
        assertEquals(0, midlet.menuSelection);
    }
}
