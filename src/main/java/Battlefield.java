import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map and its sprites, the camera, the screen effects and the battle's turns.
 */
public final class Battlefield {

  /** Per map and layer, one row of tile types a string, 16 pixels a tile (1 is a wall). */
  private static final String[][][] layers = {
    {{
      "1111111111111111111111111111111111111111",
      "1000000000100000000000001111111111111111",
      "1000000000100000000000001000000000000001",
      "1000000000100000000000001000000000000001",
      "1000000000100000000000001000000000000001",
      "1000000000100000000000001000000000000001",
      "1000000000100000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001000000000000001",
      "1000000000000000000000001111111111111111",
      "1111111111111111111111111111111111111111"
    }},
    {{
      "111111111111111",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "100000000000001",
      "111111111111111"
    }}
  };
  /** A field map (true) or a town. */
  private static final boolean[] fieldMaps = {true, false};
  /**
   * Per map, its objects: kind, anim, x, y, group, then bounds left, top, right, bottom. Kind 76 is
   * a portal (anim 0 the usual view), 77 a script trigger, 89 a chest and 28 an enemy.
   */
  private static final short[][][] objects = {
    {
      {76, 0, 0, 0, -1, 0, 0, 400, 320},
      {77, 0, 40, 80, -1, 20, 60, 60, 100},
      {77, 1, 100, 230, -1, 90, 220, 110, 240},
      {89, 0, 60, 140, -1, 0, 0, 0, 0},
      {89, 1, 140, 140, -1, 0, 0, 0, 0},
      {76, 2, 360, 60, -1, 352, 52, 368, 68},
      {76, 4, 300, 160, -1, 240, 110, 360, 210},
      {28, 4, 300, 160, -1, 260, 130, 340, 190},
      {76, 5, 520, 160, -1, 400, 40, 640, 280}
    },
    {
      {76, 0, 0, 0, -1, 0, 0, 240, 240},
      {76, 3, 120, 200, -1, 112, 192, 128, 208}
    }
  };

  /**
   * -1 means no map: the size falls back to the screen and paint shows black.
   */
  public static int mapNumber = -1;
  private static int pendingMode;
  private static boolean modePending;

  /** The sprite the camera follows; none while a script or a battle holds the camera. */
  public static Sprite target;
  public static int cameraX, cameraY;
  /** Frames left of the running scroll, and the length a new scroll takes once set. */
  public static int scrollTicks, scrollDuration;
  private static int scrollX, scrollY;
  /** The view rect the camera keeps to; the margins widen the walk. */
  public static int viewLeft, viewTop, viewRight, viewBottom, marginX, marginY;

  public static int lastColor;
  private static int flashColor = -1, tintColor = -1, fade;
  private static boolean fading;
  private static final int[] row = new int[512];

  /** The battle's phase; -1 starts it on its first frame. */
  public static int phase;
  private static final int COMMAND = 0, TARGET = 1, ATTACK = 2, ENEMY = 3, WON = 4, SMS = 5;
  private static int actor, enemy, targetIndex;
  private static Hero attacker;
  private static final String[] commands = {"攻击", "防御", "全灭"};

  /** Map n is loaded at the end of the frame; -2 unloads the world. */
  public static void setMode(int n) {
    // The load is deferred to the end of the frame, so the current frame finishes on the old map.
    pendingMode = n;
    modePending = true;
  }

  public static void loadPending() {
    if (!modePending) {
      return;
    }
    modePending = false;
    // Old sprites are dropped even when unloading, so a negative map leaves the world empty.
    Sprite.spriteHead = null;
    Hero.resetLevel();
    mapNumber = pendingMode;
    if (mapNumber < 0) {
      return;
    }
    // Tiles are prepared before spawning. Paint skips the tiles while the image is missing.
    GameUtil.prepareResource("/res/tiles.png");
    for (int i = 0; i < objects[mapNumber].length; i++) {
      final short[] o = objects[mapNumber][i];
      final Sprite s = Sprite.spawn(o[0], o[1], o[2], o[3]);
      s.group = o[4];
      s.setBounds(o[5], o[6], o[7], o[8]);
    }
    GameUtil.fieldMode = fieldMaps[mapNumber];
    Hero.startLevel();
    // Hero.startLevel runs while pendingEvent may still be -2 from continueGame, so it can take
    // the party from the save. Only after that is pendingEvent reset to -1.
    GameState.pendingEvent = -1;
  }

  public static int tileAt(int layer, int col, int row) {
    final String[] rows = layers[mapNumber][layer];
    // Anything outside the rows or past a row's end reads as wall 1. Movement stops at the map
    // edge, and paint shows tile 1 beyond it.
    if (row < 0 || row >= rows.length || col < 0 || col >= rows[row].length()) {
      return 1;
    }
    return rows[row].charAt(col) - '0';
  }

  public static int mapWidth() {
    // The width is the first row's length in tiles times 16, so map 0 with 40 tiles is 640 pixels.
    // With no map it is the screen.
    return mapNumber < 0 ? FontHolder.screenW : layers[mapNumber][0][0].length() << 4;
  }

  public static int mapHeight() {
    return mapNumber < 0 ? FontHolder.screenH : layers[mapNumber][0].length << 4;
  }

  /** Runs every active sprite, moves it by its velocity unless a tile blocks it, then the camera. */
  public static void update() {
    for (Sprite s = Sprite.spriteHead; s != null; s = s.next) {
      // Every sprite in the list must be a Hero; any other sprite throws here.
      final Hero h = (Hero) s;
      if (h.active) {
        h.update();
        // Only a sprite with a fixed offset moves. A blocked step goes back to cachedX, cachedY,
        // and a non-solid sprite never counts as blocked.
        if (h.fixedOffsetX != 0 || h.fixedOffsetY != 0) {
          h.syncPosition();
          h.setClampedPosition(h.fixedX + h.fixedOffsetX, h.fixedY + h.fixedOffsetY, true);
          h.blocked = h.solid ? h.blockingAt(h.pixelX >> 4, h.pixelY >> 4) : 0;
          if (h.blocked != 0) {
            h.setPixelPosition(h.cachedX, h.cachedY, true);
          }
        }
      }
      // Visible sprites animate even while inactive.
      if (h.visible) {
        h.animate();
      }
    }
    // A followed target snaps the camera every frame and cancels any running scroll.
    if (target != null) {
      scrollX = target.pixelX;
      scrollY = target.pixelY;
      scrollTicks = 0;
      place();
    } else if (scrollTicks > 0) {
      // Each frame covers 1/scrollTicks of the distance left, so the last tick divides by 1 and
      // lands exactly. For example, 90 pixels over 3 ticks moves 30, 30, then 30.
      cameraX += (clamp(scrollX - FontHolder.centerX, viewLeft, viewRight - FontHolder.screenW) - cameraX) / scrollTicks;
      cameraY += (clamp(scrollY - FontHolder.centerY, viewTop, viewBottom - FontHolder.screenH) - cameraY) / scrollTicks;
      scrollTicks--;
    }
    if (fading && fade < 255) {
      // Steps of 17 reach 255 after 15 frames.
      fade = Math.min(255, fade + 17);
    }
  }

  private static int clamp(int v, int lo, int hi) {
    // A view narrower than the screen gives hi below lo, and the view is centred. A 240-wide map
    // on a 320-wide screen puts the camera at -40, with a 40-pixel bar on each side.
    return hi < lo ? (lo + hi) / 2 : v < lo ? lo : v > hi ? hi : v;
  }

  private static void place() {
    cameraX = clamp(scrollX - FontHolder.centerX, viewLeft, viewRight - FontHolder.screenW);
    cameraY = clamp(scrollY - FontHolder.centerY, viewTop, viewBottom - FontHolder.screenH);
  }

  /** Centres the camera on x, y: at once, or over scrollTicks frames when a scroll is set. */
  public static void scrollTo(int x, int y) {
    // A changed point starts a scroll only when none is running; a running scroll keeps its ticks
    // and heads for the new point. With scrollDuration 0 the move is immediate.
    if ((x != scrollX || y != scrollY) && scrollTicks == 0) {
      scrollTicks = scrollDuration;
    }
    scrollX = x;
    scrollY = y;
    if (scrollTicks == 0) {
      place();
    }
  }

  public static void setView(int left, int top, int right, int bottom, int margin) {
    viewLeft = left;
    viewTop = top;
    viewRight = right;
    viewBottom = bottom;
    marginX = marginY = margin;
    // Any scroll after a new view is instant until scrollDuration is set again.
    scrollDuration = 0;
  }

  public static void resetView() {
    setView(0, 0, mapWidth(), mapHeight(), 0);
  }

  public static void flash(int rgb) {
    flashColor = rgb;
  }

  public static void clearFlash() {
    flashColor = -1;
  }

  public static void fadeOut() {
    fading = true;
  }

  public static void endFade() {
    fading = false;
    fade = 0;
  }

  /** Tints the screen with lastColor until clearTint. */
  public static void applyTint() {
    tintColor = lastColor;
  }

  public static void clearTint() {
    tintColor = -1;
  }

  private static void cover(Graphics g, int argb) {
    // This covers at most 512 pixels across, the length of row. drawRGB blends each line with
    // processAlpha on.
    final int w = Math.min(FontHolder.screenW, row.length);
    for (int i = 0; i < w; i++) {
      row[i] = argb;
    }
    for (int y = 0; y < FontHolder.screenH; y++) {
      g.drawRGB(row, 0, w, 0, y, w, 1, true);
    }
  }

  public static void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, FontHolder.screenW, FontHolder.screenH);
    if (mapNumber < 0) {
      return;
    }
    final Image tiles = (Image) GameUtil.images.get("/res/tiles.png");
    // + binds tighter than >>, so the last row is (cameraY + screenH) >> 4. The inclusive bound
    // draws the partly shown tile.
    for (int r = cameraY >> 4; r <= cameraY + FontHolder.screenH >> 4; r++) {
      for (int c = cameraX >> 4; c <= cameraX + FontHolder.screenW >> 4; c++) {
        if (tiles != null) {
          g.drawRegion(tiles, tileAt(0, c, r) << 4, 0, 16, 16, 0, (c << 4) - cameraX, (r << 4) - cameraY, 20);
        }
      }
    }
    for (Sprite s = Sprite.spriteHead; s != null; s = s.next) {
      if (s.visible) {
        s.draw(g, s.pixelX - cameraX, s.pixelY - cameraY);
      }
    }
    g.setColor(0xFF4040);
    for (int side = 0; side < 2; side++) {
      for (int i = 0; i < Hero.partyCount[side]; i++) {
        final Hero h = Hero.party[side][i];
        // The number rises one pixel per frame for the 20 frames after attackTimer is reset.
        // Anchor 33 puts it bottom-centre above the unit.
        if (h.damage != 0 && h.attackTimer < 20 && h.visible) {
          g.drawString(String.valueOf(-h.damage), h.pixelX - cameraX, h.pixelY - cameraY - 26 - h.attackTimer, 33);
        }
      }
    }
    // Tint, flash and fade stack in that order, with fade on top. A colour of -1 is off.
    if (tintColor >= 0) {
      cover(g, 0x60000000 | tintColor);
    }
    if (flashColor >= 0) {
      cover(g, 0x80000000 | flashColor);
    }
    if (fade > 0) {
      cover(g, fade << 24);
    }
  }

  /** Back to the command of the first living party unit; defending ends with the round. */
  public static void resetBattle() {
    Hero.clearFlags(0);
    // -1 makes nextActor start at index 0.
    actor = -1;
    nextActor();
  }

  /** The first living unit of the side after index from; partyCount when there is none. */
  private static int nextLiving(int side, int from) {
    // This always moves at least one index, so passing the current actor yields the next one. Stat
    // 8 is the HP that paintBattle shows.
    do {
      from++;
    } while (from < Hero.partyCount[side] && Hero.party[side][from].getStat(8) <= 0);
    return from;
  }

  private static void nextActor() {
    // After the last living party unit, every living enemy attacks in turn, and then resetBattle
    // begins a new round.
    actor = nextLiving(0, actor);
    if (actor < Hero.partyCount[0]) {
      phase = COMMAND;
      GameState.menuCursor = 0;
      return;
    }
    enemy = -1;
    nextEnemy();
  }

  private static void nextEnemy() {
    enemy = nextLiving(1, enemy);
    if (enemy < Hero.partyCount[1]) {
      attack(Hero.party[1][enemy], Hero.pickUnit(0, false), false);
      phase = ENEMY;
    } else {
      resetBattle();
    }
  }

  /** Opens the SMS screen for the slot; the battle takes up its answer when it is back. */
  private static void offer(int slot) {
    // setState records BATTLE as homeScreen. Phase SMS takes up the answer when the battle screen
    // runs again.
    SmsPurchaseMenu.slot = slot;
    GameState.setState(GameState.SMS);
    phase = SMS;
  }

  private static void attack(Hero unit, Hero foe, boolean fromParty) {
    GameState.useTeamB = fromParty;
    attacker = unit;
    // The attacker's damage holds its roll, which is no number to show.
    unit.attackTimer = 20;
    unit.target = foe;
    unit.rollDamage();
    unit.runStep(3);
    Hero.overlay.visible = false;
  }

  /** The rewards of a won battle, shown as lines until OK. */
  private static void won() {
    Hero.computeTeamStats();
    GameUtil.clearLog();
    // Gold and exp scale with the SMS multipliers, which are 1 by default. For example, 30 gold at
    // smsLevel 2 gives 60.
    final int gold = Hero.teamStats[0] * GameState.smsLevel;
    final int exp = Hero.teamStats[1] * GameState.smsStage;
    Hero.gold += gold;
    GameUtil.log.addElement("获得金钱 " + gold);
    GameUtil.log.addElement("获得经验 " + exp);
    for (int i = 0; i < Hero.partyCount[0]; i++) {
      final Hero h = Hero.party[0][i];
      final int before = h.getStat(0);
      // Only units with HP above zero gain exp.
      if (h.getStat(8) > 0 && h.addExp(exp) > 0) {
        GameUtil.log.addElement("升到 " + h.getStat(0) + " 级");
        final int[] learned = h.collectLevels(before, h.getStat(0));
        for (int k = 0; learned != null && k < learned.length; k++) {
          if (learned[k] != 0) {
            // An item id times 12 gives the offset that itemName expects. For example, id 5 is
            // offset 60, shown as "道具5".
            GameUtil.log.addElement("学会 " + GameState.itemName(learned[k] * 12));
          }
        }
      }
    }
    for (int k = 0; k < Hero.teamCount; k++) {
      // teamStats holds id and count pairs from index 2, one pair per team entry.
      Hero.addSlot(Hero.teamStats[2 + 2 * k], Hero.teamStats[3 + 2 * k]);
      GameUtil.log.addElement("获得 " + GameState.itemName(Hero.teamStats[2 + 2 * k] * 12) + "*" + Hero.teamStats[3 + 2 * k]);
    }
    phase = WON;
  }

  /** One frame of the battle screen. */
  public static void updateBattle() {
    if (phase == -1) {
      Hero.selectedUnit.rallyParty();
      // A battle with no enemies ends on its first frame.
      if (Hero.partyCount[1] == 0) {
        GameState.setState(GameState.WORLD);
        return;
      }
      resetBattle();
    }
    update();
    for (int side = 0; side < 2; side++) {
      for (int i = 0; i < Hero.partyCount[side]; i++) {
        Hero.party[side][i].attackTimer++;
      }
    }
    final boolean ok = FontHolder.isPressed(0x4004);
    switch (phase) {
      case COMMAND:
        if (FontHolder.isPressed(0x4000) || FontHolder.isPressed(0x4001)) {
          // wrap lets the cursor go round, so up from 0 lands on 2.
          GameState.menuCursor = Collision.wrap(GameState.menuCursor + (FontHolder.isPressed(0x4000) ? -1 : 1), commands.length);
        }
        if (!ok) {
          break;
        }
        if (GameState.menuCursor == 0) {
          targetIndex = Hero.firstUnit(1, false);
          phase = TARGET;
        } else if (GameState.menuCursor == 1) {
          // The flag stays until resetBattle clears it at the end of the round.
          Hero.party[0][actor].flagged = true;
          nextActor();
        } else {
          offer(16);
        }
        break;
      case TARGET: {
        if (FontHolder.isPressed(0x4002) || FontHolder.isPressed(0x4003)) {
          targetIndex = Hero.nextUnit(1, targetIndex, FontHolder.isPressed(0x4002) ? -1 : 1, false);
        }
        // A non-negative index both picks the target and attacks in the same frame.
        final int tapped = Hero.findUsable(1, false);
        if (tapped >= 0) {
          targetIndex = tapped;
        }
        final Hero foe = Hero.party[1][targetIndex];
        Hero.overlay.visible = true;
        Hero.overlay.setAnim(0, 1024);
        Hero.overlay.setPixelPosition(foe.pixelX, foe.pixelY, false);
        if (FontHolder.isPressed(0x4006)) {
          Hero.overlay.visible = false;
          phase = COMMAND;
        } else if (ok || tapped >= 0) {
          attack(Hero.party[0][actor], foe, true);
          phase = ATTACK;
        }
        break;
      }
      case ATTACK:
      case ENEMY:
        // This waits for the attacker's actionState 2. A wiped-out enemy side wins even if the
        // party fell too.
        if (attacker.actionState != 2) {
          break;
        }
        if (Hero.allDefeated(1)) {
          won();
        } else if (Hero.allDefeated(0)) {
          offer(8);
        } else if (phase == ATTACK) {
          nextActor();
        } else {
          nextEnemy();
        }
        break;
      case WON:
        if (ok) {
          Hero.selectedUnit.remove(false);
          Hero.restoreParty(true);
          // WORLD is set before offer, so the SMS screen records WORLD as its home.
          GameState.setState(GameState.WORLD);
          if (Hero.levelCapped) {
            offer(4);
          }
        }
        break;
      case SMS:
        // Back from the SMS screen: a bought kill-all wins, a bought revive goes on with the battle.
        // A revive still counted as bought comes back at once with its count cleared: it is offered
        // again.
        if (SmsPurchaseMenu.state == 4 && SmsPurchaseMenu.slot == 16) {
          for (int i = 0; i < Hero.partyCount[1]; i++) {
            Hero.party[1][i].setStatClamped(8, 0);
            Hero.party[1][i].runStep(5);
          }
          won();
        } else if (Hero.allDefeated(0)) {
          offer(8);
        } else {
          resetBattle();
        }
        break;
    }
  }

  /** The party's HP, the commands or the rewards over the battle. */
  public static void paintBattle(Graphics g) {
    final int lh = FontHolder.font.getHeight() + 2;
    final int h = FontHolder.screenH;
    g.setColor(0x000040);
    g.fillRect(0, h - 3 * lh - 4, FontHolder.screenW, 3 * lh + 4);
    for (int i = 0; i < Hero.partyCount[0]; i++) {
      final Hero unit = Hero.party[0][i];
      g.setColor(phase == COMMAND && i == actor ? 0xFFFF00 : 0xFFFFFF);
      // Anchor 40 is BOTTOM | RIGHT. Unit i sits (2 - i) lines above the bottom, which leaves room
      // for three units.
      g.drawString("HP " + unit.getStat(8) + "/" + unit.getStat(9), FontHolder.screenW - 2, h - 2 - (2 - i) * lh, 40);
    }
    if (phase == COMMAND) {
      for (int i = 0; i < commands.length; i++) {
        g.setColor(i == GameState.menuCursor ? 0xFFFF00 : 0xFFFFFF);
        g.drawString((i == GameState.menuCursor ? ">" : " ") + commands[i], 4, h - 2 - (2 - i) * lh, 36);
      }
    } else if (phase == TARGET) {
      g.setColor(0xFFFFFF);
      g.drawString("选择目标", 4, h - 2, 36);
    } else if (phase == WON) {
      g.setColor(0x000040);
      g.fillRect(10, 10, FontHolder.screenW - 20, (GameUtil.log.size() + 1) * lh + 8);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < GameUtil.log.size(); i++) {
        g.drawString((String) GameUtil.log.elementAt(i), 16, 14 + i * lh, 20);
      }
      g.drawString("确定", 16, 14 + GameUtil.log.size() * lh, 20);
    }
  }
}
