import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, called on the booted game with its thread stopped.
 */
public class RulesTest
{
  @BeforeClass
  public static void bootAndStop() throws Exception
  {
    Game.boot();
    Game.set("paused", true);
    Game.waitFor(() -> (Boolean)Game.get("started"), "the game thread to end");
  }

  /** One day from the given mood level and guests, no buildings, with mascot and ad counters. */
  private static int day(int mood, int guests, int mascot, int mascotDays, int adDays) throws Exception
  {
    Game.set("moodLevel", mood);
    Game.set("guestCount", guests);
    Game.set("cash", 0);
    Game.set("pendingEvent", (byte)0);
    Game.set("overflowState", 0);
    Arrays.fill(Game.bytes("mascotCounters"), (byte)0);
    Game.bytes("mascotCounters")[mascot] = (byte)mascotDays;
    Arrays.fill(Game.bytes("adActive"), (byte)0);
    Game.bytes("adActive")[3] = (byte)adDays;
    return (Integer)Game.call("updateEconomy");
  }

  private static void assertDay(int mood, int guests, int comment)
  {
    assertEquals(mood, Game.getInt("moodLevel"));
    assertEquals(guests, Game.getInt("guestCount"));
    assertEquals(comment, Game.getInt("pendingEvent"));
  }

  @Test
  public void guestsChangeByMoodBandWithACommentOnlyOnCrossing() throws Exception
  {
    Arrays.fill(Game.bytes("buildingBuilt"), (byte)0);
    day(4020, 100, 0, 0, 0);
    assertDay(3986, 90, 10);
    day(3900, 100, 0, 0, 0);
    assertDay(3866, 90, 0);
    day(5020, 100, 0, 0, 0);
    assertDay(4986, 95, 11);
    day(6000, 100, 0, 0, 0);
    assertDay(5966, 105, 0);
    assertEquals(10, Game.getInt("cash"));
    day(7000, 100, 0, 10, 0);
    assertDay(7166, 110, 13);
    assertEquals(9, Game.bytes("mascotCounters")[0]);
    day(9000, 100, 4, 1, 0);
    assertDay(9666, 120, 14);
    day(9200, 100, 0, 0, 0);
    assertDay(9166, 120, 0);
  }

  @Test
  public void dayClampsMoodAndGuestsAndEndsWhenNoGuestIsLeft() throws Exception
  {
    Arrays.fill(Game.bytes("buildingBuilt"), (byte)0);
    day(9990, 100, 4, 5, 0);
    assertEquals(9999, Game.getInt("moodLevel"));
    day(10, 100, 0, 0, 0);
    assertEquals(0, Game.getInt("moodLevel"));

    assertEquals(0, day(6000, 149, 0, 0, 0));
    assertEquals(150, Game.getInt("guestCount"));
    assertEquals(1, Game.getInt("overflowState"));
    assertEquals(15, Game.getInt("cash"));

    assertEquals(-1, day(100, 5, 0, 0, 0));
    assertEquals(0, Game.getInt("guestCount"));
    assertEquals(0, Game.getInt("cash"));
    // A running ad still brings guests in, up to the capacity.
    assertEquals(0, day(100, 5, 0, 0, 12));
    assertEquals(15, Game.getInt("cash"));
  }

  @Test
  public void adBonusRisesAndFadesOverItsDays() throws Exception
  {
    Arrays.fill(Game.bytes("buildingBuilt"), (byte)1);
    day(6000, 100, 0, 0, 12);
    assertEquals((105 + 320) / 10, Game.getInt("cash"));
    assertEquals(11, Game.bytes("adActive")[3]);
    day(6000, 100, 0, 0, 20);
    assertEquals(10, Game.getInt("cash"));
    assertEquals(19, Game.bytes("adActive")[3]);
  }

  @Test
  public void capacityGrowsByAHundredABuilding() throws Exception
  {
    byte[] built = Game.bytes("buildingBuilt");
    Arrays.fill(built, (byte)0);
    assertEquals(150, Game.call("getCapacity"));
    built[0] = built[5] = built[11] = 1;
    assertEquals(450, Game.call("getCapacity"));
    Arrays.fill(built, (byte)1);
    assertEquals(1350, Game.call("getCapacity"));
  }

  @Test
  public void randomEventsKeepTheirConditions() throws Exception
  {
    byte[] workers = Game.bytes("workerHired");
    byte[] percents = Game.bytes("eventPercents");
    Game.set("random", new Random(7));
    boolean[] seen = new boolean[25];
    for (int i = 0; i < 600; i++) {
      boolean staffed = i % 2 == 1;
      Arrays.fill(workers, (byte)(staffed ? 1 : 0));
      Game.set("cash", 1234);
      Game.call("pickRandomEvent");
      int event = Game.getInt("eventIndex");
      seen[event] = true;
      if (event <= 10) {
        assertEquals(1234 + 1234 * percents[event - 1] / 100, Game.getInt("cash"));
      } else if (event <= 12) {
        assertTrue("a worker leaves only if one is hired", staffed);
        assertEquals(0, workers[Game.getInt("removedSlot")]);
        assertEquals(3, workers[0] + workers[1] + workers[2] + workers[3]);
      } else if (event == 13) {
        assertFalse("event 13 needs fewer than 4 workers", staffed);
      }
    }
    for (int event = 1; event <= 24; event++) {
      assertTrue("event " + event, seen[event]);
    }
  }

  @Test
  public void goalScoreLosesAPointEveryFiveDaysAndStaysPositive() throws Exception
  {
    Game.set("dayCount", 300);
    assertEquals(49940, Game.call("getGoalScore"));
    Game.set("dayCount", 250000);
    assertEquals(1, Game.call("getGoalScore"));
  }

  @Test
  public void levelsStartWithTheirCash() throws Exception
  {
    int[] cash = { 5000, 1500, 1000 };
    for (int level = 0; level < 3; level++) {
      Arrays.fill(Game.bytes("buildingBuilt"), (byte)1);
      Game.set("levelChoice", level);
      Game.set("dayCount", 9);
      Game.call("resetGame");
      assertEquals(cash[level], Game.getInt("cash"));
      assertEquals(100, Game.getInt("guestCount"));
      assertEquals(6000, Game.getInt("moodLevel"));
      assertEquals(0, Game.getInt("dayCount"));
      assertArrayEquals(new byte[12], Game.bytes("buildingBuilt"));
    }
  }

  @Test
  public void gameRecordRoundTripsAndRefusesAWrongLength() throws Exception
  {
    Game.set("cash", 12345);
    Game.set("guestCount", 321);
    Game.set("moodLevel", 7654);
    Arrays.fill(Game.bytes("buildingBuilt"), (byte)0);
    Game.bytes("buildingBuilt")[7] = 1;
    Game.bytes("mascotCounters")[2] = 9;
    Game.bytes("workerHired")[3] = 1;
    Game.bytes("adActive")[1] = 15;
    Game.set("levelChoice", 2);
    Game.set("playerName", "王五");
    Game.set("dayCount", 77);
    assertEquals(true, Game.call("saveGame"));

    Game.call("resetGame");
    Game.set("playerName", "");
    Game.set("levelChoice", 0);
    assertEquals(true, Game.call("loadGame"));
    assertEquals(12345, Game.getInt("cash"));
    assertEquals(321, Game.getInt("guestCount"));
    assertEquals(7654, Game.getInt("moodLevel"));
    assertEquals(1, Game.bytes("buildingBuilt")[7]);
    assertEquals(9, Game.bytes("mascotCounters")[2]);
    assertEquals(1, Game.bytes("workerHired")[3]);
    assertEquals(15, Game.bytes("adActive")[1]);
    assertEquals(2, Game.getInt("levelChoice"));
    assertEquals("王五", Game.get("playerName"));
    assertEquals(77, Game.getInt("dayCount"));

    RecordStore store = RecordStore.openRecordStore("game", true);
    store.setRecord(1, new byte[117], 0, 117);
    store.closeRecordStore();
    Game.set("cash", 1);
    assertEquals(false, Game.call("loadGame"));
    assertEquals(1, Game.getInt("cash"));
  }
}
