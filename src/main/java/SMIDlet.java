import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the suite. It shows the game canvas and holds the text and byte helpers that the
 * canvas calls for its dialogs and its RMS records.
 */
public class SMIDlet extends MIDlet
{
  public static Display display;
  private RestaurantCanvas canvas;

  protected void startApp()
  {
    display = Display.getDisplay(this);
    if (canvas == null) {
      canvas = new RestaurantCanvas(this);
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  /**
   * Wraps text for the text column of the state-17 dialog, offsetX + 6 to offsetX + 128 - 8.
   */
  public static void wrapText(String text)
  {
    wrapTextWidth(text, RestaurantCanvas.PANEL_WIDTH - 8 - 6);
  }

  /**
   * Splits text into RestaurantCanvas.textLines at each \n and, since the text has no spaces,
   * between any two characters, so that no line is wider than width pixels in currentFont.
   */
  public static void wrapTextWidth(String text, int width)
  {
    Vector lines = new Vector();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        lines.addElement(text.substring(start, i));
        start = i + 1;
      } else if ((i > start) && 
        (RestaurantCanvas.currentFont.substringWidth(text, start, i + 1 - start) > width)) {
        lines.addElement(text.substring(start, i));
        start = i;
      }
    }
    if (start < text.length()) lines.addElement(text.substring(start));
    RestaurantCanvas.textLines = lines;
  }

  /**
   * Stores value in four bytes from offset, high byte first.
   */
  public static void writeInt(byte[] data, int offset, int value)
  {
    for (int i = 0; i < 4; i++) {
      data[offset + i] = (byte)(value >> (24 - 8 * i));
    }
  }

  public static int readInt(byte[] data, int offset)
  {
    int value = 0;
    for (int i = 0; i < 4; i++) {
      value = value << 8 | data[offset + i] & 0xFF;
    }
    return value;
  }

  /**
   * Two bytes a character, high byte first.
   */
  public static byte[] toBytes(String text)
  {
    byte[] data = new byte[text.length() << 1];
    for (int i = 0; i < text.length(); i++) {
      data[i << 1] = (byte)(text.charAt(i) >> 8);
      data[(i << 1) + 1] = (byte)text.charAt(i);
    }
    return data;
  }

  /**
   * Reads the characters that toBytes wrote in bytes from..to, both included. Zero padding comes
   * back as '\0' characters, which the callers trim.
   */
  public static String readString(byte[] data, int from, int to)
  {
    StringBuffer text = new StringBuffer();
    for (int i = from; i < to; i += 2) {
      text.append((char)((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF));
    }
    return text.toString();
  }
}
