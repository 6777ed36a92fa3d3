import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared game values: the story starts, the texts scripts show, save times, the battle's message
 * lines and the image cache.
 */
public final class GameUtil {

  /**
   * Part of the save format's identity; no code shown here reads it.
   */
  public static final int version = 1;
  /** True on a field map (and once a script has started), false in a town. */
  public static boolean fieldMode;
  /** The last map number. */
  public static final int lastMap = 1;
  /** The save store in use, an index of GameState.saveStores. */
  public static int slotIndex;
  public static boolean skipAll;
  public static boolean clampDisabled;

  /** Per story: {map, kind, anim, x, y} of the leader's start. */
  public static final short[][] storyStarts = {
    {0, 0, 0, 40, 80}
  };

  /** The texts that scripts show, by index. */
  public static final String[] scriptTexts = {
    "前方有一个箱子,要去看看吗?",
    "去",
    "不去",
    "你走向了箱子。",
    "你决定继续赶路。",
    "任务:打败城外的刺客"
  };

  public static int[] saveTimes = new int[4];
  public static Vector log = new Vector();
  public static Hashtable images = new Hashtable();

  /** Seconds since 1970. */
  public static int nowTime() {
    // Whole seconds fit one int, so each save time takes 4 bytes in storeSaveTimes.
    return (int) (System.currentTimeMillis() / 1000);
  }

  /** "MM-dd HH:mm" of a save time. */
  public static String timeText(int seconds) {
    final Calendar c = Calendar.getInstance();
    // The long literal keeps seconds * 1000 from overflowing int.
    c.setTime(new Date(seconds * 1000L));
    // Calendar.MONTH counts from 0, so January reads 0 and needs + 1.
    return two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH)) + " "
        + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
  }

  private static String two(int n) {
    // Pads to two digits, so 5 becomes "05" and 12 stays "12".
    return n < 10 ? "0" + n : String.valueOf(n);
  }

  /** Stores saveTimes in the "times" store. */
  public static void storeSaveTimes() {
    // Four bytes per time, so the 4 slots fill 16 bytes.
    final byte[] buf = new byte[saveTimes.length * 4];
    for (int i = 0; i < saveTimes.length; i++) {
      Collision.writeInt(buf, i * 4, saveTimes[i]);
    }
    FontHolder.record("times", true, 1, buf, 0, buf.length);
  }

  /** Reads saveTimes back; a slot never saved reads 0. */
  public static void loadSaveTimes() {
    final byte[] buf = new byte[saveTimes.length * 4];
    FontHolder.record("times", false, 1, buf, 0, buf.length);
    for (int i = 0; i < saveTimes.length; i++) {
      saveTimes[i] = Collision.readInt(buf, i * 4);
    }
  }

  /** Record 1 of a save: the map number and the story index, which Hero's records lack. */
  public static void saveMain(String store) {
    // Each value is cut to one byte, so map and story numbers above 255 do not come back intact.
    final byte[] buf = {(byte) Battlefield.mapNumber, (byte) GameState.storyIndex};
    FontHolder.record(store, true, 1, buf, 0, buf.length);
  }

  /** Shows screen s; phase -1 makes a battle start on its first frame. */
  public static void showScreen(int s, int phase) {
    GameState.setState(s);
    Battlefield.phase = phase;
  }

  public static void resetTimers() {
    Hero.resetTimers(0);
    Hero.resetTimers(1);
  }

  public static void clearLog() {
    log.removeAllElements();
  }

  /** Loads and caches a frame set's image. */
  public static void prepareResource(String path) {
    // A path loads at most once while loading succeeds. A null image is not cached, so the next
    // call tries again.
    if (!images.containsKey(path)) {
      final Object image = FontHolder.loadImage(path);
      if (image != null) {
        images.put(path, image);
      }
    }
  }
}
