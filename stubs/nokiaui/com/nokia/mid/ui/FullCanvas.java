/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It holds only
 * what the game uses: an abstract Canvas that covers the whole screen, through MIDP 2.0's
 * setFullScreenMode(true).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode( true );
    }
}
