import javax.microedition.lcdui.Graphics;

/**
 * A sprite on the map: its animation and position, the list of sprites, what a unit is (kind,
 * group) and the flags the game sets on it. Every sprite on the map is a Hero made by spawn.
 * Positions use 8 fractional bits (x << 8), so 256 fixed units make one pixel.
 */
public class Sprite {

	public FrameSet frameSet;
	public byte[] frameData;
	public int frameIndex;
	public int frameCount;
	public int frameStep, frameTick;
	public boolean finished;
	public boolean mirrored;
	public int
		pixelX, pixelY,
		fixedX, fixedY,
		minFixedX, maxFixedX, minFixedY, maxFixedY,
		offsetXPixel, offsetYPixel,
		fixedOffsetX, fixedOffsetY, altFixedX, altFixedY,
		altPixelX;
	/**
	 * Two boxes in the layout updateCorners writes: cornersX comes from frameBoxes[frame][0],
	 * cornersY from [1].
	 */
	public short[] cornersX = new short[4], cornersY = new short[4];

	/**
	 * Head of a singly linked list of the sprites on the map. link appends, so the list keeps
	 * spawn order.
	 */
	public static Sprite spriteHead;
	public Sprite next;

	public int kind;
	/** The id scripts call the sprite by; -1 for none. */
	public int group = -1;
	public boolean visible = true, active = true;
	public boolean solid, engaged, invincible, hiddenFlag, canRun, canTalk, hurtFlag;
	/** True once per attack animation, on the frame its hit step begins. */
	public boolean attackReady;
	/** The blockingAt code of the tile the last move ran into, 0 when it was free. */
	public int blocked;
	public int speed, stepState;
	/** {left, top, right, bottom} in map pixels, from the map object or setBounds. */
	public short[] bounds = new short[4];
	private boolean removeWhenDone;

	public Sprite() {
		minFixedX = 0;
		// 0x100000 equals 4096 pixels in fixed point, which gives an effectively open default
		// bound.
		maxFixedX = 0x100000;
		minFixedY = 0;
		maxFixedY = 0x100000;
	}

	public final void setFrameSet(FrameSet frameset) {
		frameSet = frameset;
		GameUtil.prepareResource(frameSet.resource);
	}

	/**
	 * Flag bits: 0x400 skips the call when nothing changes, 3 loads the frame offsets, and 12
	 * recomputes the corner box. The first byte of frameData selects a group of 4 offsets, and it
	 * is followed by pairs of (frame, duration).
	 */
	public final void setAnim(int index, int flags) {

		if ((flags & 0x400) != 0 && index == frameIndex) {
			return;
		}
		frameIndex = index;
		frameData = frameSet.animations[frameIndex];
		finished = false;
		frameStep = 0;
		frameTick = -1;
		// Counts the (frame, duration) pairs after the header byte. A length of 7 gives 3 steps.
		frameCount = (frameData.length - 1) >> 1;

		// Offset groups are 4 entries wide, so a header byte of 2 selects animationOffsets[8..11].
		final int group = (frameData[0] & 0xff) << 2;
		if ((flags & 3) != 0) {
			setFixedOffsetX(frameSet.animationOffsets[group]);
			setFixedOffsetY(frameSet.animationOffsets[group+1]);
			setAltFixed(frameSet.animationOffsets[group+2],
					frameSet.animationOffsets[group+3]);
		}
		if ((flags & 12) != 0) {
			updateCorners();
		}
		if (mirrored) {
			// Masking out 0x400 keeps setMirrored from returning early when the mirror state is
			// unchanged. Masking out 12 skips the corner swap, because updateCorners has already
			// accounted for mirroring.
			setMirrored(mirrored, flags & ~0x40c);
		}
	}

	/**
	 * Works like setAnim, but first sets the walking limits. A right or bottom of 0 or less leaves
	 * that axis's limits as they were.
	 */
	public final void setFrameBounded(int index, int flags, int right, int bottom) {
		if ((flags & 0x400) != 0 && index == frameIndex) return;
		// Subtraction binds tighter than the shift, so the upper bound is (right - 25) << 8.
		// This leaves a 25-pixel margin at each side.
		if (right > 0) { minFixedX = 25 << 8; maxFixedX = right - 25 << 8; }
		// With bottom 240, y is kept between 55 and 245 pixels, in fixed units 55 << 8 and 245 <<
		// 8.
		if (bottom > 0) { minFixedY = 55 << 8; maxFixedY = bottom + 5 << 8; }
		frameIndex = index;
		frameData = frameSet.animations[frameIndex];
		this.finished = false;
		frameStep = 0;
		frameTick = -1;
		frameCount = (frameData.length - 1) >> 1;
		final int group = (frameData[0] & 0xff) << 2;
		if ((flags & 3) != 0) {
			setFixedOffsetX(frameSet.animationOffsets[group]);
			setFixedOffsetY(frameSet.animationOffsets[group+1]);
			setAltFixed(frameSet.animationOffsets[group+2], frameSet.animationOffsets[group+3]);
		}
		if ((flags & 12) != 0) {
			updateCorners();
		}
		if (mirrored) {
			setMirrored(mirrored, flags & ~0x40c);
		}
	}

	/**
	 * Reflects the box around pixelX. The left and right corners are swapped so that left stays
	 * the smaller value.
	 */
	public final void setMirrored(boolean mirrored, int flags) {
		if (mirrored == this.mirrored && (flags & 0x400) != 0) {
			return;
		}
		this.mirrored = mirrored;
		if ((flags & 12) != 0) {
			short a = cornersX[0];
			short b = cornersX[2];
			// With pixelX 100 and corners 90..120, the box becomes 80..110.
			cornersX[0] = (short) ((pixelX << 1) - b);
			cornersX[2] = (short) ((pixelX << 1) - a);
			a = cornersY[0];
			b = cornersY[2];
			// cornersY uses the same layout, so its x entries also reflect about pixelX.
			cornersY[0] = (short) (pixelX * 2 - b);
			cornersY[2] = (short) (pixelX * 2 - a);
		}
		if ((flags & 3) != 0) {
			offsetXPixel = -offsetXPixel;
			fixedOffsetX = -fixedOffsetX;
			altPixelX = -altPixelX;
			altFixedX = -altFixedX;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		// Step s keeps its frame at frameData[1 + 2s] and its duration at [2 + 2s], so step 2
		// reads frameData[5] and [6].
		final int frame = frameData[1 + (frameStep << 1)] & 0xff;
		frameSet.drawFrame(g, frame, x, y, mirrored);
	}

	public final void drawFrameAt(Graphics g, int frameIndex, int x, int y) {
		final int frame = frameSet.animations[frameIndex][1 + (frameStep << 1)] & 0xff;
		frameSet.drawFrame(g, frame, x, y, mirrored);
	}

	/**
	 * frameTick starts at -1, so the first call brings it to 0. A step is held for duration + 1
	 * calls before advancing. Wrapping back to step 0 sets finished.
	 */
	public final void advanceFrame() {
		// Durations are read unsigned, 0..255. A duration of 0 advances on every call.
		final int duration = frameData[2 + (frameStep << 1)] & 0xff;
		if (++frameTick >= duration) {
			if (++frameStep >= frameCount) {
				frameStep = 0;
				finished = true;
			}
			frameTick = 0;
		}
	}

	public final void draw(Graphics g) {
		drawAndAdvance(g, 0, 0);
	}

	public final void drawAndAdvance(Graphics g, int x, int y) {
		draw(g, pixelX + x, pixelY + y);
		advanceFrame();
		// The frame is drawn before the step advances, and the corners then follow the new step,
		// so collision tests see the frame that is drawn next.
		updateCorners();
	}

	/**
	 * The corners are stored as [left, top, right, bottom], alternating between an x pivot and a y
	 * pivot. When mirrored, the x entries read the opposite edge (2 - i) negated, so left and
	 * right stay ordered.
	 */
	public final void updateCorners() {
		final int frame = frameData[1 + (frameStep << 1)] & 0xff;
		final int box0 = (frameSet.frameBoxes[frame][0] & 0xff) << 2;
		final int box1 = (frameSet.frameBoxes[frame][1] & 0xff) << 2;
		boolean xEntry = true;
		for (int i = 0; i < 4; i++) {
			final int pivot = xEntry ? pixelX : pixelY;
			if (xEntry && mirrored) {
				// Reading 2 - i swaps the edges. With left -10, right 20 and pixelX 100,
				// cornersX[0] = 80 and cornersX[2] = 110.
				cornersX[i] = (short)(pivot - frameSet.boxCoords[box0 + 2 - i]);
				cornersY[i] = (short)(pivot - frameSet.boxCoords[box1 + 2 - i]);
			} else {
				cornersX[i] = (short)(pivot + frameSet.boxCoords[box0 + i]);
				cornersY[i] = (short)(pivot + frameSet.boxCoords[box1 + i]);
			}
			xEntry = !xEntry;
		}
	}

	public final void setPixelPosition(int x, int y, boolean updateCorners) {
		setFixedPosition(x << 8, y << 8, updateCorners);
	}

	public final void setFixedPosition(int x, int y, boolean updateCorners) {
		fixedX = x;
		fixedY = y;
		// The shift is arithmetic, so a negative fixed position rounds down: -1 gives pixel -1.
		pixelX = fixedX >> 8;
		pixelY = fixedY >> 8;
		if (updateCorners) {
			updateCorners();
		}
	}

	/**
	 * The result is clamped to the min and max fixed bounds unless GameUtil.clampDisabled is set.
	 */
	public final void setClampedPosition(int x, int y, boolean updateCorners) {
		fixedX = x;
		fixedY = y;
		if (!GameUtil.clampDisabled) {
			if (fixedX < minFixedX) {
				fixedX = minFixedX;
			}
			if (fixedX > maxFixedX) {
				fixedX = maxFixedX;
			}
			if (fixedY < minFixedY) {
				fixedY = minFixedY;
			}
			if (fixedY > maxFixedY) {
				fixedY = maxFixedY;
			}
		}
		pixelX = fixedX >> 8;
		pixelY = fixedY >> 8;
		if (updateCorners) {
			updateCorners();
		}
	}

	public final void movePosition(int dx, int dy, boolean updateCorners) {
		setFixedPosition(fixedX + dx, fixedY + dy, updateCorners);
	}

	public final void setAltFixed(int x, int y) {
		altFixedX = x;
		altFixedY = y;
		// Only the x part gets a pixel copy, because setMirrored negates altPixelX with altFixedX.
		altPixelX = altFixedX >> 8;
	}

	public final void setFixedOffsetX(int x) {
		fixedOffsetX = x;
		offsetXPixel = fixedOffsetX >> 8;
	}

	public final void setFixedOffsetY(int y) {
		fixedOffsetY = y;
		offsetYPixel = fixedOffsetY >> 8;
	}

	/**
	 * Puts the box centre on (x, y). A box of 80..110 centres at 95, so with pixelX 100 and x 200
	 * pixelX becomes 205.
	 */
	public final void centerOn(int x, int y) {
		// The vertical centre comes from cornersX[1] and cornersX[3], which hold the top and
		// bottom of the box.
		setPixelPosition(pixelX - (cornersX[0] + cornersX[2] >> 1) + x,
				pixelY - (cornersX[1] + cornersX[3] >> 1) + y, true);
	}

	public final void toggleMirror() {
		// 15 without 0x400, so both the box and the offsets flip every time.
		setMirrored(!mirrored, 15);
	}

	/** A new Hero of the kind with its frame set, anim (0 when negative) and position, reset. */
	public static Sprite spawn(int kind, int anim, int x, int y) {
		final Hero sprite = new Hero();
		sprite.kind = kind;
		// The frame set must be in place before setAnim, which reads its animations.
		sprite.setFrameSet(FrameSet.forKind(kind));
		sprite.setAnim(anim < 0 ? 0 : anim, 15);
		// Placed after setAnim so the corners come from the new anim's frame.
		sprite.setPixelPosition(x, y, true);
		sprite.link();
		sprite.reset();
		return sprite;
	}

	public static Sprite findSprite(int kind, int anim) {
		// Returns the first match in list order.
		for (Sprite s = spriteHead; s != null; s = s.next) {
			if (s.kind == kind && s.frameIndex == anim) {
				return s;
			}
		}
		return null;
	}

	/** 0 is the leader; any other id is the sprite whose group it is. */
	public static Sprite findById(int id) {
		// Id 0 always means the leader, so a sprite whose group is 0 is never found here.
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
		// Walks to the tail. Stopping on this keeps the sprite from linking to itself.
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
		// Deferred: animate removes it on the call after its animation wraps.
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
	public final boolean tappedIn(short[] box) {
		// The cursor is in screen pixels; adding the camera turns it into map pixels like the box.
		return FontHolder.isPressed(63) && Collision.rectContains(pixelX + box[0], pixelY + box[1], pixelX + box[2], pixelY + box[3],
				FontHolder.cursorX + Battlefield.cameraX, FontHolder.cursorY + Battlefield.cameraY);
	}

	/** An effect sprite of that kind playing anim on this one; with once it goes when the anim ends. */
	public final void playEffect(int kind, int anim, boolean mirror, boolean once) {
		final Sprite effect = spawn(kind, anim, pixelX, pixelY);
		// 1039 is 0x400 | 15: flip both box and offsets, skipped when already in that state.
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
		GameUtil.fieldMode = status != 9;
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
		// frameTick is 0 only on the call that starts a step. The left corner differs from pixelX
		// only when that step's box-0 left edge is nonzero.
		if (frameTick == 0 && cornersX[0] != pixelX) {
			attackReady = true;
		}
		if (removeWhenDone && finished) {
			remove(false);
		}
	}
}
