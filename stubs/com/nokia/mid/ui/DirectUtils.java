/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry serves. It holds
 * only the members the game calls and draws through plain MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
