import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots the real SMIDlet in MicroEmulator's headless host and drives it as a player does: keys go
 * through the emulator's display to the canvas's keyPressed/keyReleased, TextBox commands through
 * its commandAction. The game's private statics are read and set by reflection.
 */
class Game
{
  static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /** Starts the MIDlet with the given extra arguments and waits for the title menu. */
  static void boot(String... extra) throws Exception
  {
    String[] args = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128", "SMIDlet" };
    String[] all = new String[args.length + extra.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(extra, 0, all, args.length, extra.length);
    Headless.main(all);
    waitState(3);
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void press(int key)
  {
    display().keyPressed(key);
    display().keyReleased(key);
  }

  /** Presses key and waits for gameState to become state. */
  static void press(int key, int state) throws Exception
  {
    press(key);
    waitState(state);
  }

  /** Presses key in play and waits for subState to become subState, with the reveal done. */
  static void shop(int key, int subState) throws Exception
  {
    press(key);
    waitFor(() -> getInt("subState") == subState && getInt("transitionFrames") == 0, "subState " + subState);
  }

  /** Presses key and waits for the cursor of the list shown to reach cursor. */
  static void move(int key, int cursor) throws Exception
  {
    press(key);
    waitFor(() -> getInt("menuCursor") == cursor, "cursor " + cursor);
  }

  /** Waits for the open dialog (state 17 or 18) to take keys, and closes it page by page. */
  static void dismiss(int nextState) throws Exception
  {
    waitFor(() -> {
      if ((getInt("gameState") >= 17) && (getInt("gameState") <= 18) && (Boolean)get("scrollingActive")) {
        press(RIGHT_SOFT);
      }
      Thread.sleep(100);
      return getInt("gameState") == nextState;
    }, "dialog to close to state " + nextState);
  }

  /** The lines of the dialog or text shown, joined. */
  static String text()
  {
    StringBuilder text = new StringBuilder();
    for (Object line : (Vector)get("textLines")) {
      text.append(line);
    }
    return text.toString();
  }

  /** From the title: 开始游戏, the level, the name box, the skipped intro, then the idle main scene. */
  static void newGame(int level) throws Exception
  {
    press(FIRE, 21);
    for (int i = 1; i <= level; i++) {
      move(DOWN, i);
    }
    press(FIRE, 11);
    box().setString("Bob");
    command("okCommand");
    waitState(16);
    press(RIGHT_SOFT, 40);
    idle();
  }

  /** Waits for the main scene to be idle, with no reveal running. */
  static void idle() throws Exception
  {
    waitFor(() -> getInt("gameState") == 40 && getInt("subState") == 0 && getInt("transitionFrames") == 0, "idle main scene");
  }

  /** Puts the game back on the title from wherever the last test left it. */
  static void toTitle() throws Exception
  {
    if (getInt("gameState") != 3) {
      set("subState", 0);
      set("transitionFrames", 0);
      set("scrollingActive", false);
      set("gameState", 2);
    }
    waitState(3);
    set("menuCursor", 0);
  }

  /** From play: the pause menu's 结束游戏 back to the title. */
  static void endGame() throws Exception
  {
    press(LEFT_SOFT, 22);
    move(UP, 5);
    press(FIRE, 3);
  }

  /** Waits for the canvas's TextBox to be shown and returns it. */
  static TextBox box() throws Exception
  {
    waitFor(() -> display().getCurrent() instanceof TextBox && display().getCurrent() == get("nameBox"), "the text box");
    return (TextBox)get("nameBox");
  }

  /** Sends the named Command of the canvas (okCommand or backCommand) to the screen shown. */
  static void command(String name)
  {
    display().commandAction((Command)get(name), display().getCurrent());
  }

  static Object get(String name)
  {
    try {
      return field(name).get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static byte[] bytes(String name)
  {
    return (byte[])get(name);
  }

  static int getInt(String name)
  {
    return ((Number)get(name)).intValue();
  }

  static void set(String name, Object value)
  {
    try {
      field(name).set(null, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static Object call(String name) throws Exception
  {
    Method m = RestaurantCanvas.class.getDeclaredMethod(name);
    m.setAccessible(true);
    return m.invoke(null);
  }

  static void waitState(final int state) throws Exception
  {
    waitFor(() -> getInt("gameState") == state, "gameState " + state);
  }

  static void waitFor(Callable<Boolean> condition, String what) throws Exception
  {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + "; gameState " + get("gameState") + ", subState " + get("subState"));
      }
      Thread.sleep(20);
    }
    // Lets the game thread finish the step that met the condition; it clears keys at its end.
    Thread.sleep(50);
  }

  private static Field field(String name) throws Exception
  {
    Field f = RestaurantCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
