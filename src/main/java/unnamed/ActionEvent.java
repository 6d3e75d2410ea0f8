package unnamed;

/**
 * A form control of a browser page (an input, a button or an option): ErrorLogger's form code
 * collects them, toggles check boxes and radio buttons, and submits their name/value pairs.
 * Types as the form code reads them: 2 radio button, 3 check box, 4 option of a select,
 * 6 submit button, 7 image button, 8 select (drop-down), 9 hidden field; others are text fields.
 * No element of the tree builds one yet (the input/select tags have no element class).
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
}
