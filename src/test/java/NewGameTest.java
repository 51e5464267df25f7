import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameTest
{
  @Test
  public void difficultyAndNameStartPlayWithTheLevelsCashAndGoal() throws Exception
  {
    // A screen wider than the panel: the scene keeps the centred panel's offset.
    Game.boot("--resizableDevice", "176", "208");
    Game.press(Game.FIRE, 21);
    Game.move(Game.DOWN, 1);
    Game.move(Game.DOWN, 2);
    Game.press(Game.FIRE, 11);
    TextBox box = Game.box();
    assertEquals(3, box.getMaxSize());

    // Back returns to the difficulty list; an empty name is ignored and the box stays.
    Game.command("backCommand");
    Game.waitState(21);
    Game.press(Game.FIRE, 11);
    box = Game.box();
    box.setString("");
    Game.command("okCommand");
    assertEquals(11, Game.getInt("gameState"));
    assertTrue(Game.display().getCurrent() == box);

    box.setString("李小龙");
    Game.command("okCommand");
    Game.waitState(16);
    assertTrue(Game.text().contains("投资方要求您盈利35000G。"));
    assertTrue(Game.text().contains("尊敬的李小龙老板！"));
    byte[] para = RecordStore.openRecordStore("para", false).getRecord(1);
    assertEquals("李小龙", SMIDlet.readString(para, 10, 29).trim());

    Game.press(Game.RIGHT_SOFT, 40);
    Game.idle();
    assertEquals(1000, Game.getInt("cash"));
    assertEquals(2, Game.getInt("levelChoice"));
    assertEquals(24, Game.getInt("offsetX"));

    // The next new game offers the stored name.
    Game.endGame();
    Game.press(Game.FIRE, 21);
    Game.press(Game.FIRE, 11);
    assertEquals("李小龙", Game.box().getString());
  }
}
