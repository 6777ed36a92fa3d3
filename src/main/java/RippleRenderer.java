/*
 * Draws an image region one pixel row at a time, each row taken from a wave-displaced source row.
 * Every call advances phase, so repeated calls animate the ripple.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RippleRenderer {
	
	private static final int[] sineTable = {
		0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024
	};
	
	private long phase;
	
	
	/**
	 * Sine scaled to 1024 from a quarter-wave table, mirrored for the other quarters at 9 degrees
	 * per index: 135 gives index 15, table entry 4, 658.
	 */
	private static int sineLookup(long angle) {
		int i = (int) (angle % 360 / 9);
		if (i < 0) i += 39;
		if (i < 10) return sineTable[i];
		if (i < 20) return sineTable[39 - i - 20];
		if (i < 30) return -sineTable[i - 20];
		return -sineTable[39 - i];
	}
	
	public final void drawRipple(Graphics g, Image img, boolean fullscreen, int amplitude, int shiftX, int shiftY, int width, int height, int x, int y, int anchor) throws IllegalArgumentException {
		// Only anchors combining one horizontal and one vertical Graphics bit pass, e.g. 20 is
		// TOP|LEFT.
		switch (anchor) {
			case 3:
			case 6:
			case 10:
			case 17:
			case 20:
			case 24:
			case 33:
			case 36:
			case 40:
				if (amplitude < 0 || amplitude > 10) throw new IllegalArgumentException();
				if (shiftX < 0 || shiftY < 0 || width < 0 || height < 0 || shiftX + width > img.getWidth() || shiftY + height > img.getHeight()) throw new IllegalArgumentException();
				final int wave = height >> 3;
				final int anchorX = -((anchor & 8) != 0 ? width : (anchor & 1) != 0 ? width >> 1 : 0);
				final int anchorY = -((anchor & 32) != 0 ? height : (anchor & 2) != 0 ? height >> 1 : 0);
				phase++;
				for (int i = 0; i < height; i++) {
					final int angle = wave * (i + 20);
					final long periodPos = angle * sineLookup(wave * (height - i) / (i + 1) + phase << 6);
					int offset = (int) ((periodPos / height) * amplitude >> 13);
					if (i + offset < 0) offset = -i;
					else if (i + offset >= height) offset = height - i - 1;
					g.setClip(x + anchorX, y + anchorY + i, width, 1);
					// Here the region is drawn upside down, since screen row i shows source row
					// height-1-i-offset.
					if (fullscreen) g.drawImage(img, x + anchorX - shiftX, y + anchorY - shiftY - height + 1 + (i << 1) + offset, 20);
					else g.drawImage(img, x + anchorX - shiftX, y + anchorY - shiftY - offset, 20);
				}
				break;
			default:
				throw new IllegalArgumentException();
		}
	}
}
