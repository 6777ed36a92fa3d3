/*
 * Lays out and draws a scrollable list of text lines, each wrapped into rows, with an optional
 * selection and inline colour markers. addLine reserves a slot through allocateLine and wraps it
 * in layoutLine; rows are stored as (start, length) pairs in the shared charBuffer, located by
 * each line's six-char header. Adding marks the layout dirty, and paint and lineAt run recalculate
 * first to refresh total height, maxScroll and the offset clamp. All scrolling goes through
 * setScrollOffset, which keeps the offset within 0..maxScroll.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollText {
	
	
	public int x, y;
	public int width, height, scrollBarWidth;
	
	public int totalHeight;
	public int scrollOffset;
	public int maxScroll;
	
	/**
	 * Index of the highlighted line; -1 when the list is empty.
	 */
	public int selectedLine;
	public boolean scrollable;
	
	public Font font;
	public int lineSpacing;
	
	public boolean centerVertically;
	public boolean layoutDirty;
	/**
	 * Copied into each new line's wrap-mode slot: 0 wraps with wrapText, 1 keeps one row, other
	 * values go to TextWrapper.wrap.
	 */
	public char fillChar;
	
	/**
	 * Page size for scrollByPage; when positive, recalculate makes maxScroll a multiple of it.
	 */
	public int columnWidth;
	public int[] hitBoxScratch = new int[6];
	public int tag;
	public int alignFlags;
	
	public char[][] lines;
	public int maxLines;
	public int lineCount;
	
	/**
	 * Each wrapped row is a pair: start index within its line array, then row length.
	 */
	public char[] charBuffer = new char[256];
	public int charBufferUsed;
	
	/**
	 * cacheStride ints per line, addressed as line * cacheStride + column.
	 */
	public int[] lineCache;
	public int cacheStride;
	
	/**
	 * Static, so a colour left open while wrapping one line is still open when the next line is
	 * wrapped, on any instance.
	 */
	public static boolean colorOpen = false;
	public static char colorCode;
	
	
	public ScrollText(int maxLines, int cacheStride, Font font) {
		this.maxLines = maxLines;
		lines = new char[this.maxLines * 2][];
		this.cacheStride = cacheStride;
		lineCache = new int[this.cacheStride * this.maxLines];
		this.font = font;
		// A font height of 20 gives a spacing of 23.
		lineSpacing = font.getHeight() * 11 / 10 + 1;
		reset();
	}
	
	/**
	 * Line arrays are kept for allocateLine to reuse; alignment returns to TOP|LEFT (20).
	 */
	public final void reset() {
		lineCount = 0;
		charBufferUsed = 0;
		totalHeight = scrollOffset = maxScroll = columnWidth = 0;
		alignFlags = 20;
		layoutDirty = true;
		centerVertically = true;
		fillChar = '\0';
	}
	
	public final void setBounds(int x, int y, int width, int height, int scrollBarWidth) {
		this.scrollBarWidth = scrollBarWidth;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public final void setBoundsFrom(int[] rect, int scrollBarWidth) {
		this.scrollBarWidth = scrollBarWidth;
		x = rect[0];
		y = rect[1];
		width = rect[2];
		height = rect[3];
	}
	
	public final void scrollBy(int delta) {
		setScrollOffset(scrollOffset + delta);
	}
	
	public final void scrollByPage(int pageSign) {
		setScrollOffset(scrollOffset + columnWidth * pageSign);
	}
	
	/**
	 * Depends on maxScroll from the last recalculate.
	 */
	public final void setScrollOffset(int offset) {
		scrollOffset = offset < 0 ? 0 : offset > maxScroll ? maxScroll : offset;
	}
	
	public final void selectRelative(int delta) {
		selectIndex(delta + selectedLine, true);
	}
	
	public final void keepSelectedVisible() {
		if (lineCount == 0) {
			return;
		}
		if (selectedLine == -1) {
			setScrollOffset(0);
			return;
		}
		int i = -scrollOffset;
		for (int j = 0; j < selectedLine; j++) {
			i += lines[j][0];
		}
		int k = (i < 0 ? i : (i -= height - lines[selectedLine][0]) > 0 ? i : 0);
		if (k != 0) {
			scrollBy(k);
		}
	}
	
	public final boolean isAtEnd() {
		return scrollOffset == maxScroll;
	}
	
	public final int selectLine(int i) {
		return selectIndex(i, false);
	}
	
	/**
	 * -2 picks the last line; out-of-range indices wrap by one length when wrap is set, otherwise
	 * clamp: with 3 lines, -1 gives 2 or 0. Returns the previous selection.
	 */
	public final int selectIndex(int index, boolean wrap) {
		final int previous = selectedLine;
		if (lineCount == 0) selectedLine = -1;
		else if (index == -2) selectedLine = lineCount - 1;
		else if (index < 0) selectedLine = wrap ? index + lineCount : 0;
		else if (index >= lineCount) selectedLine = wrap ? index - lineCount : lineCount - 1;
		else selectedLine = index;
		keepSelectedVisible();
		return previous;
	}
	
	public final void setCacheValue(int line, int column, int value) {
		lineCache[line * cacheStride + column] = value;
	}
	
	public final int getCacheValue(int line, int column) {
		return lineCache[line * cacheStride + column];
	}
	
	public final int getSelectedCacheValue(int column) {
		return selectedLine == -1 ? -1 : getCacheValue(selectedLine, column);
	}
	
	public final void setAlignment(int alignment) {
		// Drops VCENTER (2) and BOTTOM (32) and forces TOP (16): 3 becomes 17.
		alignFlags = (alignment & ~0x22) | 16;
	}
	
	
	
	/**
	 * When the list is full the last line is replaced. The line is wrapped at once to the width
	 * left of the scroll bar; fixed gives it 30 px instead of rows times spacing.
	 */
	public final int addLine(String text, boolean fixed) {
		final int length = allocateLine(text == null ? 0 : text.length());
		final int index = lineCount - 1;
		if (length > 0) {
			text.getChars(0, length, lines[index], 6);
		}
		layoutLine(index, font, width - scrollBarWidth, fixed);
		return index;
	}
	
	public final int allocateLine(int length) {
		length += 6;
		// With the six-char header, at most 250 text chars are kept; that count is returned.
		if (length > 256) {
			length = 256;
		}
		int index;
		if (lineCount == maxLines) {
			index = lineCount - 1;
			// The overwritten line's rows are given back when they are the last ones in charBuffer.
			if (lines[index][4] == charBufferUsed) {
				charBufferUsed = lines[index][3];
			}
		} else {
			index = lineCount++;
		}
		if (lines[index] == null || lines[index].length < length) {
			lines[index] = new char[length];
		}
		// Header: [0] height, [1] wrap width, [2] text length, [3]..[4] range in charBuffer, [5] wrap mode
		final char[] line = lines[index];
		line[5] = fillChar;
		line[4] = '\0';
		line[3] = '\0';
		line[1] = '\0';
		line[2] = (char)(length - 6);
		line[0] = '\0';
		layoutDirty = true;
		return length - 6;
	}
	
	public final void recalculate() {
		totalHeight = 0;
		for (int i = 0; i < lineCount; i++) {
			totalHeight += lines[i][0];
		}
		maxScroll = totalHeight - height;
		if (columnWidth > 0) {
			// Total 230, column 100 gives (329 / 100 - 1) * 100 = 200, the start of the last page.
			maxScroll = ((totalHeight + columnWidth - 1) / columnWidth - 1) * columnWidth;
		}
		if (maxScroll < 0) {
			maxScroll = 0;
		}
		setScrollOffset(scrollOffset);
		scrollable = totalHeight > 0 && maxScroll > 0;
		layoutDirty = false;
	}
	
	public final void layoutLine(int index, Font font, int clipWidth, boolean fixedHeight) {
		final char[] line = lines[index];
		line[1] = (char) clipWidth;
		final char textLength = line[2];
		// A line wraps into at most one row a char plus one, each row a pair.
		if (charBufferUsed + (textLength + 1 << 1) > charBuffer.length) {
			// Allocates double the needed size, so following lines can fit without another copy.
			final char[] grown = new char[charBufferUsed + (textLength + 1 << 1) << 1];
			System.arraycopy(charBuffer, 0, grown, 0, charBufferUsed);
			charBuffer = grown;
		}
		// Counts wrapped rows; it shadows the lineCount field.
		int lineCount;
		if (line[5] == 0) {
			lineCount = wrapText(clipWidth, index, 6, textLength, charBuffer, charBufferUsed);
		} else if (line[5] == 1) {
			charBuffer[charBufferUsed] = 6;
			charBuffer[charBufferUsed + 1] = textLength;
			lineCount = 1;
		} else {
			lineCount = TextWrapper.wrap(font, clipWidth, line[5], line, 6, textLength, charBuffer, charBufferUsed);
		}
		// charBuffer grows as needed. Relaying out a line appends new pairs after the old ones.
		lines[index][3] = (char) charBufferUsed;
		line[3] = (char) charBufferUsed;
		charBufferUsed += lineCount << 1;
		lines[index][4] = (char) charBufferUsed;
		line[4] = (char) charBufferUsed;
		if (!fixedHeight) {
			// Three rows at spacing 23 give 69.
			lines[index][0] = line[0] = (char)((line[4] - line[3] >> 1) * lineSpacing);
		} else {
			lines[index][0] = line[0] = 30;
		}
	}
	
	/**
	 * Returns the row count and measures with the instance font. Empty text still yields one row
	 * of length 0.
	 */
	public final int wrapText(int clipWidth, int lineIndex, int charStart, int charLen, char[] charBuffer, int charBufferIndex) {
		int end = charStart + charLen;
		int lineWidth = 0;
		int bufferIndex = charBufferIndex;
		charBuffer[bufferIndex++] = (char) charStart;
		char[] l = lines[lineIndex];
		while (charStart < end) {
			char c;
			if ((c = l[charStart]) != '\r' && c != '\n') {
				// 'r' plus a colour digit opens a coloured run, 'g' closes it
				if (c == 'r' || c == 'g') {
					if (c == 'r') {
						colorCode = l[charStart + 1];
						charStart += 2;
						colorOpen = true;
					} else {
						charStart++;
						colorOpen = false;
					}
				} else {
					final int i;
					// The overflowing char starts the next row and becomes its first width.
					if ((lineWidth += (i = font.charWidth(c))) > clipWidth) {
						if (colorOpen && charLen + 3 < 256) {
							// close the colour before the break and reopen it on the next row
							final char[] aux = new char[end + 3];
							System.arraycopy(l, 0, aux, 0, end);
							aux[charStart++] = 'g';
							aux[charStart++] = 'r';
							aux[charStart++] = colorCode;
							System.arraycopy(l, charStart - 3, aux, charStart, end - charStart + 3);
							end += 3;
							charLen += 3;
							lines[lineIndex] = aux;
							l = aux;
							// The row ends after the inserted 'g' and the next starts at the 'r';
							// charStart points at the moved char, which the increment below steps
							// over as its width is counted.
							charBuffer[bufferIndex] = (char) (charStart - 2 - charBuffer[bufferIndex - 1]);
							bufferIndex++;
							charBuffer[bufferIndex++] = (char) (charStart - 2);
						} else {
							charBuffer[bufferIndex] = (char) (charStart - charBuffer[bufferIndex - 1]);
							bufferIndex++;
							charBuffer[bufferIndex++] = (char) charStart;
						}
						lineWidth = i;
					} 
					charStart++;
				}
			} else {
				// The break char belongs to neither row.
				charBuffer[bufferIndex] = (char) (charStart++ - charBuffer[bufferIndex - 1]);
				bufferIndex++;
				if (charStart < end) {
					// A '\n' after '\r' is skipped, so CRLF makes one break while two '\n' make
					// two.
					if (l[charStart] == '\n' && l[charStart] != l[charStart - 1]) {
						++charStart;
					}
					charBuffer[bufferIndex++] = (char) charStart;
					lineWidth = 0;
				}
			}
		}
		// An odd count means the last row has no length yet; it runs to the end. "ab\ncd" from
		// index 6 gives rows (6,2) and (9,2).
		if ((bufferIndex - charBufferIndex & 1) != 0) {
			charBuffer[bufferIndex] = (char) (end - charBuffer[bufferIndex - 1]);
			bufferIndex++;
		}
		return bufferIndex - charBufferIndex >> 1;
	}
	
	/**
	 * Lines wholly above the view are skipped and the loop stops at the first one starting below
	 * it.
	 */
	public final void paint(Graphics g, boolean colored) {
		if (layoutDirty) {
			recalculate();
		}
		g.setClip(x, y, width, height);
		// Without a scroll bar the text shifts by half the bar width, centring it in the box.
		int lineX = scrollable ? x : x + (scrollBarWidth >> 1);
		final int textWidth = width - scrollBarWidth;
		if ((alignFlags & 1) != 0) {
			lineX += (textWidth >> 1);
		} else if ((alignFlags & 8) != 0) {
			lineX += textWidth;
		}
		final int bottom = y + height;
		int lineY = y - scrollOffset;
		if (centerVertically && height > totalHeight) {
			lineY += height - totalHeight >> 1;
		}
		for (int index = 0; index < lineCount && lineY < bottom; index++) {
			final int lh = lines[index][0];
			if (lineY + lh > y) {
				paintLine(index, g, lineX, lineY, alignFlags, selectedLine == index, colored);
			}
			lineY += lh;
		}
		if (scrollable && scrollBarWidth > 0) {
			paintScrollBar(g);
		}
	}
	
	/**
	 * Height 100, total 400, offset 300 gives a 25 px thumb at 75.
	 */
	public void paintScrollBar(Graphics g) {
		if (totalHeight == 0) {
			return;
		}
		final int barX = x + width - 4;
		final int barHeight = height * height / totalHeight;
		final int barY = scrollOffset * height / totalHeight;
		g.setColor(0xeeeeee);
		g.drawLine(barX, y, barX, y + height);
		g.setColor(0xffffff);
		g.fillRect(barX - 2, y + barY, 4, barHeight);
	}
	
	/**
	 * Rows are lineSpacing apart; drawing stops below the box and skips rows above it.
	 */
	public void paintLine(int lineId, Graphics g, int x, int y, int anchor, boolean selected, boolean colored) {
		final char[] line = lines[lineId];
		int row = line[3];
		int rowEnd = line[4];
		while (row < rowEnd) {
			if (y >= this.y + height) break;
			if (y >= this.y) {
				// 'r' plus a digit selects Hero.palette[digit], 'g' restores a fixed colour;
				// widths come from FontHolder.font.
				if (colored) {
					int px = 0;
					for (int i = charBuffer[row]; i < charBuffer[row] + charBuffer[row + 1]; i++) {
						if (line[i] == 'r') {
							int colorIndex = Integer.parseInt(String.valueOf(line[i + 1]));
							g.setColor(Hero.palette[colorIndex]);
							i++;
						} else if(line[i] == 'g') {
							g.setColor(16381624);
						} else {
							g.drawChar(line[i], x + px, y, anchor);
							px += FontHolder.font.charWidth(line[i]);
						}
					}
				} else {
					// Markers are drawn as ordinary chars here, 10 px lower than the colour path.
					g.drawChars(line, charBuffer[row], charBuffer[row + 1], x,
							y + 10, anchor);
				}
			}
			row += 2;
			y += lineSpacing;
		}
	}
	
	/**
	 * Uses paint's vertical walk to find the visible line under the point, its box cut at the
	 * view's bottom. A scroll bar hit moves the selection or scrolls and, like a miss, returns -1.
	 */
	public final int lineAt(final int x, final int y) {
		if (layoutDirty) {
			recalculate();
		}
		final int textWidth = width - scrollBarWidth;
		final int bottom = this.y + height;
		int lineY = this.y - scrollOffset;
		if (centerVertically && height > totalHeight) {
			lineY += height - totalHeight >> 1;
		}
		for (int i = 0; i < lineCount && lineY < bottom; i++) {
			final int lh = lines[i][0];
			if (lineY + lh > this.y && Collision.rectContains(
					this.x, lineY, this.x + textWidth, Math.min(lineY + lh, this.y + height), x, y)) {
				return i;
			}
			lineY += lh;
		}
		if (scrollable && scrollBarWidth > 0 && totalHeight > 0) {
			hitBoxScratch[0] = this.x + width - scrollBarWidth;
			hitBoxScratch[1] = this.y;
			hitBoxScratch[2] = hitBoxScratch[0] + scrollBarWidth;
			hitBoxScratch[3] = this.y + height;
			if (Collision.boxContains(hitBoxScratch, x, y)) {
				// The compared point moves from 15 px below the top to 15 px above the bottom as
				// scrollOffset goes 0..maxScroll; maxScroll is nonzero here since scrollable
				// requires it.
				final boolean down = y > this.y + 15 + scrollOffset * (height - 30) / maxScroll;
				// Mode 7 steps the selection by one; other modes scroll 4 px.
				if (GameState.controlMode == 7) {
					selectIndex(selectedLine + (down ? +1 : -1), false);
				} else {
					scrollBy(down ? 4 : -4);
				}
			}
		}
		return -1;
	}
}
