package unnamed;

/**
 * Text helpers for the HTML renderer.
 */
public final class HtmlText
{
	private HtmlText()
	{
	}

	/**
	 * Collapses every run of white space (space, tab, CR, LF) into one space, as HTML text flows.
	 * A string of white space only gives "".
	 */
	public static String normalize(String text)
	{
		StringBuffer sb = new StringBuffer(text.length());
		boolean space = false;
		boolean content = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
			{
				if (!space)
				{
					sb.append(' ');
					space = true;
				}
			}
			else
			{
				sb.append(c);
				space = false;
				content = true;
			}
		}
		// Leading and trailing runs stay as one space (" a  b " gives " a b "), but white space
		// alone gives "".
		return content ? sb.toString() : "";
	}
}
