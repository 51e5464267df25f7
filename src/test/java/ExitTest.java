import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitEntryEndsTheMidlet() throws Exception
  {
    Game.boot();
    Game.move(Game.UP, ((String[])Game.get("mainMenuItems")).length - 1);
    Game.display().keyPressed(Game.FIRE);
    Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SMIDlet), "the MIDlet to end");
  }
}
