import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames and animations of a kind of sprite. An animation starts with its velocity group and
 * goes on in (frame, duration) pairs; a group is 4 ints of animationOffsets (vx, vy, x2, y2 in 8.8
 * fixed point). frameBoxes[frame] names two boxes of boxCoords, 4 shorts each relative to the feet:
 * box 0 carries codes (a portal's type, target map and camera flag; on an attack, its hit step) and
 * box 1 is the body. Every frame is a 16x24 cell of the resource image, in frame order.
 */
public final class FrameSet {

	public static final int CELL_W = 16, CELL_H = 24;

	public byte[][] animations;
	/**
	 * Groups 1 to 4 move 1280 / 256 = 5 pixels a frame left, right, down (+y) and up, matching
	 * walk anims 4-7.
	 */
	public int[] animationOffsets = {0, 0, 0, 0, -1280, 0, 0, 0, 1280, 0, 0, 0, 0, 1280, 0, 0, 0, -1280, 0, 0};
	/**
	 * Frames 3 and 9, each unit's b + 3, carry box 2 as the hit step. Marker frames 16-20 carry
	 * the portal code boxes 3-7.
	 */
	public byte[][] frameBoxes = {
		{0, 1}, {0, 1}, {0, 1}, {2, 1}, {0, 1}, {0, 1},
		{0, 1}, {0, 1}, {0, 1}, {2, 1}, {0, 1}, {0, 1},
		{0, 9}, {0, 9}, {0, 0}, {0, 0},
		{3, 8}, {4, 8}, {5, 8}, {6, 8}, {7, 8}
	};
	/**
	 * For example, portal anim 2 shows frame 17 with code box 4, target map 1. Anim 3 shows frame
	 * 18 with target map 0.
	 */
	public short[] boxCoords = {
		0, 0, 0, 0,
		-6, -20, 6, 0,
		1, 0, 1, 0,
		// Portals: type, target map (outside 0..lastMap: the same map), camera flag.
		3, -1, 0, 0,
		1, 1, 0, 0,
		1, 0, 0, 0,
		2, -1, 0, 0,
		2, -1, 1, 0,
		-8, -8, 8, 8,
		-8, -12, 8, 0
	};
	public String resource = "/res/sprites.png";

	private static FrameSet hero, enemy, markers, chest, effects;

	private FrameSet(byte[][] animations) {
		this.animations = animations;
	}

	/**
	 * A unit's anims from its first frame: 0-3 stand, 4-7 walk left, right, down, up, 8 battle stand,
	 * 9 and 10 attack, 11 hurt, 12 guarded hurt, 13 falling, 14 fallen, 20-27 as 0-7 in town.
	 */
	private static FrameSet unit(int b) {
		final byte[][] a = new byte[28][];
		for (int i = 0; i < a.length; i++) {
			// Walk anims 4-7 and 24-27 take velocity group (i & 3) + 1 and alternate frames b + 1
			// and b.
			final int walk = (i >= 4 && i < 8) || i >= 24 ? (i & 3) + 1 : 0;
			a[i] = walk > 0 ? new byte[]{(byte) walk, (byte) (b + 1), 2, (byte) b, 2} : new byte[]{0, (byte) b, 4};
		}
		// The arrays are shared, so anims 9 and 10 are one animation, as are 11 and 12, and 13 and
		// 14.
		a[9] = a[10] = new byte[]{0, (byte) (b + 2), 2, (byte) (b + 3), 0, (byte) (b + 2), 2};
		a[11] = a[12] = new byte[]{0, (byte) (b + 4), 3, (byte) (b + 4), 3};
		a[13] = a[14] = new byte[]{0, (byte) (b + 5), 4};
		return new FrameSet(a);
	}

	private static FrameSet filled(int count, int frame) {
		final byte[][] a = new byte[count][];
		for (int i = 0; i < count; i++) {
			a[i] = new byte[]{0, (byte) frame, 4};
		}
		return new FrameSet(a);
	}

	/**
	 * Kinds 0-3 are the heroes, 76 and 77 the invisible portals and triggers (anim 0 a map's view, 2
	 * and 3 the town link, 4 and 5 the battle field and its arena), 89 a chest (92 opened), the
	 * overlay and effect kinds play short effects, and every other kind is a unit.
	 */
	public static FrameSet forKind(int kind) {
		if (kind <= 3) {
			// There is one FrameSet per family, made on first use and shared by every sprite of
			// that family.
			return hero != null ? hero : (hero = unit(0));
		}
		if (kind == 76 || kind == 77) {
			if (markers == null) {
				markers = filled(6, 16);
				for (int i = 2; i < 6; i++) {
					markers.animations[i][1] = (byte) (15 + i);
				}
			}
			return markers;
		}
		if (kind == 89) {
			if (chest == null) {
				// There are 93 anims so that index 92, the opened chest, exists; it shows frame
				// 13.
				chest = filled(93, 12);
				chest.animations[92][1] = 13;
			}
			return chest;
		}
		// && binds before ||, so 14 to 23 is one range.
		if (kind == 88 || kind == 105 || kind == 114 || kind == 115 || kind >= 14 && kind <= 23) {
			if (effects == null) {
				effects = filled(8, 14);
				effects.animations[0][1] = 15;
			}
			return effects;
		}
		// Unit frames of every other kind start at 6.
		return enemy != null ? enemy : (enemy = unit(6));
	}

	/** Draws the frame's cell with the feet at x, y. */
	public void drawFrame(Graphics g, int frame, int x, int y, boolean mirrored) {
		final Image image = (Image) GameUtil.images.get(resource);
		if (image != null) {
			// Transform 2 is TRANS_MIRROR; anchor 33 is BOTTOM | HCENTER.
			g.drawRegion(image, frame * CELL_W, 0, CELL_W, CELL_H, mirrored ? 2 : 0, x, y, 33);
		}
	}
}
