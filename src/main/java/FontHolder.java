import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The device: the full-screen canvas, the frame loop, the keys and the pointer, record stores and
 * images. Key numbers are 0 up, 1 down, 2 left, 3 right, 4 OK, 5 left soft, 6 right soft and 63 the
 * pointer. A key code carries the number in its low 6 bits and a tag above (0x8000 held, 0x4000
 * pressed); isHeld and isPressed read only the number.
 */
public final class FontHolder extends Canvas implements Runnable {

	public static FontHolder canvas;
	public static volatile boolean running;
	public static int screenW, screenH, centerX, centerY;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int cursorX, cursorY;

	private static long held, down, latched, heldThisFrame, downThisFrame;

	public FontHolder() {
		setFullScreenMode(true);
		sizeChanged(getWidth(), getHeight());
	}

	protected void sizeChanged(int w, int h) {
		screenW = w;
		screenH = h;
		centerX = w >> 1;
		centerY = h >> 1;
	}

	/** About 15 frames a second until the MIDlet pauses. */
	public void run() {
		while (running) {
			final long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			// Each frame takes 66 ms. The sleep is at least 5 ms, so slow frames still give time
			// to other threads.
			final long rest = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame: the keys that went down since the last frame count as pressed, then the game runs. */
	public static void step() {
		// Presses gathered since the last frame become this frame's. One that comes in mid-frame
		// waits for the next frame, and a tap released before the frame still counts once.
		// Simulated keys last one frame.
		synchronized (FontHolder.class) {
			down = latched;
			latched = 0;
			heldThisFrame = downThisFrame = 0;
		}
		GameState.update();
	}

	protected void paint(Graphics g) {
		GameState.paint(g);
	}

	private static long bit(int code) {
		// & 63 drops the tag bits, so 0x4004 is key 4.
		return 1L << (code & 63);
	}

	private static int keyNumber(int keyCode) {
		// Codes -1 to -7 become key numbers 0 to 6 directly.
		if (keyCode <= -1 && keyCode >= -7) {
			return -keyCode - 1;
		}
		// getGameAction throws for an unknown code, and such a key is ignored.
		try {
			switch (canvas.getGameAction(keyCode)) {
				case UP: return 0;
				case DOWN: return 1;
				case LEFT: return 2;
				case RIGHT: return 3;
				case FIRE: return 4;
			}
		} catch (IllegalArgumentException e) {
			return -1;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		final int k = keyNumber(keyCode);
		if (k >= 0) {
			synchronized (FontHolder.class) {
				held |= bit(k);
				// Release clears only held, so a short tap still reaches latched.
				latched |= bit(k);
			}
		}
	}

	protected void keyReleased(int keyCode) {
		final int k = keyNumber(keyCode);
		if (k >= 0) {
			synchronized (FontHolder.class) {
				held &= ~bit(k);
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		cursorX = x;
		cursorY = y;
		synchronized (FontHolder.class) {
			held |= bit(63);
			latched |= bit(63);
		}
	}

	protected void pointerDragged(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	protected void pointerReleased(int x, int y) {
		synchronized (FontHolder.class) {
			held &= ~bit(63);
		}
	}

	public static boolean isHeld(int code) {
		return ((held | heldThisFrame) & bit(code)) != 0;
	}

	public static boolean isPressed(int code) {
		return ((down | downThisFrame) & bit(code)) != 0;
	}

	/** Mode 0 presses and mode 4 holds key code & 63 for this frame only. */
	public static void simulateKey(int mode, int code) {
		if (mode == 0) {
			downThisFrame |= bit(code);
		} else {
			heldThisFrame |= bit(code);
		}
	}

	/**
	 * Writes or reads record id of the store, creating the store and the records up to id. Returns
	 * the bytes written or read, 0 when there are none.
	 */
	public static int record(String store, boolean write, int id, byte[] buf, int off, int len) {
		try {
			final RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				// Empty records are added until id exists, so a fresh store can be read or written
				// at any id. An unwritten record reads as 0 bytes.
				while (rs.getNextRecordID() <= id) {
					rs.addRecord(null, 0, 0);
				}
				if (write) {
					rs.setRecord(id, buf, off, len);
					return len;
				}
				final byte[] data = rs.getRecord(id);
				// At most len bytes are copied.
				final int n = data == null ? 0 : Math.min(len, data.length);
				if (n > 0) {
					System.arraycopy(data, 0, buf, off, n);
				}
				return n;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// Any failure, including a failed write, returns 0.
			return 0;
		}
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}
}
