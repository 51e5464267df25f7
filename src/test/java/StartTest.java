import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest
{
  @Test
  public void bootsToTheTitleMenuAndMovesItsCursor() throws Exception
  {
    Game.boot();
    assertEquals(0, Game.getInt("menuCursor"));
    Game.press(Game.DOWN);
    Game.waitFor(() -> Game.getInt("menuCursor") == 1, "cursor on 载入进度");
    Game.press(Game.UP);
    Game.press(Game.UP);
    Game.waitFor(() -> Game.getInt("menuCursor") == 5, "cursor wrapped to 退出游戏");
  }
}
