package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The browser's look: colours, font and images by key (bg.color, fg.color, bg.alt1.color,
 * border.color, scrollbar.color, scrollbar.icon, font), read from a properties file of
 * "key=value" lines. Colours are hex ("#rrggbb", "0xrrggbb") or decimal; the font is
 * "face,style,size" in Font constants. Keys the file lacks keep the defaults.
 */
public final class Theme
{
	private final Hashtable values = new Hashtable();

	/** The default look (white page, black text). */
	public Theme()
	{
		// The defaults are stored as "0x" strings, so getColor reads them the same way as values
		// from the file.
		values.put("bg.color", "0xffffff");
		values.put("fg.color", "0x000000");
		values.put("bg.alt1.color", "0xeeeeee");
		values.put("border.color", "0x000000");
		values.put("scrollbar.color", "0x808080");
	}

	/** The default look overlaid with the file at url ("file://name" is read from the application's resources). */
	public Theme(String url)
	{
		this();
		InputStream in = null;
		try
		{
			in = loadResource(url);
			if (in != null)
			{
				StringBuffer sb = new StringBuffer();
				int c;
				while ((c = in.read()) != -1)
				{
					// Each byte becomes one char, so only single-byte text reads as written.
					sb.append((char) c);
				}
				parse(sb.toString());
			}
		}
		catch (IOException e)
		{
			ErrorLogger.log(e, "Theme(" + url + ")");
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
	}

	private void parse(String text)
	{
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end == -1)
			{
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			int eq = line.indexOf('=');
			// Lines starting with '#', lines without '=' and lines with an empty key are skipped.
			// trim() also removes a '\r' left by "\r\n" line ends.
			if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0)
			{
				continue;
			}
			// A later line overrides an earlier one with the same key, and both override the
			// defaults.
			values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	/** Opens a resource of the application; a "file://" prefix is dropped. Null when there is none. */
	public static InputStream loadResource(String path)
	{
		if (path.startsWith("file://"))
		{
			path = path.substring(7);
		}
		if (!path.startsWith("/"))
		{
			// Without a leading '/', getResourceAsStream would look in this class's package rather
			// than at the root of the resources.
			path = "/" + path;
		}
		return Theme.class.getResourceAsStream(path);
	}

	public final String getString(String key)
	{
		return (String) values.get(key);
	}

	/** The value as a number (hex with "#" or "0x", else decimal); -1 when missing or not a number. */
	public final int getColor(String key)
	{
		String value = getString(key);
		if (value == null)
		{
			return -1;
		}
		try
		{
			if (value.startsWith("#"))
			{
				return Integer.parseInt(value.substring(1), 16);
			}
			if (value.startsWith("0x") || value.startsWith("0X"))
			{
				return Integer.parseInt(value.substring(2), 16);
			}
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			// Eight hex digits with the top bit set go past int range, fail to parse and also give
			// -1.
			return -1;
		}
	}

	/** The font of key ("face,style,size"); the device's default font when missing. */
	public final Font getFont(String key)
	{
		String value = getString(key);
		if (value != null)
		{
			try
			{
				// A missing comma makes indexOf return -1 and substring throw. That case, a value
				// that is not a number and a rejected Font.getFont call all end in the catch below
				// and fall back to the default font.
				int first = value.indexOf(',');
				int second = value.indexOf(',', first + 1);
				return Font.getFont(Integer.parseInt(value.substring(0, first).trim()),
						Integer.parseInt(value.substring(first + 1, second).trim()),
						Integer.parseInt(value.substring(second + 1).trim()));
			}
			catch (RuntimeException e)
			{
				ErrorLogger.log(e, "Theme.getFont(" + key + ")");
			}
		}
		return Font.getDefaultFont();
	}
}
