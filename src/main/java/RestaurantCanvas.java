/*
 * Runs a restaurant-management game on a fixed 128 by 128 panel centred on the screen. showNotify
 * starts a loop thread that runs run(), and each frame of that loop advances gameState (and,
 * inside state 40, subState), then requests a repaint and spins until paint clears repaintPending,
 * then sleeps out the rest of frameDelay. The key callbacks only record keyHeld, keyEvent and
 * keyCode; handleMenuInput, handleShopInput and updateGame read these on the loop thread and clear
 * them. Nearly all state is static and shared between the loop thread and the UI callbacks,
 * including scratch fields such as loopIndex and actionCode that many methods overwrite. Settings
 * persist in the "para" record store, a saved game in the "game" store, and a score upload goes
 * out over HTTP.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class RestaurantCanvas extends FullCanvas
  implements Runnable, CommandListener
{
  /**
   * Raw key codes that keyPressed compares with its key argument. keyCode stores the key cast to a
   * byte, and the loop compares it against these same values. The soft keys, fire and clear are
   * negative, and each _ALT constant repeats the value of its plain twin.
   */
  private static final byte KEY_SOFT_LEFT = -6;
  private static final byte KEY_SOFT_RIGHT = -7;
  private static final byte KEY_MENU = -10;
  private static final byte KEY_FIRE = -5;
  private static final byte KEY_CLEAR = -8;
  private static final byte KEY_NONE = 0;
  private static final byte KEY_SOFT_LEFT_ALT = -6;
  private static final byte KEY_MENU_ALT = -10;
  private static final byte KEY_FIRE_ALT = -5;
  private static final byte KEY_SOFT_RIGHT_ALT = -7;
  /**
   * Character codes of the digit keys '2', '8', '4' and '6'. keyPressed falls back to these as up,
   * down, left and right when getGameAction reports no direction.
   */
  private static final byte KEY_2 = 50;
  private static final byte KEY_8 = 56;
  private static final byte KEY_4 = 52;
  private static final byte KEY_6 = 54;
  /**
   * Size of the playfield. offsetX and offsetY centre it on the screen, though most drawing code
   * writes the literal 128 instead of these names.
   */
  public static final int PANEL_WIDTH = 128;
  public static final int PANEL_HEIGHT = 128;
  private static int screenWidth;
  private static int screenHeight;
  private static byte[] screenBuffer;
  private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font currentFont;
  /**
   * Equals Graphics.TOP | Graphics.LEFT (16 | 4). Every literal anchor 20 in the drawImage and
   * drawString calls below means the same top-left anchoring.
   */
  private static final int ANCHOR_LEFT_TOP = 20;
  private static final int ANCHOR_TOP_HCENTER = Graphics.TOP | Graphics.HCENTER;
  private static final int ANCHOR_TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;
  private static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
  /**
   * Packed RGB ints passed to Graphics.setColor.
   */
  private static final int COLOR_YELLOW = 14082840;
  private static final int COLOR_GOLD = 13016683;
  private static final int COLOR_PINK = 16764159;
  private static final int COLOR_BLACK = 0;
  /**
   * Top-left corner of the 128x128 panel on the physical screen. The constructor computes it, and
   * every panel-relative coordinate is added to it.
   */
  private static int offsetX;
  private static int offsetY;
  private static Random random;
  private static SMIDlet midlet;
  /**
   * Indexed by levelChoice, the same index that picks goalAmounts and the starting funds in
   * resetGame.
   */
  private static final String[] difficultyNames = { "简单", "容易", "困难" };

  /**
   * Position i is the menuCursor value that case i of the state-3 switch in handleMenuInput acts
   * on. Reordering the entries therefore changes what each one does.
   */
  private static final String[] mainMenuItems = { "开始游戏", "载入进度", "游戏帮助", "客服信息", 
    "上传成绩", "退出游戏" };
  /**
   * Position i is handled by case i of the state-22 switch in handleMenuInput, so the order must
   * stay in step with that switch.
   */
  private static final String[] pauseMenuItems = { "返回游戏", "保存进度", "载入进度", "游戏帮助", 
    "客服信息", "结束游戏" };
  /**
   * Reached only through the *Indexes tables below. Entries 0..24 are items, and each also selects
   * a 20-pixel-wide cell of iconImage. Entries 25..32 are the names of the shop categories and
   * building groups.
   */
  private static final String[] itemNames = { "四人座椅", "大沙发", "仿生座椅", 
    "普通台", "中型台", "大型台", "跷跷板", "滑梯", "儿童乐园", "兑换点", "兑换台", 
    "智能兑换台", "清洁工", "保安", "领班", "迎宾员", "发放传单", "特价套餐", 
    "街头广告", "电视广告", "麦当佬", "啃鸡上校", "招财娃娃", "旺财狗狗", "神奇宝贝", 
    "餐厅设备", "吉祥物表演", "工作人员", "宣传广告", "游乐区", "兑换点", "服务台", "小包间" };

  /**
   * Row i belongs to mascot i: mascotHireCosts[i], mascotMoodBonus[i], girl<i>.png. Column 0 is the
   * shop text and column 1 the news line.
   */
  private static final String[][] newsTexts = { { "搞笑的小丑", "快来快来,来这里看看" }, 
    { "和蔼的胖子大叔", "送礼物喽,小朋友们快来拿礼物了" }, { "可爱的中国娃娃", "恭喜恭喜！" }, 
    { "在狗年登场的可爱吉祥物", "祝大家万事旺旺旺！" }, 
    { "宝贝家族的全员出场秀", "快来看我们给大家带什么来了" } };

  /**
   * Twelve descriptions in build-slot order. showItemDescription reads entry menuCursor + 3 *
   * (subState - 15), the same index that buildingBuilt and buildCosts use.
   */
  private static final String[] buildingDescriptions = { "造型可爱的跷跷板", "可以多人同乐的滑梯", "小型的游乐场", 
    "在这里可以兑换优惠券", "除普通兑换外，还发放礼品玩具", "快速，高质量地满足顾客需要", 
    "可以较快速度的提供服务", "速度更快，服务更周到的服务台", "在高峰期也不会拥挤的服务台", 
    "普通的四人座椅", "沙发座椅，坐着很舒服", "人体工程学最高技术的结晶" };

  /**
   * Row i belongs to advert i. Column 0 is the shop text and column 1 is the message shown after
   * buying, reached through pendingEvent = i + 1. The table length (4) doubles as a threshold:
   * pendingEvent = length + 1 means "show statusMessage instead".
   */
  private static final String[][] adTexts = { { "在市场上散发小传单", "你的餐厅开始为人所知" }, 
    { "推出优惠套餐服务", "人们开始对你这里产生兴趣" }, { "在街头竖立广告牌做宣传", "越来越多的顾客开始光临了" }, 
    { "在电视上做广告宣传", "餐厅的知名度急速飙升" } };

  /**
   * pickRandomEvent draws eventIndex 1..24 and then treats it by range. Entries 0..9
   * (eventPercents.length) change cash, and run appends the amount to the message. Entries 10..11
   * fire a worker, and run prefixes the worker's name. Entry 12 needs fewer than four workers. The
   * remaining entries are tips with no effect.
   */
  private static final String[] eventTexts = { "工商局查出偷税漏税，罚你", "有小流氓在店里闹事，损失", 
    "小偷偷了客人的东西,赔客人", "政府机关来检查，送出", "卫生不合格列入黑名单，损失", 
    "一群孩子在这里过集体生日会,收入", "有名人来到店里，本日收入增加", "被杂志做为A级店重点推荐，收入增加", 
    "节假日，就餐的人增多，多赚", "天气好，人们都来光顾,多收入", "嫌这里钱少，走了", 
    "挣够钱想回家，向你辞行", "顾客非常喜欢这个餐厅！", "你应该多雇佣工作人员", 
    "要提醒大家小心小偷。", "保安可以处理客人们之间的争端", "大家心情好了,自然人数就多了", 
    "必要时,为餐厅做做宣传也很好的", "越来越多的人喜欢上这里了", "客人的需要要及时满足", 
    "添置新设备能够增加客人上门", "清洁工可以迅速清理餐厅的垃圾", "好的服务会吸引更多顾客上门", 
    "吉祥物表演可以影响大家的心情" };

  /**
   * Indexed by pendingEvent - 10. updateEconomy sets pendingEvent to 10, 11, 13 or 14 when the
   * mood level crosses into a new band.
   */
  private static String[] customerComments = { "顾客开始讨厌这个餐厅了", "顾客对餐厅有点意见", 
    "顾客渐渐喜欢这个餐厅了", "顾客对这个餐厅比较满意", "顾客爱上这个餐厅了" };

  /**
   * One-based index into eventTexts of the last random event; 0 means none.
   */
  private static int eventIndex = 0;
  /**
   * Worker slot cleared by the last departure event. run uses it to look up the worker's name for
   * the message.
   */
  private static int removedSlot = 0;
  /**
   * Signed cash change of the last percentage event. The message shows its absolute value.
   */
  private static int eventBonus = 0;
  /**
   * Percent of current cash applied by events 1..10. For example, cash 2000 and -30 give
   * eventBonus = 2000 * -30 / 100 = -600, which leaves cash at 1400.
   */
  private static final byte[] eventPercents = { -10, -30, -30, -20, -10, 
    10, 10, 20, 20, 20 };

  /**
   * Indexed like buildingBuilt: slots 0..2 are the play area, 3..5 the exchange points, 6..8 the
   * service counters and 9..11 the seating. The shop reaches a slot as menuCursor plus the group
   * offset.
   */
  private static final short[] buildCosts = { 1000, 1500, 2500, 500, 1000, 
    1700, 100, 800, 1600, 700, 1200, 1500 };

  /**
   * getCapacity adds the entry for each built slot to the base of 150. With all twelve built that
   * gives 150 + 12 * 100 = 1350.
   */
  private static final short[] buildCapacity = { 100, 100, 100, 100, 100, 
    100, 100, 100, 100, 100, 100, 100 };

  /**
   * Price of mascot menuCursor, paid on confirmation in subState 20.
   */
  private static final short[] mascotHireCosts = { 500, 1000, 2000, 3000, 
    5000 };

  /**
   * Added to the mood level each day while that mascot's counter is above 0.
   */
  private static final short[] mascotMoodBonus = { 200, 300, 500, 600, 
    700 };

  /**
   * Indexed by worker slot, the same index as workerHired and workerIndexes.
   */
  private static final short[] workerHireCosts = { 300, 500, 700, 900 };

  /**
   * Price of advert menuCursor, paid on confirmation in subState 22.
   */
  private static final short[] adHireCosts = { 300, 600, 1000, 1500 };

  /**
   * Guests added at the peak of an advert's run. The strength is 10 - |10 - counter| out of 10, so
   * a counter of 15 gives 5, and advert 1 then adds 200 * 5 / 10 = 100.
   */
  private static final short[] adGuestBonus = { 100, 200, 300, 400 };

  /**
   * Cash that wins the game, indexed by levelChoice. run checks it once per day before the economy
   * step.
   */
  private static final int[] goalAmounts = { 20000, 25000, 35000 };

  private static final byte MAX_MASCOTS = 10;

  private static final byte MAX_WORKERS = 20;

  /**
   * getCapacity starts from the literal 150, which is the same value.
   */
  private static final short BASE_CAPACITY = 150;

  /**
   * The four top-level shop rows. In subState 10, handleShopInput turns menuCursor 0..3 into
   * subState 11..14.
   */
  private static final byte[] buyMenuIndexes = { 25, 26, 27, 28 };

  /**
   * The four building groups. In subState 11, menuCursor 0..3 becomes subState 15..18.
   */
  private static final byte[] buildMenuIndexes = { 29, 30, 31, 32 };

  /**
   * Each of these tables maps a submenu row to its itemNames entry and iconImage cell. Its length
   * becomes menuCount when that submenu opens.
   */
  private static final byte[] entertainmentIndexes = { 6, 7, 8 };

  private static final byte[] exchangeIndexes = { 9, 10, 11 };

  private static final byte[] serviceIndexes = { 3, 4, 5 };

  private static final byte[] seatIndexes = { 0, 1, 2 };

  private static final byte[] mascotIndexes = { 20, 21, 22, 23, 24 };

  private static final byte[] workerIndexes = { 12, 13, 14, 15 };

  private static final byte[] adIndexes = { 16, 17, 18, 19 };
  /**
   * Lines of wrapped text that the draw methods print, one per row. Each caller runs one of the
   * SMIDlet wrap methods just before switching to a state that draws them. showItemDescription
   * sets it to null first.
   */
  public static Vector textLines;
  /**
   * Shared scroll position with two units. In states 4 and 16 it counts pixels; in states 9, 17
   * and 18 and in the shop lists it counts lines.
   */
  private static int scrollOffset;
  /**
   * Height of one text row. Every layout adds 1 pixel of spacing, so a row steps 13 pixels.
   */
  private static int lineHeight;
  /**
   * Highlighted row and row count of whichever menu is open. The menu handlers wrap the cursor at
   * 0 and menuCount - 1.
   */
  private static int menuCursor;
  private static int menuCount;
  /**
   * Top-level state machine read by run, paint and keyPressed. State 40 is the running game, and
   * the message states 16..19 go back to returnState when they close.
   */
  public static int gameState = 0;

  /**
   * State handled on the previous frame. Cases compare it with gameState so their entry work runs
   * once per visit.
   */
  public static int lastState = -1;

  /**
   * Sub-state inside state 40. 0 is the scene, 1 resumes after a message, 10..18 are the shop
   * lists and 20..26 are the purchase confirmations.
   */
  private static int subState = 0;
  /**
   * Direction of the key being held: -2 up, -1 left, 1 right, 2 down, 0 none. keyEvent carries the
   * same value once for the first press, and the consumer clears it.
   */
  private static byte keyHeld;
  private static byte keyEvent;
  /**
   * The loop condition in run. It stays true until showNotify clears it, and hideNotify sets it
   * again.
   */
  private static boolean paused = true;

  /**
   * True when no loop thread is running. showNotify starts a thread only in that case, and run
   * sets it back when its loop exits.
   */
  private static boolean started = true;
  /**
   * Handshake between the loop thread and paint. The loop sets the flag before repaint and spins
   * until paint, or the paused branch of paint, clears it, so at most one frame is ever being
   * drawn.
   */
  private static volatile boolean repaintPending;
  private static boolean musicOn;
  private static boolean sfxOn;
  private static boolean vibrationOn;
  private static boolean gameLoaded;
  private static boolean scrollingActive;
  /**
   * Target length of the current frame in ms. run sleeps only the part not used by the work, and
   * the day timer adds this value each frame.
   */
  private static int frameDelay;
  /**
   * Divides key auto-repeat. The menu and scroll handlers flip it 0/1 and act on a held key only
   * when it returns to 0, which is every second frame.
   */
  private static int keyToggle;
  private static byte keyCode;
  private static byte repaintMode;
  private static long lastFrameTime;
  private static long frameElapsed;
  /**
   * Loop counter shared by almost every method. A method that loops on it must not call another
   * method that also loops on it inside that loop.
   */
  private static int loopIndex;
  private static int lineIndex;
  /**
   * Scratch value reused for key directions, event rolls and the effective guest count. run's
   * overflow check reads what the last writer left; in state 40 with subState 0 that is the
   * clamped effective guest count from drawMainScene.
   */
  private static int actionCode;
  private static int animFrame;
  private static int tempX;
  private static int tempY;
  private static int textX;
  private static int tempY2;
  /**
   * View window that setClipRect intersects every clip with. It is the whole panel normally and
   * one 32x32 tile during a transition.
   */
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  /**
   * Frames left in the 16-step tile reveal started by startTransition.
   */
  private static int transitionFrames;
  private static Image backgroundImage;
  private static Image iconImage;
  private static Image resSheet;
  private static Image miImage;
  private static Image emptyImage;
  private static Image fullmanImage;
  private static Image mascotImage;
  private static Image numberImage;
  private static Image yesNoImage;
  /**
   * Both are persisted in the "para" record and shown in the intro text and the upload form.
   */
  private static String playerName;
  private static String phoneNumber;
  /**
   * Days played. idleTimer collects frame delays and yields one day per 1000 ms.
   */
  private static int dayCount;
  private static int idleTimer;
  /**
   * Game economy: cash, base guests, and a mood level that updateEconomy keeps in 0..9999.
   */
  private static int cash;
  private static int guestCount;
  private static int moodLevel;
  /**
   * Frame counter for the sprite animations. It wraps to 0 past 2^30 - 1, so the modulo cycles
   * never see a negative value.
   */
  private static int animTick;
  private static int score;
  /**
   * 0 = below capacity, 1 = at capacity and the warning is due, 2 = warning shown. It returns to 0
   * as soon as effective guests fall below capacity.
   */
  private static int overflowState;
  private static int levelChoice;
  /**
   * Twelve build flags (non-zero means built), five mascot day counters, four worker flags and
   * four advert day counters. State 0 of run allocates them, and loadGame copies into them.
   */
  private static byte[] buildingBuilt;
  private static byte[] workerHired;
  private static byte[] mascotCounters;
  private static byte[] adActive;
  /**
   * Message that updateGame shows next in the scene. 1..4 is the text of advert n, 5 is
   * statusMessage, and 10..14 is a customer comment.
   */
  private static byte pendingEvent;
  /**
   * Horizontal scroll of the scene background in pixels. The scene keys keep it within
   * 0..backgroundWidth - 128, and some draw code borrows it for fixed offsets and resets it.
   */
  private static int sceneScroll;
  private static String statusMessage;
  /**
   * Countdown in 100 ms ticks for the message states. -1 means the message waits for a key.
   */
  private static int messageTimer;
  /**
   * Number of text rows that fit below a dialog header. State 0 of run computes it as (128 - 32) /
   * 13 = 7.
   */
  private static int menuRows;
  /**
   * State to enter when the current message or notice closes.
   */
  private static int returnState;
  private static int pageTimer;
  /**
   * Shared text box. gameState 11 marks it as the name entry and 14 as the phone entry, and
   * commandAction branches on that.
   */
  private static TextBox nameBox;
  private static Command okCommand;
  private static byte menuSelected;
  private static Command backCommand;
  /**
   * Seat positions relative to the panel, indexed 0..8 by occupiedSeats and by the empty-seat
   * loop.
   */
  private static int[] seatXs = { 43, 66, 87, 68, 88, 110, 92, 115, 136 }; private static int[] seatYs = { 68, 53, 40, 90, 77, 65, 113, 101, 88 };

  static int seatIndex = 0;
  static int[] occupiedSeats = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  static int displayGauge = 0;

  /**
   * Loads "/res" + imageName from the JAR, so names are passed with a leading slash. On any
   * failure it logs the name and returns null.
   */
  public static Image loadImage(String imageName)
  {
    Image image = null;
    try {
      image = Image.createImage("/res" + imageName);
    } catch (Exception e) {
      System.out.println("img error: " + imageName);
    }
    return image;
  }

  private static void setupDefaults()
  {
  }

  private static void playSfxIfEnabled()
  {
    if (!sfxOn) {
      return;
    }
  }

  /**
   * Resets the state fields and centres the panel; for example, a 176x208 screen gives offsetX 24
   * and offsetY 40. No thread is started here: showNotify starts the loop when the canvas is
   * shown.
   */
  public RestaurantCanvas(final SMIDlet midlet)
  {
    gameState = 0;
    lastState = -1;
    subState = 0;
    paused = true;
    started = true;
    RestaurantCanvas.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    // Subtraction binds tighter than the shift, so this is (width - 128) / 2.
    offsetX = (screenWidth - PANEL_WIDTH >> 1);
    offsetY = (screenHeight - PANEL_HEIGHT >> 1);
    currentFont = defaultFont;
    lineHeight = 12;
    repaintPending = false;
    scrollingActive = false;
    gameLoaded = false;
    backgroundImage = loadImage("/first.png");
    // Showing the canvas leads to showNotify, which starts the run loop.
    SMIDlet.display.setCurrent(this);
  }

  private static void exitApp()
  {
    midlet.destroyApp(true);
  }

  /**
   * Opens state 17, a titled scrolling text box. duration is in ms and becomes 100 ms ticks, so
   * 3000 gives 30 ticks, about three seconds; a negative value waits for a key. Null or empty text
   * jumps straight to returnState.
   */
  private static void showMessage(String title, String text, int duration, int returnState)
  {
    if ((text == null) || (text == "")) { gameState = returnState; return; }

    statusMessage = title;
    SMIDlet.wrapText(text);
    if (duration >= 0) {
      messageTimer = (duration / 100);
    } else {
      messageTimer = -1;
    }

    gameState = 17;
    scrollOffset = 0;
    RestaurantCanvas.returnState = returnState;
  }

  /**
   * Opens state 16, text wrapped at 108 pixels that crawls upward pixel by pixel in run until it
   * has passed or the right soft key ends it.
   */
  private static void showNotice(String text, int returnState)
  {
    SMIDlet.wrapTextWidth(text, 108);
    gameState = 16;
    scrollOffset = 0;
    RestaurantCanvas.returnState = returnState;
  }

  /**
   * Speech box (state 18) showing two lines per page. pageTimer keeps the per-page tick
   * count, so each new page starts a fresh timer.
   */
  private static void showMessageWithReturn(String text, int duration, int returnState)
  {
    if ((text == null) || (text == "")) {
      gameState = returnState;
      return;
    }

    SMIDlet.wrapTextWidth(text, 90);
    if (duration >= 0) {
      messageTimer = (duration / 100);
    } else {
      messageTimer = -1;
    }
    pageTimer = messageTimer;
    scrollOffset = 0;
    gameState = 18;
    RestaurantCanvas.returnState = returnState;
  }

  /**
   * Opens state 19, which shows no text and only counts down the timer before switching to
   * returnState.
   */
  private static void showTimedState(int duration, int returnState)
  {
    if (duration >= 0) {
      messageTimer = (duration / 100);
    } else {
      messageTimer = -1;
    }
    gameState = 19;
    RestaurantCanvas.returnState = returnState;
  }

  private static void showServiceInfo() {
    String info = "客服信息";
    String contact = "客服电话:\n 000-00000000\n" + "Email:\n" + 
      "service@mail.example\n";
    // With a game loaded the box returns to the pause menu (22), otherwise to the main menu (3).
    showMessage(info, contact, -1, gameLoaded ? 22 : 3);
  }

  private static void showHelp() {
    String title;
    String rules;
    String help;

    rules = "游戏主页面左软键：返回系统菜单；通话键，方向下键或数字8键呼出游戏选项菜单，方向键或数字2，4，6，8键移动光标，左软键：确定，右软键：返回\n";

    title = "游戏帮助";
    help = "经营着自己的快餐厅，需要不断扩张规模，购买新的设备，吸引客人们来到你这里就餐。赚到足够的金钱数目以获得游戏胜利。游戏有3个不同的难度选择，开始挑战你的经商指数吧！\n";

    help = help + rules;
    showMessage(title, help, -1, gameLoaded ? 22 : 3);
  }

  /**
   * A score of 0 cannot be uploaded. Otherwise it opens an 11-character phone-number box
   * (TextField.PHONENUMBER), and commandAction finishes the flow.
   */
  private void uploadScore()
  {
    if (score <= 0)
    {
      String title = "上传成绩";

      String message = "您目前的成绩为0，不能上传\n";
      showMessage(title, message, -1, 20);
    }
    else {
      // State 14 tells commandAction that the box is the phone entry.
      gameState = 14;
      levelChoice = menuCursor;
      String title = "请输入您的手机号码：";
      nameBox = new TextBox(title, phoneNumber, 11, TextField.PHONENUMBER);
      nameBox.addCommand(okCommand);
      nameBox.addCommand(backCommand);
      SMIDlet.display.setCurrent(nameBox);
      nameBox.setCommandListener(this);
    }
  }

  // Clips to the given rectangle intersected with the current view window.
  private static void setClipRect(Graphics graphics, int clipX1, int clipY1, int clipW, int clipH)
  {
    // When the two rectangles do not overlap, a zero-size clip makes the following draws paint
    // nothing.
    if ((clipX1 + clipW < clipX) || (clipX + clipWidth < clipX1) || 
      (clipY1 + clipH < clipY) || (clipY + clipHeight < clipY1)) {
      graphics.setClip(0, 0, 0, 0);
      return;
    }

    // For example, with window x 24 width 32 and a request at x 10 width 40, the width becomes 40
    // + 10 - 24 = 26 from x 24, which is the overlap 24..50.
    if (clipX1 < clipX) {
      clipW = clipW + clipX1 - clipX;
      if (clipW > clipWidth) clipW = clipWidth;
      clipX1 = clipX;
    } else if (clipWidth + clipX < clipW + clipX1) {
      clipW = clipWidth + clipX - clipX1;
    }
    if (clipY1 < clipY) {
      clipH -= clipY
        - clipY1;
      if (clipH > clipHeight) clipH = clipHeight;
      clipY1 = clipY;
    } else if (clipHeight + clipY < clipH + clipY1) {
      clipH = clipHeight + clipY - clipY1;
    }
    graphics.setClip(clipX1, clipY1, clipW, clipH);
  }

  /**
   * Draws the seated-guest sprite at the first count entries of occupiedSeats. The 5-pixel shift
   * is fixed and does not follow the player's scroll, and sceneScroll is left at 0 for the caller
   * to restore.
   */
  private static void drawOccupiedSeats(Graphics graphics, int count) {
    for (int i = 0; i < count; i++)
    {
      seatIndex = occupiedSeats[i];
      setClipRect(graphics, offsetX, offsetY, 128, 128);
      sceneScroll = 5;
      graphics.drawImage(fullmanImage, offsetX - sceneScroll + seatXs[seatIndex], offsetY + seatYs[seatIndex], 20);

      sceneScroll = 0;
    }
  }

  private static void drawMainScene(Graphics graphics)
  {
    if ((subState == 0) || (subState == 26) || (subState == 37))
    {
      // The seats and walkers below borrow sceneScroll, so the scroll is put back at the end.
      int scroll = sceneScroll;
      // Only the background follows the player's scroll. After the seat loops below, sceneScroll
      // stays 0 until the restore at the end of the method, so the sprites are placed without it.
      graphics.drawImage(backgroundImage, offsetX - sceneScroll, 0, 20);

      if (guestCount >= 0) {
        setClipRect(graphics, offsetX, offsetY, 128, 128);
        // Marks eight of the nine seat positions as empty before the seated guests are drawn over
        // them.
        for (animFrame = 0; animFrame < 8; animFrame++) {
          sceneScroll = 5;
          graphics.drawImage(emptyImage, offsetX - sceneScroll + seatXs[animFrame], offsetY + seatYs[animFrame], 20);
        }

        sceneScroll = 0;
      }

      // 100 guests fill one seat; the cap of 900 keeps the count within the nine entries of
      // occupiedSeats. For example, 350 guests draw 3 seated sprites.
      displayGauge = guestCount;
      if (displayGauge >= 900) displayGauge = 900;
      drawOccupiedSeats(graphics, displayGauge / 100);

      // resSheet is a sprite atlas. Each draw clips to the sprite's box on screen and shifts the
      // whole sheet left and up by the cell's position so only that cell shows. Slots 0..2 share
      // one spot, and only the highest built tier is drawn.
      if (buildingBuilt[2] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 92, offsetY, 35, 50);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 92 - 69, offsetY, 20);
      }
      else if (buildingBuilt[1] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 92, offsetY + 10, 35, 39);
        graphics.drawImage(resSheet, offsetX - sceneScroll - 69 + 92, offsetY + 10 - 50, 20);
      }
      else if (buildingBuilt[0] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 92, offsetY + 26, 35, 29);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 92 - 69, offsetY + 26 - 89, 20);
      }

      // The seating tiers (slots 9..11) are drawn as two copies, the second 28 pixels right and 20
      // down.
      if (buildingBuilt[11] > 0) {
        for (animFrame = 0; animFrame < 2; animFrame++) {
          setClipRect(graphics, offsetX - sceneScroll + 28 * animFrame - 10, offsetY + 84 + 20 * animFrame, 48, 35);
          graphics.drawImage(resSheet, offsetX - sceneScroll - 104 + 28 * animFrame - 10, offsetY + 84 + 20 * animFrame - 70, 20);
        }

      }
      else if (buildingBuilt[10] > 0) {
        for (animFrame = 0; animFrame < 2; animFrame++) {
          setClipRect(graphics, offsetX - sceneScroll + 28 * animFrame - 10, offsetY + 84 + 20 * animFrame, 48, 35);
          graphics.drawImage(resSheet, offsetX - sceneScroll - 104 + 28 * animFrame - 10, offsetY + 84 + 20 * animFrame - 35, 20);
        }

      }
      else if (buildingBuilt[9] > 0) {
        for (animFrame = 0; animFrame < 2; animFrame++) {
          setClipRect(graphics, offsetX - sceneScroll + 28 * animFrame - 10, offsetY + 84 + 20 * animFrame, 48, 35);
          graphics.drawImage(resSheet, offsetX - sceneScroll + 28 * animFrame - 10 - 104, offsetY + 84 + 20 * animFrame, 20);
        }
      }

      // Slots 6..8 share the left 69x60 area, with the tier chosen by the sheet row at 0, 60 or
      // 120.
      if (buildingBuilt[8] > 0) {
        setClipRect(graphics, offsetX - sceneScroll, offsetY, 69, 60);
        graphics.drawImage(resSheet, offsetX - sceneScroll, offsetY - 120, 20);
      }
      else if (buildingBuilt[7] > 0) {
        setClipRect(graphics, offsetX - sceneScroll, offsetY, 69, 60);
        graphics.drawImage(resSheet, offsetX - sceneScroll, offsetY - 60, 20);
      }
      else if (buildingBuilt[6] > 0) {
        setClipRect(graphics, offsetX - sceneScroll, offsetY, 69, 60);
        graphics.drawImage(resSheet, offsetX - sceneScroll, offsetY, 20);
      }
      // Slots 3..5 share one 33x24 spot, with tiers 24 pixels apart in the sheet.
      if (buildingBuilt[5] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 63, offsetY, 33, 24);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 63 - 119, offsetY - 105 - 48, 20);
      }
      else if (buildingBuilt[4] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 63, offsetY, 33, 24);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 63 - 119, offsetY - 105 - 24, 20);
      }
      else if (buildingBuilt[3] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 63, offsetY, 33, 24);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 63 - 119, offsetY - 105, 20);
      }
      // The worker of slot 0 stands at the counter once a seat slot (9..11) is built.
      // Otherwise it walks a 75-frame diagonal loop.
      if (workerHired[0] > 0) {
        if ((buildingBuilt[11] > 0) || 
          (buildingBuilt[10] > 0) || 
          (buildingBuilt[9] > 0)) {
          setClipRect(graphics, offsetX - sceneScroll, offsetY + 47, 12, 22);
          graphics.drawImage(resSheet, offsetX - sceneScroll - 69 - (animTick >> 2 & 0x1) * 12, offsetY + 47 - 118, 20);

        }
        else
        {
          animFrame = animTick % 75;
          sceneScroll = 40;
          setClipRect(graphics, offsetX - sceneScroll - 15 + (animFrame + 15), offsetY + 60 + (animFrame - 10), 12, 22);
          graphics.drawImage(resSheet, offsetX - sceneScroll - 15 + (animFrame + 15) - 69 - (animTick >> 2 & 0x1) * 12, offsetY + 60 - 118 + animFrame - 10, 20);

          sceneScroll = 0;
        }

      }

      // Worker slot 2 walks a 120-frame path, one pixel left and half a pixel down per frame. Bit
      // 2 of animTick switches between two 10-pixel-wide frames.
      if (workerHired[2] > 0) {
        animFrame = animTick % 120;

        setClipRect(graphics, offsetX - sceneScroll + 86 - animFrame, offsetY + 20 + (animFrame >> 1), 10, 22);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 86 - 94 - animFrame - (animTick >> 2 & 0x1) * 10, offsetY + 20 - 119 + (animFrame >> 1), 20);
      }

      if (workerHired[3] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 23, offsetY + 66, 13, 22);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 23 - 87, offsetY + 66 - 140, 20);

      }

      // A 9-pixel-wide walker crosses the scene on a 95-frame loop until any seating slot is
      // built.
      if ((buildingBuilt[11] <= 0) && 
        (buildingBuilt[10] <= 0) && 
        (buildingBuilt[9] <= 0)) {
        animFrame = animTick % 95;

        sceneScroll = 10;
        setClipRect(graphics, offsetX - sceneScroll - 15 + (animFrame + 15), offsetY + 60 + (animFrame - 10), 9, 22);
        graphics.drawImage(resSheet, offsetX - sceneScroll - 15 + (animFrame + 15) - 69 - (animTick >> 2 & 0x1) * 9, offsetY + 60 - 140 + animFrame - 10, 20);

        sceneScroll = 0;
      }

      if (workerHired[1] > 0) {
        setClipRect(graphics, offsetX - sceneScroll + 118, offsetY + 46, 9, 22);
        graphics.drawImage(resSheet, offsetX - sceneScroll + 118 - 104, offsetY + 46 - 141, 20);

      }

      setClipRect(graphics, 0, 0, screenWidth, screenHeight);
      // Only the first mascot whose counter is above 7 is shown, together with a news box near the
      // bottom of the panel.
      for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex++) {
        if (mascotCounters[loopIndex] > 7) {
          graphics.drawImage(mascotImage, screenWidth / 2, screenHeight / 2 - 10, ANCHOR_CENTER);
          if (textLines != null) {
            // The box ends 2 pixels above the panel bottom: 128 - 2 - 32 = 94 below offsetY.
            tempY2 = offsetY + 128 - 2 - 32;
            drawRoundPanel(graphics, offsetX + 2, tempY2, 90, 32);
            // Centres the lines in the 32-pixel box; for two lines, (32 - 2 * 13) >> 1 = 3.
            tempY2 += (32 - textLines.size() * (lineHeight + 1) >> 1);
            for (lineIndex = 0; lineIndex < textLines.size(); lineIndex++) {
              graphics.drawString(textLines.elementAt(lineIndex).toString(), offsetX + 4, tempY2 - 5, 20);
              tempY2 += lineHeight + 1;
            }
          }
          break;
        }
      }

      // The three HUD icons are cells of iconImage at x 520, 500 and 510, placed next to the
      // guest, mood and cash numbers.
      setClipRect(graphics, offsetX + 95, offsetY + 1, 13, 10);
      graphics.drawImage(iconImage, offsetX + 95 - 520, offsetY + 1, 20);
      setClipRect(graphics, offsetX + 60, offsetY + 1, 10, 10);
      graphics.drawImage(iconImage, offsetX + 60 - 500, offsetY + 1, 20);
      setClipRect(graphics, offsetX, offsetY + 1, 10, 10);
      graphics.drawImage(iconImage, offsetX - 510, offsetY + 1, 20);

      graphics.setClip(offsetX + 2, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 2 - 11, offsetY + 128 - 11, 20);
      setClipRect(graphics, offsetX + 58, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 58 - 22, offsetY + 128 - 11, 20);

      // Same effective-guest formula as updateEconomy, but this copy only reads the advert counter
      // and does not step it.
      actionCode = guestCount;
      for (loopIndex = 0; loopIndex < adActive.length; loopIndex++) {
        if (adActive[loopIndex] > 0) {
          int strength = 10 - Math.abs(10 - adActive[loopIndex]);
          int extra = adGuestBonus[loopIndex] * strength / 10;
          actionCode += extra;
          break;
        }
      }

      if (actionCode < 0) {
        actionCode = 0;
      } else if (actionCode > getCapacity()) {
        actionCode = getCapacity();
      }
      // Guests are shown divided by 10 and the mood level divided by 100.
      drawNumber(graphics, actionCode / 10, offsetX + 108, offsetY + 2, true);

      drawNumber(graphics, moodLevel / 100, offsetX + 70, offsetY + 2, true);

      drawNumber(graphics, cash, offsetX + 11, offsetY + 2, true);

      setClipRect(graphics, 0, 0, screenWidth, screenHeight);
      sceneScroll = scroll;
    }

    graphics.setClip(0, 0, 128, 128);
  }

  /**
   * Simulates one day. The mood level drifts, guests change by mood band, and cash grows by a
   * tenth of the effective guests. Returns -1 when no guests remain, which run treats as
   * bankruptcy. Otherwise returns 0.
   */
  private static int updateEconomy()
  {
    // The old value lets each band message fire only on the day the mood level crosses into that
    // band.
    int oldMood = moodLevel;

    // The mood level falls 34 per day. An active mascot pushes it back up by mascotMoodBonus,
    // while its counter, 10 days after hiring, runs down to 0.
    moodLevel -= 34;
    for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex++) {
      if (mascotCounters[loopIndex] > 0) {
        moodLevel += mascotMoodBonus[loopIndex];
        mascotCounters[loopIndex]--;
      }
    }

    // Clamping after the mascot bonus keeps the level in 0..9999, the range the bands below
    // assume.
    if (moodLevel < 0) {
      moodLevel = 0;
    } else if (moodLevel > 9999) {
      moodLevel = 9999;
    }

    // Daily guest change by band: below 4000 -10, 4000..4999 -5, 5000..7099 +5, 7100..9099 +10,
    // 9100 and up +20. For example, the starting level of 6000 with no mascot reaches 4980 after
    // 30 days and sets pendingEvent 11.
    if (moodLevel < 4000) {
      guestCount -= 10;
      if (oldMood >= 4000) {
        pendingEvent = 10;
      }
    } else if (moodLevel < 5000) {
      guestCount -= 5;
      if (oldMood >= 5000) {
        pendingEvent = 11;
      }
    } else if (moodLevel >= 9100) {
      guestCount += 20;
      if (oldMood < 9100) {
        pendingEvent = 14;
      }
    } else if (moodLevel >= 7100) {
      guestCount += 10;
      if (oldMood < 7100) {
        pendingEvent = 13;
      }
    } else
      guestCount += 5;
    // Base guests are held within 0..capacity. Reaching capacity arms the "add equipment" warning
    // here only while at least one slot is still unbuilt.
    if (guestCount < 0) {
      guestCount = 0;
    } else if (guestCount >= getCapacity()) {
      guestCount = getCapacity();
      int builtCount = 0;
      for (loopIndex = 0; loopIndex < buildingBuilt.length; loopIndex++) {
        if (buildingBuilt[loopIndex] > 0) builtCount++;
      }

      if ((overflowState == 0) && 
        (builtCount < buildingBuilt.length)) {
        overflowState = 1;
      }
    }
    // Only the first active advert adds guests, and its counter drops by one each day. A new
    // advert starts at 20, so the first day adds 0, the tenth adds the full bonus and the last
    // adds a tenth of it.
    actionCode = guestCount;
    for (loopIndex = 0; loopIndex < adActive.length; loopIndex++) {
      if (adActive[loopIndex] > 0)
      {
        int count = 10 - Math.abs(10 - adActive[loopIndex]);
        int extra = adGuestBonus[loopIndex] * count / 10;
        actionCode += extra;
        adActive[loopIndex]--;
        break;
      }
    }
    // actionCode now holds the effective guests, clamped to capacity. Any day below capacity
    // resets overflowState so the warning can fire again.
    if (actionCode < 0) {
      actionCode = 0;
    } else if (actionCode >= getCapacity()) {
      actionCode = getCapacity();
      if (overflowState == 0) overflowState = 1;
    } else {
      overflowState = 0;
    }

    // No effective guests means bankruptcy, and run ends the game.
    if (actionCode == 0) return -1;

    // For example, 250 effective guests add 25 cash per day.
    cash += actionCode / 10;
    return 0;
  }

  /**
   * Rerolls until an event is accepted, then applies its effect to cash or workerHired. The tip
   * entries are always accepted, so the loop ends.
   */
  private static void pickRandomEvent()
  {
    boolean validEvent = false;
    while (!validEvent)
    {
      // One-based index in 1..eventTexts.length.
      eventIndex = (randomInt(eventTexts.length) + 1);
      actionCode = 1;
      // While worker slot k is hired, event k + 1 (for k in 0..3) is rejected half the time, so
      // those workers lower the odds of the first four penalty events.
      if ((eventIndex - 1 < 4) && 
        (workerHired[(eventIndex - 1)] > 0)) {
        actionCode = randomInt(2);
      }
      if (actionCode == 1) {
        if (eventIndex - 1 < eventPercents.length)
        {
          eventBonus = (cash * eventPercents[(eventIndex - 1)] / 100);
          cash += eventBonus;
          validEvent = true;
        } else if (eventIndex - 1 < eventPercents.length + 2) {
          int activeWorkers = 0;
          int count = 0;
          for (loopIndex = 0; loopIndex < workerHired.length; loopIndex++) {
            if (workerHired[loopIndex] > 0) count++;
          }

          if (count > 0) {
            actionCode = randomInt(count);
            for (loopIndex = 0; loopIndex < workerHired.length; loopIndex++) {
              if (workerHired[loopIndex] > 0) {
                if (activeWorkers == actionCode) {
                  workerHired[loopIndex] = 0;
                  removedSlot = loopIndex;
                  break;
                }
                activeWorkers++;
              }
            }

            validEvent = true;
          }
        } else if (eventIndex - 1 == eventPercents.length + 2) {
          int count = 0;
          for (loopIndex = 0; loopIndex < workerHired.length; loopIndex++) {
            if (workerHired[loopIndex] > 0) count++;
          }
          if (count < 4) validEvent = true;
        } else {
          validEvent = true;
        }
      }
    }
  }

  /**
   * Game loop on the thread started by showNotify. Each pass runs the day step, handles one
   * gameState, repaints and waits for paint, sleeps out the frame, and advances the day timer. It
   * exits when hideNotify sets paused.
   */
  public void run()
  {
    while (!paused) {
      lastFrameTime = System.currentTimeMillis();
      // Days advance only in the plain scene with no transition running, so shop screens and
      // messages pause the economy.
      if ((gameState == 40) && (subState == 0) && 
        (transitionFrames == 0)) {
        // Subtracting 1000, rather than zeroing, keeps the remainder for the next day.
        if (idleTimer > 1000)
        {
          idleTimer -= 1000;

          // The win check comes before the economy step, so the funds already reached end the game
          // with a score from getGoalScore and the celebration state 45.
          if (cash >= goalAmounts[levelChoice]) {
            backgroundImage = null;
            mascotImage = null;
            System.gc();
            score = getGoalScore();
            String message = "恭喜您,资金已超过" + goalAmounts[levelChoice] + 
              "G!";

            animTick = 0;
            showMessageWithReturn(message, -1, 45);
            backgroundImage = loadImage("/yh.png");
            gameLoaded = false;
          } else if ((overflowState == 1) && 
            (actionCode / 10 < 135)) {
            showMessageWithReturn("人数已达最高，请增加新设备。", -1, 40);

            overflowState = 2;
          } else {
            int economyResult = updateEconomy();
            if (economyResult == -1) {
              backgroundImage = null;
              mascotImage = null;
              System.gc();
              backgroundImage = loadImage("/title.png");

              score = 0;
              showMessageWithReturn("很遗憾,没人光顾餐厅,您破产了", -1, 2);
              gameLoaded = false;
            }
            else {
              // Every 30th day brings one random event, shown as a message that returns to state
              // 40.
              dayCount += 1;
              if (dayCount % 30 == 0) {
                pickRandomEvent();
                subState = 1;
                String eventMessage = eventTexts[(eventIndex - 1)];
                if (eventIndex - 1 < eventPercents.length) {
                  eventMessage = eventMessage + Math.abs(eventBonus) + "G";
                } else if (eventIndex - 1 < eventPercents.length + 2) {
                  eventMessage = itemNames[workerIndexes[removedSlot]] + eventMessage;
                }

                showMessageWithReturn(eventMessage, -1, 40);
              }
            }
          }
        }
      }
      switch (gameState)
      {
      // The first visit only shows the startup image for 1800 ms. The second visit allocates the
      // game arrays, commands and the Random used by randomInt, then loads settings, which may
      // replace the defaults set here.
      case 0:
        if (lastState != 0) {
          lastState = 0;
          frameDelay = 1800;
          break;
        }
        buildingBuilt = new byte[12];
        mascotCounters = new byte[5];
        workerHired = new byte[4];
        adActive = new byte[4];
        score = 0;
        // (128 - 32) / 13 = 7 rows with lineHeight 12.
        menuRows = ((128 - (lineHeight + 20)) / (lineHeight + 1));
        keyCode = 0;
        menuSelected = -1;
        playerName = "";
        phoneNumber = "";
        clipX = offsetX;
        clipY = offsetY;
        clipWidth = 128;
        clipHeight = 128;
        menuCursor = 0;
        menuCount = mainMenuItems.length;
        random = new Random();
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        backgroundImage = null;
        backgroundImage = loadImage("/logo.png");
        gameState = 1;
        repaintMode = 0;
        vibrationOn = true;
        sfxOn = true;
        musicOn = true;
        loadParams();
        frameDelay = 1;
        break;
      // Goes to state 100, which loads the images.
      case 1:
        frameDelay = 1;
        gameState = 100;
        lastState = 1;
        break;
      case 2:
        lastState = 2;
        frameDelay = 1;
        gameState = 3;
        break;
      // The main title. keyPressed handles its input directly on the UI thread, so the loop here
      // only paces the frames.
      case 3:
        frameDelay = 200;
        lastState = 3;
        break;
      case 4:
      case 16:
        lastState = gameState;
        // Holding or pressing down adds 3 pixels per frame to the normal crawl of 1.
        if ((keyEvent == 2) || (keyHeld == 2)) {
          scrollOffset += 3;
          keyEvent = 0;
        }
        frameDelay = 100;
        scrollOffset += 1;
        // The crawl continues until the offset passes the text height plus 98 pixels; for 10 lines
        // (130 pixels) that is at 228. In state 16 the right soft key also ends it.
        if ((scrollOffset - 128 + 30 < textLines.size() * (lineHeight + 1)) && 
          ((gameState != 16) || (keyCode != KEY_SOFT_RIGHT))) break;
        // State 16 returns to its caller. State 4 continues to the end image, saves settings and
        // goes to state 5.
        if (gameState == 16) {
          gameState = returnState;
          scrollingActive = false;
        } else {
          backgroundImage = null;
          backgroundImage = loadImage("/end1.png");
          saveParams();
          gameState = 5;
        }

        frameDelay = 1;
        scrollOffset = 0;
        keyCode = 0;
        break;
      case 9:
      case 17:
      case 18:
      case 19:
        frameDelay = 100;
        // scrollingActive marks the box as open. keyPressed clears it on a dismissing key, and the
        // exit test below then closes the box.
        if ((lastState != gameState) && (gameState != 8)) {
          scrollingActive = true;
        }
        lastState = gameState;
        if ((messageTimer > 0) && (gameState >= 17)) {
          messageTimer -= 1;
        }
        // States 9 and 17 scroll by lines. A held arrow repeats every second frame, and scrolling
        // stops once the last page is in view.
        if (gameState <= 17)
        {
          actionCode = 0;
          if (keyEvent != 0) {
            actionCode = keyEvent;
            keyEvent = 0;
            keyToggle = 0;
          } else if (keyHeld != 0) {
            keyToggle = (keyToggle + 1 & 0x1);
            if (keyToggle == 0) actionCode = keyHeld;
          }

          if (actionCode < 0) {
            if (scrollOffset > 0) scrollOffset -= 1;
          } else if ((actionCode > 0) && 
            (scrollOffset + (gameState == 8 ? menuRows - 1 : menuRows) < (gameState == 9 ? 10 : textLines.size())))
          {
            scrollOffset += 1;
          }

        }

        // The box closes when its timer reaches 0 or a key dismissed it. A timer of -1 never
        // reaches 0, so those boxes wait for the key.
        if (((gameState >= 17) && (messageTimer == 0)) || (!scrollingActive)) {
          // State 18 pages two lines at a time and restarts the per-page timer, closing only after
          // the last page.
          if (gameState == 18) {
            if (scrollOffset + 2 >= textLines.size()) {
              scrollingActive = false;
              frameDelay = 1;
              keyCode = 0;
              gameState = returnState;
            } else {
              scrollOffset += 2;
              messageTimer = pageTimer;
              scrollingActive = true;
            }
          }
          else {
            if (gameState == 9) {
              if (menuSelected < 0) {
                gameState = 24;
              } else {
                menuSelected = -1;
                gameState = 2;
              }
            }
            else {
              gameState = returnState;
            }
            scrollingActive = false;
            frameDelay = 1;
            keyCode = 0;
          }
        }
        break;
      // A text box is on screen in states 11 and 14. The loop only paces frames until
      // commandAction changes the state.
      case 11:
      case 14:
        frameDelay = 120;
        lastState = gameState;
        break;
      // The intro notice for a new game names the goal for the chosen difficulty and the player.
      // It then leads to state 13.
      case 12:
      {
        actionCode = 0;
        String info = "  经营着自己的快餐厅，需要不断扩张规模，购买新的设备，吸引客人们来到你这里就餐。赚到足够的金钱数目以获得游戏胜利。开始挑战你的经商指数吧！\n";

        info = info + "  投资方要求您盈利" + 
          goalAmounts[levelChoice] + "G。" + 
          "加油吧，" + "尊敬的" + playerName + "老板！" + 
          "让所有人见证一下你的才能吧！";
        showNotice(info, 13);
        break;
      }
      // A new game resets the economy and goes through state 41. A loaded game skips this and
      // enters state 41 directly, keeping the loaded values.
      case 13:
        resetGame();
        gameState = 41;
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
        frameDelay = 120;
        lastState = gameState;
        handleMenuInput();
        break;
      case 40:
        frameDelay = 130;
        lastState = 40;
        updateGame();
        break;
      // startGame loads the scene and starts the tile transition, then play begins in state 40 at
      // subState 0.
      case 41:
        startGame();
        frameDelay = 1;
        subState = 0;
        gameState = 40;
        break;
      // Celebration after a win. It animates until a key clears scrollingActive, then returns to
      // the title.
      case 45:
        frameDelay = 100;
        if (lastState != 45) {
          scrollingActive = true;
          lastState = 45;
        } else if (!scrollingActive) {
          backgroundImage = null;
          System.gc();
          backgroundImage = loadImage("/title.png");
          gameState = 2;
        } else {
          animTick += 1;
          if (animTick > 1073741823) animTick = 0;
        }
        break;
      // The upload blocks the loop thread until the request finishes. A null body is reported as
      // failure, and either message returns to state 2.
      case 61:
      {
        String result = null;
        // Score and phone go in the query string. The gateway's host:port is the Upload-Host attribute.
        try { result = httpPost("http://" + midlet.getAppProperty("Upload-Host") + "/weiqi/upload2.jsp?score=" + score + "&mobileid=" + phoneNumber);
        }
        catch (IOException e)
        {
        }
        lastState = 61;
        String title = "上传得分";
        if (result == null) {
          String text = "对不起，积分上传失败！";
          showMessage(title, text, -1, 2);
        }
        else {
          String text = "恭喜您，您的积分" + 
            score + "已上传成功！";
          showMessage(title, text, -1, 2);
        }
        break;
      }
      case 100:
        if (lastState != 100) {
          loadImages();
          System.gc();
          repaintNow((byte)100);
          lastState = 100;
          frameDelay = 1000;
        }
        else {
          backgroundImage = null;
          backgroundImage = loadImage("/title.png");
          gameState = 2;
          frameDelay = 1;
        }
        break;
      default:
        break;
      }

      // State 11 skips the repaint, leaving the name text box in charge of the display.
      if (gameState != 11) {
        repaintPending = true;
        repaint();
        serviceRepaints();
        while (repaintPending) {

        }
      }
      // Sleeps only for the part of frameDelay not used by the frame's work. A frame that runs
      // long is not made up.
      frameElapsed = (System.currentTimeMillis() - lastFrameTime);
      if (frameElapsed < frameDelay) {
        try {
          Thread.sleep(frameDelay - frameElapsed);
        }
        catch (Exception e)
        {
        }
      }
      // idleTimer grows by the target delay, not by the measured frame time, so a day is about
      // eight frames of 130 ms. idleTimer / 130 == 8 holds for 1040..1169, which is the frame just
      // before the day tick. So the occupied seats are re-rolled about once per day.
      if ((gameState == 40) && (subState == 0) && 
        (transitionFrames == 0)) {
        idleTimer += frameDelay;
        if (idleTimer / frameDelay == 8) {
          displayGauge = guestCount;
          if (displayGauge >= 900) displayGauge = 900;
          // displayGauge is capped at 900, so at most 9 slots are filled, which matches the length
          // of occupiedSeats. randomInt(8) only picks seats 0..7.
          for (loopIndex = 0; loopIndex < displayGauge / 100; loopIndex++) {
            seatIndex = randomInt(8);
            occupiedSeats[loopIndex] = seatIndex;
          }
        }
      }
    }

    // Lets the next showNotify start a fresh loop thread.
    started = true;
  }

  /**
   * Menu input for states 3 and 20..24. keyPressed calls it directly in state 3 and the loop calls
   * it in the others. Each call consumes keyCode.
   */
  private void handleMenuInput()
  {
    // The right soft key goes back: the main menu list returns to the title, the difficulty list
    // returns to the title with the main-menu cursor and count restored, and the pause menu
    // resumes the game.
    if (keyCode == KEY_SOFT_RIGHT) {
      switch (gameState) {
      case 20:
        gameState = 2;
        break;
      case 21:
        gameState = 2;
        menuCursor = 0;
        menuCount = mainMenuItems.length;
        break;
      case 22:
        gameState = 40;
      }

    }
    else if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_MENU) || 
      (keyCode == KEY_FIRE))
    {
      switch (gameState)
      {
      case 3:
        switch (menuCursor) {
        case 0:
          gameState = 21;

          menuCount = 3;
          menuCursor = 0;
          break;
        case 1:
          // A loaded game goes to state 41 without resetGame, so the loaded economy is kept. When
          // nothing is saved, a 3-second notice returns to this menu.
          if (loadGame()) {
            backgroundImage = null;
            System.gc();

            gameState = 41;

          }
          else
          {
            showMessageWithReturn("没有进度", 3000, gameState);
          }

          menuCursor = 0;
          break;
        case 2:
          showHelp();
          break;
        case 3:
          showServiceInfo();
          break;
        case 4:
          uploadScore();
          break;
        case 5:
          // destroyApp is called directly from inside the key callback.
          exitApp();
        }

        actionCode = 0;
        break;
      // Difficulty chosen. The name box holds up to 3 characters of any kind.
      // State 11 stops canvas repaints while it is open.
      case 21:
        gameState = 11;
        levelChoice = menuCursor;
        String title = "请输入您的名字：";
        nameBox = new TextBox(title, playerName, 3, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(backCommand);
        SMIDlet.display.setCurrent(nameBox);
        nameBox.setCommandListener(this);
        break;
      case 22:
        switch (menuCursor) {
        case 0:
          // Resume works only while a game is loaded.
          if (gameLoaded) gameState = 40;
          break;
        case 1:
          // The success notice closes after 3 seconds, while a failure waits for a key. Both
          // return to the game.
          boolean success = saveGame();
          if (success) {
            showMessageWithReturn("保存进度成功", 3000, 40);
          } else {
            showMessageWithReturn("保存进度失败", -1, 40);
          }

          break;
        case 2:
          if (loadGame()) {
            gameState = 41;

          }
          else
          {
            showMessageWithReturn("没有进度", 3000, gameState);
          }

          menuCursor = 0;
          break;
        case 3:
          showHelp();
          break;
        case 4:
          showServiceInfo();
          break;
        // Ends the game without saving and returns to the title.
        case 5:
          gameLoaded = false;
          gameState = 2;
          backgroundImage = null;
          backgroundImage = loadImage("/title.png");

          actionCode = 0;
          menuCursor = 0;
        }
      }

    }
    else
    {
      // Both negative directions move up and both positive ones move down, wrapping at the ends;
      // for example, up from 0 with 6 items moves to 5.
      actionCode = 0;
      if (keyEvent != 0) {
        actionCode = keyEvent;
        keyEvent = 0;
        keyToggle = 0;
      }
      else if (keyHeld != 0)
      {
        keyToggle = (keyToggle + 1 & 0x1);
        if (keyToggle == 0) actionCode = keyHeld;
      }
      if (actionCode < 0) {
        menuCursor -= 1;
        if (menuCursor < 0) {
          menuCursor = menuCount - 1;
        }
      } else if (actionCode > 0) {
        menuCursor += 1;
        if (menuCursor >= menuCount) menuCursor = 0;
      }

    }

    keyCode = 0;
  }

  /**
   * Input for the shop lists (subState 10..18). The right soft key goes up one level with the
   * cursor on the parent row, and select either opens a submenu or moves to a confirmation
   * subState after the checks.
   */
  private void handleShopInput()
  {
    if (keyCode == KEY_SOFT_RIGHT) {
      statusMessage = null;
      switch (subState)
      {
      case 10:
        startTransition();
        subState = 1;
        break;
      case 11:
      case 12:
      case 13:
      case 14:
        menuCursor = subState - 11;
        menuCount = buyMenuIndexes.length;
        // Browsing mascots can leave a preview in mascotImage. Leaving the list reloads the image
        // of the mascot currently on show, or leaves it null when none is.
        if (subState == 12) {
          mascotImage = null;
          for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex++) {
            if (mascotCounters[loopIndex] > 7) {
              String filename = "/girl" + loopIndex + ".png";
              mascotImage = loadImage(filename);
              break;
            }
          }
        }
        subState = 10;
        scrollOffset = 0;
        break;
      // From a building group back to the group list, with the cursor on the group that was open.
      case 15:
      case 16:
      case 17:
      case 18:
        menuCursor = subState - 15;
        menuCount = buildMenuIndexes.length;
        subState = 11;
        break;
      }
    }
    else if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_MENU) || 
      (keyCode == KEY_FIRE))
    {
      statusMessage = null;
      switch (subState) {
      // Opens the chosen category and loads the description of its first row.
      case 10:
        switch (menuCursor) {
        case 0:
          menuCount = buildMenuIndexes.length;
          menuCursor = 0;
          subState = 11;
          break;
        case 1:
          menuCount = mascotIndexes.length;
          menuCursor = 0;
          subState = 12;
          break;
        case 2:
          menuCount = workerIndexes.length;
          menuCursor = 0;
          subState = 13;
          break;
        case 3:
          menuCount = adIndexes.length;
          menuCursor = 0;
          subState = 14;
        }

        scrollOffset = 0;
        showItemDescription();
        break;
      case 11:
        switch (menuCursor) {
        case 0:
          menuCount = entertainmentIndexes.length;
          menuCursor = 0;
          subState = 15;
          break;
        case 1:
          menuCount = exchangeIndexes.length;
          menuCursor = 0;
          subState = 16;
          break;
        case 2:
          menuCount = serviceIndexes.length;
          menuCursor = 0;
          subState = 17;
          break;
        case 3:
          menuCount = seatIndexes.length;
          menuCursor = 0;
          subState = 18;
        }

        showItemDescription();
        break;
      case 12:
        // Leaving the price check opens confirmation 20 with the same cursor. The preview image
        // loads now so the confirmation can show it.
        if (mascotHireCosts[menuCursor] > cash)
        {
          statusMessage = "资金不足";
        } else {
          mascotImage = null;
          String filename = "/girl" + menuCursor + ".png";
          mascotImage = loadImage(filename);

          subState = 20;
        }
        break;
      case 13:
        // A worker slot can be hired once. Cash is checked only after that.
        if (workerHired[menuCursor] > 0)
        {
          statusMessage = "已雇佣该人员。";
        } else if (workerHireCosts[menuCursor] > cash)
        {
          statusMessage = "资金不足";
        } else
          subState = 21; break;
      case 14:
        if (adHireCosts[menuCursor] > cash)
        {
          statusMessage = "资金不足";
        } else
          subState = 22; break;
      // The build slot is menuCursor + 3 * (subState - 15); for example, subState 17 with cursor 1
      // is slot 7, costing 800. On success subState += 8 opens confirmation 23..26.
      case 15:
      case 16:
      case 17:
      case 18:
        if (buildingBuilt[(menuCursor + (subState - 15) * 3)] > 
          0)
        {
          statusMessage = "已建造该项目";
        } else if (buildCosts[(menuCursor + (subState - 15) * 3)] > 
          cash)
        {
          statusMessage = "资金不足";
        } else
          subState += 8;
      }
    }
    else {
      // The list shows 4 rows from scrollOffset. For example, with 5 items, moving down from row 3
      // to row 4 sets scrollOffset to 1, and wrapping up from row 0 shows the last four rows.
      actionCode = 0;
      if (keyEvent != 0) {
        actionCode = keyEvent;
        keyEvent = 0;
        keyToggle = 0;
      }
      else if (keyHeld != 0)
      {
        keyToggle = (keyToggle + 1 & 0x1);
        if (keyToggle == 0) actionCode = keyHeld;
      }
      if (actionCode != 0) {
        if (actionCode < 0) {
          menuCursor -= 1;
          if (menuCursor < 0) {
            menuCursor = menuCount - 1;
            scrollOffset = (menuCount - 4);
            if (scrollOffset < 0) scrollOffset = 0;
          } else if (scrollOffset > menuCursor) {
            scrollOffset = menuCursor;
          }
        } else {
          menuCursor += 1;
          if (menuCursor >= menuCount) {
            menuCursor = 0;
            scrollOffset = 0;
          }
          else if (scrollOffset < menuCursor - 4 + 1) {
            scrollOffset = (menuCursor - 4 + 1);
          }

        }

        showItemDescription();
      }
    }
    keyCode = 0;
  }

  /**
   * Fills textLines with the description of the highlighted row for the lists that have one.
   * statusMessage is cleared so drawGameState shows these lines and not a header.
   */
  private static void showItemDescription()
  {
    statusMessage = null;
    textLines = null;
    switch (subState) {
    case 12:
      SMIDlet.wrapTextWidth(newsTexts[menuCursor][0], 90);
      break;
    case 14:
      SMIDlet.wrapTextWidth(adTexts[menuCursor][0], 90);
      break;
    case 15:
      SMIDlet.wrapTextWidth(buildingDescriptions[menuCursor], 90);
      break;
    case 16:
      SMIDlet.wrapTextWidth(buildingDescriptions[(menuCursor + 3)], 90);
      break;
    case 17:
      SMIDlet.wrapTextWidth(buildingDescriptions[(menuCursor + 6)], 90);
      break;
    case 18:
      SMIDlet.wrapTextWidth(buildingDescriptions[(menuCursor + 9)], 90);
      break;
    default:
      break;
    }
  }

  /**
   * Reduces a random int by absolute value and remainder. random must exist, which state 0 of run
   * ensures, and limit must be non-zero.
   */
  private static int randomInt(int limit)
  {
    return Math.abs(random.nextInt()) % limit;
  }

  /**
   * Starts a 16-frame reveal of the panel in 32x32 tiles at 30 ms per frame. updateGame moves the
   * tile each frame.
   */
  private static void startTransition() {
    transitionFrames = 16;
    clipX = offsetX;
    clipY = offsetY;
    clipWidth = 32;
    clipHeight = 32;
    frameDelay = 30;
  }

  /**
   * Per-frame game step for state 40. It runs the transition, the scene and its messages, the shop
   * lists and confirmations, and the scene keys. The transition takes priority and discards all
   * input while it runs.
   */
  private void updateGame() {
    // Transitions hold while subState is 1, so a message raised during one completes first.
    if ((transitionFrames > 0) && (subState != 1)) {
      transitionFrames -= 1;

      if (transitionFrames == 0) {
        clipX = offsetX;
        clipY = offsetY;
        clipWidth = 128;
        clipHeight = 128;
      } else {
        clipWidth = 32;
        clipHeight = 32;
        // Frame k = 16 - transitionFrames uses column k % 4 and row k / 4; for example, 11 frames
        // left gives k = 5, the tile at +32, +32. Draws that go through setClipRect are confined
        // to that tile.
        clipX = (offsetX + (16 - transitionFrames) % 4 * clipWidth);

        clipY = (offsetY + (16 - transitionFrames) / 4 * clipHeight);
      }

      frameDelay = 30;
      keyCode = 0;
      keyEvent = 0;
      keyToggle = 0;
    } else {
      switch (subState)
      {
      case 24:
        animFrame += 1;
        if (animFrame > 1073741823) animFrame = 0;
        break;
      // The shop lists take their input in handleShopInput and return before the shared key
      // handling below.
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        frameDelay = 120;
        handleShopInput();
        keyCode = 0;
        return;
      // A pending message switches to subState 1 and shows it. The message returns to state 40,
      // where subState 1 resumes the scene.
      case 0:
        animTick += 1;
        if (animTick > 1073741823) animTick = 0;
        if (pendingEvent > 0) {
          subState = 1;
          if (pendingEvent >= 10) {
            String eventMessage = customerComments[(pendingEvent - 10)];
            showMessageWithReturn(eventMessage, -1, 40);
          }
          else if (pendingEvent > adTexts.length) {
            String eventMessage = statusMessage;
            showMessageWithReturn(eventMessage, -1, 40);
          }
          else {
            String eventMessage = adTexts[(pendingEvent - 1)][1];
            showMessageWithReturn(eventMessage, -1, 40);
          }
          pendingEvent = 0;
        }
        break;
      // Rewraps the active mascot's news line, since the message just shown replaced textLines,
      // then resumes the scene.
      case 1:
        for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex += 1) {
          if (mascotCounters[loopIndex] > 7) {
            String newsMessage = newsTexts[loopIndex][1];
            SMIDlet.wrapTextWidth(newsMessage, 120);
            break;
          }
        }
        subState = 0;
        frameDelay = 1;
        eventIndex = 0;
        break;
      default:
        break;
      }
      // The right soft key on a confirmation goes back to its list: 20 to 12, 21 to 13, 22 to 14
      // and 23..26 to 15..18.
      if (keyCode == KEY_SOFT_RIGHT) {
        if ((subState >= 20) && (subState <= 26)) subState -= 8; 
      }
      else if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_MENU) || 
        (keyCode == KEY_FIRE))
      {
        switch (subState)
        {
        // In the scene, the left soft key opens the pause menu, and menu or fire opens the shop
        // with a transition.
        case 0:
          if (keyCode == KEY_SOFT_LEFT) {
            gameState = 22;
            menuCount = pauseMenuItems.length;
            menuCursor = 0;
          } else {
            startTransition();
            scrollOffset = 0;
            statusMessage = null;
            subState = 10;
            menuCursor = 0;
            menuCount = buyMenuIndexes.length;
            scrollOffset = 0;
          }
          break;
        case 20:
          // Only one mascot is active at a time. Its counter of 10 pays the mood bonus for 10
          // days and shows the mascot while it is above 7, that is for the first three days.
          for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex++) {
            mascotCounters[loopIndex] = 0;
          }
          mascotCounters[menuCursor] = 10;
          cash -= mascotHireCosts[menuCursor];
          textLines = null;
          statusMessage = "完成雇佣!";
          pendingEvent = ((byte)(adTexts.length + 1));
          startTransition();
          subState = 0;
          scrollOffset = 0;
          break;
        // Marks the slot hired, charges the price and queues the "hired" status message.
        case 21:
          workerHired[menuCursor] = 1;
          cash -= workerHireCosts[menuCursor];
          statusMessage = "完成雇佣!";
          pendingEvent = ((byte)(adTexts.length + 1));
          startTransition();
          subState = 0;
          break;
        // Only one advert runs at a time. Its counter of 20 drives the daily strength ramp in
        // updateEconomy, and its own news text is queued.
        case 22:
          for (loopIndex = 0; loopIndex < adActive.length; loopIndex++) {
            adActive[loopIndex] = 0;
          }
          adActive[menuCursor] = 20;
          cash -= adHireCosts[menuCursor];
          pendingEvent = ((byte)(menuCursor + 1));
          startTransition();
          subState = 0;
          break;
        // Marks slot menuCursor + 3 * (subState - 23) built, charges its price and queues the
        // "built" status message.
        case 23:
        case 24:
        case 25:
        case 26:
          buildingBuilt[(menuCursor + (subState - 23) * 3)] = 1;
          cash -= buildCosts[(menuCursor + (subState - 23) * 3)];
          statusMessage = "完成建造!";
          pendingEvent = ((byte)(adTexts.length + 1));
          startTransition();
          subState = 0;
        }

      }
      else
      {
        // Here keyToggle is not reset to 0 on repeat, so after the first press a held key fires
        // from the third frame on, every frame.
        actionCode = 0;
        if (keyEvent != 0) {
          actionCode = keyEvent;
          keyEvent = 0;
          keyToggle = 0;
        }
        else if (keyHeld != 0)
        {
          keyToggle += 1;
          if (keyToggle > 1) actionCode = keyHeld;
        }
        if (subState == 0) {
          switch (actionCode) {
          // Left and right scroll the background 8 pixels, bounded by its width minus the
          // 128-pixel panel. Down opens the shop.
          case -1:
            sceneScroll -= 8;
            if (sceneScroll < 0) sceneScroll = 0;
            break;
          case 1:
            sceneScroll += 8;
            if (sceneScroll >= backgroundImage.getWidth() - 128) {
              sceneScroll = 
                (backgroundImage.getWidth() - 128);
            }
            break;
          case 2:
            startTransition();
            scrollOffset = 0;
            statusMessage = null;
            subState = 10;
            menuCursor = 0;
            menuCount = buyMenuIndexes.length;
          }
        }

      }

      keyCode = 0;
    }
  }

  /**
   * Draws one frame synchronously. The loading code uses it to show progress between image loads.
   */
  private void repaintNow(byte mode) {
    repaintMode = mode;
    repaintPending = true;
    repaint();
    serviceRepaints();
    while (repaintPending)
    {
    }
  }

  /**
   * Clears paused so a loop can run, and starts a thread only if none is running. Old key state is
   * dropped so nothing carries over from before the pause.
   */
  public void showNotify() {
    if (paused) {
      paused = false;
      if (started) {
        System.gc();
        started = false;
        keyHeld = 0;
        keyEvent = 0;
        keyCode = 0;
        Thread t = new Thread(this);
        t.start();
      }
    }
  }

  /**
   * The loop stops at its next condition check. run then sets started, which lets showNotify start
   * a new thread.
   */
  public void hideNotify() {
    paused = true;
  }

  private void drawTitle(Graphics graphics)
  {
    graphics.drawImage(backgroundImage, offsetX, offsetY, 20);
    actionCode = menuCursor;
    String title = mainMenuItems[actionCode];
    graphics.setColor(16777215);
    // Only the highlighted main-menu entry is drawn, at a fixed x of 70 and not relative to
    // offsetX.
    drawOutlinedText(graphics, title, 70, offsetY + 65, 20);
  }

  /**
   * Draws black copies at the neighbouring pixels and then the text on top in a light colour. Each
   * draw uses the top-left anchor.
   */
  public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor)
  {
    g.setColor(0);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y - 1, 20);
    g.drawString(text, x, y + 1, 20);
    g.drawString(text, x - 1, y - 1, 20);
    g.drawString(text, x - 1, y + 1, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x + 1, y - 1, 20);
    g.drawString(text, x + 1, y + 1, 20);
    g.setColor(13434879);
    g.drawString(text, x, y, 20);
  }

  /**
   * While paused it only releases the loop's wait. Otherwise it draws the screen for gameState,
   * then clears repaintPending last so the loop continues only after the frame is drawn.
   */
  public void paint(Graphics graphics) {
    if (paused) {
      repaintPending = false;
      return;
    }
    graphics.setFont(currentFont);
    graphics.setColor(0);
    graphics.setStrokeStyle(0);
    System.out.println("state" + gameState + "gamestate" + subState);
    String str;
    switch (gameState)
    {
    case 0:
      graphics.drawImage(backgroundImage, offsetX + 64, offsetY + 64, ANCHOR_CENTER);
      break;
    case 2:
    case 3:
    case 5:
      drawTitle(graphics);
      break;
    case 4:
    case 16:
      drawTextList(graphics);
      break;
    case 8:
      drawScrollList(graphics, "", textLines.size());
      break;
    case 17:
      drawScrollList(graphics, statusMessage, textLines.size());
      graphics.setColor(16777215);
      str = "返回";
      graphics.drawString(str, 98, 115, 20);
      break;
    case 18:
      drawMessageBox(graphics);
      break;
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
      // The main menu (20), difficulty menu (21) and pause menu (22) share this list drawer, and
      // only those three draw labels.
      if ((gameState == 20) || (gameState == 22)) {
        drawDialogHeader(graphics, "菜    单", 1);
      } else if (gameState == 21) {
        drawDialogHeader(graphics, "难    度", 1);
      }

      graphics.setColor(COLOR_GOLD);
      textX = (offsetX + 64);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      lineIndex = (offsetY + (gameState == 21 ? 35 : 25));
      for (loopIndex = 0; loopIndex < menuCount; loopIndex++) {
        if (menuCursor == loopIndex) {
          // The cursor is the 13-pixel cell at x 33 of yesNoImage, drawn left of the highlighted
          // row.
          graphics.setClip(offsetX + 20, lineIndex, 13, 11);
          graphics.drawImage(yesNoImage, offsetX + 20 - 33, lineIndex, 20);
          setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }

        if (gameState == 20) {
          String dstText = mainMenuItems[loopIndex];
          graphics.drawString(dstText, textX, lineIndex, ANCHOR_TOP_HCENTER);
        } else if (gameState == 21) {
          String dstText = difficultyNames[loopIndex];
          graphics.drawString(dstText, textX, lineIndex, ANCHOR_TOP_HCENTER);
        } else if (gameState == 22) {
          String dstText = pauseMenuItems[loopIndex];
          graphics.drawString(dstText, textX, lineIndex, ANCHOR_TOP_HCENTER);
        }
        lineIndex += lineHeight + 1;
      }
      break;
    case 40:
      drawGameState(graphics);
      break;
    case 41:
      graphics.setColor(0);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(COLOR_YELLOW);
      str = "载入数据...";
      graphics.drawString(str, offsetX + 64, offsetY + 64 - 8, ANCHOR_TOP_HCENTER);

      break;
    case 45:
      graphics.setColor(0);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      // The celebration shows five sprites from backgroundImage, each with its own phase. A sprite
      // is drawn only while its frame is below 3; for example, animTick 8 gives 6 - 4 = 2, cell 2
      // at x 100.
      actionCode = 6 - (animTick >> 1) % 7;
      if (actionCode < 3) {
        graphics.setClip(offsetX + 2, offsetY, 50, 50);
        graphics.drawImage(backgroundImage, offsetX + 2 - actionCode * 50, offsetY, 20);
      }

      actionCode = 3 - ((animTick >> 1) + 1 & 0x3);
      if (actionCode < 3) {
        graphics.setClip(offsetX + 80, offsetY + 35, 25, 25);
        graphics.drawImage(backgroundImage, offsetX + 80 - 150 - actionCode * 25, offsetY + 35, 20);
      }

      actionCode = ((animTick >> 2) + 2) % 6;
      if (actionCode < 3) {
        graphics.setClip(offsetX + 25, offsetY + 40, 75, 75);
        graphics.drawImage(backgroundImage, offsetX + 25 - actionCode * 75, offsetY + 40 - 50, 20);
      }

      actionCode = 4 - ((animTick >> 1) + 3) % 5;
      if (actionCode < 3) {
        graphics.setClip(offsetX + 70, offsetY + 70, 50, 50);
        graphics.drawImage(backgroundImage, offsetX + 70 - actionCode * 50, offsetY + 70, 20);
      }

      actionCode = 3 - ((animTick >> 2) + 1 & 0x3);
      if (actionCode < 3) {
        graphics.setClip(offsetX + 2, offsetY + 100, 25, 25);
        graphics.drawImage(backgroundImage, offsetX + 2 - 150 - actionCode * 25, offsetY + 100, 20);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      tempY2 = (offsetY + 48);
      drawRoundPanel(graphics, offsetX + 32, tempY2, 90, 32);
      graphics.drawImage(miImage, offsetX + 2, offsetY + (128 - miImage.getHeight() >> 1), 20);

      String s = "恭喜过关！";
      graphics.drawString(s, 38, tempY2 + 5, 20);

      break;
    case 100:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 128);
      // The loading image is centred in the panel.
      graphics.drawImage(backgroundImage, offsetX + (128 - backgroundImage.getWidth() >> 1), offsetY + (128 - backgroundImage.getHeight() >> 1), 20);

      if (lastState != 100) {
        graphics.drawImage(backgroundImage, offsetX + (128 - backgroundImage.getWidth() >> 1), offsetY + (128 - backgroundImage.getHeight() >> 1), 20);
      }

      graphics.setColor(0);
      break;
    default:
      break;
    }
    graphics.setFont(currentFont);
    graphics.setColor(0);
    graphics.setStrokeStyle(0);
    repaintPending = false;
  }

  /**
   * Clears the panel and draws the title. When showControls is non-zero, the soft-key icons are
   * drawn in the bottom corners.
   */
  private static void drawDialogHeader(Graphics graphics, String title, int showControls)
  {
    graphics.setColor(0);
    graphics.fillRect(offsetX, offsetY, 128, 128);

    if (showControls != 0) {
      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);
      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    textX = (offsetX + 64);
    graphics.setColor(COLOR_YELLOW);
    graphics.drawString(title, textX, offsetY + 6, ANCHOR_TOP_HCENTER);
  }

  /**
   * Text for states 4 and 16 starts at the bottom of the clip area and rises as scrollOffset
   * grows, and only rows in the visible band are drawn. For example, at offset 130 rows 2..10 are
   * visible.
   */
  private static void drawTextList(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(offsetX, offsetY, 128, 128);

    graphics.setColor(16777215);
    graphics.setClip(10, 10, 108, 98);

    int startLine = (scrollOffset - 128 + 30) / (lineHeight + 1);
    if (startLine < 0) startLine = 0;
    int endLine = scrollOffset / (lineHeight + 1);
    if (endLine >= textLines.size()) endLine = textLines.size() - 1;
    tempY = (offsetY + 10);
    tempY += 128 - 30 - scrollOffset + startLine * (lineHeight + 1);
    for (loopIndex = startLine; loopIndex <= endLine; loopIndex++) {
      graphics.drawString(textLines.elementAt(loopIndex).toString(), 10, tempY, 20);

      tempY += lineHeight + 1;
    }

    graphics.setClip(offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
    graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);
    setClipRect(graphics, offsetX + 58, offsetY + 128 - 11, 11, 11);
    graphics.drawImage(yesNoImage, offsetX + 58 - 22, offsetY + 128 - 11, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws up to menuRows lines from scrollOffset under the header, fewer on the last page.
   */
  private static void drawScrollList(Graphics graphics, String header, int totalLines) {
    drawDialogHeader(graphics, header, 0);
    if (gameState == 8)
      loopIndex = (128 - lineHeight * 2 - 20);
    else {
      loopIndex = (128 - lineHeight - 20);
    }

    tempY = (offsetY + lineHeight + 11);
    textX = (offsetX + 6);

    tempX = (offsetX + 128 - 8);
    actionCode = gameState == 8 ? menuRows - 1 : menuRows;
    if (totalLines - scrollOffset < actionCode) {
      actionCode = totalLines - scrollOffset;
    }
    graphics.setColor(COLOR_GOLD);
    tempY2 = (offsetY + lineHeight + 11);
    for (loopIndex = 0; loopIndex < actionCode; loopIndex++) {
      graphics.drawString(textLines.elementAt(scrollOffset + loopIndex).toString(), textX, tempY2, 20);

      tempY2 += lineHeight + 1;
    }
  }

  /**
   * A box at x offsetX + 2 is the news box and is always drawn 124 pixels wide and 8 taller,
   * starting 6 higher. Other boxes use the given size.
   */
  private static void drawRoundPanel(Graphics graphics, int x, int y, int w, int h)
  {
    if (x == offsetX + 2) {
      graphics.setColor(10345467);
      graphics.fillRoundRect(x, y - 6, 124, h + 8, 6, 6);
      graphics.setColor(16777215);
      graphics.drawRoundRect(x, y - 6, 123, h + 8 - 1, 6, 6);
      graphics.setColor(0);
    } else {
      graphics.setColor(10345467);
      graphics.fillRoundRect(x, y, w, h, 6, 6);
      graphics.setColor(16777215);
      graphics.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
      graphics.setColor(0);
    }
  }

  /**
   * Speech box for state 18. It shows up to two lines from scrollOffset, centred vertically only
   * on the first page.
   */
  private static void drawMessageBox(Graphics graphics) {
    graphics.drawImage(miImage, offsetX + 2, offsetY + (128 - miImage.getHeight() >> 1), 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    tempY2 = (offsetY + 48);
    drawRoundPanel(graphics, offsetX + 32, tempY2, 94, 32);
    graphics.setColor(0);

    actionCode = textLines.size() - scrollOffset;
    if (actionCode > 2) {
      actionCode = 2;
    }
    if (scrollOffset == 0) {
      tempY2 += (32 - actionCode * (lineHeight + 1) >> 1);
    }
    for (loopIndex = 0; loopIndex < actionCode; loopIndex++) {
      graphics.drawString(textLines.elementAt(loopIndex + scrollOffset).toString(), offsetX + 35, tempY2, 20);

      tempY2 += lineHeight + 1;
    }
  }

  /**
   * Draws state 40 by subState: the scene, a shop list of up to 4 rows with prices, or a
   * confirmation screen with the item's sprite, name and price.
   */
  private static void drawGameState(Graphics graphics) {
    setClipRect(graphics, offsetX, offsetY, 128, 128);
    switch (subState)
    {
    case 0:
      for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex++) {
        if (mascotCounters[loopIndex] > 7) {
          SMIDlet.wrapTextWidth(newsTexts[loopIndex][1], 120);
          break;
        }
      }
      drawMainScene(graphics);
      break;
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
      short[] costs = null;
      int costOffset = 0;
      byte[] activeMenu = buyMenuIndexes;
      String header = statusMessage;
      String titleText = "购买";

      switch (subState) {
      case 11:
        activeMenu = buildMenuIndexes;
        if ((header == null) || (header.compareTo("") == 0)) {
          header = "请选择您的操作";
        }
        titleText = "餐厅设备";
        break;
      case 12:
        activeMenu = mascotIndexes;
        titleText = "吉祥物表演";
        costs = mascotHireCosts;
        break;
      case 13:
        activeMenu = workerIndexes;
        if ((header == null) || (header.compareTo("") == 0)) {
          header = "请选择您的操作";
        }
        titleText = "工作人员";
        costs = workerHireCosts;
        break;
      case 14:
        activeMenu = adIndexes;
        titleText = "宣传广告";
        costs = adHireCosts;
        break;
      case 15:
        activeMenu = entertainmentIndexes;
        titleText = "游乐区";
        costs = buildCosts;
        break;
      case 16:
        activeMenu = exchangeIndexes;
        titleText = "兑换点";
        costs = buildCosts;
        costOffset = 3;
        break;
      case 17:
        activeMenu = serviceIndexes;
        titleText = "服务台";
        costs = buildCosts;
        costOffset = 6;
        break;
      case 18:
        activeMenu = seatIndexes;
        titleText = "小包间";
        costs = buildCosts;
        costOffset = 9;
        break;
      default:
        activeMenu = buyMenuIndexes;
        if ((header == null) || (header.compareTo("") == 0)) {
          header = "请选择您的操作";
        }
        titleText = "购买";
      }

      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);
      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      graphics.drawString(titleText, offsetX + 64, offsetY, ANCHOR_TOP_HCENTER);

      // With no header text, the description lines from showItemDescription fill the speech box.
      if ((header == null) || (header.compareTo("") == 0)) {
        tempY2 = offsetY + 98 + (32 - textLines.size() * (lineHeight + 1) >> 1);
        for (loopIndex = 0; loopIndex < textLines.size(); loopIndex++) {
          graphics.drawString(textLines.elementAt(loopIndex).toString(), offsetX + 35, tempY2, 20);

          tempY2 += lineHeight + 1;
        }
      } else {
        graphics.drawString(header, offsetX + 35, offsetY + 104, 20);
      }

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, 0, 0, screenWidth, screenHeight);

      tempY = (offsetY + 20);
      actionCode = menuCount - scrollOffset;
      if (actionCode > 4) actionCode = 4;
      for (loopIndex = 0; loopIndex < actionCode; loopIndex++) {
        graphics.drawString(itemNames[activeMenu[(loopIndex + scrollOffset)]], offsetX + 38, tempY, 20);

        if (activeMenu[loopIndex] < 25) {
          setClipRect(graphics, offsetX + 17, tempY - 2, 20, 18);
          graphics.drawImage(iconImage, offsetX + 17 - activeMenu[(loopIndex + scrollOffset)] * 20, tempY - 2, 20);

          setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }

        if (menuCursor == loopIndex + scrollOffset) {
          setClipRect(graphics, offsetX + 1, tempY + 2, 13, 11);
          graphics.drawImage(yesNoImage, offsetX + 1 - 33, tempY + 2, 20);
          setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }

        tempY += 20;
      }

      if (costs != null) {
        tempY = (offsetY + 22);
        for (loopIndex = 0; loopIndex < actionCode; loopIndex++) {
          // The price index adds the group's costOffset, so the exchange rows read
          // buildCosts[3..5].
          graphics.drawString(costs[(loopIndex + costOffset + scrollOffset)] + "G", offsetX + 128, tempY, ANCHOR_TOP_RIGHT);

          tempY += 20;
        }

      }

      break;
    case 20:
      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);

      graphics.setClip(offsetX, offsetY, 128, 128);
      graphics.drawImage(mascotImage, offsetX + 24, offsetY + 24, 20);
      graphics.setClip(offsetX, offsetY, 128, 128);

      String title = itemNames[mascotIndexes[menuCursor]];
      graphics.drawString(title, offsetX + 5, offsetY + 5, 20);

      title = mascotHireCosts[menuCursor] + " G";
      graphics.drawString(title, offsetX + 5, offsetY + 5 + (lineHeight + 2), 20);

      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      title = "确认要雇佣吗？";
      graphics.drawString(title, offsetX + 35, offsetY + 98, 20);

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      break;
    case 21:
      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);

      tempX = (offsetX + 40);
      tempY = (offsetY + 20);
      switch (menuCursor)
      {
      case 1:
        setClipRect(graphics, tempX, tempY, 9, 22);
        graphics.drawImage(resSheet, tempX - 104, tempY - 141, 20);
        break;
      case 2:
        setClipRect(graphics, tempX, tempY, 10, 22);
        graphics.drawImage(resSheet, tempX - 104, tempY - 118, 20);
        break;
      case 3:
        setClipRect(graphics, tempX, tempY, 12, 22);
        graphics.drawImage(resSheet, tempX - 87, tempY - 140, 20);
        break;
      default:
        setClipRect(graphics, tempX, tempY, 12, 22);
        graphics.drawImage(resSheet, tempX - 69, tempY - 118, 20);
      }

      graphics.setClip(offsetX, offsetY, 128, 128);

      title = itemNames[workerIndexes[menuCursor]];
      graphics.drawString(title, tempX, tempY + 35, 20);

      title = workerHireCosts[menuCursor] + " G";
      graphics.drawString(title, tempX, tempY + 35 + (lineHeight + 2), 20);

      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      title = "确认要雇佣吗？";
      graphics.drawString(title, offsetX + 35, offsetY + 98, 20);

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      break;
    case 22:
      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);

      tempX = (offsetX + 50);
      tempY = (offsetY + 30);

      graphics.setClip(tempX, tempY, 20, 18);
      graphics.drawImage(iconImage, tempX - adIndexes[menuCursor] * 20, tempY, 20);

      graphics.setClip(offsetX, offsetY, 128, 128);
      title = itemNames[adIndexes[menuCursor]];
      graphics.drawString(title, tempX, tempY + 22, 20);

      title = adHireCosts[menuCursor] + " G";
      graphics.drawString(title, tempX, tempY + 22 + (lineHeight + 2), 20);

      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      title = "确认要采用吗？";
      graphics.drawString(title, offsetX + 35, offsetY + 98, 20);

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      break;
    case 23:
      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);

      tempX = (offsetX + 30);
      tempY = (offsetY + 10);

      // The sprite cells match the tiers that drawMainScene uses for slots 0..2.
      switch (menuCursor) {
      case 1:
        setClipRect(graphics, tempX, tempY, 35, 39);
        graphics.drawImage(resSheet, tempX - 69, tempY - 50, 20);
        break;
      case 2:
        setClipRect(graphics, tempX, tempY, 35, 50);
        graphics.drawImage(resSheet, tempX - 69, tempY, 20);
        break;
      default:
        setClipRect(graphics, tempX, tempY, 35, 29);
        graphics.drawImage(resSheet, tempX - 69, tempY - 89, 20);
      }

      graphics.setClip(offsetX, offsetY, 128, 128);

      title = itemNames[entertainmentIndexes[menuCursor]];
      graphics.drawString(title, tempX, tempY + 55, 20);

      title = buildCosts[menuCursor] + " G";
      graphics.drawString(title, tempX, tempY + 55 + (lineHeight + 2), 20);

      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      title = "确认要建造吗？";
      graphics.drawString(title, offsetX + 35, offsetY + 98, 20);

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      break;
    case 24:
      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);

      tempX = (offsetX + 30);
      tempY = (offsetY + 15);
      setClipRect(graphics, tempX, tempY, 33, 24);
      switch (menuCursor) {
      case 1:
        graphics.drawImage(resSheet, tempX - 119, tempY - 105 - 24, 20);
        break;
      case 2:
        graphics.drawImage(resSheet, tempX - 119, tempY - 105 - 48, 20);
        break;
      default:
        graphics.drawImage(resSheet, tempX - 119, tempY - 105, 20);
      }

      graphics.setClip(offsetX, offsetY, 128, 128);

      title = itemNames[exchangeIndexes[menuCursor]];
      graphics.drawString(title, tempX, tempY + 50, 20);

      title = buildCosts[(menuCursor + 3)] + " G";
      graphics.drawString(title, tempX, tempY + 50 + (lineHeight + 1), 20);

      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      title = "确认要建造吗？";
      graphics.drawString(title, offsetX + 35, offsetY + 98, 20);

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      break;
    case 25:
      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);

      tempX = (offsetX + 30);
      tempY = (offsetY + 5);
      setClipRect(graphics, tempX, tempY, 69, 60);
      switch (menuCursor) {
      case 1:
        graphics.drawImage(resSheet, tempX, tempY - 60, 20);
        break;
      case 2:
        graphics.drawImage(resSheet, tempX, tempY - 120, 20);
        break;
      default:
        graphics.drawImage(resSheet, tempX, tempY, 20);
      }

      graphics.setClip(offsetX, offsetY, 128, 128);

      title = itemNames[serviceIndexes[menuCursor]];
      graphics.drawString(title, tempX, tempY + 62, 20);

      title = buildCosts[(menuCursor + 6)] + " G";
      graphics.drawString(title, tempX, tempY + 62 + (lineHeight + 2), 20);

      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      title = "确认要建造吗？";
      graphics.drawString(title, offsetX + 35, offsetY + 98, 20);

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      break;
    case 26:
      graphics.setColor(COLOR_PINK);
      graphics.fillRect(offsetX, offsetY, 128, 128);
      graphics.setColor(0);

      tempX = offsetX + 40;
      tempY = offsetY + 25;
      setClipRect(graphics, tempX, tempY, 48, 35);
      switch (menuCursor) {
      case 1:
        graphics.drawImage(resSheet, tempX - 104, tempY - 35, 20);
        break;
      case 2:
        graphics.drawImage(resSheet, tempX - 104, tempY - 70, 20);
        break;
      default:
        graphics.drawImage(resSheet, tempX - 104, tempY, 20);
      }

      graphics.setClip(offsetX, offsetY, 128, 128);

      title = itemNames[seatIndexes[menuCursor]];
      graphics.drawString(title, tempX, tempY + 38, 20);

      title = buildCosts[(menuCursor + 9)] + " G";
      graphics.drawString(title, tempX, tempY + 38 + (lineHeight + 2), 20);

      graphics.drawImage(miImage, offsetX + 2, offsetY + 97, 20);
      drawRoundPanel(graphics, offsetX + 32, offsetY + 96, 90, 32);

      title = "确认要建造吗？";
      graphics.drawString(title, offsetX + 35, offsetY + 98, 20);

      setClipRect(graphics, offsetX, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX - 11, offsetY + 128 - 11, 20);

      setClipRect(graphics, offsetX + 128 - 11, offsetY + 128 - 11, 11, 11);
      graphics.drawImage(yesNoImage, offsetX + 128 - 11, offsetY + 128 - 11, 20);

      break;
    default:
      break;
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
  }

  /**
   * Draws digits from the 7-pixel cells of numberImage and drops the sign. With rightAligned true
   * the most significant digit lands at startX; for example, 345 at startX 11 draws 3, 4, 5 at 11,
   * 18, 25. Otherwise the last digit lands at startX - 7 and the number grows leftward.
   */
  private static void drawNumber(Graphics graphics, long number, int startX, int anchorY, boolean rightAligned)
  {
    if (number == 0L) {
      if (!rightAligned) startX -= 7;
      setClipRect(graphics, startX, anchorY, 7, 8);
      graphics.drawImage(numberImage, startX, anchorY, 20);
    }
    else
    {
      int digitCount = 0;
      int digitWidth = 7;
      long value = Math.abs(number);

      if (digitCount == 0) {
        long temp = value;
        while (temp > 0L) {
          temp /= 10L;
          digitCount++;
        }
      }

      if (rightAligned)
        tempX = startX + (digitCount - 1) * digitWidth;
      else {
        tempX = startX - digitWidth;
      }
      for (loopIndex = 0; loopIndex < digitCount; loopIndex++) {
        int digit;
        if (value == 0L) {
          digit = 0;
        } else {
          digit = (int)(value % 10L);
          value /= 10L;
        }
        setClipRect(graphics, tempX, anchorY, 7, 8);
        graphics.drawImage(numberImage, tempX - digit * 7, anchorY, 20);

        tempX -= digitWidth;
      }
    }

    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
  }

  /**
   * On the main title (state 3) input is handled at once on the UI thread. Elsewhere, arrows
   * become keyHeld and keyEvent, soft and fire keys become keyCode, and while a message box is
   * open a key may dismiss it.
   */
  public void keyPressed(int key)
  {
    if (gameState == 3) {
      if ((key != KEY_FIRE) && (key != KEY_SOFT_LEFT) && (key != KEY_MENU))
      {
        int gameAction = getGameAction(key);
        switch (gameAction) {
        case UP:
        case LEFT:
          menuCursor -= 1;
          if (menuCursor < 0) {
            menuCursor = mainMenuItems.length - 1;
          }
          break;
        case RIGHT:
        case DOWN:
          menuCursor += 1;
          if (menuCursor >= mainMenuItems.length) {
            menuCursor = 0;
          }
          break;
        case FIRE:
          keyCode = ((byte)key);
          handleMenuInput();
          break;
        }
        scrollingActive = false;
        return;
      }
      keyCode = ((byte)key);
      handleMenuInput();
      scrollingActive = false;
      return;
    }
    // In states 9 and 17 arrows scroll the box. In 17 only the right soft key closes it, while in
    // 9 and the other message states any other key closes it.
    if (scrollingActive) {
      if ((gameState == 9) || (gameState == 17)) {
        int gameAction = getGameAction(key);
        if (((gameAction == UP) || (key == KEY_2)) && 
          (keyHeld != -2)) {
          keyHeld = -2;
          keyEvent = -2;
        } else if (((gameAction == DOWN) || (key == KEY_8)) && 
          (keyHeld != 2)) {
          keyHeld = 2;
          keyEvent = 2;
        } else if (gameState == 17) {
          if (key == KEY_SOFT_RIGHT) {
            scrollingActive = false;
            keyCode = 0;
            keyEvent = 0;
            keyHeld = 0;
            return;
          }
        } else {
          scrollingActive = false;
          keyCode = 0;
          keyEvent = 0;
          keyHeld = 0;
        }
      } else {
        scrollingActive = false;
        keyCode = 0;
        keyEvent = 0;
        keyHeld = 0;
      }
    }
    else if ((key != KEY_SOFT_LEFT) && (key != KEY_MENU) && 
      (key != KEY_SOFT_RIGHT) && (key != KEY_FIRE))
    {
      if (((gameState >= 7) && (gameState <= 40)) || (gameState >= 60) || (gameState == 4)) {
        int gameAction = getGameAction(key);
        switch (gameAction) {
        case UP:
          if (keyHeld != -2) {
            keyHeld = -2;
            keyEvent = -2;
          }
          break;
        case LEFT:
          if (keyHeld != -1) {
            keyHeld = -1;
            keyEvent = -1;
          }
          break;
        case RIGHT:
          if (keyHeld != 1) {
            keyHeld = 1;
            keyEvent = 1;
          }
          break;
        case DOWN:
          if (keyHeld != 2) {
            keyHeld = 2;
            keyEvent = 2;
          }
          break;
        default:
          switch (key) {
          case KEY_2:
            if (keyHeld != -2) {
              keyHeld = -2;
              keyEvent = -2;
            }
            break;
          case KEY_4:
            if (keyHeld != -1) {
              keyHeld = -1;
              keyEvent = -1;
            }
            break;
          case KEY_8:
            if (keyHeld != 2) {
              keyHeld = 2;
              keyEvent = 2;
            }
            break;
          case KEY_6:
            if (keyHeld != 1) {
              keyHeld = 1;
              keyEvent = 1;
            }
            break;
          }
          break;
        }
      }
    }
    else {
      keyCode = ((byte)key);
    }
  }

  public void keyReleased(int key)
  {
    // Only the held direction is cleared. An unconsumed keyEvent still fires once.
    keyHeld = 0;
  }

  /**
   * Loads the images in order and repaints the splash between groups.
   */
  private void loadImages()
  {
    iconImage = loadImage("/icon.png");
    repaintNow((byte)50);

    resSheet = loadImage("/res.png");
    repaintNow((byte)60);

    numberImage = loadImage("/num.png");
    emptyImage = loadImage("/empty.png");
    fullmanImage = loadImage("/fullman.png");
    repaintNow((byte)80);

    yesNoImage = loadImage("/yesno.png");
    miImage = loadImage("/mi.png");
  }

  /**
   * Writes the "para" record 1 as 60 bytes. Byte 0 holds the flags (bit 0 music, bit 1 effects,
   * bit 2 vibration), bytes 1.. the score, 10..29 the name and 30..59 the phone, two bytes per
   * character, zero-padded. An 11-digit phone uses 22 bytes.
   */
  private static void saveParams()
  {
    try {
      RecordStore store = RecordStore.openRecordStore("para", true);

      byte[] data = new byte[60];
      data[0] = 0;
      data[0] = (byte)(data[0] | (byte)(musicOn ? 1 : 0));
      data[0] = (byte)(data[0] | (byte)(sfxOn ? 1 : 0) << 1);
      data[0] = (byte)(data[0] | (byte)(vibrationOn ? 1 : 0) << 2);
      SMIDlet.writeInt(data, 1, score);
      byte[] temp = SMIDlet.toBytes(playerName);
      System.arraycopy(temp, 0, data, 10, playerName.length() << 1);

      for (loopIndex = 10 + (playerName.length() << 1); loopIndex < 30; loopIndex++) {
        data[loopIndex] = 0;
      }
      temp = SMIDlet.toBytes(phoneNumber);
      System.arraycopy(temp, 0, data, 30, phoneNumber.length() << 1);

      for (loopIndex = 30 + (phoneNumber.length() << 1); loopIndex < 60; loopIndex++) {
        data[loopIndex] = 0;
      }

      try
      {
        // Record 1 is replaced when it exists. On the first save addRecord creates it, and the
        // first record in a store gets ID 1.
        store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException e) {
        try {
          store.addRecord(data, 0, data.length);
        }
        catch (Exception localException1)
        {
        }
      }
      catch (Exception e)
      {
      }

      store.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("savepara err");
    }
  }

  /**
   * Reads the "para" record written by saveParams. When it is missing or unreadable, the log line
   * is printed and the defaults from state 0 stay.
   */
  private static void loadParams() {
    try {
      RecordStore store = RecordStore.openRecordStore("para", true);
      byte[] data;
      try {
        data = store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
      musicOn = ((data[0] & 0x1) > 0);
      sfxOn = ((data[0] & 0x2) > 0);
      vibrationOn = ((data[0] & 0x4) > 0);
      score = SMIDlet.readInt(data, 1);
      playerName = SMIDlet.readString(data, 10, 29).trim();
      phoneNumber = SMIDlet.readString(data, 30, 59).trim();
    }
    catch (Exception e) {
      System.out.println("readPara err");
    }

    setupDefaults();
  }

  /**
   * Layout of the "game" record, 118 bytes: 0 cash, 4 guests, 20 mood level (ints), 48..59
   * buildings, 60..64 mascots, 65..68 workers, 69..72 ads, 74 difficulty, 90..109 name, 114 day
   * count. loadGame rejects any other length, so both methods must change together.
   */
  private static boolean saveGame()
  {
    byte[] data = new byte[118];
    SMIDlet.writeInt(data, 0, cash);
    SMIDlet.writeInt(data, 4, guestCount);
    SMIDlet.writeInt(data, 20, moodLevel);
    System.arraycopy(buildingBuilt, 0, data, 48, 12);
    System.arraycopy(mascotCounters, 0, data, 60, 5);
    System.arraycopy(workerHired, 0, data, 65, 4);
    System.arraycopy(adActive, 0, data, 69, 4);
    data[74] = (byte)levelChoice;
    byte[] temp = SMIDlet.toBytes(playerName);
    System.arraycopy(temp, 0, data, 90, playerName.length() << 1);
    for (loopIndex = 90 + (playerName.length() << 1); loopIndex < 110; loopIndex++) {
      data[loopIndex] = 0;
    }
    SMIDlet.writeInt(data, 114, dayCount);
    try {
      RecordStore store = RecordStore.openRecordStore("game", true);
      // Stays true only if setRecord, or the addRecord fallback, succeeds.
      boolean saved = true;
      try {
        store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException e) {
        try {
          store.addRecord(data, 0, data.length);
        }
        catch (Exception localException1)
        {
          saved = false;
        }
      }
      catch (Exception e)
      {
        saved = false;
      }

      store.closeRecordStore();
      return saved;
    } catch (Exception e) {
      System.out.println("savegame err");
    }
    return false;
  }

  /**
   * Restores the values listed in saveGame's layout. The target arrays must already exist, which
   * state 0 of run ensures. A wrong length, missing record or exception returns false and leaves
   * the game untouched, except that a later field failure can leave earlier fields already copied.
   */
  private static boolean loadGame()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("game", true);
      byte[] data;
      try {
        data = store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
      if (data.length != 118) return false;
      cash = SMIDlet.readInt(data, 0);
      guestCount = SMIDlet.readInt(data, 4);
      moodLevel = SMIDlet.readInt(data, 20);
      System.arraycopy(data, 48, buildingBuilt, 0, 12);
      System.arraycopy(data, 60, mascotCounters, 0, 5);
      System.arraycopy(data, 65, workerHired, 0, 4);
      System.arraycopy(data, 69, adActive, 0, 4);
      levelChoice = data[74];
      playerName = SMIDlet.readString(data, 90, 109).trim();
      dayCount = SMIDlet.readInt(data, 114);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Base 150 plus buildCapacity for each built slot; all twelve built gives 1350.
   */
  private static int getCapacity()
  {
    int capacity = 150;
    for (loopIndex = 0; loopIndex < buildingBuilt.length; loopIndex++) {
      if (buildingBuilt[loopIndex] > 0) capacity += buildCapacity[loopIndex];
    }

    return capacity;
  }

  /**
   * Clears all purchases and sets the starting economy for levelChoice: cash 5000, 1500 or 1000,
   * with 100 guests and mood 6000 on every level.
   */
  private static void resetGame()
  {
    dayCount = 0;
    for (loopIndex = 0; loopIndex < buildingBuilt.length; loopIndex++) {
      buildingBuilt[loopIndex] = 0;
    }

    for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex++) {
      mascotCounters[loopIndex] = 0;
    }

    for (loopIndex = 0; loopIndex < workerHired.length; loopIndex++) {
      workerHired[loopIndex] = 0;
    }

    for (loopIndex = 0; loopIndex < adActive.length; loopIndex++) {
      adActive[loopIndex] = 0;
    }

    switch (levelChoice) {
    case 0:
      cash = 5000;
      guestCount = 100;
      moodLevel = 6000;
      break;
    case 1:
      cash = 1500;
      guestCount = 100;
      moodLevel = 6000;
      break;
    case 2:
      cash = 1000;
      guestCount = 100;
      moodLevel = 6000;
    }
  }

  /**
   * Shared entry for new and loaded games. It loads the scene and the active mascot, zeroes the
   * timers and pending messages, and starts the tile reveal.
   */
  private static void startGame() {
    gameLoaded = true;
    backgroundImage = null;
    mascotImage = null;
    System.gc();
    backgroundImage = loadImage("/bg.png");

    for (loopIndex = 0; loopIndex < mascotCounters.length; loopIndex += 1) {
      if (mascotCounters[loopIndex] > 7) {
        String filename = "/girl" + loopIndex + ".png";
        mascotImage = loadImage(filename);
        String newsMessage = newsTexts[loopIndex][1];
        SMIDlet.wrapTextWidth(newsMessage, 120);
        break;
      }
    }

    System.out.println("ok ==========================");
    animTick = 0;
    sceneScroll = 0;
    idleTimer = 0;
    eventIndex = 0;
    pendingEvent = 0;
    overflowState = 0;
    clipX = offsetX;
    clipY = offsetY;
    clipWidth = 128;
    clipHeight = 128;
    startTransition();
    scrollOffset = 0;
    keyCode = 0;
    keyHeld = 0;
  }

  /**
   * Fewer days mean a higher score, never below 1; for example, day 300 gives 50000 - 60 = 49940.
   */
  private static int getGoalScore()
  {
    int goal = 50000 - dayCount / 5;
    if (goal <= 0) goal = 1;

    return goal;
  }

  /**
   * OK in state 11 accepts a non-empty name and goes to the intro (state 12). OK in state 14
   * accepts only exactly 11 characters, then shows a message whose 1 ms duration gives 1 / 100 = 0
   * ticks, so it closes at once and the upload state 61 runs.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == okCommand) {
      if (gameState == 11) {
        String input = nameBox.getString();
        if (input.compareTo("") != 0) {
          playerName = input;
          saveParams();
          gameState = 12;
          SMIDlet.display.setCurrent(this);
        }
      } else if ((gameState == 14) && 
        (nameBox.getString().length() == 11)) {
        String input = nameBox.getString();
        phoneNumber = input;
        saveParams();
        String title = "上传成绩";
        String message = "正在连接......";
        showMessage(title, message, 1, 61);
        SMIDlet.display.setCurrent(this);
      }
    }
    else if (command == backCommand) {
      // Back returns to the difficulty menu from the name box and to the main menu list from the
      // phone box.
      if (gameState == 11) {
        gameState = 21;
        SMIDlet.display.setCurrent(this);
      } else if (gameState == 14) {
        gameState = 20;
        SMIDlet.display.setCurrent(this);
      }
    }
  }

  /**
   * Sends the request and reads the whole body into a String using the default charset. Returns
   * null if sending or reading throws; the stream and the connection are closed either way.
   */
  public String httpPost(String httpUrl)
    throws IOException
  {
    String resultBody = null;
    DataInputStream uin = null;
    HttpConnection httpConn = null;

    try {
      // Opened read-write with timeout exceptions enabled.
      httpConn = (HttpConnection)Connector.open(httpUrl, Connector.READ_WRITE, true);
      httpConn.setRequestMethod("POST");

      httpConn.setRequestProperty("Connection", "Keep-Alive");

      httpConn.setRequestProperty("X-Online-Host", "203.0.113.45:80");
      httpConn.setRequestProperty("Accept", "*/*");

      httpConn.setRequestProperty("Content-Type", "*/*");

      httpConn.setRequestProperty("User-Agent", "jBrowser-WAP/1.0.4");

      httpConn.setRequestProperty("Accept-Charaset", "UTF-8");

      httpConn.setRequestProperty("Accept-Language", "en-us");

      // getResponseCode sends the request. The body is then read whatever the status.
      if (httpConn.getResponseCode() == HttpConnection.HTTP_OK)
      {
      }

      uin = httpConn.openDataInputStream();
      System.out.println("C");
      byte[] cache = new byte[4096];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Reads 4096-byte chunks until read returns 0 or -1.
      int len = uin.read(cache);
      while (len > 0) {
        System.out.println("len: " + len);
        baos.write(cache, 0, len);
        len = uin.read(cache);
      }

      resultBody = new String(baos.toByteArray());
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
    finally {
      if (uin != null) uin.close();
      if (httpConn != null) httpConn.close();
    }

    return resultBody;
  }

}
