/*
 * Plays the real game through Phone's key presses and checks its state fields after each step.
 * play() starts a game from the main menu and passes the level intro. setBoard swaps in a
 * hand-made board and cursor on the event thread, so a chosen tap has a known outcome. Most tests
 * then tap with 5 and wait for the sparkles a burst sends to start and finish. After that they
 * check the board, the chances left, the phase or the current screen. The quit menu, the level
 * screen, the phone's own pause and the save prompt are reached by keys alone.
 */
import java.util.Arrays;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameTest {

    private XMAS_N40_128_160 midlet;
    private XMAS_N40_128_160.GameCanvas game;

    // Start Game from the main menu, then select past the level intro.
    private void play() {
        midlet = Phone.menu();
        game = midlet.gameCanvas;
        // The first 5 selects Start Game, the first menu item; the second 5 passes the intro once
        // the game screen shows.
        Phone.press('5');
        Phone.waitFor(() -> game.isShown(), "the game screen");
        Phone.press('5');
        assertEquals(0, midlet.gamePhase);
    }

    /**
     * Runs between game-loop steps on the event thread, and hands over the array itself, so a test
     * can watch its cells change in place.
     */
    private void setBoard(int[][] board, int cursorX, int cursorY) {
        Phone.onEvents(() -> {
            midlet.board = board;
            game.cursorX = cursorX;
            game.cursorY = cursorY;
        });
    }

    /**
     * Each wait ends after at most ten seconds, failing the test if the sparkles never start or
     * never stop.
     */
    private void waitForSparkles() {
        Phone.waitFor(() -> midlet.hasActiveGifts, "sparkles");
        Phone.waitFor(() -> !midlet.hasActiveGifts, "the sparkles' end");
    }

    @Test
    public void startGameShowsTheSantaIntroThenPlaysWithFifteenChances() {
        midlet = Phone.menu();
        game = midlet.gameCanvas;
        // Leftover values from an earlier game, to show that starting a new game resets them to
        // level 1 and 15 chances.
        game.level = 3;
        game.chances = 2;
        // Key code -5 selects like 5.
        Phone.press(-5);
        Phone.waitFor(() -> game.isShown(), "the game screen");
        assertEquals(-1, midlet.gamePhase);
        // Waits for the animation frame counter to reach 54 before looking for the scrolling text.
        Phone.waitFor(() -> midlet.animFrame >= 54, "the man sliding in");
        Phone.waitFor(() -> Arrays.asList(game.scrollLines).contains("Santa Claus is"), "the Santa text");
        Phone.press(-5);
        assertEquals(0, midlet.gamePhase);
        assertEquals(15, game.chances);
        assertEquals(1, game.level);
    }

    @Test
    public void cursorMovesOverTheBoardAndWraps() {
        play();
        // 4 moves left and wraps from column 0 to 5, and -4 moves right and wraps back. -3 also
        // moves left, so 0 goes to 5, and two 6s go 5, 0, 1. -1 moves up from row 0 to 5, 8 moves
        // down from 5 to 0, -2 moves down to 1, and two 2s go 1, 0, 5.
        Phone.press('4');
        assertEquals(5, game.cursorX);
        Phone.press(-4);
        assertEquals(0, game.cursorX);
        Phone.press(-3, '6', '6');
        assertEquals(1, game.cursorX);
        Phone.press(-1);
        assertEquals(5, game.cursorY);
        Phone.press('8');
        assertEquals(0, game.cursorY);
        Phone.press(-2, '2', '2');
        assertEquals(5, game.cursorY);
    }

    @Test
    public void selectRaisesACellAndABurstSendsSparklesThatChain() {
        play();
        setBoard(new int[][] {
                {3, 0, 4, 0, 0, 0},
                {0, 0, 0, 0, 0, 0},
                {1, 0, 4, 0, 0, 2},
                {0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0}}, 0, 0);
        // A tap costs one chance and raises the cell by one, here from 3 to 4.
        Phone.press('5');
        assertEquals(14, game.chances);
        assertEquals(4, midlet.board[0][0]);

        // Two downs and two rights reach row 2, column 2, a 4, which this tap bursts.
        Phone.press('8', '8', '6', '6', '5');
        assertEquals(13, game.chances);
        Phone.waitFor(() -> midlet.hasActiveGifts, "sparkles");
        // No tap counts while sparkles fly.
        Phone.press('5');
        assertEquals(13, game.chances);
        waitForSparkles();
        // Left and right raise the first full cell in their way; up bursts the 4 above, whose
        // sparkle left bursts the corner, whose sparkle down raises the left cell again.
        assertArrayEquals(new int[][] {
                {0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0},
                {3, 0, 0, 0, 0, 3},
                {0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0}}, midlet.board);
        // The move made three bursts, at (2,2), (0,2) and (0,0), one short of the bonus, so the
        // combo timer is 0.
        assertEquals(0, midlet.comboTimer);
    }

    @Test
    public void theFourthBurstOfAMoveGivesAChanceBack() {
        play();
        // The cell at (5,5) keeps the board from emptying, so the level never clears here.
        int[][] three = new int[6][6];
        three[0] = new int[] {4, 4, 4, 0, 0, 0};
        three[5][5] = 1;
        setBoard(three, 0, 0);
        // The tap bursts (0,0), and its sparkle to the right bursts each 4 in turn: three bursts,
        // so the tap's chance is not returned and 15 becomes 14.
        Phone.press('5');
        waitForSparkles();
        assertEquals(14, game.chances);

        int[][] four = new int[6][6];
        four[0] = new int[] {4, 4, 4, 4, 0, 0};
        four[5][5] = 1;
        setBoard(four, 0, 0);
        // Four bursts start the combo timer and give back the tap's chance: 14 - 1 + 1 = 14.
        Phone.press('5');
        Phone.waitFor(() -> midlet.comboTimer > 0, "the combo bonus");
        waitForSparkles();
        assertEquals(14, game.chances);
    }

    @Test
    public void hashPausesAndResumesPlay() throws InterruptedException {
        play();
        int[][] board = new int[6][6];
        board[0][0] = 4;
        board[0][3] = 1;
        setBoard(board, 0, 0);
        Phone.press('5');
        Phone.waitFor(() -> midlet.hasActiveGifts, "sparkles");
        Phone.press('#');
        assertTrue(midlet.paused);
        // Unpaused, the sparkle going right reaches the cell three columns on within ten frames.
        Thread.sleep(1000);
        // Still 1 means the sparkle stopped moving while paused.
        assertEquals(1, board[0][3]);
        Phone.press('#');
        assertFalse(midlet.paused);
        waitForSparkles();
        // The resumed sparkle reached the cell and raised it from 1 to 2.
        assertEquals(2, board[0][3]);
    }

    @Test
    public void aGamePausedByThePhoneGoesOnWhenResumed() throws Exception {
        play();
        int[][] board = new int[6][6];
        board[0][0] = 1;
        setBoard(board, 0, 0);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        // Pauses and restarts the MIDlet as the phone's system would.
        phone.pauseApp();
        phone.startApp();
        assertEquals(0, midlet.gamePhase);
        assertEquals(2, midlet.activeCanvas);
        assertSame(game, Phone.current());
        Phone.press('5');
        // A tap after resuming still works, raising 1 to 2.
        assertEquals(2, board[0][0]);
    }

    @Test
    public void noChancesLeftEndsTheGameAndSelectGoesToTheMenu() {
        play();
        int[][] board = new int[6][6];
        board[0][0] = 1;
        setBoard(board, 0, 0);
        // One chance left, so the next tap uses the last one.
        Phone.onEvents(() -> game.chances = 1);
        Phone.press('5');
        Phone.waitFor(() -> midlet.gamePhase == 2, "game over");
        Phone.press('5');
        assertSame(midlet.menuCanvas, Phone.current());
        // Select on the game-over screen returns to the main menu in screen state 1.
        assertEquals(1, XMAS_N40_128_160.screenState);
    }

    @Test
    public void anEmptyBoardClearsTheLevel() {
        play();
        int[][] board = new int[6][6];
        board[0][0] = 4;
        setBoard(board, 0, 0);
        // Set on the event thread so that clearing the level moves on to level 4.
        Phone.onEvents(() -> game.level = 3);
        // Bursting the only full cell empties the board.
        Phone.press('5');
        Phone.waitFor(() -> midlet.gamePhase == 1, "the level screen");
        // * opens the quit menu instead; Continue comes back to the level screen.
        Phone.press('*');
        Phone.waitFor(() -> XMAS_N40_128_160.screenState == 99, "the quit menu");
        Phone.press('8', '5');
        Phone.waitFor(() -> midlet.gamePhase == 1, "the level screen");

        // 5 on the level screen starts the next level's intro (phase -1); level 4 begins with 24
        // chances and a new board.
        Phone.press('#');
        assertEquals(-1, midlet.gamePhase);
        assertEquals(4, game.level);
        assertEquals(24, game.chances);
        assertTrue(Arrays.stream(midlet.board).flatMapToInt(Arrays::stream).anyMatch(v -> v != 0));
        // Level 4 takes the second tile set.
        int[] rgb = new int[1];
        midlet.tileImages[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x5080E0, rgb[0] & 0xffffff);
    }

    @Test
    public void quitMenuContinuesStartsANewGameOrGoesToTheMainMenu() {
        play();
        Phone.onEvents(() -> game.chances = 7);
        int[][] board = new int[6][6];
        board[1][1] = 2;
        setBoard(board, 0, 0);
        // On the quit menu the first item is Save Score and Quit. One down is Continue and two
        // down is New Game. One up, wrapping, is Exit, and two up is the main menu.
        Phone.press('*');
        Phone.waitFor(() -> XMAS_N40_128_160.screenState == 99, "the quit menu");
        Phone.press('8', '5');
        Phone.waitFor(() -> game.isShown(), "the game screen");
        assertEquals(0, midlet.gamePhase);
        assertEquals(7, game.chances);
        // Continue keeps the same board array, chances and cells.
        assertSame(board, midlet.board);
        assertEquals(2, board[1][1]);

        Phone.press('*');
        Phone.waitFor(() -> XMAS_N40_128_160.screenState == 99, "the quit menu");
        Phone.press('8', '8', '5');
        Phone.waitFor(() -> game.isShown(), "the game screen");
        assertEquals(-1, midlet.gamePhase);
        assertEquals(15, game.chances);
        assertEquals(1, game.level);
        assertTrue("a new board", Arrays.stream(midlet.board).flatMapToInt(Arrays::stream).filter(v -> v != 0).count() > 1);

        // 5 passes the new game's intro before * opens the quit menu again.
        Phone.press('5', '*');
        Phone.waitFor(() -> XMAS_N40_128_160.screenState == 99, "the quit menu");
        Phone.press('2', '2', '5');
        assertEquals(1, XMAS_N40_128_160.screenState);
        assertSame(midlet.menuCanvas, Phone.current());
    }

    @Test
    public void saveScoreAndQuitAsksThenOpensScoreFormWithTheChancesLeft() {
        play();
        Phone.onEvents(() -> game.chances = 9);
        Phone.press('*');
        Phone.waitFor(() -> XMAS_N40_128_160.screenState == 99, "the quit menu");
        // The first quit-menu item opens the save prompt, screen state 100, whose text is nine
        // lines.
        Phone.press('5');
        assertEquals(100, XMAS_N40_128_160.screenState);
        Phone.waitFor(() -> midlet.helpLines.length == 9, "the submit prompt");
        for (int i = 0; i < 8; i++) {
            Phone.press('8');
        }
        // Scrolling stops at nine lines minus three, so eight downs leave it at 6.
        assertEquals(6, midlet.textScroll);
        Phone.press('#');
        // # is No: a score form whose score is the 9 chances left.
        ScoreForm no = (ScoreForm) Phone.current();
        assertEquals("9", ((StringItem) no.get(1)).getText());

        // With the menu canvas showing and the state still at the prompt, * answers Yes.
        Phone.onEvents(() -> midlet.display.setCurrent(midlet.menuCanvas));
        Phone.press('*');
        ScoreForm yes = (ScoreForm) Phone.current();
        assertNotSame(no, yes);
        assertEquals("9", ((StringItem) yes.get(1)).getText());
        // Yes saves and quits.
        yes.nameField.setString("Ann");
        // With quit set, saving ranks the name first, submits the score and ends the MIDlet.
        Phone.onEvents(() -> yes.commandAction(yes.saveCommand, yes));
        assertEquals("Ann", midlet.topNames[0]);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void quitMenuExitEndsTheMIDlet() {
        play();
        Phone.press('*');
        Phone.waitFor(() -> XMAS_N40_128_160.screenState == 99, "the quit menu");
        Phone.press('2', '5');
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
