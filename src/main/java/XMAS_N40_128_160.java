/*
 * Runs a holiday tile-bursting game for a phone as a MIDlet with two full-screen canvases that
 * share the MIDlet's fields. The constructor loads images and the intro MIDI player, reads the
 * saved top scores and deals a random 6x6 board. A background thread then repaints whichever
 * canvas activeCanvas names every 80 ms, so each paint call also advances one frame of animation.
 * MenuCanvas is a state machine on the static screenState and GameCanvas one on gamePhase; menu
 * state 888 hands over to the game canvas, and the game returns to the menu through state 999.
 * During play screenState is reused to count the bursts of one move, and animFrame is one frame
 * counter shared by the loading bar, the character slides and the intro text scroll.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class XMAS_N40_128_160  extends MIDlet implements Runnable { 
    
    /**
     * Form shown from the global scorecard screen; activateSelection asks it to fetch scores only
     * after it has been displayed.
     */
    GlobalScoreForm globalScoreForm;


    MenuCanvas menuCanvas;
    GameCanvas gameCanvas;

    
    /**
     * Stays null until the first startApp, which is how startApp tells a first start from a
     * resume.
     */
    Display display = null;



    /**
     * Highlighted row of whichever list the menu canvas shows, the main menu or the quit menu;
     * both wrap at their ends, and the 888 hand-over resets it to 0, so the quit menu opens on its
     * first item.
     */
    int menuSelection;

    private final static byte SOUND = 1;
    
    /**
     * Current menu screen: -1 loading bar, 0 intro, 1 main menu, 11 instructions, 13 top five, 14
     * global scorecard, 15 about, 99 quit menu, 100 save prompt, 888 and 999 transitions. While
     * the game canvas is current, hitTile uses it instead as the count of bursts in the current
     * move.
     */
    public static int screenState;
    
    /**
     * Compared against SOUND; the main menu's third item toggles it between 1 and 0.
     */
    byte soundOn = 1;
    
    /**
     * Stays 1 until the intro screen first starts the music, so the track starts once even though
     * the intro screen is repainted every tick.
     */
    byte introStarted = 1;

    Player introPlayer;
    /**
     * Created lazily on the first hand-over to the game (state 888) and started by hitTile on a
     * four-burst combo.
     */
    Player bonusPlayer = null;
    
    /**
     * Index of the first line drawTextList shows; reset to 0 whenever a main-menu item is chosen,
     * so each text screen opens at its top.
     */
    int textScroll = 0;
    
    int screenWidth;
    int screenHeight;
    
    Thread gameThread;
    
    /**
     * Five entries filled from the saved score string by loadTopScores; with nothing saved they
     * stay null names and zero scores.
     */
    String[] topNames;
    int[] topScores;
    
    /**
     * The three fields that follow the five name and score pairs in the saved string, kept as raw
     * text.
     */
    String savedSettingA, savedSettingB, savedSettingC;
    
    
    /**
     * Builds everything before startApp runs. The field initializers, including board, tileTimers
     * and random, have already run by now, which the GameCanvas instance block and shuffleBoard
     * both depend on.
     */
    public XMAS_N40_128_160() {
        
        
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);


        
        InputStream sndStream = null;
        // Fixed 176x208 size used for full-screen fills and to centre LOADING; most other drawing
        // uses fixed coordinates from a 128-pixel-wide layout, such as x 64 for centred text.
        screenWidth = 176;
        screenHeight = 208;

        globalScoreForm = new GlobalScoreForm(this);
        
        menuCanvas = new MenuCanvas();
        gameCanvas = new GameCanvas();

        
        // The repaint thread starts here, before the images below are loaded; the menu canvas only
        // becomes current in startApp, after construction.
        gameThread = new Thread(this);
        gameThread.start();
        
        topNames = new String [5];
        topScores = new int [5];
        
        // Six tile images per set, indexed by drawTile; the set in folder l1 comes first and
        // GameCanvas swaps sets as the level rises.
        tileImages = new Image[6];
        fireFrames = new Image[4];
        digitImages = new Image[10];
        
        menuFont1 = loadImage("/text/menu1.png");
        menuFont2 = loadImage("/text/menu2.png");
        helpFont1 = loadImage("/text/help1.png");
        helpFont2 = loadImage("/text/help2.png");


        // Fire frames are indexed by a sparkle's kind 0 to 3, so the direction a sparkle flies
        // also picks its image.
        for (int i = 0; i < 4; i++) {
            fireFrames[i] = loadImage("/fire" + (i + 1) + ".png");
        }
        
        for (int i = 0; i < 6; i++) {
            tileImages[i] = loadImage("/l1/" + (i + 1) + ".png");
        }
        // Digit images 0 to 9, indexed with value / 10 and value % 10 to show the two-digit
        // counters.
        for (int i = 0; i < 10; i++) {
            digitImages[i] = loadImage("/numbers/" + i + ".png");
        }
        
        arrowDown = loadImage("/arrowd.png");
        arrowUp = loadImage("/arrowu.png");
        xImage = loadImage("/numbers/x.png");
        focusPane = loadImage("/focuspane.png");
        textBox = loadImage("/textbox.png");
        
        burstImages = new Image[2];
        
        burstImages[0] = loadImage("/burst0.png");
        burstImages[1] = loadImage("/burst1.png");
        
        boxImage = loadImage("/box.png");
        comboBonus = loadImage("/combo_bonus.png");
        comboBonusAlt = loadImage("/combo_bonus2.png");
        loadingImage = loadImage("/loading.png");
        // Create player for intro music ----------------------------------------------    
        try {
            // A failure here is only printed, leaving introPlayer null or not ready; every later
            // use of it sits inside a catch-all, so the game then runs without intro music.
            sndStream = this.getClass().getResourceAsStream("/intro.mid");
            introPlayer = Manager.createPlayer(sndStream, "audio/midi");
            introPlayer.prefetch();
            introPlayer.realize();
        } catch (IOException e){
            e.printStackTrace();
        } catch (MediaException e){
            e.printStackTrace();
        } 
        
        // Must run after topNames and topScores are allocated above, since it writes into them;
        // shuffleBoard deals the first board, and starting a game from the menu deals again.
        loadTopScores();
        shuffleBoard();
    }

    //#region static void startScoreForm(XMAS_N40_128_160 owner, boolean bQuit)


    static void startScoreForm(XMAS_N40_128_160 owner, boolean bQuit) {
        // Gives the inner canvases one static entry point for showing the score form; bQuit goes
        // through to ScoreForm unchanged.
        owner.openScoreForm(bQuit);
    }

    //#endregion

    //#region public void startApp()

    public void startApp() {

        // Only the first start resets the screens; a resume after pauseApp goes on where it was.
        if (display == null) {
            // A first start shows the loading bar (screenState -1) with animFrame at 0 so the bar
            // grows from empty; activeCanvas -1 makes the run loop repaint the menu canvas, and
            // gamePhase -1 puts the game in its intro phase.
            animFrame = 0;
            screenState = -1;
    
            activeCanvas = -1;
            gamePhase = -1;
        
            // Get current display
            display = Display.getDisplay(this);

        // Shows the menu canvas, which the run loop repaints from here on because activeCanvas is
        // -1.
        display.setCurrent(menuCanvas);

        }
    }

    //#endregion

    //#region public void pauseApp() {


    public void pauseApp() {
    }

    //#endregion

    //#region public void destroyApp(boolean unconditional)


    public void destroyApp(boolean unconditional) {
        // Closes both players in turn; an exception, such as from a player that was never created,
        // ends the block silently so that shutdown goes on to notifyDestroyed.
        try {
            introPlayer.close();
            bonusPlayer.close();
        } catch (Exception e) {
        }
    }

    //#endregion

    //#region public final void exitGame()


    public final void exitGame() {
        // Clearing the thread reference makes the run loop stop after its current sleep.
        gameThread = null;
        
        // Destroy app
        destroyApp(true);
        notifyDestroyed();
    }

    //#endregion
    private void openScoreForm(boolean bQuit) {
        // The form receives the quit flag and the chances left in the current game, and replaces
        // the current canvas on the display.
        ScoreForm form = new ScoreForm(bQuit, gameCanvas.chances, this);
        display.setCurrent(form);
    }
    
    //#region private void loadTopScores()
    
    
    private void loadTopScores() {
        // Load saved scores
        ScoreForm.load();
        
        // No saved string, or an empty one, leaves all five entries as null names and zero scores.
        if (ScoreForm.savedScores == null || ScoreForm.savedScores.equals("")) {
            return;
        }
        
        // The saved string is read as fixed-order fields, each located by the first occurrence of
        // its delimiter: name '@' score '/' name '*' score '~' name '^' score '(' name ')' score
        // '!' name '#' score '%', then three settings ended by '&', '$' and '+'. For example
        // "AL@50/BO*40~..." gives topNames[0] "AL", topScores[0] 50, topNames[1] "BO" and
        // topScores[1] 40.
        try {
            topNames[0] = ScoreForm.savedScores.substring(0, ScoreForm.savedScores.indexOf('@'));
            topScores[0] = Integer.parseInt(ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('@') + 1, ScoreForm.savedScores.indexOf('/')));
        
            topNames[1] = ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('/') + 1, ScoreForm.savedScores.indexOf('*'));
            topScores[1] = Integer.parseInt(ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('*') + 1, ScoreForm.savedScores.indexOf('~')));
        
            topNames[2] = ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('~') + 1, ScoreForm.savedScores.indexOf('^'));
            topScores[2] = Integer.parseInt(ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('^') + 1, ScoreForm.savedScores.indexOf('(')));
        
            topNames[3] = ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('(') + 1,ScoreForm.savedScores.indexOf(')'));
            topScores[3] = Integer.parseInt(ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf(')') + 1, ScoreForm.savedScores.indexOf('!')));
        
            topNames[4] = ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('!') + 1, ScoreForm.savedScores.indexOf('#'));
            topScores[4] = Integer.parseInt(ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('#') + 1, ScoreForm.savedScores.indexOf('%')));

            savedSettingA = ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('%') + 1, ScoreForm.savedScores.indexOf('&'));
            savedSettingB = ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('&') + 1, ScoreForm.savedScores.indexOf('$'));
            savedSettingC = ScoreForm.savedScores.substring(ScoreForm.savedScores.indexOf('$') + 1, ScoreForm.savedScores.indexOf('+'));
        
        } catch (Exception e) {
            // A missing delimiter or a non-numeric score throws; entries parsed before the failure
            // keep their values and the rest stay null or zero.
            System.out.println(e);
            System.out.println("xxxxxxxxxxxx");
        }
    }
    
    //#endregion
    
    //#region public final void drawLoading(Graphics g)
    
    
    public final void drawLoading(Graphics g) {
        // Paints a white strip over the bottom 20 rows (y 188 to 207 of 208) and centres LOADING
        // at x 88, half of screenWidth; the rest of the screen keeps its last frame.
        g.setColor(0xffffff);
        g.fillRect(0, 188, screenWidth, 20);
        textRenderer.setFont(menuFont1, 1);
        textRenderer.drawString(g, "LOADING", screenWidth / 2, 200);
    }

    //#endregion

    //#region final void drawTextList(Graphics g, String [] textList, int topLine)
    
    
    final void drawTextList(Graphics g, String [] textList, int topLine) {
        int i;
        for (i = 0; i < 5; i++) {
            if (i + topLine >= 0 && i + topLine < textList.length) {
                textRenderer.setFont(helpFont2, 2);
                textRenderer.drawString(g, textList[i + topLine], 64, 76 + 9 * i);
            }
        }
        
        // Lists shorter than five lines fit entirely and get no arrows.
        if (textList.length < 5) { 
            return; 
        }
        
        // Draw arrows if necessary
        if (topLine == 0 && textList.length > 5) {
            // The arrows follow the scroll range keyPressed allows, 0 to length - 3: the top
            // position shows only the down arrow, the last only the up arrow, and positions
            // between show both.
            g.drawImage(arrowDown, 62, 135, Graphics.TOP | Graphics.LEFT);
        }
        else if (topLine == textList.length - 3) {
            g.drawImage(arrowUp, 62, 128, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(arrowUp, 62, 128, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowDown, 62, 135, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    //#endregion
    
    //#region public void run()

    public void run() {
        // The loop ends once exitGame clears gameThread.
        while (gameThread != null) {
            // activeCanvas -1, 0 and 1 repaint the menu canvas and 2 the game canvas; each repaint
            // runs one frame of the current screen's animation, so animation speed is tied to the
            // 80 ms sleep, about 12 frames a second.
            switch (activeCanvas) {
                case -1: 
                case 0: 
                case 1: 
                {
                    menuCanvas.repaint();
                    break;
                }
                case 2: 
                {
                    gameCanvas.repaint();
                    // Rendering for game
                    break;
                }
            }   
            try {
                Thread.sleep(80);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }

    //#endregion

    //#region public final void shuffleBoard()

    public final void shuffleBoard() {
        // Gives every cell a random level from 0 to 4; the value modulo 13 weights the draw so
        // levels 0, 1 and 2 each take 3 of the 13 outcomes and levels 3 and 4 take 2 each. Level 0
        // is an empty cell that already counts as cleared.
        for (int i = 0; i < 6; i++) {
            for(int j = 0; j < 6; j++) {
                switch (Math.abs(random.nextInt()) %13) {
                    case 0: case 1: case 2: board[i][j] = 0; break;
                    case 3: case 4: case 5: board[i][j] = 1; break;
                    case 6: case 7: case 8: board[i][j] = 2; break;
                    case 9: case 10: board[i][j] = 3; break;
                    case 11: case 12: board[i][j] = 4; break;                    
                }
            } 
        }
    }
    
    //#endregion
    
    //#region static Image loadImage(String pImage)
    
    
    static Image loadImage(String pImage) {
        // Returns null instead of throwing when the resource is missing or cannot be decoded,
        // after printing the path and requesting a garbage collection. The lazily loading draw
        // helpers below check for null before drawing.
        Image retImage = null;
        try {
            retImage = Image.createImage(pImage);
        }
        catch (Exception e) {
            System.gc();
            System.out.println(pImage);
        }        
        return retImage;
    }
    
    //#endregion
    
    //#region Helper Functions
    
    //#region final void drawMenuBackground(Graphics g)
    
    
    final void drawMenuBackground(Graphics g) {
        // The three full-screen backgrounds and the loading image are not kept together: loading
        // one drops the references to the others so they can be collected, and a later screen
        // switch reloads the one it needs from the JAR.
        if (menuBackground == null) {
            gameBackground = introBackground = loadingImage = null;
            menuBackground = loadImage("/menubg.png");
        }
        if (menuBackground != null) {
            g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    //#endregion
    
    //#region final void drawGameBackground(Graphics g)
    
    
    final void drawGameBackground(Graphics g) {   
        // Clears to white first, so any area the background image leaves uncovered does not show
        // the previous frame.
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        // Same one-background-at-a-time rule; the game canvas calls this every frame, but the
        // image is loaded only after another background dropped it.
        if (gameBackground == null) {
            menuBackground = introBackground = loadingImage = null;
            gameBackground = loadImage("/bg.png");
        }
        if (gameBackground != null) {
            g.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    
    //#endregion
    
    //#region final void drawIntroBackground(Graphics g)
    Image introBackground, titleImage, loseImage, menuBackground, gameBackground;
    final void drawIntroBackground(Graphics g) {
        // Loaded when the intro screen first paints, which also drops loadingImage once the
        // loading bar has finished.
        if (introBackground == null) {
            menuBackground = gameBackground = loadingImage = null;
            introBackground = loadImage("/intro_bg.png");
        }
        if (introBackground != null)
        {
            g.drawImage(introBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    //#endregion
    
    //#region final void drawTitle(Graphics g)
    
    
    final void drawTitle(Graphics g) {
        // The title and the game-over picture are not kept together either: showing the title
        // drops loseImage.
        if (titleImage == null) {
            loseImage = null;
            titleImage = loadImage("/menu_title.png");
        }
        if (titleImage != null)
        {
            // Anchored by its horizontal centre at x 64, the middle of the 128-pixel layout.
            g.drawImage(titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    //#endregion
    
    //#region final void drawGameOver(Graphics g)
    
    
    final void drawGameOver(Graphics g) {
        // Drawn over whatever the game canvas showed last, because the game-over phase does not
        // clear the screen first.
        if (loseImage == null) {
            loseImage = loadImage("/gameover_LOSE.png");
        }
        if (loseImage != null) {
            g.drawImage(loseImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    
    //#endregion
    
    //#region final void drawManImage(Graphics g, int x, int y, int anchor)
    
    
    final void drawManImage(Graphics g, int x, int y, int anchor) {
        // Loaded once on first use and then kept; none of the eviction steps clears it.
        if (manImage == null) {
            manImage = loadImage("/man.png");
        }
        if (manImage != null) {
            g.drawImage(manImage, x, y, anchor);
        }
    }
    
    //#endregion
    
    //#region final void drawHeader(Graphics g)
    
    
    final void drawHeader(Graphics g) {
        // Every menu-style screen starts from this black fill, background and title, and draws its
        // text on top afterwards.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        drawMenuBackground(g);
        drawTitle(g);
    }
    
    //#endregion
    
    //#region final void drawTopTen(Graphics g, String [][] topTen, int startTopTen)
    
    
    final void drawTopTen(Graphics g, String [][] topTen, int startTopTen)  {
        
        drawHeader(g);
        
        textRenderer.setFont(helpFont1, 2);
        textRenderer.drawString(g, "TOP 10", 64, 60);
        textRenderer.drawString(g, "Name", 34, 70);
        textRenderer.drawString(g, "Score", 94, 70);
        
        textRenderer.setFont(helpFont2, 2);
        
        // Up to six rows from startTopTen, 12 pixels apart from y 80; once row 10 is reached,
        // setting i to 999 ends the loop, so nothing past the tenth row of topTen is read.
        for (int i = 0; i < 6; i++) {
            if (i + startTopTen < 10) {
        
                textRenderer.drawString(g, topTen[startTopTen + i][0], 34, 80 + 12 * i);
                textRenderer.drawString(g, topTen[startTopTen + i][1], 94, 80 + 12 * i);
            
            }   
            else {
                i = 999;
            }
        }
        // At startTopTen 0 or below only the down arrow shows, from 1 to 4 both, and from 5 on,
        // where rows 5 to 9 fill the view, only the up arrow.
        if (startTopTen <= 0) 
            g.drawImage(arrowDown, 61, 151, Graphics.TOP | Graphics.LEFT);
         
        else
        {
            if (startTopTen < 5) 
                g.drawImage(arrowDown, 61, 151, Graphics.TOP | Graphics.LEFT);    

            g.drawImage(arrowUp, 61, 144, Graphics.TOP | Graphics.LEFT);        
        }
    }
    
    //#endregion
    
    //#endregion
    
    //#region MenuCanvas Class
    
    
    public class MenuCanvas extends FullCanvas {
        
        /**
         * The third entry names the action the Sound item will perform and is rewritten when sound
         * is toggled, so this array holds state and is not a constant.
         */
        String[] menuItems = {"Start Game", "Instructions", "Sound Off", "Top Score", "Global Scorecard", "About Pufferworks", "Exit"};
        /**
         * activateSelection acts on these by index 0 to 4, so reordering the labels also needs
         * that switch changed.
         */
        String[] quitItems = {"Save Score & Quit", "Continue", "New Game", "Main Menu", "Exit"};
        
        //#region public final void paint(Graphics g)
        
        
        public final void paint(Graphics g) {
            
            // Figure out what to draw based on screenState
            switch (screenState) {
                // Loading bar
                case -1:
                {            
                    // Each frame widens the red fill by 4 pixels inside the 101-pixel frame;
                    // animFrame passes 100 on the 26th frame (0, 4, ..., 104), about two seconds
                    // at the 80 ms tick, and the intro screen follows.
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(loadingImage, 64, 60 , Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0);
                    g.drawRect(14, 120, 101, 5);
                    g.setColor(0xff0000);
                    g.fillRect(15, 121, animFrame, 4);
                    animFrame += 4;
                    if (animFrame > 100) {
                        activeCanvas = 0;
                        screenState = 0;
                        animFrame = 0;
                    }
                    break;
                }
                //Draw intro screen            
                case 0: 
                {
                    // Music starts on the first intro frame only, and only with sound on; clearing
                    // introStarted keeps later repaints from starting it again.
                    if (soundOn == SOUND && introStarted == 1) {
                        introStarted = 0;
                        // Start intro music -----------------------------------------------
                        try {
                            introPlayer.start();  
                        } catch (Exception e) {
                        }
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    
                    
                    drawIntroBackground(g);
                    break;
                }
                // Draw title screen
                case 1:
                {
                    drawHeader(g);
                    drawMenuItems(g, menuItems, menuSelection);
                    break;
                }
                

                case 11: // INSTRUCTIONS                        
                    drawHeader(g);

                   
                    textRenderer.setFont(menuFont1, 1);
                    textRenderer.drawString(g, "Instructions", 64, 64);        
                    drawTextList(g, helpLines, textScroll);
                    break;
                case 100: // SAVE SCORE
                    // Clear the background to white
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The prompt text is rebuilt every frame so that helpLines, which the scroll
                    // keys read, matches this screen whichever screen set it last.
                    helpLines = new String [] {"Submit your score", "to compete with", "gamers all round", "the globe. (This", "feature will", "depend on carrier", "networks and", "handest", "compatibility. )"};

                
                    drawHeader(g);
                    drawTextList(g, helpLines, textScroll);
                    textRenderer.setFont(helpFont1, 2);

                  
                    // The labels name the keys keyPressed handles here: # opens the score form
                    // with bQuit false, * or select with bQuit true.
                    textRenderer.drawString(g, "No(#)", 98, 145);        
                    textRenderer.drawString(g, "Yes(*)", 30, 145);
                    break;
                case 13: // VIEW SCORE
                    drawHeader(g);
                    textRenderer.setFont(helpFont1, 2);

                    // Names and scores form two columns with rows 9 pixels apart from y 88; each
                    // score becomes text by concatenation with an empty string.
                    int startY = 88;
                    int offSet = 9;
                    for (int i = 0; i < 5; i++)
                        textRenderer.drawString(g, topScores[i] + "", 94, startY + offSet * i);        
                    for (int i = 0; i < 5; i++)
                        textRenderer.drawString(g, topNames[i],38, startY + offSet * i);
                    textRenderer.setFont(menuFont2, 1);
                    textRenderer.drawString(g, "Name", 31, 78);        
                    textRenderer.drawString(g, "Score", 95, 78);
                    textRenderer.setFont(menuFont1, 1);

                    textRenderer.drawString(g, "TOP 5", 64, 68);
                    break;

                case 14: // GLOBAL SCORECARD
                    drawHeader(g);
                    textRenderer.setFont(menuFont1, 1);
                    textRenderer.drawString(g, "Global Scorecard", 64, 64);
                    // Rebuilt every frame for the same reason as on the save prompt.
                    helpLines = new String[] {"Retrieval of", "Global Scorecard", "will depend on", "carrier networks", "and handset", "compatibility"};
                    drawTextList(g, helpLines, textScroll);

                    textRenderer.setFont(helpFont1, 2);        
                    // # returns to the main menu; select shows the global score form and schedules
                    // its fetch.
                    textRenderer.drawString(g, "Back(#)", 103, 145);
                    textRenderer.drawString(g, "Continue(*)", 35, 145);
                    break;


                case 15: // ABOUT
                    drawHeader(g);
                    textRenderer.setFont(menuFont1, 1);
                    textRenderer.drawString(g, "About Pufferworks", 64, 64);
                    helpLines = new String[] {"Did you know that", "Fugu is a fatal", "delicacy? Now", "experience the", "same heart", "pounding but yet", "deliciously", "prepared menu", "of games @", "www.pufferworks.example.", "What r u waiting", "for? Get Hooked!"};
                    drawTextList(g, helpLines, textScroll);
                    break;


                // Hand-over to the game: after drawing LOADING it creates the bonus player on the
                // first visit only, unpauses, and sets activeCanvas to 2 so the run loop repaints
                // the game canvas from now on. screenState goes to 0 because during play it serves
                // as the burst counter.
                case 888:
                    
                    drawLoading(g);
                    
                    try {
                        // A failure to create the bonus player is ignored; hitTile checks for null
                        // before starting it.
                        if (bonusPlayer == null) {  
                            InputStream sndStream = this.getClass().getResourceAsStream("/bonus.mid");
                            bonusPlayer = Manager.createPlayer(sndStream, "audio/midi");
                            bonusPlayer.prefetch();
                            bonusPlayer.realize();
                        }
                    } catch (Exception e){}                        

                    paused = false;
                    activeCanvas = 2;
                    menuSelection = 0;
                    System.out.println("menu to game" + bonusStarted);

                    screenState = 0;
                    display.setCurrent(gameCanvas);
                    break;
                case 99:
                    drawHeader(g);
                    drawMenuItems(g, quitItems, menuSelection);
                    break;

                // Shown for a single frame when the game hands back to the menu: LOADING is drawn,
                // and the next repaint shows the quit menu.
                case 999:
                    drawLoading(g);
                    screenState = 99;
                    break;
            }                
        }
        
        //#endregion
        
        //#region public final void keyPressed(int keyCode)
        
        
        public final void keyPressed(int keyCode) {
            // Take action based on key pressed
            switch (keyCode) {
                // Down moves the highlight with wrap-around, for example from Exit (6) back to
                // Start Game (0), or scrolls a text screen by one line.
                case -2: // DOWN
                case '8':
                    switch (screenState) {
                        case 1: // menuScreen
                            menuSelection = menuSelection >= menuItems.length - 1 ? 0 : menuSelection + 1;
                        break;
                        case 11: // instructions
                        case 15: // about
                        case 14:
                        case 100:
                            // Scrolling stops at helpLines.length - 3, so the last three lines end
                            // at the top of the five-row view; for the 12-line about text the last
                            // position is 9.
                            if (textScroll < helpLines.length - 3) {
                                textScroll++;
                            }
                            break;
                        case 99: // quitscreen
                            menuSelection = menuSelection >= quitItems.length - 1 ? 0 : menuSelection + 1;
                            break;
                    }
                    break;
                case -1: // UP
                case '2':
                    switch (screenState) {
                        case 1: // menuScreen
                            // At 0 the highlight wraps to the last item: 0 + 7 - 1 gives 6 on the
                            // main menu, and the quit menu gives 0 + 5 - 1 = 4 the same way.
                            menuSelection = menuSelection <= 0 ? menuSelection + menuItems.length - 1 : menuSelection - 1;
                            break;                        
                        case 11: // instructions
                        case 15: // about
                        case 14:
                        case 100:
                            if (textScroll > 0) {
                                textScroll--;
                            }
                            break;
                        case 99: // quitscreen
                            menuSelection = menuSelection <= 0 ? menuSelection + quitItems.length - 1 : menuSelection - 1;
                            break;
                } break;
                case -7:
                case '#': // SENDKEY
                    // # works as the back key: on the save prompt it opens the score form without
                    // quitting, and on every other menu screen, including the quit menu, it jumps
                    // straight to the main menu.
                    if (screenState == 100) { 
                        startScoreForm(XMAS_N40_128_160.this, false);
                    }
                    else {
                        screenState = 1;
                    }
                    break;
                case -6: // select
                case '*':
                case -5: // enter
                case '5':
                    activateSelection();
                    break;
                
            }
            // Repaints at once so the key's effect shows without waiting for the run loop's next
            // tick.
            repaint();
        }
        
        //#endregion
        
        //#region private void activateSelection()
        
        
        private void activateSelection() {
            // Text screens return to the main menu; the quit menu and the main menu act on
            // menuSelection.
            switch (screenState) {
                case 13: // Top Score
                case 11: // instructions
                case 15: // about
                    screenState = 1;
                    break;
                case 0: // splashscreen
                    {
                        // animFrame returns to 0 here; the game's intro phase reads it as the
                        // character's slide offset when a game starts next.
                        animFrame = 0;
                        screenState = 1;
                        break;
                    }
                case 14:
                    System.out.println("asdasdasd");
                    display.setCurrent(globalScoreForm);
                    // The fetch runs once the form is shown, so that showing the form cannot
                    // replace the error alert that the fetch may show.
                    display.callSerially(new Runnable() {
                        public void run() {
                            globalScoreForm.fetchScores();
                        }
                    });
                    break;
                case 100: // Save score
                    startScoreForm(XMAS_N40_128_160.this, true);
                    break;
                case 99: // Quit screen        
                    switch (menuSelection){                             
                        case 0: // Save     
                            // Save shows the save prompt, whose keys then open the score form.
                            screenState = 100;                          
                            break;
                        case 1: // Continue
                            // Continue keeps board, chances and level and resumes directly in the
                            // play phase through the 888 hand-over, skipping the intro.
                            menuSelection = 0;
                            gamePhase = 0;
                            screenState = 888;                    
                            break;
                        case 2: // New Game
                            {
                                // New Game clears all 36 highlight timers and sparkle slots so
                                // nothing from the old board keeps animating, deals a new board
                                // and restarts with 15 chances. level must be 1 before
                                // prepareIntro runs, since prepareIntro picks the tile set and
                                // intro text by level; gamePhase -1 replays the intro.
                                for (int i = 0; i < 36; i++) {
                                    tileTimers[i] = 0;
                                    gameCanvas.pieces[i] = null;
                                }
                                shuffleBoard();
                                gameCanvas.scrollIndex = 0;
                                gamePhase = -1;                            
                                gameCanvas.level = 1;
                                gameCanvas.prepareIntro();
                                gameCanvas.chances = 15;
                                comboTimer = 0;
                                screenState = 888;                                
                                break;
                            }
                        case 3: // Main Menu                        
                            {
                                menuSelection = 0;
                                screenState = 1;
                                break;
                            }
                        case 4: // Exit
                            exitGame();
                            break;
                    }
                    break;
                case 1: // Main Menu  

                
                    textScroll = 0;        
                
                    switch(menuSelection) {
                        case 0: // Start Game                                
                            try {
                                // Start Game makes the same reset as New Game, and also stops the
                                // intro music and clears bonusStarted.
                                introPlayer.stop();   
                            } catch (Exception e) {
                            }
                            for (int i = 0; i < 36; i++) {
                                tileTimers[i] = 0;
                                gameCanvas.pieces[i] = null;                                
                            }
                            comboTimer = 0;
                            gameCanvas.scrollIndex = 0;
                            gameCanvas.level = 1;
                            gameCanvas.prepareIntro();
                            gameCanvas.chances = 15;
                            gamePhase = -1;
                            shuffleBoard();
                            bonusStarted = false;
                            screenState = 888;                            
                            break;
                        case 1: // Instructions
                            screenState = 11;
                            // The instruction text is set here rather than in paint, so scrolling
                            // reads the right list length from the first key press.
                            helpLines = new String[] {"You start with 15", "chances to pick", "your gifts. Fill", "those gift boxes", "with holiday", "cheer till they", "burst with", "goodies. Create", "combos to earn", "more chances.", "Get 5 bonus", "chances for each", "level cleared.", "How many levels", "can you clear?"};
                            break;
                        case 2:{ // Sound  
                                  // Check if we should turn off the sound
                            if (soundOn == SOUND) {                                       
                                // Turning sound off stops and closes the intro player, and the
                                // label switches to the opposite action.
                                menuItems[2] = "Sound On";                                        
                                soundOn = 0;
                                try {
                                    introPlayer.stop();
                                    introPlayer.close();
                                } catch (Exception e) {
                                }
                            }
                            else if (soundOn == 0) {
                                // We should turn on the sound                                
                                menuItems[2] = "Sound Off";
                                soundOn = SOUND;          
                                try {
                                    // Turning sound back on builds a new intro player, since the
                                    // old one was closed.
                                    InputStream sndStream = this.getClass().getResourceAsStream("/intro.mid");
                                    introPlayer = Manager.createPlayer(sndStream, "audio/midi");
                                    introPlayer.prefetch();
                                    introPlayer.realize();
                                    introPlayer.start();
                                } catch (Exception e) {
                                }                                        
                            }
                            break;
                        }
                        case 3: // Top Score
                            screenState = 13;
                            break;

                        case 4: // Global Scorecard
                            screenState = 14;
                            break;

                        case 5: // About
                            screenState = 15;
                            break;
                        case 6: // Quit 
                            exitGame();

                            break;
                    }                            
                    break;
            }
        }
        
        //#endregion
        
        //#region private void drawMenuItems(Graphics g, String [] menuText, int selectedItem)
        
        
        private void drawMenuItems(Graphics g, String [] menuText, int selectedItem) {
            
            // The selected row uses menuFont1 and the others menuFont2. Main-menu rows sit 10
            // pixels apart from y 64; on the quit menu item 0 is drawn as two lines at y 63 and 70
            // and item i at 70 + 10 * i, so Continue lands at y 80, below the split first item.
            for (int i = 0; i < menuText.length; i++) {
                if (i == selectedItem) {
                    textRenderer.setFont(menuFont1, 1);
                }
                else {
                    textRenderer.setFont(menuFont2, 1);
                }

                
                
                if (screenState == 1) {
                    textRenderer.drawString(g, menuText[i], 64, 64 + i * 10); 
                }
                else {
                    if(i == 0) {
                        textRenderer.drawString(g,"save score", 64, 63);                        
                        textRenderer.drawString(g, "and quit", 64, 70);                        
                    }
                    else {
                        textRenderer.drawString(g, menuText[i], 64, 70 + i * 10);                        
                    }                    
                }

            }   

        }
        
        //#endregion
        
    }
    
    //#endregion
    Image [] fireFrames;
    /**
     * Toggled by # during play; while true the game paints only the PAUSED bar and ignores taps
     * and cursor keys. The 888 hand-over clears it.
     */
    boolean paused;
    
    
    /**
     * Before each drawString, setFont is given one of the four text images loaded in the
     * constructor and a number.
     */
    TextRenderer textRenderer;

    {
        // An instance initializer runs with the field initializers in textual order, before the
        // constructor body, so textRenderer exists before either canvas can paint.
        paused = false;
        textRenderer = new TextRenderer();
    }
    
    /**
     * Selects what the run loop repaints: -1, 0 and 1 the menu canvas, 2 the game canvas.
     */
    int activeCanvas;
    /**
     * The loading bar width, the character's slide positions and the intro text scroll all read
     * and advance this counter, so an animation begins from whatever value the previous user left
     * unless a transition sets it, as the end of the loading bar, leaving the intro and skipping
     * the game intro do.
     */
    int animFrame;
    /**
     * Frames left for the combo banner; hitTile sets 10 and drawComboBonus counts down once per
     * game frame.
     */
    int comboTimer;
    //#region GameCanvas Class
    
    
    public class GameCanvas extends FullCanvas {
        
        //#region private class Piece
        
        
        private class Piece {            
            /**
             * x and y are in board units of 28 per cell, so 168 units cover six cells; kind is the
             * flight direction (0 left, 1 up, 2 right, 3 down) and also indexes fireFrames.
             */
            int x, y, kind;
        }
        
        //#endregion
        
        
        //#region Variable Declarations
        
        
        int cursorX, cursorY;
        /**
         * chances are the taps left: each tap costs one, a four-burst combo adds one and a cleared
         * level adds ten. level is shown as two digits and picks the tile set.
         */
        int chances, level;
        
        /**
         * Sparkle slots, where a null entry is free; spawnSparkles fills only the first 32.
         */
        Piece[] pieces;
        
        
        {
            // This instance block runs during GameCanvas construction. It resets fields of the
            // enclosing MIDlet, such as gamePhase and tileTimers, which must already exist. That
            // holds because the field initializers run before the constructor body.
            level = 1;
            for (int i = 0; i < 36; i++) {
                tileTimers[i] = 0;                
            }
            chances = 15;
            cursorX = 0;
            cursorY = 0;
            pieces = new Piece[36];
            gamePhase = -1;
            animFrame = 0;
        }
        
        //#endregion
        
        //#region public final void paint(Graphics g)
        
        
        public final void paint(Graphics g) {
            // gamePhase -1 is the intro text, 0 play, 1 level cleared, 2 game over, 3 draws
            // nothing and 4 a Yes/No prompt over the game background.
            switch (gamePhase)
            {
                case -1: { 
                    drawGameBackground(g);
                    // Chances appear as two digit images, tens then units: 15 draws digits 1 and 5
                    // at x 58 and 68.
                    g.drawImage(digitImages[chances / 10], 58, 143, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(digitImages[chances % 10], 68, 143, Graphics.LEFT | Graphics.TOP);
                    // The character slides left 5 pixels a frame, from x 128 at animFrame 0 to 88
                    // at animFrame 40; at 45 animFrame jumps to 54 so that (animFrame - 54) % 12
                    // is 0 on the first scroll frame and drawScroll loads its first line at once.
                    if (animFrame  < 45) {
                        drawManImage(g, 128 - animFrame, 160, Graphics.LEFT | Graphics.BOTTOM);
                        animFrame += 5;
                        if (animFrame >= 45) {
                            animFrame = 54;
                        }
                    }
                    else {
                        // After the slide the character stays at x 83 while animFrame grows by one
                        // per frame and drives the text scroll; select skips the rest of the
                        // intro.
                        drawScroll(g, helpLines);
                        drawManImage(g, 83, 160, Graphics.LEFT | Graphics.BOTTOM);
                        animFrame++;
                    }
                }
                break;
                case 0: // Game on
                    // While paused only the white bar and PAUSED are painted over the previous
                    // frame; board timers and sparkles do not advance, since they only move while
                    // being drawn.
                    if (paused) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 60, 128, 16);                        
                        textRenderer.setFont(menuFont1, 1);
                        textRenderer.drawString(g, "PAUSED", 64,60);
                    }
                    else {
                        drawGameBackground(g);
                        g.setColor(168 , 104, 43);

                        textRenderer.setFont(menuFont2, 1);
                        
                        // Level digits, so level 7 draws 0 and 7.
                        g.drawImage(digitImages[level / 10], 96, 143, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(digitImages[level % 10], 106, 143, Graphics.LEFT | Graphics.TOP);
                        
                        // drawBoard both draws and ages the tile timers, and reports whether any
                        // non-empty cell remains.
                        tilesLeft = drawBoard(g);
                        
                        // After the intro is skipped animFrame is 70, and the character slides out
                        // to the right: (176 - animFrame) * 128 / 176 gives x 77, 88, 98, 109 and
                        // 120 as animFrame falls through 70, 55, 40, 25 and 10, then it stops at
                        // -5.
                        if (animFrame > 0) {
                            drawManImage(g, (screenWidth - animFrame) * 128/176, 0, Graphics.TOP | Graphics.LEFT);                    
                            animFrame -= 15;
                        }
                        
                        
                        // The cursor highlight sits on the cell grid at x 19 * cursorX + 14 and y
                        // 20 * cursorY + 15, one pixel left of the tile centres drawTile uses.
                        g.drawImage(focusPane, cursorX * 19 + 14, cursorY * 20 + 15, Graphics.HCENTER | Graphics.VCENTER);
    
                        g.drawImage(digitImages[chances / 10], 58, 143, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(digitImages[chances % 10], 68, 143, Graphics.LEFT | Graphics.TOP);
    
                        // hasActiveGifts is true while any sparkle was in flight at the start of
                        // this frame; it blocks taps and holds off the end checks below until
                        // chain reactions settle.
                        hasActiveGifts = drawSparkles(g);
                        drawComboBonus(g);
                        
                        // Running out of chances with nothing in flight ends the game. The cleared
                        // check runs second, so a board emptied by the last tap still counts as a
                        // cleared level.
                        if (!hasActiveGifts && chances <= 0) {
                            gamePhase = 2;
                        }
                        
                        if (!tilesLeft && !hasActiveGifts) {
                            gamePhase = 1;
                        }
                    }
                    break;
                case 1:
                    drawLevelCleared(g);
                    break;                
                case 2:
                    drawGameOver(g);
                    break;
                case 3:
                    break;
                case 4:
                    // Yes sits at x 25 and No at screenWidth - 25, both at y 190 on the 208-high
                    // screen.
                    drawGameBackground(g);   
                    textRenderer.setFont(helpFont1, 2);
                    
                    textRenderer.drawString(g, "Yes(*)", 25, 190);
                    textRenderer.drawString(g, "No(#)", screenWidth - 25, 190);
                    break;                
            }
        }
        
        //#endregion
        
        //#region private void drawTile(Graphics g, int tile, int x, int y)

        private void drawTile(Graphics g, int tile, int x, int y) {
            // Cell levels map onto six images: the plain looks of levels 1 to 4 use indices 0 to 3
            // and the highlights of levels 2 and 3 use 4 and 5, while level 4's highlight index 6
            // is clamped to 5 and shares level 3's image.
            if (tile >= 6)
                tile = 5;
            // Centre of column x, row y is at (19 * x + 15, 20 * y + 15); column 2, row 1 lands at
            // (53, 35).
            g.drawImage(tileImages[tile], x * 19 + 15, y * 20 + 15, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        //#endregion
        
        //#region private boolean drawBoard(Graphics g)
        
        
        private boolean drawBoard(Graphics g) {
            // board is row-major, board[row][column], and tileTimers uses row * 6 + column, while
            // drawTile takes the column first and the row second.
            boolean tilesLeft = false;
            for (int i = 0; i < 6; i++) {
                for(int j = 0; j < 6; j++) {
                    // Any non-empty cell counts as a tile left. So gamePhase only
                    // becomes 1 when every cell is 0.
                    if (board[i][j] != 0)
                    {
                        // Level 1 never shows a highlight, and its timer is cleared every frame.
                        if (board[i][j] == 1) {
                            tileTimers[i * 6 + j] = 0;
                            drawTile(g, 0, j, i);
                        }
                        else {
                            // A hit sets the timer to 20: values 20 to 16 show the highlight
                            // image, 15 to 10 the plain one while still counting down, and at 9
                            // the timer is reset straight to 0.
                            if (tileTimers[i * 6 + j] > 15) 
                                drawTile(g, board[i][j] - 1 + 3, j, i);
                            else                             
                            {
                                drawTile(g, board[i][j] - 1, j, i);
                                if (tileTimers[i * 6 + j] < 10)
                                    tileTimers[i * 6 + j] = 0;
                            }
                            if (tileTimers[i * 6 + j] != 0) 
                                tileTimers[i * 6 + j]--;
                        }
                        
                        tilesLeft = true;
                    }
                    // A negative timer marks a burst cell (hitTile sets -1) and plays smoke: -1
                    // and -2 give frame 0, -3 to -5 give frame 1 as the value divided by 3, and
                    // past -5 the timer returns to 0, so the smoke lasts five frames.
                    if (tileTimers[i * 6 + j] < 0) {
                        drawSmoke(g, -tileTimers[i * 6 + j] / 3, i, j);
                        tileTimers[i * 6 + j]--;
                        if (tileTimers[i * 6 + j] < -5) {
                            tileTimers[i * 6 + j] = 0;
                        }
                    }
                }
            }
            return tilesLeft;
        }
        
        //#endregion
        
        //#region private void drawSmoke(Graphics g, int frame, int row, int col)
        
        
        private void drawSmoke(Graphics g, int frame, int row, int col) {
            // Smoke uses its own spacing, 20 per column and 18 per row from (14, 10); any frame
            // other than 0 or 1 draws nothing.
            if (frame == 1) {
                g.drawImage(burstImages[1], col * 20 + 14, row * 18 + 10, Graphics.HCENTER | Graphics.VCENTER);
            }
            else if (frame == 0) {
                g.drawImage(burstImages[0], col * 20 + 14, row * 18 + 10, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        
        //#endregion
        
        //#region private boolean drawSparkles(Graphics g)
        
        
        private boolean drawSparkles(Graphics g) {
            // Draws, moves and collides every sparkle once per frame; the result says whether any
            // sparkle existed when the frame began, even if all of them ended during it.
            boolean retState = false;
            for(int i = 0; i < 36; i++) {        
                if (pieces[i] != null) {
                    retState = true;
                    // Draw the sparkle
                    g.drawImage(fireFrames[pieces[i].kind], pieces[i].x * 117/176 + 15, pieces[i].y * 120/176 + 15, Graphics.HCENTER | Graphics.VCENTER);
                                    
                    // Move the sparkle
                    switch (pieces[i].kind) {
                        // Each step moves 5 board units; a sparkle that passes its edge limit is
                        // dropped before any collision check.
                        case 0:
                            pieces[i].x -= 5;
                            if (pieces[i].x <= 3)
                                pieces[i] = null;
                            break;
                        case 1:
                            pieces[i].y -= 5;
                            if (pieces[i].y <= 3)
                                pieces[i] = null;
                            break;
                        case 2:
                            pieces[i].x += 5;
                            if (pieces[i].x >= 133)
                                pieces[i] = null;
                            break;
                        case 3:
                            pieces[i].y += 5;
                            if (pieces[i].y >= 132)
                                pieces[i] = null;
                            break;
                    }
                    
                    if (pieces[i] != null) {
                        // A sparkle that hits a non-empty cell is used up, and its hit can burst
                        // that cell and spawn new sparkles into free slots, which this same loop
                        // may reach later in the frame.
                        if (updateSparkle(i)) 
                            pieces[i] = null;
                    }
                } 
            }
            return retState;
        }
        
        //#endregion
        
        //#region private void drawComboBonus(Graphics g)
        
        
        private void drawComboBonus(Graphics g) {
            // From 10 down to 1, comboTimer % 4 is 3 only at 7 and 3, so comboBonus shows on those
            // two frames and comboBonusAlt on the other eight.
            if (comboTimer != 0) {
                if (comboTimer % 4 > 2) {
                    g.drawImage(comboBonus, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                }
                else {
                    g.drawImage(comboBonusAlt, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                }  
                comboTimer--;
            }
        }
        
        //#endregion
        
        //#region private void drawScroll(Graphics g, String [] scrollItems)
        
        
        String [] scrollLines = {"", "", ""};
        /**
         * Next helpLines index drawScroll will load; reset on a new game and on each level so the
         * intro starts from its first line.
         */
        int scrollIndex = 0;
        private void drawScroll(Graphics g, String [] scrollItems) {
            // Drawn first as the text box background, then again after the text inside two clip
            // rectangles, above y 10 and from y 39 down, to cover lines that have scrolled outside
            // the window.
            g.drawImage(textBox, -30, 0, Graphics.TOP | Graphics.LEFT);
            // Every 12 frames the three lines shift up and the next help line enters at the
            // bottom, or a blank one past the end; scrollIndex wraps at length + 3 so three blanks
            // push the last line out before the text repeats, at 6 for the three-line later-level
            // greeting.
            if ((animFrame - 54) % 12 == 0) {
                scrollLines[0] = scrollLines[1];
                scrollLines[1] = scrollLines[2];
                scrollLines[2] = scrollIndex < scrollItems.length ? scrollItems[scrollIndex] : "";
                scrollIndex++;
                if (scrollIndex == scrollItems.length  + 3 ) {
                    scrollIndex  = 0;
                }
            }
            textRenderer.setFont(helpFont2, 2);
            
            // Lines sit 12 pixels apart at y 39, 27 and 15 and rise one pixel per frame as
            // (animFrame - 54) % 12 goes from 0 to 11, one line height per shift.
            textRenderer.drawString(g, scrollLines[2], 50, 39 - ((animFrame - 54) % 12));
            textRenderer.drawString(g, scrollLines[1], 50, 27 - ((animFrame - 54) % 12));
            textRenderer.drawString(g, scrollLines[0], 50, 15 - ((animFrame - 54) % 12));                   
            g.setClip(0, 0, 128, 10);
            g.drawImage(textBox, -30, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 39, 176, 50);
            g.drawImage(textBox, -30, 0, Graphics.TOP | Graphics.LEFT);
            // Restores a clip of 128 by 160 for the character image that paint draws after this
            // call.
            g.setClip(0, 0, 128, 160);
        }
        
        //#endregion
        
        //#region private void drawLevelCleared(Graphics g)
        
        private void drawLevelCleared(Graphics g) {
            // Keys for this screen are in keyPressed: # starts the next level and * goes to the
            // quit menu.
            drawHeader(g);
            textRenderer.setFont(helpFont2, 2);
            
            textRenderer.drawString(g, "You've been good.", 64, 35);
            textRenderer.drawString(g, "Santa grants you", 64, 45);
            textRenderer.drawString(g, "another attempt", 64, 55);
            textRenderer.drawString(g, "to grab some", 64, 65);        
            textRenderer.drawString(g, "goodies", 64, 75);
            
            g.drawImage(boxImage, 12, 96, Graphics.LEFT | Graphics.TOP);
            // Remaining chances as two digits at x 90 and 100, after xImage at x 74.
            g.drawImage(digitImages[chances / 10], 90, 115, Graphics.LEFT | Graphics.TOP);
            g.drawImage(digitImages[chances % 10], 100, 115, Graphics.LEFT | Graphics.TOP);
            g.drawImage(xImage, 74, 115, Graphics.LEFT | Graphics.TOP); 
            textRenderer.setFont(helpFont1, 2);
            textRenderer.drawString(g, "Save Score", 35, 140);
            textRenderer.drawString(g, "& Quit", 35, 148);        
            textRenderer.drawString(g, "Level Up", 100, 146);
        }
        
        //#endregion
        
        //#region private boolean updateSparkle(int index)
        
        
        private boolean updateSparkle(int index) {
            // Tests the cell just ahead of the sparkle's leading edge: kinds 0 and 1 use (x - 1) /
            // 28 and y / 28, kind 2 adds 33 to x and kind 3 adds 33 to y. After the first 5-unit
            // step this is the neighbour cell: a sparkle from row 2 moving up has y 51, and 51 /
            // 28 is row 1; one from column 2 moving right has x 62, and (62 - 1 + 33) / 28 is
            // column 3.
            boolean retState = false;
            // Check if it hit something
            switch (pieces[index].kind) {
                case 0:
                case 1:
                {
                    if (board[pieces[index].y / 28][(pieces[index].x - 1) / 28] != 0) {
                        // Any non-empty cell uses up the sparkle, and its coordinates go to
                        // hitTile column first, which raises the level or bursts a level-4 cell.
                        retState = true;
                        hitTile((pieces[index].x - 1) / 28, pieces[index].y / 28);
                    }
                    break;
                }
                case 2:
                {
                    if (board[pieces[index].y / 28][(pieces[index].x - 1 + 33) / 28] != 0) {
                        retState = true;
                        hitTile((pieces[index].x - 1 + 33)/ 28, pieces[index].y / 28);
                    }
                    break;
                }
                case 3:
                {
                    if (board[(pieces[index].y + 33) / 28][(pieces[index].x - 1) / 28] != 0) {
                        retState = true;
                        hitTile((pieces[index].x - 1) / 28, (pieces[index].y + 33) / 28);
                    }
                    break;
                }
            }
            return retState;
        }
        
        //#endregion
        
        //#region public final void keyPressed(int keyCode)
        
        
        public final void keyPressed(int keyCode) {
            switch (keyCode)
            {
                // Soft key #
                case -7:
                case '#':
                    switch (gamePhase) {
                        case 0:
                            // # pauses and resumes play, starts the next level on the cleared
                            // screen, and opens the score form with bQuit false in phase 3.
                            paused = !paused;                    
                            break;
                        case 1:
                            // Tile sets cycle by level through 1 + (level / 4) % 4: folder l1 for
                            // levels 1 to 3, l2 for 4 to 7, l3 for 8 to 11, l4 for 12 to 15, and
                            // l1 again from 16.
                            level++;
                            for (int i = 0; i < 6; i++) {
                                // The old images are dropped before the new ones load so that both
                                // sets are not referenced at once.
                                tileImages[i] = null;
                            }
                            for (int i = 0; i < 6; i++) {
                                tileImages[i] = loadImage("/l" + (1 + ((level / 4) % 4 ))+ "/" + (i + 1) + ".png");
                            }
                            // prepareIntro sees a level above 1 here, so it picks the short
                            // greeting and keeps the set just loaded.
                            prepareIntro();
                            // Ten chances are added to what remained; the board is dealt again and
                            // the intro replays from its first line.
                            chances += 10;
                            comboTimer = 0;
                            shuffleBoard();
                            scrollIndex = 0;
                            gamePhase = -1;
                            break;
                        
                        
                        case 3:
                            startScoreForm(XMAS_N40_128_160.this, false);
                            break;
                    }
                    break;
                // Soft key *
                case -6:
                case '*':
                    switch (gamePhase){
                        case 0: 
                        case 1: 	
                            
                            // * during play or on the cleared screen leaves for the quit menu:
                            // screenState 999 shows LOADING for one frame and then the quit menu,
                            // and the game state is kept so Continue can resume it.
                            activeCanvas = 1;   
                            screenState = 999;            
                            display.setCurrent(menuCanvas);
                            break;
                           
                        case 3:
                            startScoreForm(XMAS_N40_128_160.this, true);
                            break;
                    }
                    break;
                // Select
                case -5:
                case '5':
                    switch (gamePhase)
                    {
                        case 0: // Game on
                            // Input is ignored while sparkles fly, so chain reactions finish
                            // before the next tap, and while the game is paused.
                            if (!hasActiveGifts && !paused) {
                                // A tap costs one chance and restarts the burst count in
                                // screenState at 0, so only this tap's bursts, chain reactions
                                // through sparkles included, count toward the four-burst bonus.
                                chances--;
                                screenState = 0;
                                // Smash!!!!!!
                                hitTile(cursorX, cursorY);
                            }
                            break;
           
                        // Intro
                        case -1:
                            // Skipping the intro sets animFrame to 70, which the play phase uses
                            // to slide the character out.
                            animFrame = 70;
                            gamePhase = 0;
                            break;
                        case 2:
                            // After game over, select returns to the main menu.
                            activeCanvas = 1;
                            screenState = 1;
                            display.setCurrent(menuCanvas);
                            break;
                    }
                    break;
            }
            // While the game is on and the player is
            // allowed to play then allow movement of the cursor
            if (gamePhase == 0 && !paused) {
                // Runs after the phase switch, so the select key that ends the intro reaches it
                // too; moveCursor ignores everything except the arrows and 2, 4, 6 and 8.
                moveCursor(keyCode); 
            }
        }
        
        //#endregion
        
        //#region private void hitTile(int x, int y)
        
        private void hitTile(int x, int y) {            
            // A level-4 cell bursts: it empties, its timer starts the smoke at -1 and up to four
            // sparkles fly out. A lower level rises by one and starts the 20-frame highlight.
            if (board[y][x] == 4) {
                board[y][x] = 0;
                tileTimers[y*6+x] = -1;
                spawnSparkles(x, y);
                // During play screenState counts the bursts of the current move
                screenState++;
                                
                // Every fourth burst within one tap gives a chance, the 10-frame combo banner and
                // the bonus sound if sound is on, then the count restarts, so eight bursts give
                // two bonuses.
                if (screenState == 4) {
                    if (soundOn == SOUND) {
                        try {
                            if (bonusPlayer != null) {
                                bonusPlayer.start(); 
                            }
                        } catch (Exception exc) {
                        }
                    }
                    chances++;
                    comboTimer = 10;
                    screenState = 0;
                }
            }
            else {
                board[y][x]++;
                tileTimers[y*6+x] = 20;
            }
        }
        
        //#endregion
        
        //#region public final void prepareIntro()
        
        public final void prepareIntro() {        
            // Clears the three visible scroll lines so the new text starts in an empty box.
            scrollLines = new String [] {"", "", ""};
            if (level == 1) {
                // A new game goes back to the first tile set.
                for (int i = 0; i < 6; i++) {
                    tileImages[i] = loadImage("/l1/" + (i + 1) + ".png");
                }
                helpLines = new String [] {"Santa Claus is", "here with a bag", "full of whatever", "gifts you wished", "for! So whether","you have been", "naughty or nice,", "its the time of", "the year to grab", "that gift bag", "and fill it with", "holiday cheer", "till it bursts!"};      
            }
            else {
                helpLines = new String [] {"Ho! Ho! Ho!", "Get your", "goodies now!!"};
            }
        }
        
        //#endregion
        
        //#region private void spawnSparkles(int startX, int startY)
        
        private void spawnSparkles(final int startX, final int startY) {
            // Places up to four sparkles in the first free slots among indices 0 to 31, with kinds
            // 0, 1, 2 and 3 in that order, all starting at the cell's top-left in board units, x 1
            // + 28 * column and y 28 * row; with fewer free slots fewer sparkles spawn. Setting i
            // to 100 ends the loop once four exist.
            int kind = 0;    
            for (int i = 0; i < 32; i++) {            
                if (pieces[i] == null) {                
                    final int pieceKind = kind;
                    // An anonymous subclass of Piece sets the fields in an initializer block;
                    // startX, startY and pieceKind are final so the block can read them.
                    pieces[i] = new Piece() {{                        
                        x = 1 + startX * 28;
                        y = startY * 28;
                        kind = pieceKind;
                    }};            
                    kind++;
                }
                
                if (kind == 4) {
                    i = 100;
                }
            }
        }
        
        //#endregion
        
        //#region private void moveCursor(int keyCode)
        
        private void moveCursor(int keyCode) {
            // Move the cursor
            switch (keyCode)
            {
                // LEFT
                case '4':
                case -3: 
                    // The cursor wraps around the 6x6 grid: left from column 0 goes to 5 and right
                    // from 5 to 0, and rows wrap the same way.
                    cursorX = cursorX <= 0 ? cursorX + 5 : cursorX - 1;
                    break;
                case -4: // RIGHT
                case '6':
                    cursorX = cursorX >= 5 ? 0 : cursorX + 1;
                    break;
                case -1: // UP
                case '2':
                    cursorY = cursorY <= 0 ? cursorY + 5 : cursorY - 1;
                    break;
                case -2: // DOWN
                case '8':
                    cursorY = cursorY >= 5 ? 0 : cursorY + 1;
                    break;
            }
        }
        
        //#endregion
        
    }
    
    /**
     * focusPane and textBox load in the constructor, while manImage loads on first use in
     * drawManImage.
     */
    Image focusPane, manImage, textBox;
    
    boolean hasActiveGifts;
    
    
    //#region Variable Declarations
    
    
    String[] helpLines;
    
    /**
     * Set from both canvases: Continue sets 0 to resume play, and New Game and Start Game set -1
     * for the intro.
     */
    int gamePhase;
    
    Image [] burstImages;
    Image boxImage, comboBonus, comboBonusAlt, loadingImage, arrowDown, arrowUp, xImage, menuFont1, menuFont2, helpFont1, helpFont2;
 
    Image [] tileImages;
    Image [] digitImages;    
    /**
     * Each cell holds its level: 0 empty, 1 to 4 filled, and a hit on 4 bursts it.
     */
    int [][] board = new int[6][6];
    /**
     * One timer per cell at row * 6 + column: a positive value counts down a hit highlight, a
     * negative one plays burst smoke, and 0 is idle.
     */
    int [] tileTimers = new int[36];
    
    /**
     * tilesLeft keeps drawBoard's last result; bonusStarted is cleared when a game starts from the
     * main menu and printed at the hand-over.
     */
    boolean tilesLeft, bonusStarted;        
    Random random = new Random();
    
    //#endregion
}
