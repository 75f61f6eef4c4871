/*
 * Checks the Global Scorecard and the score submission over real HTTP against a score server. The
 * server runs as its own Java process on a free port and is started once for the class. The game's
 * requests reach it through the http.proxyHost setting, while each test chooses http.proxyPort:
 * the server, a hand-written socket that replies in two parts, or a closed port. submit and get
 * talk to the server directly, to seed scores and to read back what the game sent.
 * openGlobalScorecard opens the scorecard from the main menu and returns once the fetch has ended
 * in scores or in an error alert.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The Global Scorecard and the score submission, against the stand-in score server, which the
// game's JVM reaches as its HTTP proxy.
public class GlobalScoreTest {

    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // The socket closes before the port is returned, so the server process can bind it.
        port = freePort();
        // Runs the single source file with the same JVM's launcher; inheritIO shows the server's
        // output in the test output.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/backend/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        // Polls until the server accepts a connection, failing after Phone.waitFor's ten seconds.
        Phone.waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, "the score server");
        // Only the host is set here, because each test picks the port.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server after every test in the class has run.
        server.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Reads the whole reply body as UTF-8; an error status makes getInputStream throw, failing the
     * test.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void submit(String name, int score) throws Exception {
        get("/backend/submitscore.asp?game=XMAS&series=N40&country=southafrica&name=" + name + "&score=" + score);
    }

    // Main menu, Global Scorecard, Continue(*): the game fetches the top 10.
    private static XMAS_N40_128_160 openGlobalScorecard() {
        XMAS_N40_128_160 midlet = Phone.menu();
        // Four downs reach the fifth menu item, the Global Scorecard, in screen state 14; * then
        // starts the fetch.
        Phone.press('8', '8', '8', '8', '5');
        assertEquals(14, XMAS_N40_128_160.screenState);
        Phone.press('*');
        // The display leaves the form once the fetch has ended, for the score canvas or an error
        // alert.
        Phone.waitFor(() -> Phone.current() != midlet.globalScoreForm, "the scores or the alert");
        return midlet;
    }

    private static String row(XMAS_N40_128_160 midlet, int rank) {
        // Rows sit at form index 1 upward, so rank n is item n.
        return ((StringItem) midlet.globalScoreForm.get(rank)).getText();
    }

    @Test
    public void globalScorecardShowsTheTopScoresInOrderScrollsAndGoesBack() throws Exception {
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Sent out of order, to show the scorecard sorts them by score, highest first.
        submit("Annabel", 120);
        submit("Cy", 150);
        submit("Bob", 90);
        XMAS_N40_128_160 midlet = openGlobalScorecard();
        assertEquals("1. Cy - 150\n", row(midlet, 1));
        assertEquals("2. Annabel - 120\n", row(midlet, 2));
        assertEquals("3. Bob - 90\n", row(midlet, 3));
        // The canvas draws the first row shown from x = 34: "Cy" leaves x = 20 blank, "Annabel"
        // covers it.
        assertEquals(0xD8ECFF, Phone.pixel(20, 83));
        // 8 scrolls one row, so the row drawn first changes and the pixel at x = 20 changes with
        // it; 2 scrolls back.
        Phone.press('8');
        assertEquals(0x000000, Phone.pixel(20, 83));
        Phone.press('2');
        assertEquals(0xD8ECFF, Phone.pixel(20, 83));
        // 5 leaves the scorecard for the main menu.
        Phone.press('5');
        assertEquals(1, XMAS_N40_128_160.screenState);
        assertSame(midlet.menuCanvas, Phone.current());
    }

    @Test
    public void scoresThatArriveInTwoPartsShowWhole() throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            // This test's proxy is a one-off socket, not the score server.
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // A blank line ends the request headers; there is no body to read.
                    while (!request.readLine().isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    // The reply declares 17 body bytes but sends 8 now and the other 9 after half
                    // a second, so the game must read until the length is reached.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 17\r\nConnection: close\r\n\r\nAnn~~120".getBytes());
                    out.flush();
                    Thread.sleep(500);
                    out.write("~~Bob~~90".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            XMAS_N40_128_160 midlet = openGlobalScorecard();
            assertEquals("1. Ann - 120\n", row(midlet, 1));
            assertEquals("2. Bob - 90\n", row(midlet, 2));
        }
    }

    @Test
    public void withNoServerTheConnectionErrorShowsAndThenTheMenu() throws Exception {
        // The port was just freed and nothing listens on it, so the connection fails.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        XMAS_N40_128_160 midlet = openGlobalScorecard();
        assertTrue(Phone.current() instanceof Alert);
        assertEquals("Connection Error", Phone.current().getTitle());
        // The state is back at the main menu while the alert is still shown; the menu follows when
        // the alert ends.
        assertEquals(1, XMAS_N40_128_160.screenState);
        Phone.waitFor(() -> Phone.current() == midlet.menuCanvas, "the menu after the alert");
    }

    @Test
    public void aScoreSavedWithYesReachesTheServerAndShowsInTheGlobalScorecard() throws Exception {
        System.setProperty("http.proxyPort", String.valueOf(port));
        XMAS_N40_128_160 midlet = Phone.menu();
        // The 33 chances left become the score.
        midlet.gameCanvas.chances = 33;
        Phone.onEvents(() -> XMAS_N40_128_160.screenState = 100);
        // With the save prompt's state set, * is Yes, so saving also submits the score and quits.
        Phone.press('*');
        ScoreForm form = (ScoreForm) Phone.current();
        form.nameField.setString("Eve Ho");
        Phone.onEvents(() -> form.commandAction(form.saveCommand, form));
        // The server reports scores as name and score joined by "~~".
        assertTrue(get("/backend/globalhighscore.asp?game=XMAS&series=N40&country=southafrica&top=10")
                .contains("Eve Ho~~33"));

        // The game quit; started again, it shows the score.
        XMAS_N40_128_160 again = openGlobalScorecard();
        assertNotSame(midlet, again);
        String rows = "";
        // Every row is collected, because scores from other tests on the same server change this
        // score's rank.
        for (int i = 0; i < again.globalScoreForm.size(); i++) {
            rows += row(again, i);
        }
        assertTrue(rows, rows.contains(". Eve Ho - 33\n"));
    }
}
