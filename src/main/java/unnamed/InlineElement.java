package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * An inline element of a browser page: a link (a), an image (img), a form control (input,
 * textarea, select, option) or a text style (b, strong, i, em, u, small, big, font, span). Its
 * text flows into the enclosing block in its style; the text and images of a link carry the
 * link's command (a MenuCommand whose label is the URL) for the page's screen.
 */
public final class InlineElement extends AdSplashElement
{
	/** The textarea or option whose text this element's content is. */
	private ActionEvent control;
	/** The select an option belongs to. */
	private ActionEvent select;
	/**
	 * The form that got this element's textarea, option or select; closeTag uses it to clear the
	 * select's command.
	 */
	private ErrorLogger form;

	public final void openTag(String tag, Browser browser, DocumentHandler page, Hashtable attributes)
	{
		// Tags are compared lower-case from here on, so <A> and <a> match.
		responseText = tag.toLowerCase();
		AdSplashElement parent = browser.getCurrentElement();
		if (parent != null)
		{
			// The parent's style comes first, so this element's attributes and its tag override
			// it.
			copyStyleFrom(parent);
			// The enclosing block is the parent itself when it is a block, else the parent's own
			// block.
			parentBlock = parent instanceof HtmlBlock ? (HtmlBlock) parent : parent.parentBlock;
			linkComponentId = parent.linkComponentId;
		}
		applyAttributes(attributes);
		String name = responseText;
		if ("a".equals(name))
		{
			String href = (String) attributes.get("href");
			if (href != null)
			{
				command = new MenuCommand("link", 4, 1, browser.resolve(href));
				commandListener = browser.screenListener;
				// Children copy linkComponentId from their parent, so everything inside this a
				// carries its id.
				linkComponentId = elementId;
				textColor = 0x0000cc;
			}
		}
		else if ("b".equals(name) || "strong".equals(name))
		{
			// Styles add to the inherited one: b inside i gives bold italic.
			font = FontUtil.createFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
		}
		else if ("i".equals(name) || "em".equals(name))
		{
			font = FontUtil.createFont(font.getFace(), font.getStyle() | Font.STYLE_ITALIC, font.getSize());
		}
		else if ("u".equals(name))
		{
			font = FontUtil.createFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
		}
		else if ("small".equals(name) || "big".equals(name))
		{
			font = FontUtil.createFont(font.getFace(), font.getStyle(), "small".equals(name) ? Font.SIZE_SMALL : Font.SIZE_LARGE);
		}
		else if ("font".equals(name) && attributes.get("color") != null)
		{
			textColor = ErrorLogger.parseColor(new StyleParser((String) attributes.get("color")));
		}
		else if ("img".equals(name))
		{
			addImage(browser, attributes);
		}
		else if ("input".equals(name) || "textarea".equals(name) || "select".equals(name) || "option".equals(name))
		{
			addControl(parent, page.getForm(), attributes);
		}
	}

	private static int size(Hashtable attributes, String key, int otherwise)
	{
		String value = (String) attributes.get(key);
		try
		{
			// A missing or percentage value falls back; "12 " gives 12, while "12px" falls back.
			return value == null || value.indexOf('%') != -1 ? otherwise : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return otherwise;
		}
	}

	/** An image in the flow, in the box its width and height attributes ask (else its own size). */
	private void addImage(Browser browser, Hashtable attributes)
	{
		String src = (String) attributes.get("src");
		String alt = (String) attributes.get("alt");
		if (alt == null)
		{
			alt = "";
		}
		Image image = src == null ? null : browser.loadImage(src);
		// With no image and no size attributes, the box is the alt text's width by one font line.
		int width = size(attributes, "width", image != null ? image.getWidth() : font.stringWidth(alt));
		int height = size(attributes, "height", image != null ? image.getHeight() : font.getHeight());
		ImageItem item = new ImageItem(image, width, height, font, alt);
		applyStyle(item);
		if (parentBlock != null)
		{
			parentBlock.addItem(this, item);
		}
	}

	/** A form control, added to the form being parsed (outside a form there is none). */
	private void addControl(AdSplashElement parent, ErrorLogger form, Hashtable attributes)
	{
		if (form == null)
		{
			return;
		}
		String kind = (String) attributes.get("type");
		kind = kind == null ? "text" : kind.toLowerCase();
		String name = (String) attributes.get("name");
		String value = (String) attributes.get("value");
		// checked and selected both set the initial state, so one flag serves boxes, radios and
		// options.
		boolean checked = attributes.get("checked") != null || attributes.get("selected") != null;
		byte type;
		String text = null;
		if ("select".equals(responseText))
		{
			type = 8;
			// The select's command stays current on the form until its closeTag sets it back to
			// null.
			form.setCurrentCommand(new MenuCommand(name));
		}
		else if ("option".equals(responseText))
		{
			// An option whose parent holds no control is dropped.
			if (!(parent instanceof InlineElement) || ((InlineElement) parent).control == null)
			{
				return;
			}
			type = 4;
			select = ((InlineElement) parent).control;
			name = select.getName();
		}
		else if ("textarea".equals(responseText) || "text".equals(kind) || "password".equals(kind))
		{
			type = 1;
			// A text field's value attribute becomes its initial text, not a submitted value.
			text = value;
			value = null;
		}
		else if ("radio".equals(kind) || "checkbox".equals(kind))
		{
			type = "radio".equals(kind) ? (byte) 2 : (byte) 3;
			if (value == null)
			{
				// Without a value attribute a radio or checkbox submits "on".
				value = "on";
			}
		}
		else if ("submit".equals(kind) || "image".equals(kind) || "reset".equals(kind))
		{
			type = "reset".equals(kind) ? (byte) 7 : (byte) 6;
			// A button without a value takes the app's string 42 as its label.
			text = value != null ? value : AppState.getString((short) 42);
		}
		else if ("hidden".equals(kind))
		{
			type = 9;
		}
		else
		{
			// Any other input type adds nothing.
			return;
		}
		ActionEvent item = new ActionEvent(type, name, value, text, checked);
		if ("password".equals(kind))
		{
			item.constraints = TextField.PASSWORD;
		}
		item.maxSize = size(attributes, "maxlength", item.maxSize);
		applyStyle(item);
		form.addItem(item);
		// These keep their control so addText (textarea, option) and closeTag (select) can reach
		// it.
		if (type == 1 || type == 4 || type == 8)
		{
			control = item;
			this.form = form;
		}
		// Options and hidden fields never go into the flow; a select goes in only at its closeTag.
		if (type != 4 && type != 8 && type != 9 && parentBlock != null)
		{
			parentBlock.addItem(this, item);
		}
	}

	/** The text of a textarea or an option is the control's; other text flows into the block. */
	public final void addText(AdSplashElement element, String text, DocumentHandler page)
	{
		if (control != null && control.type != 8)
		{
			// Collapsed and trimmed, so the indentation of the markup does not reach the control.
			text = HtmlText.normalize(text).trim();
			control.setInitialText(text);
			// The select shows the checked option's text, or the first option's while it has none.
			if (select != null && (control.checked || select.getText() == null))
			{
				select.setInitialText(text);
			}
		}
		else if (control == null && parentBlock != null)
		{
			parentBlock.addText(this, text, page);
		}
	}

	/** The end of a select: it goes into the flow, sized for its options; the controls after it go back to the form's command. */
	public final void closeTag(DocumentHandler page)
	{
		if (control != null && control.type == 8)
		{
			form.setCurrentCommand(null);
			if (parentBlock != null)
			{
				parentBlock.addItem(this, control);
			}
		}
	}
}
