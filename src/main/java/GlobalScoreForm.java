/*
 * Fetches a top-ten score list over HTTP, splits it into name and score pairs, and shows it as
 * form text and then on a full-screen canvas that scrolls. fetchScores reads the whole response
 * body into responseText, then calls displayScores, which fills scores and rebuilds the form; the
 * canvas draws the same scores array through the midlet. When fetching fails, an error alert
 * appears over the menu canvas and the form is cleared. The Back command and the canvas select
 * keys both return to the menu, and every exit to the menu sets the midlet's shared screenState to
 * 1.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

final class GlobalScoreForm
        extends Form
        implements
        CommandListener {

    /**
     * Rows of name and score pairs, filled by displayScores and read by the canvas when it paints;
     * only rows 0 to 9 are shown.
     */
    private String[][] scores;
    private String responseText;
    private Command backCommand;
    private Alert errorAlert;
    HttpConnection connection;
    XMAS_N40_128_160 midlet;

    GlobalScoreForm(XMAS_N40_128_160 midlet) {
        super( "Global Scorecard" );
        this.midlet = midlet;
        backCommand = new Command( "Back", Command.BACK, 1 );
        errorAlert = new Alert( "Connection Error" );
        errorAlert.setString( "Couldn't retrieve data from the server." );
        errorAlert.setType( AlertType.ERROR );
        errorAlert.setTimeout( 3000 );
        setCommandListener( this );
    }

    public final void fetchScores() {
        append( "Please wait while retrieving online scores..." );
        InputStream istream = null;
        try {
            // Eleven rows give one more pair than is shown, and each fetch starts from a fresh
            // array and an empty response.
            scores = new String[11][2];
            responseText = "";
            connection = (HttpConnection) Connector
                    .open( "http://www.game-backend.example/backend/globalhighscore.asp?game=XMAS&series=N40&country=southafrica&top=10" );
            istream = connection.openInputStream();
            // getLength gives -1 when the server sends no length, and that case takes the
            // byte-by-byte loop in the else branch.
            int length = (int) connection.getLength();
            if ( connection.getResponseCode() != HttpConnection.HTTP_OK ) {
                throw new IOException( "HTTP " + connection.getResponseCode() );
            }
            if ( length > 0 ) {
                byte[] byteArray = new byte[length];
                // The body may arrive in several parts, so reads go on until the buffer is full.
                int read = 0;
                int n;
                while ( read < length && (n = istream.read( byteArray, read, length - read )) != -1 ) {
                    read += n;
                }
                // Each byte becomes one char with no charset decoding, so text maps one-to-one
                // only for single-byte characters.
                for ( int i = 0; i < byteArray.length; i++ ) {
                    responseText = (new StringBuffer()).append( responseText )
                            .append( (char) byteArray[i] ).toString();
                }

            }
            else {
                int ch;
                while ( (ch = istream.read()) != -1 ) {
                    responseText = (new StringBuffer()).append( responseText )
                            .append( (char) ch ).toString();
                }
            }
            displayScores();
        }
        catch ( Exception ex ) {
            XMAS_N40_128_160.screenState = 1;
            // The alert stays for its 3000 ms timeout and then menuCanvas is shown.
            midlet.display.setCurrent( errorAlert, midlet.menuCanvas );
            while ( size() > 0 ) {
                delete( size() - 1 );
            }
            ex.printStackTrace();
        }
        finally {
            try {
                // Runs after both success and failure, so the stream and the connection are closed
                // either way.
                if ( istream != null ) {
                    istream.close();
                }
                connection.close();
                // Dropping the reference lets the following gc call reclaim the connection.
                connection = null;
                System.gc();
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    private void displayScores() {
        try {
            int row = 0;
            int column = 0;
            // Removes the wait message that fetchScores appended as the form's first item.
            delete( 0 );
            scores[0][0] = "";
            // Fields are separated by "~~": name, score, name, score, ...
            for ( int i = 0; i < responseText.length(); i++ ) {
                // For "Ann~~120~~Bob~~95": "Ann" goes to row 0, column 0; the first "~~" moves to
                // column 1 for "120"; the next moves to row 1, column 0 for "Bob"; the last moves
                // to column 1 for "95".
                if ( responseText.charAt( i ) == '~' && responseText
                     .charAt( i + 1 ) == '~' ) {
                    if ( column == 1 ) {
                        row++;
                        column = 0;
                    }
                    else {
                        column++;
                    }
                    // Each new cell starts as "" because appending to a null cell through
                    // StringBuffer would add the text "null" in front.
                    scores[row][column] = "";
                    // Skips the second '~' of the separator.
                    i++;
                }
                else {
                    scores[row][column] = (new StringBuffer())
                            .append( scores[row][column] )
                            .append( responseText
                                     .charAt( i ) ).toString();
                }
            }

            while ( size() > 0 ) {
                delete( size() - 1 );
            }
            append( "Top 10 scores\n" );
            for ( int i = 0; i < 10; i++ ) {
                // A row the response did not fill, or whose name is empty or the text "null", gets
                // a placeholder line and keeps its rank slot.
                if ( scores[i][0] == null || scores[i][0].length() == 0 || scores[i][0].equals( "null" ) ) {
                    append( "No player played" );
                    continue;
                }
                if ( scores[i][0].length() != 0 && !scores[i][0].equals( "null" ) ) {
                    // Rank is i + 1, so row 0 with "Ann" and "120" prints "1. Ann - 120".
                    append( (new StringBuffer())
                            .append( i + 1 ).append( ". " ).append( scores[i][0] )
                            .append( " - " ).append( scores[i][1] ).append( "\n" )
                            .toString() );
                }
            }

        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
        addCommand( backCommand );
        // A canvas replaces the form on screen and draws scores through drawTopTen at the current
        // scroll offset.
        midlet.display.setCurrent( new FullCanvas() {
            int scrollOffset;
            {
                scrollOffset = 0;
            }
            public final void paint( Graphics g ) {
                midlet.drawTopTen( g, scores, scrollOffset );
            }

            public final void keyPressed( int key ) {
                switch ( key ) {
                // These three keys scroll up by one line, and the offset stops at 0.
                case -1:
                case 1:
                case '2':
                    if ( scrollOffset > 0 ) {
                        scrollOffset -= 1;
                    }
                    break;

                case -2:
                case '8':
                    // Scrolling down stops at 6, so the offset stays between 0 and 6.
                    if ( scrollOffset < 6 ) {
                        scrollOffset++;
                    }
                    break;

                case -5:
                case '5':
                    XMAS_N40_128_160.screenState = 1;
                    midlet.display.setCurrent( midlet.menuCanvas );
                    break;
                }
                // Repaints after every key, including keys that change nothing.
                repaint();
            }


        });
    }

    public final void commandAction( Command command, Displayable disp ) {
        // Clearing the form and removing the command leaves the form empty, ready for the next
        // fetchScores to append its wait message at index 0 and for displayScores to add the
        // command again.
        if ( command == backCommand ) {
            try {
                System.gc();
            }
            catch ( Exception ex ) {
                ex.printStackTrace();
            }
            XMAS_N40_128_160.screenState = 1;
            midlet.display.setCurrent( midlet.menuCanvas );
            while ( size() > 0 ) {
                delete( size() - 1 );
            }
            removeCommand( backCommand );
        }
    }
}
