/*
 * Lays out a string with inline colour and style tags into lines that fit a fixed width, draws a
 * window of those lines, and moves that window each frame. setText must run before paint, because
 * it fills lines and tagSpans, measures the heights and sets scrollPos, and paint and updateScroll
 * read those fields. paint draws each line in pieces split at the recorded tags, and updateScroll
 * moves scrollPos by keys or by time, depending on alignMode. Both setText and paint switch Draw
 * to fontSize and put the caller's font size back afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RichTextBox {

	/**
	 * Key masks for line up, line down, page up and page down, in the order updateScroll reads
	 * them in mode 0.
	 */
	private static int[] scrollKeyMasks = { 4100,  8448, 16400, 32832};
	
	private int[] masks;
	/**
	 * One entry per tag, in text order: the line index, the character offset in that line, and
	 * then the outline, text colour and highlight colour in force after the tag.
	 */
	private int[][] tagSpans;
	private int width;
	private int height;
	private int lineHeight;
	private int pageHeight;
	private int viewHeight;
	private int borderColor;
	private int thumbColor;
	private int textColor;
	private int highlightColor;
	private int backgroundColor;
	public int leftMargin;
	public int textAlign;
	private int fontSize;
	/**
	 * Pixel offset of the view's top into the text; in mode 2 it goes negative so that the text
	 * starts below the box.
	 */
	private int scrollPos;
	private String[] lines;
	/**
	 * Width that lines are broken at, also used as the clip width in paint; with option 0x1 it
	 * becomes the widest laid-out line.
	 */
	private int wrapWidth;
	/**
	 * Set once layout has restarted at width minus 5; paint then draws the scrollbar.
	 */
	private boolean wrapped;
	private int contentWidth;
	private int totalHeight;
	/**
	 * Mode 0 scrolls by keys, mode 1 pages forward on a key, and mode 2 scrolls by itself.
	 */
	private int alignMode;
	/**
	 * Bit 0x1 shrinks the width to the widest line, 0x2 shrinks the view to fit short text, and
	 * 0x4 sizes the view to the whole text with no restart.
	 */
	private int options;
	private int scrollStep;
	/**
	 * Frames a scroll key has been held; above 5, a held key acts every frame.
	 */
	private int holdTicks;
	
	public RichTextBox(final int alignMode, final int width, final int height, final int lineSpace, final int highlightColor, final int backgroundColor, final int reserved) {
		this.masks = RichTextBox.scrollKeyMasks;
		this.borderColor = -10066330;
		this.thumbColor = -5592406;
		this.leftMargin = 0;
		this.textAlign = 20;
		this.fontSize = 8;
		this.scrollStep = 1;
		this.holdTicks = 0;
		this.alignMode = alignMode;
		this.width = width;
		this.height = height;
		this.textColor = -1;
		this.highlightColor = highlightColor;
		this.backgroundColor = backgroundColor;
		this.options = 0;
		this.tagSpans = new int[0][];
	}
	
	public final void setText(final String text) {
		// Wrapping must be measured in fontSize, so the caller's size is kept here and restored at
		// the end.
		final int size = Draw.font.getSize();
		Draw.setFont(this.fontSize);
		this.clear();
		this.lineHeight = Draw.fontHeight + 2;
		final Vector vector = new Vector();
		this.wrapWidth = this.width;
		this.wrapped = false;
		final StringBuffer sb = new StringBuffer();
		int outline = 0;
		int textColor = this.textColor;
		int highlightColor = this.highlightColor;
		for (int length = text.length(), i = 0; i < length; ++i) {
			// A newline and a '|' both end the current line.
			if (text.charAt(i) != '\n' && text.charAt(i) != '|') {
				// inline markup: `cRRGGBB text colour, `bRRGGBB highlight colour, `sX text style
				if (text.charAt(i) == '`') {
					// Each tag grows the span array by one copy. Its line index is the count of
					// finished lines and its offset is the buffer length, which marks the spot in
					// the line being built.
					final int spanIndex = this.tagSpans.length;
					final int[][] tagSpans = this.tagSpans;
					System.arraycopy(tagSpans, 0, this.tagSpans = new int[spanIndex + 1][], 0, tagSpans.length);
					(this.tagSpans[spanIndex] = new int[5])[0] = vector.size();
					this.tagSpans[spanIndex][1] = sb.length();
					switch (text.charAt(i + 1)) {
					case 'c': {
						// Six hex digits follow the letter, here and for `b, and alpha is forced
						// opaque, so `c00FF00 gives 0xFF00FF00. Adding 7 leaves i on the last
						// digit. A tag cut short, or one with bad digits, makes substring or
						// valueOf throw.
						textColor = (Integer.valueOf(text.substring(i + 2, i + 8), 16) | 0xFF000000);
						i += 7;
						break;
					}
					case 'b': {
						highlightColor = (Integer.valueOf(text.substring(i + 2, i + 8), 16) | 0xFF000000);
						i += 7;
						break;
					}
					// Any style letter other than S, N, C or A keeps the current outline. A tag
					// letter other than c, b or s still records a span, and that letter is then
					// read as text.
					case 's':
						switch (text.charAt(i + 2)) {
						case 'S':
							outline = 256;
							break;

						case 'N':
							outline = 0;
							break;

						case 'C':
							outline = 170;
							break; 

						case 'A':
							outline = 495;
							break;
						}
						i += 2;
						break;
					}
					this.tagSpans[spanIndex][2] = outline;
					this.tagSpans[spanIndex][3] = textColor;
					this.tagSpans[spanIndex][4] = highlightColor;
				} else {
					sb.append(text.charAt(i));
					// The character that made the line too wide is removed, and i steps back so
					// that the character is read again as the first one of the next line.
					if (Draw.stringWidth(sb.toString()) > this.wrapWidth) {
						sb.setLength(sb.length() - 1);
						--i;
						vector.addElement(sb.toString());
						sb.setLength(0);
						
					}
				}
			} else {
				vector.addElement(sb.toString());
				sb.setLength(0);
			}
			// Text ending in a newline gets one empty last line; empty text yields no lines.
			if (i == text.length() - 1) {
				vector.addElement(sb.toString());
			}
			int usedHeight;
			// In mode 0, overflowing the height restarts the layout once at width - 5 to make room
			// for the 5px scrollbar. wrapped keeps this from repeating. The tags are read again, so
			// their spans and the style they set start over too.
			if (this.alignMode == 0 && !this.wrapped && (this.options & 0x4) == 0x0 && ((usedHeight = vector.size() * this.lineHeight) > this.height || (usedHeight == this.height && i < text.length() - 1))) {
				this.wrapped = true;
				i = -1;
				this.wrapWidth = this.width - 5;
				vector.removeAllElements();
				sb.setLength(0);
				this.tagSpans = new int[0][];
				outline = 0;
				textColor = this.textColor;
				highlightColor = this.highlightColor;
			}
		}
		this.lines = new String[vector.size()];
		vector.copyInto(this.lines);
		this.totalHeight = this.lines.length * this.lineHeight;
		// The 5 pixels are added back for the scrollbar column.
		if ((this.options & 0x1) != 0x0) {
			this.wrapWidth = 0;
			for (int k = 0; k < this.lines.length; ++k) {
				final int lineWidth = Draw.stringWidth(this.lines[k]);
				if (lineWidth > this.wrapWidth) {
					this.wrapWidth = lineWidth;
				}
			}
			this.contentWidth = this.wrapWidth;
			if (this.wrapped) {
				this.contentWidth += 5;
			}
		} else {
			this.contentWidth = this.width;
		}
		if ((this.options & 0x4) != 0x0) {
			this.viewHeight = this.totalHeight;
			this.pageHeight = this.totalHeight;
		} else {
			// Example: height 100 and lineHeight 12 give 96.
			this.pageHeight = this.height / this.lineHeight * this.lineHeight;
			if ((this.options & 0x2) != 0x0) {
				this.viewHeight = ((this.totalHeight <= this.height) ? this.totalHeight : this.pageHeight);
			} else {
				this.viewHeight = this.height;
			}
		}
		// Mode 2 starts one full view below the top, so the first line enters from the bottom
		// edge.
		this.scrollPos = ((this.alignMode == 2) ? (-this.viewHeight) : 0);
		Draw.setFont(size);
	}
	
	/**
	 * paint reads lines, so after this setText must run again before the next paint.
	 */
	public final void clear() {
		if (this.lines != null) {
			this.tagSpans = null;
			this.tagSpans = new int[0][];
			this.lines = null;
		}
	}
	
	public final void paint(final Graphics g, final int x, final int y) {
		Draw.fillRect(g, x, y, this.contentWidth, this.viewHeight, this.backgroundColor);
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		g.clipRect(x, y, this.wrapWidth, this.viewHeight);
		int i = 0;
		int offsetY = 0;
		int firstLine;
		if (this.alignMode == 2 && this.scrollPos < 0) {
			offsetY = -this.scrollPos;
			firstLine = 0;
		} else {
			firstLine = this.scrollPos / this.lineHeight;
			offsetY = -this.scrollPos % this.lineHeight;
		}
		// Mode 1 stops at pageHeight, so a page shows only whole lines.
		final int limit = (this.alignMode == 1) ? this.pageHeight : this.viewHeight;
		final int size = Draw.font.getSize();
		Draw.setFont(this.fontSize);
		int outline = 0;
		int textColor = this.textColor;
		int highlightColor = this.highlightColor;
		// The style at the first visible line comes from the last span on an earlier line, and the
		// defaults stay if there is none. The increment then points i at the first span still to
		// apply.
		for (i = this.tagSpans.length - 1; i >= 0; --i) {
			if (this.tagSpans[i][0] < firstLine) {
				outline = this.tagSpans[i][2];
				textColor = this.tagSpans[i][3];
				highlightColor = this.tagSpans[i][4];
				break;
			}
		}
		++i;
		for (int line = firstLine; line < this.lines.length && offsetY < limit; ++line, offsetY += this.lineHeight) {
			int start = 0;
			int drawX = x;
			// Each span on this line splits it. The text before the span is drawn in the current
			// style, x moves on by that text's width, and then the span's style takes over. i
			// keeps the last applied span so that later lines skip earlier spans.
			for (int j = i; j < this.tagSpans.length; ++j) {
				if (this.tagSpans[j][0] == line) {
					final String substring = this.lines[line].substring(start, this.tagSpans[j][1]);
					start = this.tagSpans[j][1];
					i = j;
					Draw.drawText(g, substring, textColor, highlightColor, drawX, y + offsetY, this.wrapWidth, Draw.fontHeight, outline, this.textAlign);
					drawX += Draw.stringWidth(substring);
					outline = this.tagSpans[j][2];
					textColor = this.tagSpans[j][3];
					highlightColor = this.tagSpans[j][4];
				}
			}
			Draw.drawText(g, this.lines[line].substring(start, this.lines[line].length()), textColor, highlightColor, drawX, y + offsetY, this.wrapWidth, Draw.fontHeight, outline, this.textAlign);
		}
		Draw.setFont(size);
		// The clip is restored first so that the scrollbar, which is drawn beside the text area,
		// is not cut off.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (this.wrapped) {
			// 5×5 boxes with three-pixel arrow marks sit at the top and bottom, and the track
			// between them overlaps each box by one pixel.
			final int barX = x + this.contentWidth - 5;
			final int trackY = y + 5 - 1;
			final int trackHeight = this.viewHeight - 8;
			Draw.drawBorder(g, barX, y, 5, 5, 1, this.borderColor);
			Draw.drawBorder(g, barX, y + this.viewHeight - 5, 5, 5, 1, this.borderColor);
			Draw.drawBorder(g, barX, trackY, 5, trackHeight, 1, this.borderColor);
			int thumbHeight;
			// Example: viewHeight 100 and totalHeight 300 give a track of 92 and a thumb of 90 ×
			// 100 / 300 = 30, never less than 1.
			if ((thumbHeight = (trackHeight - 2) * this.viewHeight / this.totalHeight) <= 0) {
				thumbHeight = 1;
			}
			// In the same example, scrollPos 0 puts the thumb at 1 and the maximum of 200 puts it
			// at 60 × 200 / 200 + 1 = 61.
			final int thumbOffset = (trackHeight - 2 - thumbHeight) * this.scrollPos / (this.totalHeight - this.viewHeight) + 1;
			Draw.fillRect(g, barX + 2, y + 1, 1, 1, this.thumbColor);
			Draw.fillRect(g, barX + 1, y + 2, 1, 1, this.thumbColor);
			Draw.fillRect(g, barX + 3, y + 2, 1, 1, this.thumbColor);
			Draw.fillRect(g, barX + 2, y + this.viewHeight - 2, 1, 1, this.thumbColor);
			Draw.fillRect(g, barX + 1, y + this.viewHeight - 3, 1, 1, this.thumbColor);
			Draw.fillRect(g, barX + 3, y + this.viewHeight - 3, 1, 1, this.thumbColor);
			Draw.fillRect(g, barX + 1, trackY + thumbOffset, 3, thumbHeight, this.thumbColor);
		}
	}
	
	public final void paintAt(final Graphics g, final int x, final int y, final int areaWidth, final int areaHeight, final int style) {
		// The size computed by setText is passed, so Draw places the box by its laid-out size.
		this.paint(g, Draw.alignX(this.contentWidth, x, areaWidth, 3), Draw.alignY(this.viewHeight, y, areaHeight, 3));
	}
	
	/**
	 * Returns true when there is no text, when a forward page is asked for at the end in modes 0
	 * and 1, or when mode 2 has run past the end.
	 */
	public final boolean updateScroll() {
		if (this.lines == null || this.lines.length == 0) {
			return true;
		}
		switch (this.alignMode) {
		case 0: {
			// Only the first matching key acts each frame.
			if ((this.holdTicks > 5 && GameCanvas.isKeyHeld(this.masks[0])) || GameCanvas.isKeyJustPressed(this.masks[0])) {
				this.scrollPos -= this.lineHeight;
			} else if ((this.holdTicks > 5 && GameCanvas.isKeyHeld(this.masks[1])) || GameCanvas.isKeyJustPressed(this.masks[1])) {
				this.scrollPos += this.lineHeight;
			} else if ((this.holdTicks > 5 && GameCanvas.isKeyHeld(this.masks[2])) || GameCanvas.isKeyJustPressed(this.masks[2])) {
				this.scrollPos -= this.pageHeight;
			} else if ((this.holdTicks > 5 && GameCanvas.isKeyHeld(this.masks[3])) || GameCanvas.isKeyJustPressed(this.masks[3])) {
				if (this.scrollPos >= this.totalHeight - this.viewHeight) {
					return true;
				}
				this.scrollPos += this.pageHeight;
			}
			if (GameCanvas.isKeyHeld(this.masks[0] | this.masks[1] | this.masks[2] | this.masks[3])) {
				++this.holdTicks;
			} else {
				this.holdTicks = 0;
			}
			// The upper bound is applied first, so text shorter than the view settles at 0:
			// totalHeight 50 and viewHeight 100 give -50 and then 0.
			if (this.scrollPos + this.viewHeight > this.totalHeight) {
				this.scrollPos = this.totalHeight - this.viewHeight;
			}
			if (this.scrollPos < 0) {
				this.scrollPos = 0;
			}
			break;
		}
		case 1: {
			if (GameCanvas.isKeyJustPressed(masks[3] | 0x8000000)) {
				if (this.scrollPos + this.pageHeight < this.totalHeight) {
					this.scrollPos += this.pageHeight;
				} else {
					return true;
				}
				break;
			}
			break;
		}
		case 2: {
			// Holding masks[0] or bit 0x8000000 pauses the scroll, and holding masks[1] moves four
			// steps per frame.
			if (!GameCanvas.isKeyHeld(masks[0] | 0x8000000)) {
				if (GameCanvas.isKeyHeld(masks[1])) {
					this.scrollPos += this.scrollStep << 2;
				} else {
					this.scrollPos += this.scrollStep;
				}
			}
			// Once the last line has left the top, the position resets below the box for another
			// pass.
			if (this.scrollPos >= this.totalHeight) {
				this.scrollPos = -this.viewHeight;
				return true;
			}
			break;
		}
		}
		return false;
	}
}
