package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text in a browser page. Its box spans the wrap width (lineWidth); the first line
 * starts at startX (where the previous item on the line ended) and the others at 0, so the text
 * flows on from what came before it. textOffsetY moves the text down inside the box when the
 * line grows taller than the font.
 */
public class TextElement extends UiComponent
{
	/** The wrapped lines (String); filled by layout() or wrap(). */
	public Vector lines = new Vector();
	/** Space added above the text inside the box. */
	public int textOffsetY;
	/** How many lines fit in the space the last wrap() was given below lastY. */
	public int fittedLines;
	/** Wrap width. */
	public int lineWidth;
	/** X where the first line starts. */
	public int startX;
	private String text;
	private boolean continued;

	public TextElement(String text, int lineWidth, int startX)
	{
		super();
		this.text = text;
		this.lineWidth = lineWidth;
		this.startX = startX;
	}

	public TextElement(int lineWidth, int startX)
	{
		this("", lineWidth, startX);
	}

	public final void setText(String text)
	{
		this.text = text;
	}

	/** Marks the element as the rest of a text whose first lines are in the element before it. */
	public final void setContinued(boolean continued)
	{
		this.continued = continued;
	}

	/** Link target of the text; null when the text is not part of a link. */
	public final String getHref()
	{
		return command instanceof MenuCommand && ((MenuCommand) command).getTarget() == null ? ((MenuCommand) command).getLabel() : null;
	}

	/** Breaks the text into lines of lineWidth, the first one starting at startX. */
	private void breakLines()
	{
		lines.removeAllElements();
		Font f = font != null ? font : Font.getDefaultFont();
		String rest = text == null ? "" : text;
		// The first line only has the room right of startX; with lineWidth 100 and startX 70 it
		// gets 30 pixels, and every later line gets the full 100.
		int available = lineWidth - startX;
		while (rest.length() > 0)
		{
			int cut = fit(f, rest, available);
			if (cut == 0)
			{
				// No character fits after startX: an empty first line is added so the text starts
				// at x 0 on the next one.
				if (available < lineWidth)
				{
					// nothing fits after startX: the text starts on the next line
					lines.addElement("");
					available = lineWidth;
					continue;
				}
				// Not even one character fits a full line: it is taken anyway, so every pass
				// shortens rest and the loop always ends.
				cut = 1;
			}
			lines.addElement(rest.substring(0, cut));
			rest = rest.substring(cut);
			// Only the one space at the break is dropped, so the next line does not start with it;
			// further spaces stay.
			if (rest.startsWith(" "))
			{
				rest = rest.substring(1);
			}
			available = lineWidth;
		}
		if (lines.size() == 0)
		{
			lines.addElement("");
		}
	}

	/** Number of chars of s that fit in width, cut after a space where there is one. */
	private static int fit(Font f, String s, int width)
	{
		if (f.stringWidth(s) <= width)
		{
			return s.length();
		}
		int n = 0;
		// n counts the leading characters that fit; it can be 0.
		while (n < s.length() && f.substringWidth(s, 0, n + 1) <= width)
		{
			n++;
		}
		// The character at n is the first that does not fit, so a space there still cuts the line
		// before it. For "ab cd" with room for "ab c", n is 4, the space is at 2 and the line is
		// "ab".
		int space = s.lastIndexOf(' ', n);
		// A space at index 0 is not used as a cut, because a cut of 0 would take nothing.
		if (space > 0 && n < s.length())
		{
			return space;
		}
		return n;
	}

	/**
	 * Wraps the text again for a table cell: width is the cell width, x where the first line
	 * starts, y the current line's top and lastY the bottom of what the cell already holds;
	 * fittedLines gets the number of lines that fit beside the items before it (from y down to lastY).
	 */
	public final void wrap(int width, int x, int y, int lastY)
	{
		lineWidth = width;
		startX = x;
		breakLines();
		int lineHeight = (font != null ? font : Font.getDefaultFont()).getHeight();
		int room = lastY - y;
		// At least one line is counted, even with no room. With room 35 and font height 12 this
		// gives 2; the result is capped at lines.size().
		fittedLines = room <= 0 ? 1 : Math.max(1, room / lineHeight);
		if (fittedLines > lines.size())
		{
			fittedLines = lines.size();
		}
	}

	/** Lines are broken on first layout; the preferred size is the box, unless one was set. */
	public void layout()
	{
		// Lines are broken only while lines is empty, so a later setText shows only after wrap()
		// or once lines is emptied. A continued element keeps the lines it was given.
		if (!continued && lines.size() == 0)
		{
			breakLines();
		}
		if (getPreferredSize() == null)
		{
			int[] size = computeSize();
			setPreferredSize(size[0], size[1]);
		}
		layoutValid = true;
	}

	/** {width, height} the text needs: the wrap width and one font height per line. */
	public final int[] computeSize()
	{
		Font f = font != null ? font : Font.getDefaultFont();
		if (lines.size() == 0)
		{
			breakLines();
		}
		// A single line is measured from x 0, so startX is part of its width; with several lines
		// the box takes the full wrap width.
		int w = lines.size() > 1 ? lineWidth : startX + f.stringWidth((String) lines.elementAt(0));
		return new int[] {w, lines.size() * f.getHeight()};
	}

	public int[] getMinimumSize()
	{
		return computeSize();
	}

	public int getPreferredWidth()
	{
		int[] size = getPreferredSize();
		return size != null ? size[0] : computeSize()[0];
	}

	public int getPreferredHeight()
	{
		int[] size = getPreferredSize();
		return size != null ? size[1] : computeSize()[1];
	}

	/** Width of the last line (from its own start: startX for a single line is not counted). */
	public final int getLastLineWidth()
	{
		Font f = font != null ? font : Font.getDefaultFont();
		if (lines.size() == 0)
		{
			return 0;
		}
		return f.stringWidth((String) lines.elementAt(lines.size() - 1));
	}

	public final int getLastLineHeight()
	{
		return (font != null ? font : Font.getDefaultFont()).getHeight();
	}

	public void paint(Graphics g)
	{
		Font f = font != null ? font : Font.getDefaultFont();
		// 0xFF000000 means no background: nothing is filled and the box keeps what was painted
		// under it.
		if (backgroundColor != 0xFF000000)
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		g.setColor(foregroundColor);
		g.setFont(f);
		int y = textOffsetY;
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int x = i == 0 ? startX : 0;
			int align = getHorizontalAlign();
			if ((flags & 4) == 0 && align == 1)
			{
				// Centred and right-aligned lines ignore startX, the first line's included.
				x = (width - f.stringWidth(line)) / 2;
			}
			else if ((flags & 4) == 0 && align == 2)
			{
				x = width - f.stringWidth(line);
			}
			if (selected)
			{
				// the selected link shows inverted
				g.setColor(foregroundColor);
				g.fillRect(x, y, f.stringWidth(line), f.getHeight());
				// Inverted: the text is drawn in the background colour, or the theme's bg.color
				// when there is none, over a block of the foreground colour.
				g.setColor(backgroundColor != 0xFF000000 ? backgroundColor : ErrorLogger.getResources().getColor("bg.color"));
			}
			g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(foregroundColor);
			if (getHref() != null)
			{
				// A link is underlined one pixel below the baseline, across the width of the line.
				g.drawLine(x, y + f.getBaselinePosition() + 1, x + f.stringWidth(line), y + f.getBaselinePosition() + 1);
			}
			y += f.getHeight();
		}
	}
}
