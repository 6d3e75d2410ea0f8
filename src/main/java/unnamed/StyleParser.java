package unnamed;

import java.util.Vector;

/**
 * Reads a CSS declaration or value (the style attribute) from left to right; also holds the
 * string helpers the form code uses.
 */
public final class StyleParser
{
	private final String text;
	/**
	 * pos stays within 0..text.length() and only moves forward.
	 */
	private int pos;

	public StyleParser(String text)
	{
		this.text = text;
		this.pos = 0;
	}

	/** Splits text at every occurrence of delimiter; empty parts are kept. */
	public static Vector split(String text, String delimiter)
	{
		Vector parts = new Vector();
		int start = 0;
		int index;
		// delimiter must not be empty, or start never advances. split("a,,b", ",") gives "a", "",
		// "b", and split("", ",") gives one "".
		while ((index = text.indexOf(delimiter, start)) != -1)
		{
			parts.addElement(text.substring(start, index));
			start = index + delimiter.length();
		}
		parts.addElement(text.substring(start));
		return parts;
	}

	/** application/x-www-form-urlencoded form of value (UTF-8, space as '+'). */
	public static String urlEncode(String value)
	{
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try
		{
			bytes = value.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			bytes = value.getBytes();
		}
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xff keeps bytes 0x80 to 0xFF positive, so b >> 4 is 0 to 15. For
			// example, é is UTF-8 C3 A9 and becomes "%C3%A9".
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*')
			{
				sb.append((char) b);
			}
			else if (b == ' ')
			{
				sb.append('+');
			}
			else
			{
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(b >> 4));
				sb.append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}

	/** Text up to (not including) c, or to the end; the position moves past c. Null when nothing is left. */
	public final String readUntil(char c)
	{
		// On "a:b", readUntil(':') gives "a", then "b", then null. On "a:", the second call gives
		// null, not "".
		if (pos >= text.length())
		{
			return null;
		}
		int index = text.indexOf(c, pos);
		String part;
		if (index == -1)
		{
			part = text.substring(pos);
			pos = text.length();
		}
		else
		{
			part = text.substring(pos, index);
			pos = index + 1;
		}
		return part;
	}

	/** The next value token after white space (see readValue). */
	public final String getValue()
	{
		skipWhitespace();
		return readValue();
	}

	public final void skipWhitespace()
	{
		while (pos < text.length() && isSpace(text.charAt(pos)))
		{
			pos++;
		}
	}

	/** The character at the position; throws when the text is used up. */
	public final char peek()
	{
		return text.charAt(pos);
	}

	/** Text up to the next white space, ';' or end, such as "#ff0000" or "1". */
	public final String readValue()
	{
		// Returns "" without moving when the position is on white space or ';'. A caller looping
		// on it must step past that character itself.
		int start = pos;
		while (pos < text.length() && !isSpace(text.charAt(pos)) && text.charAt(pos) != ';')
		{
			pos++;
		}
		return text.substring(start, pos);
	}

	/** A function value such as "rgb(1, 2, 3)", up to and including its ')'; a plain value otherwise. */
	public final String readFunction()
	{
		int open = text.indexOf('(', pos);
		int close = open == -1 ? -1 : text.indexOf(')', open);
		if (close == -1)
		{
			return readValue();
		}
		String part = text.substring(pos, close + 1);
		pos = close + 1;
		return part;
	}

	private static boolean isSpace(char c)
	{
		// Only these four characters count as space; a form feed, for example, ends up inside a
		// value.
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}
}
