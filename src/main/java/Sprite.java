/**
 * The actor layer over Sprite2: the list of sprites on the map, what a unit is (kind, group) and the
 * flags the game sets on it. Every sprite on the map is a Hero made by spawn.
 */
public class Sprite extends Sprite2 {

	public static Sprite spriteHead;
	public Sprite next;

	public int kind;
	/** The id scripts call the sprite by; -1 for none. */
	public int group = -1;
	public boolean visible = true, active = true;
	public boolean solid, engaged, invincible, hiddenFlag, canRun, canTalk, hurtFlag;
	/** True once per attack animation, on the frame its hit step begins. */
	public boolean attackReady;
	/** The frameFor code of the tile the last move ran into, 0 when it was free. */
	public int blocked;
	public int speed, stepState;
	/** {left, top, right, bottom} in map pixels, from the map object or setBounds. */
	public short[] bounds = new short[4];
	private boolean removeWhenDone;

	/** A new Hero of the kind with its frame set, anim (0 when negative) and position, reset. */
	public static Sprite spawn(int kind, int anim, int x, int y) {
		final Hero sprite = new Hero();
		sprite.kind = kind;
		sprite.setFrameSet(FrameSet.forKind(kind));
		sprite.setAnim(anim < 0 ? 0 : anim, 15);
		sprite.setPixelPosition(x, y, true);
		sprite.link();
		sprite.reset();
		return sprite;
	}

	public static Sprite findSprite(int kind, int anim) {
		for (Sprite s = spriteHead; s != null; s = s.next) {
			if (s.kind == kind && s.frameIndex == anim) {
				return s;
			}
		}
		return null;
	}

	/** 0 is the leader; any other id is the sprite whose group it is. */
	public static Sprite findById(int id) {
		if (id == 0) {
			return Hero.leader;
		}
		for (Sprite s = spriteHead; s != null; s = s.next) {
			if (s.group == id) {
				return s;
			}
		}
		return null;
	}

	final void link() {
		next = null;
		if (spriteHead == null) {
			spriteHead = this;
			return;
		}
		Sprite last = spriteHead;
		while (last != this && last.next != null) {
			last = last.next;
		}
		if (last != this) {
			last.next = this;
		}
	}

	/**
	 * Takes the sprite off the map. With whenDone it stays until its animation has played to the
	 * end. Its next link is kept, so a walk over the list that stands on it goes on.
	 */
	public final void remove(boolean whenDone) {
		if (whenDone && !finished) {
			removeWhenDone = true;
			return;
		}
		if (spriteHead == this) {
			spriteHead = next;
		} else {
			for (Sprite s = spriteHead; s != null; s = s.next) {
				if (s.next == this) {
					s.next = next;
					break;
				}
			}
		}
	}

	public final void setActive(boolean on) {
		active = on;
		visible = on;
	}

	public final void init() {
		active = true;
		visible = true;
	}

	/** Back into the list of a newly loaded map, free of the last map's walking limits. */
	public final void prepare() {
		link();
		minFixedX = minFixedY = 0;
		maxFixedX = maxFixedY = 0x100000;
	}

	/** True when the leader stands inside bounds. */
	public final boolean arrivedAt() {
		return Hero.leader != null && Collision.contains(bounds, Hero.leader.pixelX, Hero.leader.pixelY);
	}

	/** True when the pointer went down inside box, placed relative to this sprite's feet. */
	public final boolean conditionCheck(short[] box) {
		return FontHolder.isPressed(63) && Collision.rectContains(pixelX + box[0], pixelY + box[1], pixelX + box[2], pixelY + box[3],
				FontHolder.cursorX + Battlefield.cameraX, FontHolder.cursorY + Battlefield.cameraY);
	}

	/** An effect sprite of that kind playing anim on this one; with once it goes when the anim ends. */
	public final void walkTo(int kind, int anim, boolean mirror, boolean once) {
		final Sprite effect = spawn(kind, anim, pixelX, pixelY);
		effect.setMirrored(mirror, 1039);
		if (once) {
			effect.remove(true);
		}
	}

	/** A unit that waits for a battle to end stands still. */
	public final void markReady(boolean waiting) {
		active = !waiting;
	}

	/** 9 hands the map back to town walking (anims 20-27); any other status to field walking (4-7). */
	public final void setStatus(int status) {
		GameUtil.inBattle = status != 9;
	}

	/** The camera goes to this sprite when it is the one followed. */
	public final void updateView() {
		if (Battlefield.target == this) {
			Battlefield.scrollTo(pixelX, pixelY);
		}
	}

	public final void setBounds(int left, int top, int right, int bottom) {
		bounds[0] = (short) left;
		bounds[1] = (short) top;
		bounds[2] = (short) right;
		bounds[3] = (short) bottom;
	}

	/**
	 * Advances the animation one frame and recomputes the boxes. An attack's hit step carries a box-0
	 * code, which raises attackReady as the step begins.
	 */
	public final void animate() {
		advanceFrame();
		updateCorners();
		if (frameTick == 0 && cornersX[0] != pixelX) {
			attackReady = true;
		}
		if (removeWhenDone && finished) {
			remove(false);
		}
	}
}
