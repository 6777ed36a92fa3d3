/*
 * Exercises the in-game menu, the shop and its SMS purchase screen, the save records, and the
 * ScrollText and TextWrapper layout through the harness's single running game. Tests press the
 * same key codes a device sends and read results from the game's static fields, so state one test
 * leaves is seen by the next. Tests that buy offers therefore reset the SMS globals and the stored
 * "sms" record in a finally block. Screen-level tests start with onMap, which begins a new game
 * and runs its opening script out, while the record and layout tests build their own objects.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MenuTest extends GameHarness {

  /**
   * Message indices of the shop's seven lines in list order: line i shows messages[OFFERS[i]], and
   * OK on it opens the SMS screen with slot OFFERS[i].
   */
  private static final int[] OFFERS = {0, 1, 2, 3, 5, 6, 10};

  /** Records the text paint draws and the colour of each char. */
  private static final class Pen extends Graphics {
    /**
     * Both buffers grow together, so index i of colours holds the colour current when char i was
     * drawn; the char cast keeps only the colour's low 16 bits.
     */
    final StringBuffer text = new StringBuffer(), colours = new StringBuffer();
    int colour;

    public void setColor(int rgb) { colour = rgb; }
    public void setClip(int x, int y, int w, int h) {}
    public void fillRect(int x, int y, int w, int h) {}
    public void drawChar(char c, int x, int y, int a) { text.append(c); colours.append((char) colour); }
    public void drawString(String s, int x, int y, int a) {
      for (int i = 0; i < s.length(); i++) drawChar(s.charAt(i), x, y, a);
    }
  }

  /**
   * Returns only the text, which tells which message the current state shows.
   */
  private static String smsText() {
    final Pen pen = new Pen();
    SmsPurchaseMenu.paint(pen);
    return pen.text.toString();
  }

  private static ScrollText list() {
    try {
      // The field is private, so reflection reads the ScrollText the current menu screen uses; any
      // failure becomes an AssertionError.
      final Field f = GameState.class.getDeclaredField("list");
      f.setAccessible(true);
      return (ScrollText) f.get(null);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static String line(ScrollText t, int i) {
    // A line array carries its text from index 6 on, with the length kept at index 2.
    return new String(t.lines[i], 6, t.lines[i][2]);
  }

  /** Taps a line of the list. */
  private static void tap(int line) {
    final ScrollText t = list();
    int y = t.y;
    // Walks down from the list's top edge, 4 pixels inside its left edge, until lineAt reports the
    // wanted line, and fails if the bottom comes first.
    while (t.lineAt(t.x + 4, y) != line) {
      assertTrue(++y < t.y + t.height);
    }
    FontHolder.canvas.pointerPressed(t.x + 4, y);
    FontHolder.step();
    FontHolder.canvas.pointerReleased(0, 0);
  }

  private static void onMap() {
    newGame();
    endScript();
  }

  private static void openShop() {
    // The right soft key opens the menu, a frame builds its list, and OK on its first line opens
    // the offer list, which needs one more frame to fill.
    onMap();
    press(-7);
    frames(1);
    press(-5);
    frames(1);
  }

  /** Screen 18 for the slot, over the screen the game is on. */
  private static void sms(int slot) {
    SmsPurchaseMenu.slot = slot;
    GameState.setState(GameState.SMS);
  }

  /** A trigger over the leader that runs its own script. */
  private static void trigger(int... script) {
    // Spawned at the origin, then moved: its box spans 8 pixels either side of the leader, 24
    // above and 4 below, so the leader stands inside it.
    final Hero t = (Hero) Sprite.spawn(77, 3, 0, 0);
    t.stepScript = new short[script.length];
    for (int i = 0; i < script.length; i++) {
      t.stepScript[i] = (short) script[i];
    }
    final Hero l = Hero.leader;
    t.setBounds(l.pixelX - 8, l.pixelY - 24, l.pixelX + 8, l.pixelY + 4);
  }

  private static String rows(ScrollText t, int i) {
    final StringBuffer b = new StringBuffer();
    // lines[i][3] to lines[i][4] bound the line's rows in charBuffer, two entries per row: an
    // offset into the line's array and a length. Rows are joined with '|', so "ab\ncd" reads
    // "ab|cd".
    for (int k = t.lines[i][3]; k < t.lines[i][4]; k += 2) {
      b.append(k > t.lines[i][3] ? "|" : "").append(t.lines[i], t.charBuffer[k], t.charBuffer[k + 1]);
    }
    return b.toString();
  }

  private static String grants() {
    // One string of every value a purchase can change, so a single assertEquals compares them all
    // before and after a reload.
    return GameState.smsLevel + " " + GameState.smsStage + " " + GameState.smsItem + " " + SmsPurchaseMenu.flags[0] + " "
        + GameTables2.levels[17] + " " + GameState.smsUnlock + " " + Hero.maxLevel + " " + Hero.maxLevelLifted;
  }

  /** Restores the SMS globals (and the "sms" store). */
  private static void restoreSms(boolean store) {
    // With store true, the defaults are also written to the "sms" record, so a later load in
    // another test reads them.
    DialogScreen.answerPaid(false);
    GameState.smsLevel = GameState.smsStage = 1;
    GameState.smsItem = 0;
    GameState.smsUnlock = Hero.maxLevelLifted = Hero.levelCapped = SmsPurchaseMenu.completed = false;
    Hero.maxLevel = 99;
    Arrays.fill(SmsPurchaseMenu.flags, false);
    Arrays.fill(GameTables2.levels, 0);
    if (store) {
      SmsPurchaseMenu.save();
    }
  }

  @Test
  public void rightSoftOpensTheMenuListForKeysAndTaps() {
    onMap();
    press(-7);
    assertEquals(GameState.MENU, GameState.screen);
    frames(1);
    // One frame after the key, the list is built and control mode 7 is set.
    assertEquals(7, GameState.controlMode);
    final ScrollText t = list();
    assertEquals("商城|保存|返回主菜单", line(t, 0) + "|" + line(t, 1) + "|" + line(t, 2));
    press(-2);
    assertEquals(1, t.selectedLine);
    press(-1);
    press(-1);
    assertEquals(2, t.selectedLine);
    // A first tap on an unselected line only selects it; a second tap on the selected line enters
    // it.
    tap(0);
    assertEquals("0 0", t.selectedLine + " " + Hero.menuMode);
    tap(0);
    assertEquals(1, Hero.menuMode);
    // The right soft key first leaves the entered line; after a frame, a second press closes the
    // menu, returning control mode to 0.
    press(-7);
    assertEquals(0, Hero.menuMode);
    frames(1);
    press(-7);
    assertEquals(GameState.WORLD, GameState.screen);
    assertEquals(0, GameState.controlMode);
  }

  @Test
  public void shopOpensSmsScreenThatAnswersUnpaidAndBlocksTheLevelCardNearTheCap() {
    openShop();
    final ScrollText t = list();
    assertEquals(OFFERS.length, t.lineCount);
    for (int i = 0; i < OFFERS.length; i++) {
      assertEquals(SmsPurchaseMenu.messages[OFFERS[i]], line(t, i));
    }
    press(-2);
    press(-2);
    press(-5);
    assertEquals(GameState.SMS, GameState.screen);
    assertEquals(2, SmsPurchaseMenu.slot);
    assertEquals(0, SmsPurchaseMenu.state);
    // The left soft key sends, and with unpaid answers state 2 shows the failure text.
    press(-6);
    assertEquals(2, SmsPurchaseMenu.state);
    assertTrue(smsText().startsWith("发送失败"));
    press(-7);
    assertEquals(GameState.MENU, GameState.screen);
    // Level 97 puts the leader near the cap, so sending slot 1 keeps state 0 and only shows a
    // warning.
    Hero.leader.stats[0] = 97;
    frames(1);
    press(-1);
    press(-5);
    assertEquals(1, SmsPurchaseMenu.slot);
    press(-6);
    assertEquals(0, SmsPurchaseMenu.state);
    assertEquals(GameState.SMS, GameState.screen);
    assertTrue(smsText().startsWith("即将达到等级上限"));
  }

  @Test
  public void paidOffersGrantSavedAndReadBack() {
    openShop();
    final int gold = Hero.gold;
    DialogScreen.answerPaid(true);
    try {
      for (int i = 0; i < OFFERS.length; i++) {
        // For each offer: OK opens it, a send plus one frame reaches state 4, the left soft key
        // returns to the menu, and Down moves to the next line.
        press(-5);
        assertEquals(OFFERS[i], SmsPurchaseMenu.slot);
        press(-6);
        frames(1);
        assertEquals(4, SmsPurchaseMenu.state);
        press(-6);
        assertEquals(GameState.MENU, GameState.screen);
        press(-2);
      }
      // The seven grants add 24000 gold in all and leave the leader at level 4.
      assertEquals(gold + 12000 + 6 * 2000, Hero.gold);
      assertEquals(4, Hero.leader.stats[0]);
      final String all = "3 2 1 true 1 true 98 true";
      assertEquals(all, grants());
      // Clearing the globals without writing the store and then loading shows the purchases were
      // already saved.
      restoreSms(false);
      SmsPurchaseMenu.load();
      assertEquals(all, grants());
    } finally {
      restoreSms(true);
    }
  }

  @Test
  public void menuSaveThenTitleContinueBringThePartyBack() {
    onMap();
    // Moves the leader off its start, so the load must restore a changed position.
    hold(-2, 4);
    Hero.slots[3] = 2;
    Hero.switches[7] = 5;
    final Hero leader = Hero.leader;
    final int x = leader.pixelX, y = leader.pixelY, gold = Hero.gold;
    final int[] stats = leader.stats.clone();
    final byte[] flags = Hero.eventFlags.clone();
    press(-7);
    frames(1);
    // Down to the save line; OK opens a confirm box, and a second OK writes slot 0, stamping its
    // save time.
    press(-2);
    press(-5);
    assertTrue(GameState.boxOpen);
    press(-5);
    assertTrue(GameUtil.saveTimes[0] != 0);
    // Zeroing these values means only the load can bring them back.
    Hero.gold = Hero.slots[3] = Hero.switches[7] = Hero.eventFlags[0] = 0;
    press(-2);
    press(-5);
    assertEquals(GameState.TITLE, GameState.screen);
    assertNull(Hero.leader);
    frames(1);
    // On the title, Down and OK choose continue, which lists the save slots with slot 1 first and
    // the autosave last.
    press(-2);
    press(-5);
    assertEquals(GameState.SLOTS, GameState.screen);
    frames(1);
    final ScrollText t = list();
    assertEquals("存档1 " + GameUtil.timeText(GameUtil.saveTimes[0]), line(t, 0));
    assertEquals("自动存档 " + GameUtil.timeText(GameUtil.saveTimes[3]), line(t, t.lineCount - 1));
    press(-5);
    assertEquals(GameState.WORLD, GameState.screen);
    assertEquals(0, Battlefield.mapNumber);
    // The party is rebuilt as new objects carrying the saved values.
    assertNotSame(leader, Hero.leader);
    assertEquals(1, Hero.partyCount[0]);
    assertEquals(x + "," + y, Hero.leader.pixelX + "," + Hero.leader.pixelY);
    assertArrayEquals(stats, Hero.leader.stats);
    assertEquals(gold, Hero.gold);
    assertEquals(2, Hero.slots[3]);
    assertEquals(5, Hero.switches[7]);
    assertArrayEquals(flags, Hero.eventFlags);

    // Leaving a new game during the prologue's text crawl leaves nothing of it on the save continued.
    newGame();
    // Steps the new game until its picture starts scrolling, pressing OK through any box.
    for (int i = 0; i < 600 && !GameState.cgMoving; i++) {
      if (GameState.boxOpen) {
        press(-5);
      } else {
        FontHolder.step();
      }
    }
    // Menu, down twice to return to title, then continue, and load the first listed save.
    press(-7);
    frames(1);
    press(-2);
    press(-2);
    press(-5);
    frames(1);
    press(-2);
    press(-5);
    frames(1);
    press(-5);
    // The loaded save starts with the crawl off and the leader free to walk up.
    assertFalse(GameState.cgMoving);
    hold(-1, 4);
    assertTrue(Hero.leader.pixelY < y);
  }

  @Test
  public void scriptOpcodesOpenTheSmsScreenWaitAndBranchOnItsResult() {
    onMap();
    // Opcode 1023 opens screen 18 with slot 2; the parts from 1029 to 1030 and from 1030 to 1031
    // set flag 10 or flag 11 with opcode 25.
    trigger(1023, 2, 1024, 1029, 25, 10, 1, 1030, 25, 11, 1, 1031, -1);
    frames(1);
    assertEquals("18 2", GameState.screen + " " + SmsPurchaseMenu.slot);
    press(-6);
    press(-7);
    assertEquals(GameState.WORLD, GameState.screen);
    frames(1);
    // Of the two bits under mask 12, only the one worth 8 is set, and the script has ended.
    assertEquals(8, Hero.eventFlags[1] & 12);
    assertFalse(Hero.walkBlocked);
    DialogScreen.answerPaid(true);
    try {
      // Opcode 1025 with 0 and 13 opens slot 13; with paid answers, completed stays set until the
      // script's next frame.
      trigger(1025, 0, 13, 1024, 1029, 25, 12, 1, 1030, 25, 13, 1, 1031, -1);
      frames(1);
      assertEquals(13, SmsPurchaseMenu.slot);
      press(-6);
      frames(1);
      press(-6);
      assertEquals(GameState.WORLD, GameState.screen);
      assertTrue(SmsPurchaseMenu.completed);
      frames(1);
      // Now the bit worth 16 under mask 48 is set, and reading the result has cleared completed.
      assertEquals(16, Hero.eventFlags[1] & 48);
      assertFalse(SmsPurchaseMenu.completed);
    } finally {
      restoreSms(true);
    }
  }

  @Test
  public void smsStateKeysMirroredSlotsAndCancelPaths() {
    onMap();
    sms(3);
    press(-6);
    assertEquals(2, SmsPurchaseMenu.state);
    GameTables2.weights[5] = 2;
    DialogScreen.answerPaid(true);
    try {
      // Paid, a second send from state 2 goes to state 3, and a frame raises smsStage to 2.
      press(-6);
      assertEquals(3, SmsPurchaseMenu.state);
      frames(1);
      assertEquals(2, GameState.smsStage);
      press(-6);
      // Slot 5 reaches state 4 and sets levels[17]; another send and frame give the item.
      sms(5);
      press(-6);
      frames(1);
      assertEquals(4, SmsPurchaseMenu.state);
      assertEquals(1, GameTables2.levels[17]);
      assertEquals(0, GameState.smsItem);
      press(-6);
      frames(1);
      assertEquals(1, GameState.smsItem);
      press(-6);
      assertEquals(GameState.WORLD, GameState.screen);
      // With levels[17] at 3, slot 17 closes within one frame and leaves levels[5] at 3.
      GameTables2.levels[17] = 3;
      sms(17);
      frames(1);
      assertEquals(GameState.WORLD, GameState.screen);
      assertEquals(3, GameTables2.levels[5]);
    } finally {
      GameTables2.weights[5] = 1;
      restoreSms(true);
    }
    sms(1);
    press(-7);
    assertEquals(GameState.WORLD, GameState.screen);
    // Cancelling slot 16 during battle phase 5 goes to screen 6 and zeroes the phase and the menu
    // cursor.
    Battlefield.phase = 5;
    GameState.menuCursor = 2;
    sms(16);
    press(-7);
    assertEquals("6 0 0", GameState.screen + " " + Battlefield.phase + " " + GameState.menuCursor);
    // Walks down, then right until the map screen changes.
    hold(-2, 16);
    for (int i = 0; i < 80 && GameState.screen == GameState.WORLD; i++) {
      hold(-4, 1);
    }
    frames(1);
    // Cancelling slot 8 after an unpaid send gives screen 11 with returnToTitle set and map number
    // -2; OK there reaches the title.
    sms(8);
    press(-6);
    press(-7);
    assertEquals("11 true -2", GameState.screen + " " + GameState.returnToTitle + " " + Battlefield.mapNumber);
    press(-5);
    assertEquals(GameState.TITLE, GameState.screen);
  }

  @Test
  public void smsRecordHoldsEveryFieldAndLoadsBack() {
    try {
      GameState.smsStage = 2;
      GameState.smsLevel = 3;
      GameState.smsItem = 1;
      GameState.smsUnlock = Hero.maxLevelLifted = SmsPurchaseMenu.flags[0] = SmsPurchaseMenu.flags[20] = true;
      Hero.maxLevel = 98;
      // A value above 65535 shows each level entry is kept in four bytes.
      GameTables2.levels[9] = 70000;
      GameTables2.levels[17] = 1;
      final String all = grants();
      SmsPurchaseMenu.save();
      final byte[] buf = new byte[256];
      // Six single bytes, 21 flag bytes, then four bytes per levels entry; record returns the
      // number of bytes read.
      assertEquals(6 + 21 + 4 * GameTables2.levels.length, FontHolder.record("sms", false, 1, buf, 0, buf.length));
      // Stage, level, item, two booleans as 1, and the cap 98.
      assertArrayEquals(new byte[] {2, 3, 1, 1, 1, 98}, Arrays.copyOf(buf, 6));
      restoreSms(false);
      SmsPurchaseMenu.load();
      assertEquals(all, grants());
      assertEquals("true 70000", SmsPurchaseMenu.flags[20] + " " + GameTables2.levels[9]);
    } finally {
      restoreSms(true);
    }
  }

  @Test
  public void heroSaveRecordRoundTripsAndAnEmptySaveSpawnsTheLeaderAlone() throws Exception {
    onMap();
    final Hero mate = (Hero) Sprite.spawn(1, 0, 52, 66);
    // joinParty is private, so reflection adds the mate to party 0.
    final Method join = Hero.class.getDeclaredMethod("joinParty", int.class);
    join.setAccessible(true);
    join.invoke(mate, 0);
    mate.stats[0] = 7;
    mate.stats[1] = 20000;
    mate.stats[8] = mate.stats[13] = 1;
    // Distinct values make any stat the round trip drops or shifts show up.
    for (int i = 29; i <= 53; i++) {
      mate.stats[i] = 200 + i;
    }
    mate.recalcStats(true, true);
    final int[] want = mate.stats.clone();
    Hero.saveGame("records", 2);
    // A zeroed buffer makes the loads read the store rather than leftover bytes.
    Arrays.fill(Hero.saveBuffer, (byte) 0);
    assertTrue(Hero.loadGame("records", 2, 1, null));
    Hero.resetLevel();
    assertTrue(Hero.loadGame("records", 2, 2, null));
    assertEquals(2, Hero.partyCount[0]);
    final Hero back = Hero.party[0][1];
    assertEquals("1 52 66", back.kind + " " + back.pixelX + " " + back.pixelY);
    assertArrayEquals(want, back.stats);
    // A store never written fails the call with 1, yet the call with 2 still succeeds and spawns
    // the leader, kind 0, alone.
    assertFalse(Hero.loadGame("never saved", 2, 1, null));
    Arrays.fill(Hero.saveBuffer, (byte) 0);
    Hero.resetLevel();
    assertTrue(Hero.loadGame("never saved", 2, 2, null));
    assertEquals("1 0", Hero.partyCount[0] + " " + Hero.leader.kind);
  }

  @Test
  public void recordCreatesTheStoreAndRecordsUpToTheId() throws Exception {
    final byte[] buf = new byte[8];
    // Reading id 3 from a missing store creates it with three empty records and returns 0.
    assertEquals(0, FontHolder.record("rec", false, 3, buf, 0, 8));
    final RecordStore rs = RecordStore.openRecordStore("rec", false);
    assertEquals(3, rs.getNumRecords());
    rs.closeRecordStore();
    // Writes bytes 1 to 3 of the array, {8, 7, 6}, as record 2.
    assertEquals(3, FontHolder.record("rec", true, 2, new byte[] {9, 8, 7, 6}, 1, 3));
    // Read at offset 2 with room for 6, only the 3 stored bytes land, at indices 2 to 4.
    assertEquals(3, FontHolder.record("rec", false, 2, buf, 2, 6));
    assertArrayEquals(new byte[] {0, 0, 8, 7, 6, 0, 0, 0}, buf);
    assertEquals(2, FontHolder.record("rec", false, 2, buf, 0, 2));
    assertEquals(0, FontHolder.record("rec", false, 1, buf, 0, 8));
    // Deleting the store lets the next run start from a missing one again.
    RecordStore.deleteRecordStore("rec");
  }

  @Test
  public void scrollTextWrapsBreaksScrollsSelectsAndColours() {
    final int cw = FontHolder.font.charWidth('x');
    final ScrollText t = new ScrollText(8, 1, FontHolder.font);
    t.selectLine(0);
    assertEquals(-1, t.selectedLine);
    t.setBounds(0, 0, 10 * cw, 3 * t.lineSpacing, 0);
    t.addLine("xxxxxxxxxxxxxxxxxxxxxxxxx", false);
    t.addLine("ab\ncd\r\nef\n\ngh", false);
    t.addLine("x", false);
    // 25 chars in a 10-char width wrap into rows of 10, 10 and 5.
    assertEquals("xxxxxxxxxx|xxxxxxxxxx|xxxxx", rows(t, 0));
    // Each \n breaks a row, \r is dropped, and a blank row is kept.
    assertEquals("ab|cd|ef||gh", rows(t, 1));
    t.recalculate();
    // Nine rows in all, with three visible, leave 6 rows of scroll.
    assertEquals(6 * t.lineSpacing, t.maxScroll);
    t.selectLine(1);
    assertEquals(5 * t.lineSpacing, t.scrollOffset);
    t.scrollBy(100 * cw);
    assertTrue(t.isAtEnd());
    t.selectLine(0);
    assertEquals(0, t.scrollOffset);
    assertEquals(0, t.selectIndex(-2, false));
    assertEquals(2, t.selectedLine);
    assertEquals(2, t.selectIndex(3, true));
    assertEquals(0, t.selectIndex(-1, true));
    assertEquals(2, t.selectIndex(-4, false));
    assertEquals(0, t.selectIndex(9, false));
    assertEquals(2, t.selectedLine);
    final ScrollText c = new ScrollText(4, 1, FontHolder.font);
    // A list 3 chars wide; in its text, r plus a digit and g are colour codes that paint leaves
    // out.
    c.setBounds(0, 0, 3 * cw, 9 * c.lineSpacing, 0);
    c.addLine("ar2bgc", false);
    try {
      c.addLine("r1xxxxx", false);
    } finally {
      // Clears the static flag whatever this add left it at, so later lists start without a
      // colour.
      ScrollText.colorOpen = false;
    }
    // The wrapped coloured line has g closing its first row and r1 reopening the next, so the
    // colour carries over the wrap.
    assertEquals("r1xxxg|r1xx", rows(c, 1));
    final Pen pen = new Pen();
    c.paint(pen, true);
    assertEquals("abcxxxxx", pen.text.toString());
    final char p1 = (char) Hero.palette[1], p2 = (char) Hero.palette[2], off = (char) 16381624;
    // a draws with colour 0, b with palette 2, c with the colour g restores, and all five x with
    // palette 1.
    assertEquals("" + (char) 0 + p2 + off + p1 + p1 + p1 + p1 + p1, pen.colours.toString());
    // Fill mode 1 keeps a line as one row of its text.
    t.fillChar = 1;
    t.addLine("abcdefghijklmn", false);
    assertEquals("abcdefghijklmn", rows(t, 3));
    // A 200-row line passes the first 256 chars of charBuffer; an overwritten last line reuses its rows.
    final ScrollText n = new ScrollText(2, 1, FontHolder.font);
    n.setBounds(0, 0, cw, 9 * n.lineSpacing, 0);
    n.addLine(new String(new char[200]).replace('\0', 'x'), false);
    for (int i = 0; i < 100; i++) {
      n.addLine("xx", false);
    }
    assertEquals("x|x", rows(n, 1));
    // 200 rows take 400 entries; each later "xx" replaces the last line's two rows, adding only 4.
    assertEquals(404, n.charBufferUsed);
  }

  @Test
  public void textWrapperBreaksOnlyAfterItsBreakChar() {
    final int cw = FontHolder.font.charWidth('x');
    final char[] buf = new char[10];
    // Each row ends just after a space, giving offset and length pairs (0,4), (4,4) and (8,3) from
    // buf index 2.
    assertEquals(3, TextWrapper.wrap(FontHolder.font, 5 * cw, ' ', "xxx xxx xxx".toCharArray(), 0, 11, buf, 2));
    assertArrayEquals(new char[] {0, 4, 4, 4, 8, 3}, Arrays.copyOfRange(buf, 2, 8));
    // No space falls in the first 3 chars, so the first row runs past the width up to the space at
    // index 7.
    assertEquals(2, TextWrapper.wrap(FontHolder.font, 3 * cw, ' ', "xxxxxxx xx".toCharArray(), 0, 10, buf, 0));
    assertArrayEquals(new char[] {0, 8, 8, 2}, Arrays.copyOf(buf, 4));
    // Without any break char, the whole range from offset 1 stays one row.
    assertEquals(1, TextWrapper.wrap(FontHolder.font, 3 * cw, ' ', "axxxxxxxxx".toCharArray(), 1, 9, buf, 0));
    assertArrayEquals(new char[] {1, 9}, Arrays.copyOf(buf, 2));
  }
}
