/*
 * Collects a name for a score and inserts the name and score into the midlet's shared top-five
 * arrays. It then writes those arrays, plus three settings strings, as a single record in the
 * "scores" record store. After that it either submits the score over HTTP and exits the MIDlet, or
 * returns to the menu canvas. commandAction drives these steps on the Save command: an empty name
 * shows a warning alert and saves nothing, and any other name runs addScore, save and the bQuit
 * branch in that order. load() is the read side, filling the static savedScores from the store's
 * first record for the midlet to parse.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class ScoreForm
        extends Form
        implements
        CommandListener {

    // The saved top five as one record, in the format loadTopScores reads; "" when nothing is
    // saved.
    static String savedScores;

    // The record store that load() reads and save() writes.
    private static final String STORE_NAME = "scores";

    /**
     * Picks the path after saving: true submits the score and exits the MIDlet, false goes back to
     * the main menu.
     */
    private boolean bQuit;
    /**
     * Shown read-only on the form, ranked by addScore and sent by submitScore.
     */
    private int score;
    TextField nameField;
    Command saveCommand;
    /**
     * Shown instead of saving when the name is empty; setCurrent with the form as the next screen
     * brings the player back to it after the 3000 ms timeout.
     */
    private Alert nameAlert;
    XMAS_N40_128_160 midlet;

    ScoreForm(boolean bQuit, int score, XMAS_N40_128_160 midlet) {
        super( "Save Score" );
        this.bQuit = bQuit;
        this.score = score;
        this.midlet = midlet;
        // Holds at most 12 characters of any kind.
        nameField = new TextField( "Name", "", 12, TextField.ANY );
        append( nameField );
        // The form's second item, after the name field, shows the score as text.
        append( new StringItem( "Score", "" + score ) );
        saveCommand = new Command( "Save", Command.OK, 1 );
        addCommand( saveCommand );
        nameAlert = new Alert( "Save Score" );
        nameAlert.setString( "Please enter your name." );
        nameAlert.setType( AlertType.WARNING );
        nameAlert.setTimeout( 3000 );
        // Without this listener the Save command would do nothing.
        setCommandListener( this );
    }

    /**
     * Clears savedScores first, so a missing record or a store failure leaves "" rather than an
     * older value.
     */
    static void load() {
        savedScores = "";
        try {
            // Passing true creates the store when it is absent, so a first run finds zero records
            // instead of throwing.
            RecordStore store = RecordStore.openRecordStore( STORE_NAME, true );
            if ( store.getNumRecords() > 0 ) {
                // Record IDs start at 1, and save keeps the whole table in that one record; the
                // bytes decode with the platform default charset, the same one save encodes with.
                savedScores = new String( store.getRecord( 1 ) );
            }
            store.closeRecordStore();
        }
        catch ( Exception ex ) {
            // Any store error is printed and leaves whatever savedScores held by then.
            ex.printStackTrace();
        }
    }

    /**
     * Every command other than Save is ignored.
     */
    public final void commandAction( Command command, Displayable disp ) {
        if ( command != saveCommand ) {
            return;
        }
        String name = nameField.getString();
        // An empty field gives an empty string: the alert shows and nothing is ranked or stored.
        if ( name.length() == 0 ) {
            midlet.display.setCurrent( nameAlert, this );
            return;
        }
        // The score is ranked before save, so the stored record already holds the new entry.
        addScore( name );
        save();
        if ( bQuit ) {
            // The submission runs to its end or its failure before exitGame is called.
            submitScore( name );
            midlet.exitGame();
        }
        else {
            // Screen state 1 is the main-menu state; the canvas is shown and then repainted so it
            // draws in that state.
            XMAS_N40_128_160.screenState = 1;
            midlet.display.setCurrent( midlet.menuCanvas );
            midlet.menuCanvas.repaint();
        }
    }

    // Puts the score into the first of the five slots that is empty or holds a lower score, and
    // moves the slots below it down by one.
    private void addScore( String name ) {
        // Example: with scores 50,40,30,20 and an empty fifth slot, a 45 beats slot 1's 40 and
        // leaves 50,45,40,30,20. A score equal to a slot's score does not beat it and goes below
        // it. A score lower than five filled slots changes nothing.
        for ( int i = 0; i < 5; i++ ) {
            if ( midlet.topNames[i] == null || midlet.topNames[i].length() == 0
                 || score > midlet.topScores[i] ) {
                // Copies from the bottom up, so each slot is read before it is overwritten; the
                // old fifth entry drops off.
                for ( int j = 4; j > i; j-- ) {
                    midlet.topNames[j] = midlet.topNames[j - 1];
                    midlet.topScores[j] = midlet.topScores[j - 1];
                }
                midlet.topNames[i] = name;
                midlet.topScores[i] = score;
                return;
            }
        }
    }

    // Writes name0@score0/name1*score1~name2^score2(name3)score3!name4#score4%A&B$C+ to the
    // record store.
    private void save() {
        // Slot i puts markers.charAt(2*i) after its name and markers.charAt(2*i+1) after its
        // score, so slot 2 gets '^' and then '('.
        String markers = "@/*~^()!#%";
        StringBuffer record = new StringBuffer();
        for ( int i = 0; i < 5; i++ ) {
            // An empty slot writes no name and its score as a decimal number, for example "0".
            record.append( orEmpty( midlet.topNames[i] ) ).append( markers.charAt( 2 * i ) )
                    .append( midlet.topScores[i] ).append( markers.charAt( 2 * i + 1 ) );
        }
        // The three settings follow the five slots, each written as nothing when null.
        record.append( orEmpty( midlet.savedSettingA ) ).append( '&' )
                .append( orEmpty( midlet.savedSettingB ) ).append( '$' )
                .append( orEmpty( midlet.savedSettingC ) ).append( '+' );
        // The in-memory copy is set before the write, so it holds the new table even if the store
        // write fails.
        savedScores = record.toString();
        try {
            RecordStore store = RecordStore.openRecordStore( STORE_NAME, true );
            // Encodes with the platform default charset, which load decodes with.
            byte[] data = savedScores.getBytes();
            // Overwrites record 1 when it exists and adds it otherwise, so the store keeps one
            // record for load to read.
            if ( store.getNumRecords() > 0 ) {
                store.setRecord( 1, data, 0, data.length );
            }
            else {
                store.addRecord( data, 0, data.length );
            }
            store.closeRecordStore();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    // Sends the name and score to the global scorecard; a failure is printed and the game goes on.
    private void submitScore( String name ) {
        // Starts as null so the finally block only closes a connection that opened.
        HttpConnection connection = null;
        try {
            // The name is percent-encoded because it may hold spaces, '&' or non-ASCII letters
            // that would break the query string; the score is appended as a decimal number.
            connection = (HttpConnection) Connector.open( (new StringBuffer()).append(
                    "http://www.game-backend.example/backend/submitscore.asp?game=XMAS&series=N40&country=southafrica&name=" )
                    .append( encode( name ) ).append( "&score=" ).append( score ).toString() );
            // Asking for the response code makes the connection send the request and read the
            // reply's status; the code itself is not used.
            connection.getResponseCode();
        }
        catch ( Exception ex ) {
            // Catches network errors and also the encoding exception that encode can throw.
            ex.printStackTrace();
        }
        finally {
            try {
                if ( connection != null ) {
                    connection.close();
                }
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    // Percent-encodes the UTF-8 bytes of the text, all but letters, digits and -_.~ (CLDC has no
    // URLEncoder).
    private static String encode( String text ) throws java.io.UnsupportedEncodingException {
        // Example: a space is byte 0x20 and becomes "%20", and 'é' is the two UTF-8 bytes C3 A9
        // and becomes "%C3%A9".
        byte[] bytes = text.getBytes( "UTF-8" );
        StringBuffer encoded = new StringBuffer();
        for ( int i = 0; i < bytes.length; i++ ) {
            // Java bytes are signed, so masking maps bytes 0x80 to 0xFF to 128..255; without it b
            // >> 4 would be negative and charAt would throw.
            int b = bytes[i] & 0xff;
            if ( (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                 || "-_.~".indexOf( b ) >= 0 ) {
                encoded.append( (char) b );
            }
            else {
                // The high nibble then the low nibble, in upper-case hex.
                encoded.append( '%' ).append( "0123456789ABCDEF".charAt( b >> 4 ) )
                        .append( "0123456789ABCDEF".charAt( b & 15 ) );
            }
        }
        return encoded.toString();
    }

    /**
     * Keeps null slots and settings from being written as the text "null", which
     * StringBuffer.append would give.
     */
    private static String orEmpty( String text ) {
        return text == null ? "" : text;
    }
}
