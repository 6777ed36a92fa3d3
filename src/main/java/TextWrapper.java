import javax.microedition.lcdui.Font;

/**
 * Wraps a line of text as ScrollText.wrapText does, but breaks rows only after breakChar.
 */
public final class TextWrapper {

	/**
	 * Writes (start, length) pairs into buf from at and returns the row count. A row runs on past
	 * width when it holds no breakChar to break after.
	 */
	public static int wrap(Font font, int width, char breakChar, char[] line, int start, int len, char[] buf, int at) {
		final int end = start + len;
		int rowStart = start;
		int rowWidth = 0;
		int lastBreak = -1;
		int n = at;
		for (int i = start; i < end; i++) {
			rowWidth += font.charWidth(line[i]);
			// Breaks only at a breakChar inside the current row; without one the row keeps
			// growing.
			if (rowWidth > width && lastBreak >= rowStart) {
				// Starts and lengths are stored as chars, so both must stay below 65536.
				buf[n++] = (char) rowStart;
				buf[n++] = (char) (lastBreak + 1 - rowStart);
				rowStart = lastBreak + 1;
				// The characters after the break carry over, so the new row is measured from
				// rowStart through i.
				rowWidth = font.charsWidth(line, rowStart, i + 1 - rowStart);
			}
			if (line[i] == breakChar) {
				lastBreak = i;
			}
		}
		// The last row is always written, so empty input still gives one row of length 0.
		buf[n++] = (char) rowStart;
		buf[n++] = (char) (end - rowStart);
		return (n - at) >> 1;
	}
}
