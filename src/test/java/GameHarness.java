import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in a headless MicroEmulator, stops its frame loop and lets each test step
 * the game a frame at a time through the canvas's own keys.
 */
public abstract class GameHarness {

  /** The screen the start left the game on. */
  static int startScreen;

  static {
    // A static block, so the emulator and the game start once per JVM and every test class shares
    // that one game state.
    Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "GameMIDlet"});
    try {
      while (GameMIDlet.midlet == null || GameMIDlet.midlet.loop == null) {
        Thread.sleep(20);
      }
      // Once the frame loop thread has ended, only FontHolder.step calls from tests advance the
      // game, one frame per call.
      GameMIDlet.midlet.pauseApp();
      GameMIDlet.midlet.loop.join();
      startScreen = GameState.screen;
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs n frames. */
  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      FontHolder.step();
    }
  }

  /** Presses and releases a device key code (-1 up ... -5 OK, -6/-7 soft keys) over one frame. */
  static void press(int keyCode) {
    FontHolder.canvas.keyPressed(keyCode);
    FontHolder.step();
    FontHolder.canvas.keyReleased(keyCode);
  }

  /** Holds a key for n frames. */
  static void hold(int keyCode, int n) {
    FontHolder.canvas.keyPressed(keyCode);
    frames(n);
    FontHolder.canvas.keyReleased(keyCode);
  }

  /** From anywhere to the title with its first line selected, then new game. */
  static void newGame() {
    // Entering SLOTS first makes TITLE a fresh screen change even when the game is already on the
    // title.
    GameState.screen = GameState.SLOTS;
    FontHolder.step();
    GameState.screen = GameState.TITLE;
    FontHolder.step();
    press(-5);
    FontHolder.step();
  }

  /** Presses OK on every box until the running script has ended. */
  static void endScript() {
    // Capped at 600 frames so a script that never ends fails the later asserts instead of hanging.
    for (int i = 0; i < 600 && Hero.walkBlocked; i++) {
      if (GameState.boxOpen) {
        press(-5);
      } else {
        FontHolder.step();
      }
    }
  }
}
