/*
 * Stand-in for Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It stands for the phone's own library: it is kept out of the MIDlet jar and put
 * on MicroEmulator's classpath. Only what MainCanvas uses: a Canvas to extend.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub does not take the full screen.
 */
public abstract class FullCanvas extends Canvas {
}
