/*
 * Runs map scripts and world play through the shared game: the prologue, a question, chests,
 * portals, the picture ripple and crawl, and script opcodes for conditions, waits, tasks, flags,
 * levels and items. Most tests start a new game, run its opening script out, then spawn a trigger
 * over the leader whose script starts on the next frame. Results are read from Hero.switches,
 * which the scripts write with opcode 1007. shown and shot capture what GameState.paint draws, as
 * strings or as pixels, and load goes through the title's continue list.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class WorldTest extends GameHarness {

  @Test
  public void prologueShowsTheStoryPaysGoldSetsItsFlagAutosavesAndEnds() {
    newGame();
    assertTrue(GameState.dialogOpen && GameState.rippleOn && GameState.dialogImage != null);
    assertEquals("宋朝微宗年间", GameState.dialogLines[0]);
    // The dialog lines, joined without separators, equal the first story text with its + marks
    // removed.
    assertEquals(StoryData.storyTexts[0].replace("+", ""), join(GameState.dialogLines));
    assertTrue(shown().contains("宋朝微宗年间|"));
    frames(3);
    assertTrue(GameState.dialogOpen && !GameState.cgMoving);
    while (GameState.dialogOpen) {
      press(-5);
    }
    FontHolder.step();
    assertTrue(GameState.cgMoving && !GameState.rippleOn);
    final int x = Hero.leader.pixelX, step = GameState.cgOffset;
    // Right moves the picture by cgSpeed each frame while the leader stays put.
    hold(-4, 2);
    assertEquals(step + 2 * GameState.cgSpeed, GameState.cgOffset);
    assertEquals(x, Hero.leader.pixelX);
    while (!GameState.boxOpen) {
      FontHolder.step();
    }
    assertFalse(GameState.cgMoving);
    // The reward box has added 100 to the starting 500 gold.
    assertEquals(600, Hero.gold);
    assertTrue(shown().contains("获得100两|"));
    // With the autosave time and record cleared, the checks below see only the save this script
    // makes.
    GameUtil.saveTimes[3] = 0;
    FontHolder.record("autosave", true, 2, new byte[160], 0, 160);
    press(-5);
    FontHolder.step();
    assertEquals(1, Hero.eventFlags[0] & 1);
    assertTrue(GameUtil.saveTimes[3] != 0 && shown().contains("自动保存游戏完成|"));
    final byte[] save = new byte[160];
    FontHolder.record("autosave", false, 2, save, 0, 160);
    // Gold is stored as an int at byte 3 of the autosave record.
    assertEquals(600, Collision.readInt(save, 3));
    press(-5);
    FontHolder.step();
    assertNull(Sprite.findSprite(77, 0));
    assertFalse(Hero.walkBlocked);
    hold(-4, 2);
    assertEquals(x + 10, Hero.leader.pixelX);
    // Loading the fourth slot, the autosave, brings the trigger back, with the leader at (40, 80).
    load(3);
    frames(3);
    assertNotNull(Sprite.findSprite(77, 0));
    assertEquals(40, Hero.leader.pixelX);
    assertEquals(80, Hero.leader.pixelY);
    assertFalse(GameState.dialogOpen || Hero.walkBlocked);
  }

  @Test
  public void theQuestionTakesEachAnswersBranchAndIsBackWhenTheMapReloads() {
    newGame();
    endScript();
    // Takes answer 1 first, then 0; each reload brings the question trigger back.
    for (int answer = 1; answer >= 0; answer--) {
      hold(-2, 30);
      hold(-4, 12);
      // The question and its two answers are drawn, with > marking the first answer.
      assertTrue(shown().contains(GameUtil.scriptTexts[0] + "|>" + GameUtil.scriptTexts[1] + "| " + GameUtil.scriptTexts[2] + "|"));
      press(-4);
      if (answer == 0) {
        press(-3);
      }
      assertEquals(answer, GameState.answer);
      press(-5);
      FontHolder.step();
      final String shown = shown();
      // Only the text for the chosen answer, script text 3 plus the answer, is drawn.
      assertTrue(shown.contains(GameUtil.scriptTexts[3 + answer] + "|"));
      assertFalse(shown.contains(GameUtil.scriptTexts[4 - answer]));
      press(-5);
      frames(2);
      assertNull(Sprite.findSprite(77, 1));
      assertFalse(Hero.walkBlocked);
      load(3);
      assertNotNull(Sprite.findSprite(77, 1));
    }
  }

  @Test
  public void chestsGiveGoldAndAnItemOnOkCloseByAndStayOpenedAfterALoad() {
    newGame();
    endScript();
    hold(-2, 7);
    press(-5);
    assertEquals(600, Hero.gold);
    hold(-2, 5);
    // Five more frames bring kind 89, animation 0, into reach as the nearest target.
    assertSame(Sprite.findSprite(89, 0), Hero.nearestTarget);
    press(-5);
    assertEquals(700, Hero.gold);
    assertTrue(shown().contains("获得:100两|"));
    press(-5);
    FontHolder.step();
    assertNull(Sprite.findSprite(89, 0));
    assertNull(Sprite.findSprite(89, 92));
    hold(-4, 16);
    press(-5);
    assertEquals(1, Hero.slots[42]);
    assertTrue(shown().contains("获得:" + GameState.itemName(42 * 12) + "|"));
    press(-5);
    FontHolder.step();
    assertNull(Sprite.findSprite(89, 1));
    // Menu, down to save, OK twice, close, then reload slot 0: chests stay opened and rewards
    // kept.
    press(-7);
    press(-2);
    press(-5);
    press(-5);
    press(-7);
    load(0);
    assertNull(Sprite.findSprite(89, 0));
    assertNull(Sprite.findSprite(89, 1));
    assertEquals(1, Hero.slots[42]);
    assertEquals(700, Hero.gold);
  }

  @Test
  public void portalsTakeTheLeaderToTheTownAndBackOnOk() {
    newGame();
    endScript();
    hold(-2, 7);
    // Down, right and up walk onto the portal, which moves the leader only on OK.
    hold(-4, 64);
    hold(-1, 11);
    assertEquals(GameState.WORLD, GameState.screen);
    press(-5);
    final Hero leader = Hero.leader;
    assertEquals(1, Battlefield.mapNumber);
    assertFalse(GameUtil.fieldMode);
    assertEquals(120, leader.pixelX);
    assertEquals(200, leader.pixelY);
    // Walking left shows frame 24; a frame after release it drops to 20, with x at 25.
    FontHolder.canvas.keyPressed(-3);
    frames(25);
    assertEquals(24, leader.frameIndex);
    FontHolder.canvas.keyReleased(-3);
    FontHolder.step();
    assertEquals(20, leader.frameIndex);
    assertEquals(25, leader.pixelX);
    hold(-4, 19);
    press(-5);
    assertEquals(0, Battlefield.mapNumber);
    assertSame(leader, Hero.leader);
    assertEquals(360, leader.pixelX);
    assertEquals(60, leader.pixelY);
  }

  @Test
  public void theCgRipplesWhileTheEffectIsOnAndTheCrawlScrolls() {
    newGame();
    // The picture is 120 pixels wide, centred, and drawn from the top row, so its pixels start at
    // column w / 2 - 60 of row 0.
    final int w = FontHolder.screenW, x = w / 2 - 60;
    final Image stripes = Image.createImage(120, 40);
    final Graphics g = stripes.getGraphics();
    for (int y = 0; y < 40; y++) {
      // Two-pixel red and blue stripes make any sideways shift of a row visible.
      g.setColor(y % 4 < 2 ? 0xFF0000 : 0x0000FF);
      g.drawLine(0, y, 119, y);
    }
    GameState.dialogImage = stripes;
    final int[] rippled = shot();
    GameState.rippleOn = false;
    final int[] plain = shot();
    final int[] row = new int[120];
    boolean moved = false;
    for (int y = 0; y < 40; y++) {
      stripes.getRGB(row, 0, 120, 0, y, 120, 1);
      assertArrayEquals(row, Arrays.copyOfRange(plain, y * w + x, y * w + x + 120));
      moved |= !Arrays.equals(row, Arrays.copyOfRange(rippled, y * w + x, y * w + x + 120));
    }
    assertTrue(moved);
    // Below the 40 picture rows both shots match, so the ripple touches only the picture.
    assertArrayEquals(Arrays.copyOfRange(plain, 40 * w, plain.length), Arrays.copyOfRange(rippled, 40 * w, plain.length));
    while (GameState.dialogOpen) {
      press(-5);
    }
    frames(30);
    final int[] before = shot();
    FontHolder.step();
    final int[] after = shot();
    final int by = GameState.cgSpeed * w;
    // One frame moves the whole screen up by cgSpeed rows: the old shot from row cgSpeed on equals
    // the new one without its last cgSpeed rows.
    assertArrayEquals(Arrays.copyOfRange(before, by, before.length), Arrays.copyOfRange(after, 0, after.length - by));
    assertFalse(Arrays.equals(before, after));
    endScript();
  }

  @Test
  public void conditionsOnSlotsGoldSwitchesAndSmsFlagsSkipToTheirEnds() {
    newGame();
    endScript();
    final boolean flag = SmsPurchaseMenu.flags[20];
    try {
      // Opcode 24 gives 3 of item 42, then each condition guards a 1007 setting its own switch;
      // with 600 gold, the expected switches show 61 as equals, 62 as greater than and 60 as less
      // than, while 1045 runs its part with sms flag 20 clear and 1046 with it set.
      trigger(5, 24, 42, 3,
          1001, 0, 61, 600, 1007, 1, 1, 1003, 1001, 0, 61, 599, 1007, 2, 1, 1003,
          1001, 0, 62, 599, 1007, 3, 1, 1003, 1001, 0, 62, 600, 1007, 4, 1, 1003,
          1001, 0, 60, 601, 1007, 5, 1, 1003, 1001, 0, 60, 600, 1007, 6, 1, 1003,
          1001, 42, 61, 3, 1007, 7, 1, 1003,
          1002, 1, 61, 1, 1007, 8, 1, 1004, 1008, 2, 61, 1, 1007, 9, 1, 1004,
          1033, 60, 601, 1007, 10, 1, 1034, 1007, 11, 1, 1035,
          1033, 62, 600, 1007, 12, 1, 1034, 1007, 13, 1, 1035,
          1044, 20, 0, 1045, 20, 1007, 14, 1, 1046, 20, 1007, 15, 1, 1047,
          1044, 20, 1, 1045, 20, 1007, 16, 1, 1046, 20, 1007, 17, 1, 1047, -1);
      FontHolder.step();
      endScript();
      assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1}, Arrays.copyOfRange(Hero.switches, 1, 18));
    } finally {
      // 1044 changed flag 20, so it is put back and written to the store.
      SmsPurchaseMenu.flags[20] = flag;
      SmsPurchaseMenu.save();
    }
  }

  @Test
  public void waitsHoldTheScriptForTicksAndUntilOk() {
    newGame();
    endScript();
    // The first 1007 waits 3 ticks and so runs on the fourth frame; the second waits for OK.
    trigger(5, 1, 3, 1007, 1, 1, 16, 3, 8, 1007, 2, 1, -1);
    frames(3);
    assertEquals(0, Hero.switches[1]);
    FontHolder.step();
    assertEquals(1, Hero.switches[1]);
    frames(3);
    assertEquals(0, Hero.switches[2]);
    press(-5);
    FontHolder.step();
    assertEquals(1, Hero.switches[2]);
  }

  @Test
  public void taskEventsAreLoggedShownUntilOkRemovedSavedAndLoaded() {
    newGame();
    endScript();
    // Task 5 shows first; OK brings up task 2, also kept in event byte 127, and OK again leaves
    // none shown.
    trigger(5, 9, 5, 8, 9, 2, 8, -1);
    FontHolder.step();
    assertEquals(5, GameState.shownTask);
    frames(2);
    assertTrue(shown().contains(GameUtil.scriptTexts[5] + "|"));
    press(-5);
    FontHolder.step();
    assertEquals(2, GameState.shownTask);
    assertEquals(2, Hero.eventFlags[127]);
    assertEquals("[5, 2]", Hero.taskLog.toString());
    press(-5);
    FontHolder.step();
    assertEquals(-1, GameState.shownTask);
    assertFalse(Hero.walkBlocked);
    // Saving the log, removing task 5 with opcode 1015, then loading puts the saved log back.
    Hero.saveTasks("worldtest");
    trigger(5, 1015, 5, -1);
    FontHolder.step();
    assertEquals("[2]", Hero.taskLog.toString());
    Hero.loadTasks("worldtest");
    assertEquals("[5, 2]", Hero.taskLog.toString());
  }

  @Test
  public void flagBitsAreSetAndClearedAndKeepTheirTriggerFromStarting() {
    newGame();
    endScript();
    // Flag 13 lands in byte 1 as bit 5; byte 0 holds the prologue's bit 0 plus bits 3 and 5 left
    // by the two 1028 ops.
    trigger(5, 25, 13, 1, 1028, 3, 5, 1, 1028, 4, 4, 0, -1);
    FontHolder.step();
    assertEquals(1 << 5, Hero.eventFlags[1]);
    assertEquals(1 | 1 << 3 | 1 << 5, Hero.eventFlags[0]);
    // Each trigger's animation is a byte-0 bit: bit 5 is set, so its script never runs and its
    // sprite stays, while bit 4 is clear, so that script runs and its sprite goes.
    final Hero done = trigger(5, 1007, 1, 1, -1);
    trigger(4, 1007, 2, 1, -1);
    frames(2);
    assertEquals(0, Hero.switches[1]);
    assertEquals(1, Hero.switches[2]);
    assertSame(done, Sprite.findSprite(77, 5));
    assertNull(Sprite.findSprite(77, 4));
  }

  @Test
  public void levelAndItemOpcodesPassAMissingUnitAndAddEachLearnedItemOnce() {
    newGame();
    endScript();
    final Hero leader = Hero.leader;
    // 27 levels unit 99 (not on the map), then the leader to 11 and 16; 29 gives nine items; 35.
    trigger(5, 27, 99, 5, 27, 0, 11, 27, 0, 16, 29, 0, 60, 29, 0, 61, 29, 0, 62, 29, 0, 63, 29, 0, 64,
        29, 0, 65, 29, 0, 66, 29, 0, 67, 29, 0, 68, 35, 1, 0, 1007, 1, 1, -1);
    FontHolder.step();
    endScript();
    assertEquals(1, Hero.switches[1]);
    assertEquals(16, leader.stats[0]);
    // Stat 29 counts the 13 entries listed from stat 30: the four the leader starts with and the
    // nine added.
    assertEquals(13, leader.stats[29]);
    assertArrayEquals(new int[] {52, 53, 54, 55, 60, 61, 62, 63, 64, 65, 66, 67, 68, 0}, Arrays.copyOfRange(leader.stats, 30, 44));
    assertArrayEquals(new short[] {2, 1, 1, 1, 1, 1, 1, 0}, leader.unlocks);
  }

  /** A trigger over the leader that runs code as its script from the next frame. */
  private static Hero trigger(int anim, int... code) {
    // Kind 77 with the given animation, boxed 8 pixels around the leader; returned so tests can
    // check which trigger stays.
    final Hero t = (Hero) Sprite.spawn(77, anim, 0, 0);
    t.stepScript = new short[code.length];
    for (int i = 0; i < code.length; i++) {
      t.stepScript[i] = (short) code[i];
    }
    final Hero l = Hero.leader;
    t.setBounds(l.pixelX - 8, l.pixelY - 8, l.pixelX + 8, l.pixelY + 8);
    return t;
  }

  /** The title, continue, and the save slot of that index from the list of filled ones. */
  private static void load(int slot) {
    // Passing through the slots screen back to the title rebuilds the title list with its first
    // line selected.
    GameState.screen = GameState.SLOTS;
    FontHolder.step();
    GameState.screen = GameState.TITLE;
    FontHolder.step();
    press(-2);
    press(-5);
    FontHolder.step();
    // The list holds only filled slots, so Down is pressed once for each filled slot before the
    // wanted index.
    for (int i = 0; i < slot; i++) {
      if (GameUtil.saveTimes[i] != 0) {
        press(-2);
      }
    }
    press(-5);
  }

  private static String join(String[] lines) {
    final StringBuffer b = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      b.append(lines[i]);
    }
    return b.toString();
  }

  /** Every string GameState.paint draws, each followed by '|'. */
  private static String shown() {
    final StringBuffer seen = new StringBuffer();
    // Every drawing call but drawString does nothing; each string ends with '|', so tests can
    // match whole strings.
    GameState.paint(new Graphics() {
      public void setClip(int x, int y, int w, int h) {}
      public void setFont(Font f) {}
      public void setColor(int c) {}
      public void fillRect(int x, int y, int w, int h) {}
      public void drawRect(int x, int y, int w, int h) {}
      public void drawImage(Image i, int x, int y, int a) {}
      public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
      public void drawRGB(int[] rgb, int o, int s, int x, int y, int w, int h, boolean a) {}
      public void drawString(String s, int x, int y, int a) {
        seen.append(s).append('|');
      }
    });
    return seen.toString();
  }

  /** The screen as GameState.paint draws it, as pixels. */
  private static int[] shot() {
    final int w = FontHolder.screenW, h = FontHolder.screenH;
    final Image image = Image.createImage(w, h);
    GameState.paint(image.getGraphics());
    final int[] pixels = new int[w * h];
    // Pixels are read row by row, w per row, so the pixel at (x, y) is index y * w + x.
    image.getRGB(pixels, 0, w, 0, 0, w, h);
    return pixels;
  }
}
