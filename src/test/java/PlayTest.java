import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of a running game, each from a new easy game (cash 5000) on the idle main scene.
 */
public class PlayTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    Game.boot();
  }

  @Before
  public void newGame() throws Exception
  {
    Game.toTitle();
    Game.newGame(0);
  }

  private static void waitDay(int day) throws Exception
  {
    Game.waitFor(() -> Game.getInt("dayCount") == day, "day " + day);
  }

  /** Buys the item under the cursor: its dialog shows text, cost is paid, and play goes on. */
  private static void buy(String text, int cost) throws Exception
  {
    int cash = Game.getInt("cash");
    Game.press(Game.FIRE, 18);
    assertEquals(text, Game.text());
    assertEquals(cash - cost, Game.getInt("cash"));
    Game.dismiss(40);
    Game.idle();
  }

  /** Presses fire on the item under the cursor and waits for the shop's refusal message. */
  private static void refused(String message) throws Exception
  {
    Game.press(Game.FIRE);
    Game.waitFor(() -> message.equals(Game.get("statusMessage")), message);
  }

  @Test
  public void daysPassWithCommentsWarningsEventsAndTheBackgroundScrolls() throws Exception
  {
    waitDay(1);
    assertEquals(6000 - 34, Game.getInt("moodLevel"));
    assertEquals(105, Game.getInt("guestCount"));
    assertEquals(5000 + 10, Game.getInt("cash"));

    Game.press(Game.RIGHT);
    Game.waitFor(() -> Game.getInt("sceneScroll") == 8, "scrolled right");
    Thread.sleep(400);
    assertEquals(8, Game.getInt("sceneScroll"));
    Game.set("sceneScroll", 120);
    Game.press(Game.RIGHT);
    Game.waitFor(() -> Game.getInt("sceneScroll") == 128, "scrolled to the edge");
    Game.press(Game.RIGHT);
    Game.press(Game.LEFT);
    Game.waitFor(() -> Game.getInt("sceneScroll") == 120, "scrolled left from the edge");

    Game.set("moodLevel", 5020);
    Game.waitState(18);
    assertEquals("顾客对餐厅有点意见", Game.text());
    Game.dismiss(40);

    Game.set("moodLevel", 6000);
    Game.set("guestCount", 150);
    Game.waitState(18);
    assertEquals("人数已达最高，请增加新设备。", Game.text());
    Game.dismiss(40);

    Game.set("dayCount", 29);
    Game.waitState(18);
    assertEquals(30, Game.getInt("dayCount"));
    String shown = Game.text();
    boolean known = false;
    for (String event : (String[])Game.get("eventTexts")) {
      known |= shown.contains(event);
    }
    assertTrue(shown, known);
    Game.dismiss(40);
  }

  @Test
  public void buildingCostsCashAndRefusesBuiltOrTooDearItems() throws Exception
  {
    Game.shop(Game.FIRE, 10);
    Game.shop(Game.FIRE, 11);
    Game.shop(Game.FIRE, 15);
    Game.shop(Game.FIRE, 23);
    buy("完成建造!", 1000);
    assertEquals(1, Game.bytes("buildingBuilt")[0]);

    Game.shop(Game.DOWN, 10);
    Game.shop(Game.FIRE, 11);
    Game.shop(Game.FIRE, 15);
    refused("已建造该项目");
    Game.set("cash", 2000);
    Game.move(Game.UP, 2);
    refused("资金不足");
    assertEquals(15, Game.getInt("subState"));
    assertEquals(0, Game.bytes("buildingBuilt")[2]);
  }

  @Test
  public void mascotShowsItsNewsAndLiftsTheMoodLevel() throws Exception
  {
    Game.shop(Game.FIRE, 10);
    Game.move(Game.DOWN, 1);
    Game.shop(Game.FIRE, 12);
    Game.shop(Game.FIRE, 20);
    buy("完成雇佣!", 500);
    assertEquals("快来快来,来这里看看", Game.text());
    assertEquals(10, Game.bytes("mascotCounters")[0]);
    int day = Game.getInt("dayCount");
    int mood = Game.getInt("moodLevel");
    waitDay(day + 1);
    assertEquals(mood - 34 + 200, Game.getInt("moodLevel"));
    assertEquals(9, Game.bytes("mascotCounters")[0]);

    // Previewing another mascot, then backing out, puts the active one's picture back.
    Game.shop(Game.FIRE, 10);
    Game.move(Game.DOWN, 1);
    Game.shop(Game.FIRE, 12);
    Game.move(Game.DOWN, 1);
    Game.shop(Game.FIRE, 20);
    Object preview = Game.get("mascotImage");
    Game.shop(Game.RIGHT_SOFT, 12);
    Game.set("cash", 100);
    refused("资金不足");
    Game.shop(Game.RIGHT_SOFT, 10);
    assertNotNull(Game.get("mascotImage"));
    assertNotSame(preview, Game.get("mascotImage"));
  }

  @Test
  public void staffIsHiredOnceAndOnlyWhenAffordable() throws Exception
  {
    Game.shop(Game.FIRE, 10);
    Game.move(Game.DOWN, 1);
    Game.move(Game.DOWN, 2);
    Game.shop(Game.FIRE, 13);
    Game.shop(Game.FIRE, 21);
    buy("完成雇佣!", 300);
    assertEquals(1, Game.bytes("workerHired")[0]);

    Game.shop(Game.FIRE, 10);
    Game.move(Game.UP, 3);
    Game.move(Game.UP, 2);
    Game.shop(Game.FIRE, 13);
    refused("已雇佣该人员。");
    Game.set("cash", 100);
    Game.move(Game.DOWN, 1);
    refused("资金不足");
    assertEquals(0, Game.bytes("workerHired")[1]);
  }

  @Test
  public void adShowsItsLineAndRunsOneAtATime() throws Exception
  {
    Game.shop(Game.FIRE, 10);
    Game.move(Game.UP, 3);
    Game.shop(Game.FIRE, 14);
    Game.shop(Game.FIRE, 22);
    buy("你的餐厅开始为人所知", 300);
    int day = Game.getInt("dayCount");
    waitDay(day + 1);
    assertEquals(19, Game.bytes("adActive")[0]);

    Game.shop(Game.FIRE, 10);
    Game.move(Game.UP, 3);
    Game.shop(Game.FIRE, 14);
    Game.move(Game.DOWN, 1);
    Game.shop(Game.FIRE, 22);
    Game.press(Game.FIRE, 18);
    assertEquals("人们开始对你这里产生兴趣", Game.text());
    assertArrayEquals(new byte[] { 0, 20, 0, 0 }, Game.bytes("adActive"));
    Game.dismiss(40);
  }

  @Test
  public void pauseMenuResumesSavesLoadsShowsTextsAndEnds() throws Exception
  {
    Game.press(Game.LEFT_SOFT, 22);
    Game.press(Game.RIGHT_SOFT, 40);
    Game.press(Game.LEFT_SOFT, 22);
    Game.press(Game.FIRE, 40);

    Game.press(Game.LEFT_SOFT, 22);
    Game.move(Game.DOWN, 1);
    Game.press(Game.FIRE, 18);
    assertEquals("保存进度成功", Game.text());
    int cash = Game.getInt("cash");
    Game.dismiss(40);
    Game.set("cash", 1);
    Game.press(Game.LEFT_SOFT, 22);
    Game.move(Game.DOWN, 1);
    Game.move(Game.DOWN, 2);
    Game.press(Game.FIRE);
    Game.idle();
    assertEquals(cash, Game.getInt("cash"));

    // With the storage full the save says it failed.
    Common emulator = (Common)MIDletBridge.getMicroEmulator();
    RecordStoreManager stores = emulator.getRecordStoreManager();
    emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
      public int getSizeAvailable(RecordStoreImpl store)
      {
        return 0;
      }
    });
    Game.press(Game.LEFT_SOFT, 22);
    Game.move(Game.DOWN, 1);
    Game.press(Game.FIRE, 18);
    emulator.setRecordStoreManager(stores);
    assertEquals("保存进度失败", Game.text());
    Game.dismiss(40);

    Game.press(Game.LEFT_SOFT, 22);
    Game.move(Game.UP, 5);
    Game.move(Game.UP, 4);
    Game.press(Game.FIRE, 17);
    assertEquals("客服信息", Game.get("statusMessage"));
    Game.dismiss(22);
    Game.move(Game.UP, 3);
    Game.press(Game.FIRE, 17);
    assertEquals("游戏帮助", Game.get("statusMessage"));
    Game.dismiss(22);
    Game.move(Game.DOWN, 4);
    Game.move(Game.DOWN, 5);
    Game.press(Game.FIRE, 3);
  }

  @Test
  public void reachingTheGoalWinsWithADayScore() throws Exception
  {
    Game.set("dayCount", 300);
    Game.set("cash", 20000);
    Game.waitState(18);
    assertEquals("恭喜您,资金已超过20000G!", Game.text());
    assertEquals(50000 - 60, Game.getInt("score"));
    Game.dismiss(45);
    Game.waitFor(() -> (Boolean)Game.get("scrollingActive"), "the celebration");
    Game.press(Game.FIRE, 3);
  }

  @Test
  public void noGuestsLeftIsBankruptcy() throws Exception
  {
    Game.set("moodLevel", 100);
    Game.set("guestCount", 5);
    Game.waitState(18);
    assertEquals("很遗憾,没人光顾餐厅,您破产了", Game.text());
    assertEquals(0, Game.getInt("score"));
    Game.dismiss(3);
  }
}
