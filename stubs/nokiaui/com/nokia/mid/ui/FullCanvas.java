/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves. It is a
 * plain MIDP 2.0 Canvas that asks for full-screen mode, so the whole screen is the canvas's and
 * the soft keys reach keyPressed as raw key codes (-6, -7).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
