/*
 * Drives the main menu with keys and checks its screens, along with the score form's ranking and
 * storage. The menu tests cover wrapping, scrolling the Instructions and About text with their
 * arrows, toggling sound, and drawing the saved top five. The last test opens the score form from
 * the save prompt. It refuses an empty name, ranks a new score and checks the exact record
 * written. It then reads that record back through load and the midlet's own parser.
 */
import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @Test
    public void menuWrapsUpAndDown() {
        XMAS_N40_128_160 midlet = Phone.menu();
        // -1 moves up and wraps from the first item to the seventh, index 6; 8 wraps back to 0; 8
        // then -2 reach 2; 2 moves up to 1.
        Phone.press(-1);
        assertEquals(6, midlet.menuSelection);
        Phone.press('8');
        assertEquals(0, midlet.menuSelection);
        Phone.press('8', -2);
        assertEquals(2, midlet.menuSelection);
        Phone.press('2');
        assertEquals(1, midlet.menuSelection);
    }

    @Test
    public void instructionsAndAboutScrollAndGoBack() {
        XMAS_N40_128_160 midlet = Phone.menu();
        // The second item, Instructions, is screen state 11.
        Phone.press('8', '5');
        assertEquals(11, XMAS_N40_128_160.screenState);
        // Twenty downs are more than enough; scrolling stops with the last three lines showing.
        for (int i = 0; i < 20; i++) {
            Phone.press('8');
        }
        assertEquals(midlet.helpLines.length - 3, midlet.textScroll);
        // At the end only the up arrow shows; a line before it, the down arrow too.
        assertEquals(0x000000, Phone.pixel(64, 130));
        assertEquals(0xD8ECFF, Phone.pixel(64, 137));
        // -1 scrolls up one line, so more text lies below and the down arrow is drawn.
        Phone.press(-1);
        assertEquals(midlet.helpLines.length - 4, midlet.textScroll);
        assertEquals(0x000000, Phone.pixel(64, 137));
        Phone.press('5');
        assertEquals(1, XMAS_N40_128_160.screenState);

        // The menu keeps the second item selected, so four downs reach the sixth item, About, in
        // screen state 15, which starts at the top.
        Phone.press('8', '8', '8', '8', -5);
        assertEquals(15, XMAS_N40_128_160.screenState);
        assertEquals(0, midlet.textScroll);
        Phone.waitFor(() -> midlet.helpLines.length == 12, "the About text");
        // -2 scrolls down, and # also leaves the text for the menu.
        Phone.press(-2, -2);
        assertEquals(2, midlet.textScroll);
        Phone.press('#');
        assertEquals(1, XMAS_N40_128_160.screenState);
    }

    @Test
    public void soundTogglesSoundOffAndSoundOn() {
        XMAS_N40_128_160 midlet = Phone.menu();
        // The third item, Sound; selecting it flips both its label and the soundOn field.
        Phone.press('8', '8', '5');
        assertEquals("Sound On", midlet.menuCanvas.menuItems[2]);
        assertEquals(0, midlet.soundOn);
        Phone.press('5');
        assertEquals("Sound Off", midlet.menuCanvas.menuItems[2]);
        assertEquals(1, midlet.soundOn);
    }

    @Test
    public void topScoreShowsTheSavedTopFive() {
        XMAS_N40_128_160 midlet = Phone.menu();
        // Two names, then an empty string and two nulls, so both kinds of empty slot are drawn as
        // blanks.
        midlet.topNames = new String[] {"Ann", "Bob", "", null, null};
        midlet.topScores = new int[] {50, 40, 0, 0, 0};
        // The fourth item, Top Score, is screen state 13.
        Phone.press('8', '8', '8', '5');
        assertEquals(13, XMAS_N40_128_160.screenState);
        // Names are drawn in the help font (navy), centred on x = 38, one row each 9 pixels from
        // y = 88; an empty slot leaves the menu background.
        assertEquals(0x000080, Phone.pixel(38, 91));
        assertEquals(0x000080, Phone.pixel(38, 100));
        assertEquals(0xD8ECFF, Phone.pixel(38, 109));
        Phone.press('5');
        assertEquals(1, XMAS_N40_128_160.screenState);
    }

    @Test
    public void saveScoreKeepsTheTopFiveAndRefusesAnEmptyName() throws Exception {
        XMAS_N40_128_160 midlet = Phone.menu();
        // Four filled slots and a null fifth one.
        midlet.topNames = new String[] {"Ann", "Bob", "Cy", "Di", null};
        midlet.topScores = new int[] {50, 40, 30, 20, 0};
        midlet.savedSettingA = "a";
        midlet.gameCanvas.chances = 45;
        // The save prompt's No(#) opens the form with the chances left as the score.
        Phone.onEvents(() -> XMAS_N40_128_160.screenState = 100);
        // # is the prompt's No, so the form does not quit after saving and its score is the 45
        // chances left.
        Phone.press('#');
        ScoreForm form = (ScoreForm) Phone.current();
        // The name is still empty, so only the alert shows and the ranking is unchanged.
        Phone.onEvents(() -> form.commandAction(form.saveCommand, form));
        assertTrue(Phone.current() instanceof Alert);
        assertEquals("Ann", midlet.topNames[0]);

        form.nameField.setString("Eve");
        // 45 beats 40 and takes slot 1; the null fifth slot drops off; quit is off, so the menu
        // shows.
        Phone.onEvents(() -> form.commandAction(form.saveCommand, form));
        assertSame(midlet.menuCanvas, Phone.current());
        assertEquals(1, XMAS_N40_128_160.screenState);
        assertArrayEquals(new String[] {"Ann", "Eve", "Bob", "Cy", "Di"}, midlet.topNames);
        // Setting A is "a" and settings B and C are null, so they write nothing between '&', '$'
        // and '+'.
        assertEquals("Ann@50/Eve*45~Bob^40(Cy)30!Di#20%a&$+", ScoreForm.savedScores);

        // A score that beats none of five filled slots changes nothing.
        Phone.onEvents(() -> midlet.display.setCurrent(new ScoreForm(false, 5, midlet)));
        ScoreForm low = (ScoreForm) Phone.current();
        low.nameField.setString("Flo");
        Phone.onEvents(() -> low.commandAction(low.saveCommand, low));
        assertArrayEquals(new String[] {"Ann", "Eve", "Bob", "Cy", "Di"}, midlet.topNames);

        // The record reads back as it is read at start.
        ScoreForm.savedScores = null;
        midlet.topNames = new String[5];
        midlet.topScores = new int[5];
        ScoreForm.load();
        // The parser is private, so reflection calls it.
        java.lang.reflect.Method loadTopScores = XMAS_N40_128_160.class.getDeclaredMethod("loadTopScores");
        loadTopScores.setAccessible(true);
        loadTopScores.invoke(midlet);
        assertArrayEquals(new String[] {"Ann", "Eve", "Bob", "Cy", "Di"}, midlet.topNames);
        assertArrayEquals(new int[] {50, 45, 40, 30, 20}, midlet.topScores);
        assertEquals("a", midlet.savedSettingA);
    }
}
