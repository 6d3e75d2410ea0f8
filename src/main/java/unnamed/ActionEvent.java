package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A form control of a browser page (an input, a button or an option): ErrorLogger's form code
 * collects them, toggles check boxes and radio buttons, and submits their name/value pairs.
 * Types as the form code reads them: 1 text field (edited in an InputBox), 2 radio button,
 * 3 check box, 4 option of a select, 6 submit button, 7 reset button, 8 select (drop-down),
 * 9 hidden field. InlineElement builds them from the input, textarea, select and option tags.
 */
public class ActionEvent extends UiComponent
{
	/** Kind of control (see the class comment). */
	public byte type;
	/** Checked state of a check box, radio button or option. */
	public boolean checked;
	/** TextField constraints for editing the text (InputBox). */
	public int constraints;
	/** Maximum length of the text (InputBox). */
	public int maxSize;
	private String name;
	private String value;
	private String text;
	private String initialText;
	private boolean initiallyChecked;

	/**
	 * A control of the given type; value is what a button, box or option submits (null: the
	 * text), text what it shows or, for a text field, the text it starts with.
	 */
	public ActionEvent(byte type, String name, String value, String text, boolean checked)
	{
		super();
		this.type = type;
		this.name = name;
		this.value = value;
		// The starting state is kept apart from the live one so that reset can restore it.
		this.checked = initiallyChecked = checked;
		// Defaults for editing; the form code may set the public fields afterwards.
		this.maxSize = 256;
		this.constraints = TextField.ANY;
		setInitialText(text);
	}

	/** The text the control starts with and goes back to on a reset (a textarea's or an option's content). */
	public final void setInitialText(String text)
	{
		// Sets both the shown text and the text reset returns to. setText changes only the shown
		// one.
		this.text = initialText = text;
	}

	/** The control's name attribute; null when it has none (it is then not submitted). */
	public final String getName()
	{
		return name;
	}

	/** The value submitted for it: the typed text of a text field, else the value attribute. */
	public final String getValue()
	{
		if (value == null)
		{
			// With no value attribute the text itself is submitted, as for a text field.
			return text;
		}
		return value;
	}

	/** The text shown by the control (typed text or label). */
	public final String getText()
	{
		return text;
	}

	public final void setText(String text)
	{
		this.text = text;
	}

	/** Puts the text and the checked state back to the page's initial ones (a reset button). */
	public final void reset()
	{
		text = initialText;
		checked = initiallyChecked;
		repaint();
	}

	private Font textFont()
	{
		return font != null ? font : Font.getDefaultFont();
	}

	public int getPreferredWidth()
	{
		Font f = textFont();
		switch (type)
		{
			case 1:
				// About twelve wide characters plus 6 pixels of frame and padding: with an 'm' 7
				// pixels wide, 90.
				return f.charWidth('m') * 12 + 6;
			case 2:
			case 3:
				return f.getHeight() + 2;
			case 9:
				// A hidden field takes no room.
				return 0;
			default:
				// A drop-down adds room for its arrow (font height + 6). The others add 10, a
				// 5-pixel margin on each side.
				return f.stringWidth(text == null ? "" : text) + (type == 8 ? f.getHeight() + 6 : 10);
		}
	}

	public int getPreferredHeight()
	{
		return type == 9 ? 0 : textFont().getHeight() + 4;
	}

	public int[] getMinimumSize()
	{
		return new int[] {getPreferredWidth(), getPreferredHeight()};
	}

	/** Takes its own size as the preferred size, unless one was set already. */
	public void layout()
	{
		// A size set before layout is kept.
		if (getPreferredSize() == null)
		{
			setPreferredSize(getPreferredWidth(), getPreferredHeight());
		}
		layoutValid = true;
	}

	/**
	 * A box with the text for fields, buttons and options (the checked option shaded), a square or
	 * a circle for check boxes and radio buttons; selected ones get a double frame.
	 */
	public void paint(Graphics g)
	{
		Font f = textFont();
		// One less than the size, since drawRect covers width + 1 pixels.
		int w = width - 1;
		int h = height - 1;
		g.setFont(f);
		if (type == 2 || type == 3)
		{
			// The box is inset one pixel, so the selection frame drawn at 0..size+2 stays inside.
			int size = Math.min(w, h) - 2;
			g.setColor(0xffffff);
			g.fillRect(1, 1, size, size);
			g.setColor(foregroundColor);
			if (type == 3)
			{
				g.drawRect(1, 1, size, size);
				if (checked)
				{
					g.drawLine(3, 3, size - 1, size - 1);
					g.drawLine(3, size - 1, size - 1, 3);
				}
			}
			else
			{
				g.drawArc(1, 1, size, size, 0, 360);
				if (checked)
				{
					// The dot sits 3 pixels inside the circle.
					g.fillArc(4, 4, size - 5, size - 5, 0, 360);
				}
			}
			if (selected)
			{
				g.drawRect(0, 0, size + 2, size + 2);
			}
			return;
		}
		String shown = text == null ? "" : text;
		// A password shows one '*' per character; the value submitted is unchanged.
		if (type == 1 && (constraints & TextField.PASSWORD) != 0)
		{
			StringBuffer stars = new StringBuffer();
			for (int i = 0; i < shown.length(); i++)
			{
				stars.append('*');
			}
			shown = stars.toString();
		}
		// Fields, drop-downs and unchecked options are white. Buttons and the checked option get
		// the theme's alternate colour.
		g.setColor(type == 1 || type == 8 || (type == 4 && !checked) ? 0xffffff : ErrorLogger.getResources().getColor("bg.alt1.color"));
		g.fillRect(0, 0, w, h);
		g.setColor(foregroundColor);
		g.drawRect(0, 0, w, h);
		if (selected)
		{
			g.drawRect(1, 1, w - 2, h - 2);
		}
		g.drawString(shown, type == 1 ? 3 : 5, 2, Graphics.TOP | Graphics.LEFT);
		if (type == 8)
		{
			// the drop-down's arrow
			int x = w - f.getHeight() / 2 - 3;
			int y = h / 2 - 2;
			// An arrow 8 wide and 5 high, in the right-hand room that getPreferredWidth reserves.
			g.fillTriangle(x - 4, y, x + 4, y, x, y + 5);
		}
	}
}
