import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: loads the SMS state, shows the game's canvas full screen and runs its frame loop.
 */
public class GameMIDlet extends MIDlet {

  public static GameMIDlet midlet;
  public Thread loop;

  protected void startApp() {
    // startApp runs again after a pause; the canvas and the SMS state are made only once.
    if (FontHolder.canvas == null) {
      midlet = this;
      SmsPurchaseMenu.load();
      FontHolder.canvas = new FontHolder();
    }
    Display.getDisplay(this).setCurrent(FontHolder.canvas);
    // pauseApp clears running, which ends the old loop, so resuming starts a new thread.
    if (!FontHolder.running) {
      FontHolder.running = true;
      loop = new Thread(FontHolder.canvas);
      loop.start();
    }
  }

  protected void pauseApp() {
    FontHolder.running = false;
  }

  protected void destroyApp(boolean unconditional) {
    FontHolder.running = false;
  }

  /** Exit from the title. */
  public void exit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
