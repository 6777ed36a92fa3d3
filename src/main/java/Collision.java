/**
 * Integer helpers: big-endian ints in byte buffers, boxes as {left, top, right, bottom}, distances,
 * ranges and the angle that points a velocity at a target.
 */
public final class Collision {

	public static void writeInt(byte[] buf, int off, int value) {
		buf[off] = (byte) (value >> 24);
		buf[off + 1] = (byte) (value >> 16);
		buf[off + 2] = (byte) (value >> 8);
		buf[off + 3] = (byte) value;
	}

	public static int readInt(byte[] buf, int off) {
		// & 0xff stops sign extension; without it, a byte of 0x80 would fill the upper bits with
		// ones.
		return (buf[off] & 0xff) << 24 | (buf[off + 1] & 0xff) << 16 | (buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff;
	}

	/**
	 * The squared distance counted in 4-pixel units, so 16 means 16 pixels apart. The callers'
	 * limits (32 for the nearest target, 50 for contact, 20 to catch the leader) are in these units.
	 */
	public static int distSq(int dx, int dy) {
		// + binds tighter than >>, so the whole sum is shifted. For example, dx 32, dy 0 gives 64.
		return dx * dx + dy * dy >> 4;
	}

	public static boolean rectContains(int left, int top, int right, int bottom, int x, int y) {
		// Points on the edges count as inside.
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	public static boolean contains(short[] box, int x, int y) {
		return rectContains(box[0], box[1], box[2], box[3], x, y);
	}

	public static boolean boxContains(int[] box, int x, int y) {
		return rectContains(box[0], box[1], box[2], box[3], x, y);
	}

	public static boolean overlaps(short[] a, short[] b) {
		// Boxes that only touch count as overlapping.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/**
	 * Clips the edges named by the mask (1 left, 2 top, 4 right, 8 bottom) to the current map when
	 * toMap is set, or to the screen otherwise.
	 */
	public static void clipBox(short[] box, int edges, boolean toMap) {
		final int w = toMap ? Battlefield.mapWidth() : FontHolder.screenW;
		final int h = toMap ? Battlefield.mapHeight() : FontHolder.screenH;
		if ((edges & 1) != 0 && box[0] < 0) box[0] = 0;
		if ((edges & 2) != 0 && box[1] < 0) box[1] = 0;
		if ((edges & 4) != 0 && box[2] > w) box[2] = (short) w;
		if ((edges & 8) != 0 && box[3] > h) box[3] = (short) h;
	}

	/** A value from lo to hi, both included; lo when hi is below lo. */
	public static int rollRange(int lo, int hi) {
		return hi < lo ? lo : lo + Hero.randomInt(hi - lo + 1);
	}

	public static int wrap(int value, int n) {
		// Java's % keeps the sign of value, so n is added before a second %. For example, wrap(-1,
		// 3) is 2. An n of 0 or less gives 0.
		return n <= 0 ? 0 : ((value % n) + n) % n;
	}

	/**
	 * The angle in degrees (0 along +y, 90 along +x) whose sinOf and cosOf point along dx, dy, or
	 * away from it when toward is false.
	 */
	public static int angleTo(int dx, int dy, boolean toward) {
		// This tries each whole degree and keeps the first largest dot product. For example, dx 1,
		// dy 0 gives 90. With dx and dy both 0 every dot is 0, and the answer is 0.
		int best = 0;
		double bestDot = -Double.MAX_VALUE;
		for (int a = 0; a < 360; a++) {
			final double r = Math.toRadians(a);
			final double dot = dx * Math.sin(r) + dy * Math.cos(r);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return toward ? best : (best + 180) % 360;
	}

	/** The x part of a velocity of the given magnitude at the angle. */
	public static int sinOf(int magnitude, int angle) {
		// The cast truncates toward zero.
		return (int) (magnitude * Math.sin(Math.toRadians(angle)));
	}

	/** The y part of a velocity of the given magnitude at the angle. */
	public static int cosOf(int magnitude, int angle) {
		return (int) (magnitude * Math.cos(Math.toRadians(angle)));
	}
}
