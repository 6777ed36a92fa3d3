/*
 * Runs each frame's logic and drawing by screen. The world and battle screens hand off to
 * Battlefield and the SMS screen to SmsPurchaseMenu. The title, saved-slots and menu screens share
 * one ScrollText list, which is rebuilt only when its key changes. Before any screen runs, boxes()
 * gives the keys to the topmost open box in the order notice, choice, task, dialog, and paintBoxes
 * draws the first three in that same order. Story starts and map changes are queued and taken up
 * at the end of update, after the screen has run, so Battlefield.loadPending sees the last setMode
 * of the frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens and the boxes over them. Screens: 0 the title, 1 the saved slots, 2 the battle, 6 the
 * world, 11 game over, 14 the menu, 18 the SMS shop. A notice, a two-way choice, a task notice or a
 * dialog waits for OK; while one is up the screen under it waits too.
 */
public final class GameState {

  /**
   * Any screen that update and paint do not name falls to the list code, which is how TITLE, SLOTS
   * and MENU are handled.
   */
  public static final int TITLE = 0, SLOTS = 1, BATTLE = 2, WORLD = 6, GAME_OVER = 11, MENU = 14, SMS = 18;
  public static int screen, homeScreen;
  /**
   * Indexed by GameUtil.slotIndex; index 3 is labelled as the autosave in the slot list.
   */
  public static final String[] saveStores = {"save1", "save2", "save3", "autosave"};

  public static int storyIndex;
  /** -2 while the map being loaded takes the party from the loaded save. */
  public static int pendingEvent = -1;
  public static int menuCursor, menuState, controlMode, bonusIndex;
  public static boolean useTeamB, returnToTitle, autoStep, waitFlag, msgVisible, panelOpen;
  public static String panelText;

  /** SMS grants: gold and exp multipliers, the flight item and the discount. */
  public static int smsLevel = 1, smsStage = 1, smsItem;
  public static boolean smsUnlock;

  public static boolean boxOpen, dialogOpen, rippleOn, cgMoving;
  public static String[] dialogLines;
  public static Image dialogImage;
  /** Lines shown a page of the dialog, and its width. */
  public static int dialogLength, dialogWidth;
  public static int cgSpeed = 1, cgOffset;
  public static int answer, shownTask = -1;
  private static String notice;
  private static String[] choice;
  private static int dialogPage, pendingStory = -1;

  private static ScrollText list;
  private static int listKey = -1;
  /**
   * Maps a row of the slot list to its store index, since slots with no save time are left out of
   * the list.
   */
  private static int[] listSlots = new int[4];
  /**
   * The SmsPurchaseMenu slots offered by the shop list, row for row.
   */
  private static final int[] shopSlots = {0, 1, 2, 3, 5, 6, 10};
  private static final RippleRenderer ripple = new RippleRenderer();

  /**
   * homeScreen keeps the screen being left, and entering the SMS screen always restarts the
   * purchase menu at state 0.
   */
  public static void setState(int s) {
    homeScreen = screen;
    screen = s;
    if (s == SMS) {
      SmsPurchaseMenu.state = 0;
    }
  }

  public static void showNotice(String text) {
    notice = text;
    boxOpen = true;
  }

  public static void showChoice(String question, String first, String second) {
    choice = new String[]{question, first, second};
    answer = 0;
    boxOpen = true;
  }

  public static void showTask(int id) {
    shownTask = id;
  }

  /** Story n starts at the end of the frame, from the party as it stands. */
  public static void startStory(int n) {
    pendingStory = n;
  }

  /** The plainest name of the item whose entryTable record starts at off. */
  public static String itemName(int off) {
    return "道具" + off / 12;
  }

  public static void openMenu() {
    menuCursor = 0;
    Hero.menuMode = 0;
    listKey = -1;
  }

  public static void setCursor(int cursor, int page) {
    menuCursor = cursor;
    Hero.menuMode = page;
  }

  /** The battle's view holds the camera still; the world's follows the leader. */
  public static void refreshView(boolean battle, int ticks) {
    Battlefield.target = battle ? null : Hero.leader;
    Battlefield.scrollTicks = ticks;
  }

  /** Handles the top box's keys; true while a box is up. */
  private static boolean boxes() {
    // Only the low 6 bits name the key, so 0x4004 is OK, 0x4002 and 0x4003 are left and right, and
    // 0x4006 is the right soft key.
    final boolean ok = FontHolder.isPressed(0x4004);
    if (notice != null) {
      if (ok) notice = null;
    } else if (choice != null) {
      if (FontHolder.isPressed(0x4002)) answer = 0;
      if (FontHolder.isPressed(0x4003)) answer = 1;
      if (ok) choice = null;
    } else if (shownTask >= 0) {
      if (ok) shownTask = -1;
    } else if (dialogOpen) {
      // OK turns a page of dialogLength lines: with 5 lines and 2 a page, dialogPage goes 0, 2, 4,
      // then 6 closes the dialog and rewinds it to 0.
      if (ok && (dialogPage += dialogLength) >= dialogLines.length) {
        dialogOpen = false;
        dialogPage = 0;
      }
    } else {
      boxOpen = false;
      return false;
    }
    boxOpen = true;
    return true;
  }

  public static void update() {
    if (!boxes()) {
      switch (screen) {
        case WORLD:
          // The right soft key opens the menu before the field is updated, so nothing on the map
          // moves in that frame.
          if (FontHolder.isPressed(0x4006)) {
            setState(MENU);
            openMenu();
            break;
          }
          Battlefield.update();
          final Hero near = Hero.nearestTarget;
          // A chest whose frameIndex is 92 counts as opened, so OK near a closed chest gives its
          // reward.
          if (near != null && near.kind == 89 && near.frameIndex != 92 && FontHolder.isPressed(0x4004)) {
            Hero.giveReward(near);
          }
          if (cgMoving) {
            cgOffset += cgSpeed;
          }
          break;
        case BATTLE:
          Battlefield.updateBattle();
          break;
        case SMS:
          SmsPurchaseMenu.update();
          break;
        case GAME_OVER:
          if (FontHolder.isPressed(0x4004) && returnToTitle) {
            returnToTitle = false;
            screen = TITLE;
          }
          break;
        default:
          updateList();
      }
    }
    // Runs after the screen, so a story started anywhere this frame first saves the party as it
    // stands to the current slot's store, then queues the story's start map.
    if (pendingStory >= 0) {
      Hero.saveGame(saveStores[GameUtil.slotIndex], 2);
      storyIndex = pendingStory;
      pendingStory = -1;
      Battlefield.setMode(GameUtil.storyStarts[storyIndex][0]);
    }
    // Called every frame, even while a box is up; it does nothing unless setMode was called.
    Battlefield.loadPending();
  }

  private static String[] listItems(int key) {
    if (key == TITLE) {
      return new String[]{"新游戏", "继续游戏", "退出"};
    }
    if (key == SLOTS) {
      GameUtil.loadSaveTimes();
      final String[] items = new String[saveStores.length];
      int n = 0;
      for (int i = 0; i < saveStores.length; i++) {
        if (GameUtil.saveTimes[i] != 0) {
          listSlots[n] = i;
          // Each filled slot becomes a row labelled with its save time; empty slots get no row.
          items[n++] = (i == 3 ? "自动存档 " : "存档" + (i + 1) + " ") + GameUtil.timeText(GameUtil.saveTimes[i]);
        }
      }
      final String[] filled = new String[n];
      System.arraycopy(items, 0, filled, 0, n);
      return filled;
    }
    if (key == MENU) {
      return new String[]{"商城", "保存", "返回主菜单"};
    }
    // The only other key is MENU + 1, the shop page of the menu.
    final String[] offers = new String[shopSlots.length];
    for (int i = 0; i < offers.length; i++) {
      offers[i] = SmsPurchaseMenu.messages[shopSlots[i]];
    }
    return offers;
  }

  /** The title, the saved slots and the menu are ScrollText lists that have the keys. */
  private static void updateList() {
    // The menu page is part of the key, so setting Hero.menuMode to 1 swaps in the shop list on
    // the next frame. openMenu forces a rebuild by clearing listKey.
    final int key = screen == MENU ? MENU + Hero.menuMode : screen;
    if (key != listKey) {
      listKey = key;
      list = new ScrollText(12, 1, FontHolder.font);
      list.setBounds(8, 28, FontHolder.screenW - 16, FontHolder.screenH - 56, 6);
      final String[] items = listItems(key);
      for (int i = 0; i < items.length; i++) {
        list.addLine(items[i], false);
      }
      list.selectLine(0);
    }
    // controlMode is 7 while the list waits and 0 once a row is chosen or the list is backed out
    // of.
    controlMode = 7;
    int chosen = FontHolder.isPressed(0x4004) ? list.selectedLine : -1;
    if (FontHolder.isPressed(0x4000)) list.selectRelative(-1);
    if (FontHolder.isPressed(0x4001)) list.selectRelative(1);
    // A tap on the selected line chooses it, while a tap on another line only selects it, so
    // choosing by pointer takes two taps.
    if (FontHolder.isPressed(0x4000 | 63)) {
      final int line = list.lineAt(FontHolder.cursorX, FontHolder.cursorY);
      if (line >= 0 && line == list.selectedLine) {
        chosen = line;
      } else if (line >= 0) {
        list.selectLine(line);
      }
    }
    final boolean back = FontHolder.isPressed(0x4006);
    if (chosen < 0 && !back) {
      return;
    }
    controlMode = 0;
    switch (key) {
      case TITLE:
        // No branch here reads back, so the right soft key does nothing on the title.
        if (chosen == 0) {
          newGame();
        } else if (chosen == 1) {
          screen = SLOTS;
        } else if (chosen == 2) {
          GameMIDlet.midlet.exit();
        }
        break;
      case SLOTS:
        if (back) {
          screen = TITLE;
        } else {
          continueGame(listSlots[chosen]);
        }
        break;
      case MENU:
        if (back) {
          setState(WORLD);
        } else if (chosen == 2) {
          // -2 unloads the world at the end of this frame, and the next newGame or continueGame
          // loads a map again.
          Battlefield.setMode(-2);
          // A script left midway ends its text crawl and gives the leader's keys back, as 1055 and 1052 do.
          cgMoving = false;
          cgOffset = 0;
          Hero.autoControl = true;
          screen = TITLE;
        } else if (chosen == 0) {
          // The shop list replaces this one on the next frame.
          Hero.menuMode = 1;
        } else {
          save();
        }
        break;
      default:
        if (back) {
          Hero.menuMode = 0;
        } else {
          SmsPurchaseMenu.slot = shopSlots[chosen];
          setState(SMS);
        }
    }
  }

  private static void newGame() {
    // A new game starts from a zeroed save buffer, no event flags or tasks, story 0 and slot 0.
    for (int i = 0; i < Hero.saveBuffer.length; i++) {
      Hero.saveBuffer[i] = 0;
    }
    Hero.clearEventFlags();
    Hero.taskLog.removeAllElements();
    storyIndex = 0;
    GameUtil.slotIndex = 0;
    Battlefield.setMode(GameUtil.storyStarts[0][0]);
    setState(WORLD);
  }

  private static void continueGame(int slot) {
    GameUtil.slotIndex = slot;
    final String store = saveStores[slot];
    Hero.loadGame(store, 2, 1, null);
    // The story index is byte 1 of the loaded save buffer, and the map to load is byte 0 of record
    // 1.
    storyIndex = Hero.saveBuffer[1];
    final byte[] main = new byte[2];
    // If the read fails, main stays zeroed, so map 0 loads.
    FontHolder.record(store, false, 1, main, 0, main.length);
    // loadPending resets pendingEvent to -1 only after Hero.startLevel has run, so the new map
    // takes the party from this save.
    pendingEvent = -2;
    Hero.loadTasks(store);
    Battlefield.setMode(main[0]);
    setState(WORLD);
  }

  private static void save() {
    final String store = saveStores[GameUtil.slotIndex];
    Hero.saveGame(store, 2);
    Hero.saveTasks(store);
    GameUtil.saveMain(store);
    // The slot list shows this time, and a slot with time 0 counts as empty.
    GameUtil.saveTimes[GameUtil.slotIndex] = GameUtil.nowTime();
    GameUtil.storeSaveTimes();
    SmsPurchaseMenu.save();
    showNotice("保存完成");
  }

  public static void paint(Graphics g) {
    final int w = FontHolder.screenW, h = FontHolder.screenH;
    g.setClip(0, 0, w, h);
    g.setFont(FontHolder.font);
    switch (screen) {
      case WORLD:
      case BATTLE:
        Battlefield.paint(g);
        g.setColor(0xFFFFFF);
        g.drawString("金 " + Hero.gold, 2, 2, 20);
        if (screen == BATTLE) {
          Battlefield.paintBattle(g);
        } else {
          paintStory(g, w, h);
        }
        break;
      case SMS:
        SmsPurchaseMenu.paint(g);
        break;
      case GAME_OVER:
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFF4040);
        g.drawString("游戏结束", w / 2, h / 2, 33);
        break;
      default:
        paintList(g, w, h);
    }
    // paintList and paintStory narrow the clip, so it is reset before the boxes are drawn over the
    // whole screen.
    g.setClip(0, 0, w, h);
    paintBoxes(g, w, h);
  }

  private static void paintList(Graphics g, int w, int h) {
    g.setColor(0x101030);
    g.fillRect(0, 0, w, h);
    if (list == null) {
      return;
    }
    g.setColor(0xFFFFFF);
    // Anchor 17 is TOP | HCENTER and 40 is BOTTOM | RIGHT.
    g.drawString(screen == TITLE ? "主菜单" : screen == SLOTS ? "选择存档" : Hero.menuMode == 0 ? "菜单" : "商城", w / 2, 4, 17);
    if (screen != TITLE) {
      g.drawString("返回", w - 2, h - 2, 40);
    }
    if (list.layoutDirty) {
      list.recalculate();
    }
    int y = list.y - list.scrollOffset + (list.centerVertically && list.height > list.totalHeight ? list.height - list.totalHeight >> 1 : 0);
    for (int i = 0; i < list.selectedLine; i++) {
      y += list.lines[i][0];
    }
    if (list.selectedLine >= 0) {
      // The clip keeps the highlight of a part-scrolled line inside the list area.
      g.setClip(list.x, list.y, list.width, list.height);
      g.setColor(0x405090);
      g.fillRect(list.x, y, list.width, list.lines[list.selectedLine][0]);
    }
    g.setColor(0xFFFFFF);
    list.paint(g, true);
  }

  /** The dialog with its CG (through the ripple while rippleOn), or the CG text crawl. */
  private static void paintStory(Graphics g, int w, int h) {
    final int lh = FontHolder.font.getHeight() + 2;
    if (cgMoving && dialogLines != null) {
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < dialogLines.length; i++) {
        g.drawString(dialogLines[i], w / 2, h - cgOffset + i * lh, 17);
      }
    }
    if (!dialogOpen) {
      return;
    }
    int top = 0;
    if (dialogImage != null) {
      if (rippleOn) {
        ripple.drawRipple(g, dialogImage, false, 4, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), w / 2, 0, 17);
        g.setClip(0, 0, w, h);
      } else {
        g.drawImage(dialogImage, w / 2, 0, 17);
      }
      // The text box sits under the CG, or at the top of the screen when there is no image.
      top = dialogImage.getHeight();
    }
    g.setColor(0x000040);
    g.fillRect((w - dialogWidth) / 2, top, dialogWidth, dialogLength * lh + 8);
    g.setColor(0xFFFFFF);
    for (int i = 0; i < dialogLength && dialogPage + i < dialogLines.length; i++) {
      g.drawString(dialogLines[dialogPage + i], 10, top + 4 + i * lh, 20);
    }
  }

  private static void paintBoxes(Graphics g, int w, int h) {
    // Uses the same priority as boxes(); the dialog is drawn by paintStory instead.
    final String text = notice != null ? notice : choice != null ? choice[0] : shownTask >= 0 ? GameUtil.scriptTexts[shownTask] : null;
    if (text == null) {
      return;
    }
    final int lh = FontHolder.font.getHeight() + 2;
    // Only a choice adds the second row of two answers.
    final int rows = choice != null && notice == null ? 2 : 1;
    g.setColor(0x000040);
    g.fillRect(8, h / 2 - lh, w - 16, rows * lh + 8);
    g.setColor(0xFFFFFF);
    g.drawRect(8, h / 2 - lh, w - 17, rows * lh + 7);
    g.drawString(text, w / 2, h / 2 - lh + 4, 17);
    if (rows == 2) {
      for (int i = 0; i < 2; i++) {
        g.setColor(answer == i ? 0xFFFF00 : 0xFFFFFF);
        // The answers sit at a quarter and three quarters of the width: with w 240, at x 60 and x
        // 180.
        g.drawString((answer == i ? ">" : " ") + choice[1 + i], w / 4 + i * w / 2, h / 2 + 4, 17);
      }
    }
  }
}
