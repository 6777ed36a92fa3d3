/*
 * Checks that the harness start reaches the title and that a new game puts the leader on map 0
 * with starting stats, then walks it by keys and by a held pointer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {

  @Test
  public void startReachesTheTitle() {
    assertNotNull(GameMIDlet.midlet.loop);
    assertTrue(FontHolder.screenW > 0 && FontHolder.screenH > 0);
    assertEquals(GameState.TITLE, startScreen);
  }

  @Test
  public void newGameSpawnsTheLeaderOnMapZero() {
    newGame();
    final Hero leader = Hero.leader;
    assertEquals(GameState.WORLD, GameState.screen);
    assertEquals(0, Battlefield.mapNumber);
    assertEquals(0, leader.kind);
    assertEquals(1, leader.stats[0]);
    assertEquals(500, Hero.gold);
    assertEquals(52, leader.stats[30]);
    assertEquals(0, leader.stats[28]);
    for (int i = 2; i < 28; i++) {
      // Only stats below 8, and those whose index mod 5 is 0 or 1, come straight from the level
      // table.
      if (i < 8 || i % 5 == 0 || i % 5 == 1) {
        assertEquals("stat " + i, GameTables.levelStats[0][i], leader.stats[i]);
      }
    }
    // Stat 9 is table stat 10, plus table stat 11 shifted right by 3, plus the leader's stat 12.
    assertEquals(GameTables.levelStats[0][10] + (GameTables.levelStats[0][11] >> 3) + leader.stats[12], leader.stats[9]);
  }

  @Test
  public void arrowsWalkTheLeaderUntilAWallAndTheCameraFollows() {
    newGame();
    endScript();
    final Hero leader = Hero.leader;
    final int y = leader.pixelY;
    hold(-4, 40);
    // The wall column 10 starts at x 160.
    assertTrue(leader.pixelX >= 155 && leader.pixelX < 160);
    assertEquals(y, leader.pixelY);
    // The camera centres on the leader, clamped between 0 and the map's right edge less one
    // screen.
    assertEquals(Math.max(0, Math.min(leader.pixelX - FontHolder.centerX, Battlefield.viewRight - FontHolder.screenW)), Battlefield.cameraX);
    hold(-2, 4);
    // Four frames moving 20 pixels make 5 pixels a frame.
    assertEquals(y + 20, leader.pixelY);
  }

  @Test
  public void aHeldPointerWalksTheLeaderTowardIt() {
    newGame();
    endScript();
    final Hero leader = Hero.leader;
    final int x = leader.pixelX;
    FontHolder.canvas.pointerPressed(leader.pixelX - Battlefield.cameraX + 60, leader.pixelY - Battlefield.cameraY);
    frames(4);
    FontHolder.canvas.pointerReleased(0, 0);
    assertEquals(x + 20, leader.pixelX);
  }
}
