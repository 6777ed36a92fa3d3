/*
 * End-to-end battle tests that drive the game a frame at a time through GameHarness, plus
 * reflection and unit tests of Hero's damage, experience, drop and unit-picking rules. Fixtures
 * chain: start seeds Hero.random and ends the prologue, walkToEnemy provokes the chase, and
 * toBattle lands on the first command, after which attackUntil, lose and buy push the battle to a
 * chosen phase or SMS offer. Because the game keeps its state in statics (Hero.random,
 * Hero.damageScale, GameState.smsLevel, the party arrays), each test that alters one puts it back
 * in a finally block so later tests start from the same defaults.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class BattleTest extends GameHarness {

  /** Gives Hero.randomInt the listed values in turn. */
  private static final class Rolls extends Random {
    private final int[] values;
    private int next;

    Rolls(int... values) {
      this.values = values;
    }

    /**
     * Only the no-argument nextInt is replaced, and the index wraps, so Rolls(0, 16, 0) yields 0,
     * 16, 0, 0, 16 and so on; Random.nextInt(bound) goes through next(bits) instead, so it is not
     * scripted by this list.
     */
    public int nextInt() {
      return values[next++ % values.length];
    }
  }

  /**
   * The condition is checked before every step, so one that already holds costs no frames; the
   * final check is returned so a caller can assert that the limit was not simply used up.
   */
  private static boolean stepUntil(BooleanSupplier done, int limit) {
    for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
      FontHolder.step();
    }
    return done.getAsBoolean();
  }

  /**
   * The first kind-28 sprite in the list, or null once it has been removed, which the win test
   * relies on; the cast holds because spawn always builds a Hero.
   */
  private static Hero enemy() {
    for (Sprite s = Sprite.spriteHead; s != null; s = s.next) {
      if (s.kind == 28) {
        return (Hero) s;
      }
    }
    return null;
  }

  /** A new game with the prologue ended; seed 5 gives three enemies. */
  private static void start() {
    // The generator is replaced before newGame so the enemy count and every later roll repeat from
    // run to run.
    Hero.random = new Random(5);
    newGame();
    endScript();
  }

  /** Down past the wall, then right until the enemy sees the leader. */
  private static void walkToEnemy() {
    hold(-2, 16);
    // Right stays held until the enemy switches to actionState 1, for at most 150 frames, and is
    // released afterwards so the leader does not keep walking into the battle.
    FontHolder.canvas.keyPressed(-4);
    assertTrue(stepUntil(() -> enemy().actionState == 1, 150));
    FontHolder.canvas.keyReleased(-4);
  }

  /** On the battle's first command. */
  private static void toBattle() {
    start();
    walkToEnemy();
    assertTrue(stepUntil(() -> GameState.screen == GameState.BATTLE, 30));
    // One more frame after the screen switch lets the battle's first frame run, which lands on the
    // command phase.
    FontHolder.step();
  }

  /** Presses OK through commands and targets until the phase is reached. */
  private static void attackUntil(int phase) {
    for (int i = 0; i < 600 && Battlefield.phase != phase; i++) {
      // Phases 0 and 1 wait for input, so OK is pressed on them; any other phase plays out by
      // itself and only needs frames.
      if (Battlefield.phase <= 1) press(-5); else FontHolder.step();
    }
    assertEquals(phase, Battlefield.phase);
  }

  /** At 1 HP, the leader defends until the enemies beat him and screen 18 is up. */
  private static void lose() {
    assertTrue(stepUntil(() -> Battlefield.phase == 0, 300));
    // HP (stat 8) is cut to 1 so a single enemy round ends the fight; down then OK picks the
    // second command, defend.
    Hero.leader.setStatClamped(8, 1);
    press(-2);
    press(-5);
    assertTrue(stepUntil(() -> GameState.screen == GameState.SMS, 200));
    // The extra frames check that the offer stays up instead of passing straight on to game over;
    // slot 8 is the revive offer.
    frames(3);
    assertEquals(GameState.SMS, GameState.screen);
    assertEquals(8, SmsPurchaseMenu.slot);
  }

  /** With the stand-in paying: ask, let the grant apply, go back. */
  private static void buy() {
    press(-6);
    FontHolder.step();
    // After the first ask and a frame the menu is in state 4; the second press, under
    // DialogScreen.answerPaid(true), applies the grant.
    assertEquals(4, SmsPurchaseMenu.state);
    press(-6);
    FontHolder.step();
  }

  @Test
  public void theEnemyWandersChasesTheLeaderAndStartsABattleInTheArena() {
    start();
    final Hero enemy = enemy();
    assertArrayEquals(new short[] {260, 130, 340, 190}, enemy.bounds);
    int min = 999, max = 0;
    // Over 120 frames the enemy must stay inside its bounds and reach both x edges, 260 and 340,
    // which shows it wanders the whole box.
    for (int i = 0; i < 120; i++) {
      FontHolder.step();
      assertTrue(Collision.contains(enemy.bounds, enemy.pixelX, enemy.pixelY));
      min = Math.min(min, enemy.pixelX);
      max = Math.max(max, enemy.pixelX);
    }
    assertEquals(260, min);
    assertEquals(340, max);

    walkToEnemy();
    final Hero leader = Hero.leader;
    final int dx = leader.pixelX - enemy.pixelX, dy = leader.pixelY - enemy.pixelY;
    assertTrue(Collision.overlaps(enemy.bounds, leader.cornersY) && Collision.distSq(dx, dy) < 50);
    assertFalse(leader.active);
    final int angle = Collision.angleTo(dx, dy, true);
    // The enemy's offset is a 1280-long vector along the angle to the leader, and the sign check
    // confirms it points toward him, not away.
    assertEquals(Collision.sinOf(1280, angle), enemy.fixedOffsetX);
    assertEquals(Collision.cosOf(1280, angle), enemy.fixedOffsetY);
    assertTrue(enemy.fixedOffsetX * dx > 0);
    final int x = leader.pixelX, y = leader.pixelY;
    assertTrue(stepUntil(() -> GameState.screen == GameState.BATTLE, 30));
    assertSame(enemy, Hero.selectedUnit);

    FontHolder.step();
    // After the first battle frame the leader stands in the arena, x 400..640 and y 40..280, while
    // savedX and savedY keep the world spot he is returned to later.
    assertTrue(Collision.rectContains(400, 40, 640, 280, leader.pixelX, leader.pixelY));
    assertTrue(Battlefield.cameraX >= 400 && Battlefield.cameraY >= 40);
    assertTrue(Hero.partyCount[1] >= 1 && Hero.partyCount[1] <= 3);
    for (int i = 0; i < Hero.partyCount[1]; i++) {
      assertEquals(127, Hero.party[1][i].kind);
    }
    assertEquals(x, Hero.savedX);
    assertEquals(y, Hero.savedY);
  }

  @Test
  public void commandsPickATargetHitItAndTheEnemiesStrikeBack() {
    toBattle();
    final Hero leader = Hero.leader;
    final Hero[] foes = Hero.party[1];
    // Three downs give 1, 2, 0 and three ups 2, 1, 0, so the cursor wraps over three commands.
    final int[] cursor = {1, 2, 0, 2, 1, 0};
    for (int i = 0; i < cursor.length; i++) {
      press(i < 3 ? -2 : -1);
      assertEquals(cursor[i], GameState.menuCursor);
    }
    press(-5);
    FontHolder.step();
    assertEquals(1, Battlefield.phase);
    assertTrue(Hero.overlay.visible);
    assertEquals(foes[0].pixelX, Hero.overlay.pixelX);
    press(-4);
    assertEquals(foes[1].pixelY, Hero.overlay.pixelY);
    press(-3);
    assertEquals(foes[0].pixelY, Hero.overlay.pixelY);

    // A tap on the third enemy picks it and attacks.
    final Hero foe = foes[2];
    // Screen coordinates are map coordinates minus the camera; the tap lands 10 pixels above the
    // third foe's feet.
    FontHolder.canvas.pointerPressed(foe.pixelX - Battlefield.cameraX, foe.pixelY - Battlefield.cameraY - 10);
    FontHolder.step();
    FontHolder.canvas.pointerReleased(0, 0);
    assertEquals(2, Battlefield.phase);
    assertSame(foe, leader.target);
    assertFalse(Hero.overlay.visible);
    int busy = 0;
    for (; busy < 200 && Battlefield.phase == 2; busy++) {
      FontHolder.step();
    }
    // More than five frames in phase 2 shows the hit is animated rather than applied at once.
    assertTrue(busy > 5);
    assertEquals(2, leader.actionState);
    assertTrue(foe.getStat(8) < 140 && foe.damage < 0);
    // damage holds the signed change, so with 140 starting HP the shown HP is 140 + damage,
    // floored at 0.
    assertEquals(Math.max(0, 140 + foe.damage), foe.getStat(8));

    // Each living enemy attacks, then the next round begins.
    assertEquals(3, Battlefield.phase);
    final boolean[] attacked = new boolean[3];
    for (int i = 0; i < 300 && Battlefield.phase == 3; i++) {
      FontHolder.step();
      for (int k = 0; k < 3; k++) {
        attacked[k] |= foes[k].actionState == 3;
      }
    }
    // The third foe, the one struck above, is the one that never reaches actionState 3, in line
    // with only living enemies attacking.
    assertArrayEquals(new boolean[] {true, true, false}, attacked);
    assertEquals(0, Battlefield.phase);
    assertTrue(leader.getStat(8) < 560 && leader.damage < 0 && leader.attackTimer < 20);

    // Defend: flagged until the next round starts.
    press(-2);
    press(-5);
    assertTrue(leader.flagged);
    assertEquals(3, Battlefield.phase);
    assertTrue(stepUntil(() -> Battlefield.phase == 0, 300));
    assertFalse(leader.flagged);

    // Kill-all opens SMS slot 16; back returns to the commands.
    press(-2);
    press(-2);
    press(-5);
    assertEquals(GameState.SMS, GameState.screen);
    assertEquals(16, SmsPurchaseMenu.slot);
    press(-7);
    FontHolder.step();
    assertEquals(GameState.BATTLE, GameState.screen);
    assertEquals(0, Battlefield.phase);
    assertEquals(140, foes[0].getStat(8));
  }

  @Test
  public void aWinPaysGoldAndExpAndReturnsToTheWorld() {
    // These levels must be set before start so the battle's rewards are built from them; the win
    // then pays 36 exp and 3 * 36 = 108 gold.
    GameState.smsLevel = 3;
    GameState.smsStage = 2;
    try {
      start();
      walkToEnemy();
      final Hero leader = Hero.leader;
      final int x = leader.pixelX, y = leader.pixelY;
      assertTrue(stepUntil(() -> GameState.screen == GameState.BATTLE, 30));
      FontHolder.step();
      // Five exp short of level 6, where the leader learns skill 53.
      leader.stats[0] = 5;
      // Five exp short of level 6: adding 36 gives level 6 with 36 - 5 = 31 left over, and the
      // level-6 skill 53 goes in at stats[30 + count] while stats[29] grows by one.
      leader.stats[1] = GameTables.thresholdTable[5] - 5;
      final int gold = Hero.gold, skills = leader.stats[29];
      attackUntil(4);
      assertEquals(gold + 3 * 36, Hero.gold);
      assertEquals(6, leader.getStat(0));
      assertEquals(36 - 5, leader.getStat(1));
      assertEquals(skills + 1, leader.stats[29]);
      assertEquals(53, leader.stats[30 + skills]);
      assertEquals("[获得金钱 108, 获得经验 36, 升到 6 级, 学会 道具53]", GameUtil.log.toString());

      // With the level cap marked, OK after the win offers SMS slot 4; backing out goes to the
      // world at the saved spot with the enemy gone and the log cleared.
      Hero.levelCapped = true;
      press(-5);
      assertEquals(GameState.SMS, GameState.screen);
      assertEquals(4, SmsPurchaseMenu.slot);
      press(-7);
      assertEquals(GameState.WORLD, GameState.screen);
      assertEquals(x, leader.pixelX);
      assertEquals(y, leader.pixelY);
      assertNull(enemy());
      assertEquals(0, Hero.partyCount[1]);
      assertTrue(GameUtil.log.isEmpty());
      assertSame(leader, Battlefield.target);
      hold(-3, 2);
      // Holding left moves the leader 10 pixels, showing he is active again and followed by the
      // camera.
      assertEquals(x - 10, leader.pixelX);
    } finally {
      GameState.smsLevel = GameState.smsStage = 1;
      Hero.levelCapped = false;
    }
  }

  @Test
  public void aLossOffersTheReviveThenGameOverAndTheTitle() {
    toBattle();
    lose();
    press(-6);
    assertEquals(2, SmsPurchaseMenu.state);
    assertEquals(GameState.SMS, GameState.screen);
    press(-7);
    assertEquals(GameState.GAME_OVER, GameState.screen);
    press(-5);
    assertEquals(GameState.TITLE, GameState.screen);
  }

  @Test(timeout = 60000)
  public void aPaidReviveGoesOnWithTheBattleAndIsOfferedAgain() {
    toBattle();
    DialogScreen.answerPaid(true);
    try {
      lose();
      final int gold = Hero.gold;
      buy();
      assertEquals(GameState.BATTLE, GameState.screen);
      assertEquals(0, Battlefield.phase);
      // The paid revive fills HP to stat 9 and adds 2000 gold before the battle resumes at the
      // command phase.
      assertEquals(Hero.leader.getStat(9), Hero.leader.getStat(8));
      assertEquals(gold + 2000, Hero.gold);
      attackUntil(3);
      // Beaten again: offered again (its counter was left at 1), back ends the game.
      lose();
      assertEquals(0, SmsPurchaseMenu.state);
      press(-7);
      assertEquals(GameState.GAME_OVER, GameState.screen);
    } finally {
      DialogScreen.answerPaid(false);
    }
  }

  @Test
  public void aPaidKillAllWinsTheBattle() {
    toBattle();
    DialogScreen.answerPaid(true);
    try {
      // Up from the first command wraps to the third, kill-all.
      press(-1);
      press(-5);
      buy();
      assertEquals(4, Battlefield.phase);
      assertTrue(Hero.allDefeated(1));
      assertEquals("获得金钱 36", GameUtil.log.elementAt(0));
      press(-5);
      assertEquals(GameState.WORLD, GameState.screen);
    } finally {
      DialogScreen.answerPaid(false);
    }
  }

  /** Hero.computeDamage(a, d) with the given rolls. */
  private static int hit(Hero a, Hero d, int... rolls) throws Exception {
    // computeDamage is private, so it is reached by reflection and called on a with a and d as its
    // arguments; the scripted rolls replace Hero.random for the call.
    final Method m = Hero.class.getDeclaredMethod("computeDamage", Hero.class, Hero.class);
    m.setAccessible(true);
    Hero.random = new Rolls(rolls);
    return (Integer) m.invoke(a, a, d);
  }

  @Test
  public void computeDamageCritsHalvesForDefendersScalesAndWeakens() throws Exception {
    newGame();
    final Hero leader = Hero.leader;
    final Hero foe = (Hero) Sprite.spawn(127, -1, 0, 0);
    final Field flash = Battlefield.class.getDeclaredField("flashColor");
    flash.setAccessible(true);
    Battlefield.clearFlash();
    try {
      // Leader: attack 8, crit chance 5, bonus 1; enemy defence 1. Rolls: crit, jitter, +0/1.
      assertEquals(-(8 * 8 * 2 + 1), hit(leader, foe, 0, 16, 0));
      assertFalse(Hero.criticalHit);
      assertEquals(-1, flash.get(null));
      assertEquals(-(9 * 9 * 2 + 1), hit(leader, foe, 5, 20, 0));
      assertTrue(Hero.criticalHit);
      assertEquals(0xFF0000, flash.get(null));
      foe.flagged = true;
      assertEquals(-(130 >> 1), hit(leader, foe, 0, 16, 1));
      foe.flagged = false;

      // Scale 2 doubles the leader's 129 to 258, while the enemy's unstarted hit stays unscaled.
      Hero.damageScale = 2;
      assertEquals(-2 * 129, hit(leader, foe, 0, 16, 0));
      // Not started: 12 * 12 / 6 / 2 + 1, unscaled; a roll of 21..29 makes it 1.5 times.
      assertEquals(-13, hit(foe, leader, 0, 0, 1, 0));
      assertEquals(-19, hit(foe, leader, 0, 25, 2, 0));
      assertTrue(Hero.criticalHit);
      Hero.damageScale = 1;

      // Mode 14: attack - 10 (at least 1) until its timer runs out.
      leader.mode = 14;
      leader.modeTimer = 2;
      assertEquals(-3, hit(leader, foe, 0, 0));
      assertEquals(14, leader.mode);
      assertEquals(-3, hit(leader, foe, 0, 0));
      assertEquals(-1, leader.mode);

      // Mode 13: the damage taken wears its timer down, and below 0 the mode ends.
      foe.applyMode(13);
      assertEquals(-129, hit(leader, foe, 0, 16, 0));
      assertEquals(100 - 129, foe.modeTimer);
      assertEquals(-1, foe.mode);
    } finally {
      Hero.damageScale = 1;
      Hero.criticalHit = false;
      Battlefield.clearFlash();
    }
  }

  @Test
  public void addExpGainsSeveralLevelsStopsAtTheCeilingAndTheCap() {
    newGame();
    final Hero leader = Hero.leader;
    final short[] t = GameTables.thresholdTable;
    try {
      // One gain crossing six thresholds returns level 7 with 9 exp left; collectLevels(1, 7)
      // shows the only skill learned on the way is 53, at level 6.
      assertEquals(7, leader.addExp(t[1] + t[2] + t[3] + t[4] + t[5] + t[6] + 9));
      assertEquals(9, leader.getStat(1));
      assertArrayEquals(new int[] {0, 0, 0, 0, 53, 0}, leader.collectLevels(1, 7));

      leader.stats[0] = t.length - 2;
      leader.stats[1] = 0;
      // From one below the top, any surplus stops at the last level with exp reset to 0; further
      // exp returns -1 and adds nothing.
      assertEquals(t.length - 1, leader.addExp(30000));
      assertEquals(0, leader.getStat(1));
      assertEquals(-1, leader.addExp(100));
      assertEquals(0, leader.getStat(1));

      // maxLevel 3 stops a level-1 unit at 3, keeping exp at t[3] and setting levelCapped;
      // maxLevelLifted lets the same 1000 exp reach level 7.
      Hero.maxLevel = 3;
      leader.stats[0] = 1;
      assertEquals(3, leader.addExp(1000));
      assertTrue(Hero.levelCapped);
      assertEquals(t[3], leader.getStat(1));
      Hero.levelCapped = false;
      Hero.maxLevelLifted = true;
      leader.stats[0] = 1;
      leader.stats[1] = 0;
      assertEquals(7, leader.addExp(1000));
      assertFalse(Hero.levelCapped);
    } finally {
      Hero.maxLevel = 99;
      Hero.maxLevelLifted = false;
      Hero.levelCapped = false;
    }
  }

  @Test
  public void computeTeamStatsRollsDropsFromTheTemplateTriples() {
    newGame();
    final Hero a = (Hero) Sprite.spawn(106, -1, 0, 0), b = (Hero) Sprite.spawn(106, -1, 0, 0);
    Hero.party[1][0] = a;
    Hero.partyCount[1] = 1;
    // Kind 106: level 3, template 0; its roll (64..95) steps back 32 while above a triple's band.
    Hero.random = new Rolls(0);
    Hero.computeTeamStats();
    // Roll 0 drops all three triples, item 49, 46 and 42, one each; roll 31 drops none, though
    // teamStats[0] still reads 150.
    assertArrayEquals(new int[] {150, 150, 49, 1, 46, 1, 42, 1}, Hero.teamStats);
    assertEquals(3, Hero.teamCount);
    Hero.random = new Rolls(31);
    Hero.computeTeamStats();
    assertEquals(0, Hero.teamCount);
    assertEquals(150, Hero.teamStats[0]);

    // Two level-1 units rolling 7 both drop item 49 (5..32), counted together.
    a.stats[0] = b.stats[0] = 1;
    Hero.party[1][1] = b;
    Hero.partyCount[1] = 2;
    Hero.random = new Rolls(7);
    Hero.computeTeamStats();
    // The two identical drops merge into one entry with count 2, and teamStats[0] falls to 100 for
    // level 1.
    assertEquals(1, Hero.teamCount);
    assertEquals(100, Hero.teamStats[0]);
    assertEquals(49, Hero.teamStats[2]);
    assertEquals(2, Hero.teamStats[3]);
    Hero.clearParty(1);
  }

  @Test
  public void unitPickersSkipTheFallenAndWrap() {
    newGame();
    for (int i = 0; i < 3; i++) {
      Hero.party[1][i] = (Hero) Sprite.spawn(127, -1, 0, 0);
    }
    Hero.partyCount[1] = 3;
    Hero.party[1][0].setStatClamped(8, 0);
    // Unit 0 is fallen: with false the pickers skip it, with true they take it; nextUnit wraps
    // both ways, so from 2 going forward it reaches 1.
    assertEquals(1, Hero.firstUnit(1, false));
    assertEquals(0, Hero.firstUnit(1, true));
    assertEquals(2, Hero.nextUnit(1, 1, 1, false));
    assertEquals(1, Hero.nextUnit(1, 2, 1, false));
    assertEquals(2, Hero.nextUnit(1, 1, -1, false));
    assertEquals(0, Hero.nextUnit(1, 2, 1, true));
    Hero.random = new Rolls(0);
    assertSame(Hero.party[1][1], Hero.pickUnit(1, false));
    assertSame(Hero.party[1][0], Hero.pickUnit(1, true));
    Hero.random = new Rolls(2);
    assertSame(Hero.party[1][2], Hero.pickUnit(1, false));
    assertFalse(Hero.allDefeated(1));
    Hero.party[1][1].setStatClamped(8, 0);
    Hero.party[1][2].setStatClamped(8, 0);
    assertTrue(Hero.allDefeated(1));
    // The leader's party is not beaten, and an emptied party counts as all defeated.
    assertFalse(Hero.allDefeated(0));
    Hero.clearParty(1);
    assertTrue(Hero.allDefeated(1));
  }
}
