import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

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
    java.lang.reflect.Method m = RestaurantCanvas.class.getDeclaredMethod(name);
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
  }

  private static Field field(String name) throws Exception
  {
    Field f = RestaurantCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
