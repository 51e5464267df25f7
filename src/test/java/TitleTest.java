import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TitleTest
{
  @Test
  public void titleEntriesShowTextsAndLoadTheSavedGame() throws Exception
  {
    Game.boot();
    Game.move(Game.DOWN, 1);
    Game.press(Game.FIRE, 18);
    assertEquals("没有进度", Game.text());
    Game.dismiss(3);

    Game.move(Game.DOWN, 1);
    Game.move(Game.DOWN, 2);
    Game.press(Game.FIRE, 17);
    assertEquals("游戏帮助", Game.get("statusMessage"));
    Game.press(Game.DOWN);
    Game.waitFor(() -> Game.getInt("scrollOffset") == 1, "scrolled down");
    Game.press(Game.UP);
    Game.waitFor(() -> Game.getInt("scrollOffset") == 0, "scrolled up");
    Game.dismiss(3);

    Game.move(Game.DOWN, 3);
    Game.press(Game.FIRE, 17);
    assertEquals("客服信息", Game.get("statusMessage"));
    assertTrue(Game.text().startsWith("客服电话:"));
    Game.dismiss(3);

    Game.toTitle();
    Game.newGame(1);
    Game.set("cash", 7777);
    Game.bytes("buildingBuilt")[4] = 1;
    Game.bytes("workerHired")[2] = 1;
    Game.set("dayCount", 42);
    Game.press(Game.LEFT_SOFT, 22);
    int cash = Game.getInt("cash");
    int day = Game.getInt("dayCount");
    Game.move(Game.DOWN, 1);
    Game.press(Game.FIRE, 18);
    Game.dismiss(40);
    Game.endGame();
    Game.move(Game.DOWN, 1);
    Game.press(Game.FIRE);
    Game.idle();
    assertEquals(cash, Game.getInt("cash"));
    assertEquals(day, Game.getInt("dayCount"));
    assertEquals(1, Game.bytes("buildingBuilt")[4]);
    assertEquals(1, Game.bytes("workerHired")[2]);
    assertEquals(1, Game.getInt("levelChoice"));
  }
}
