package unnamed;

import java.util.Hashtable;

/**
 * A loaded browser page (or a download's result): the root container its elements were laid out
 * in, its title, the form being built, and a follow-up load asked for by a meta refresh.
 */
public class DocumentHandler
{
	/** The URL (or request id) the page came from. */
	public final String url;
	/** URL to load after nextUrlTimeout seconds (meta refresh); null for none. */
	public String nextUrl;
	/** Seconds to wait before loading nextUrl. */
	public int nextUrlTimeout;
	/** Set when the load was cancelled; the page is then not shown. */
	public boolean cancelled;
	/** The screen the page was shown on; the refresh runs only while it is still current. */
	public Object returnTo;
	private boolean complete;
	private UiContainer root;
	private String title;
	private ErrorLogger form;

	public DocumentHandler(String url)
	{
		this.url = url;
	}

	/** Marks the page as fully received (a download with no body is complete at once). */
	public final void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	/** The line box of the html/body element: the page's root container. */
	public final void setRoot(UiContainer root)
	{
		this.root = root;
	}

	public final UiContainer getContainer()
	{
		return root;
	}

	public final String getTitle()
	{
		return title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	/** The form whose controls are being parsed; null outside a form. */
	public final void setForm(ErrorLogger form)
	{
		this.form = form;
	}

	public final ErrorLogger getForm()
	{
		return form;
	}

	/**
	 * A meta element: http-equiv="refresh" with content "5; url=http://..." asks for the given
	 * URL after 5 seconds (no url: the page itself).
	 */
	public final void handleMeta(Hashtable attributes)
	{
		String equiv = (String) attributes.get("http-equiv");
		String content = (String) attributes.get("content");
		// http-equiv is matched in any case. With no content there is no refresh.
		if (equiv == null || content == null || !"refresh".equals(equiv.toLowerCase()))
		{
			return;
		}
		int semicolon = content.indexOf(';');
		// "5; url=x" gives "5". Without a semicolon the whole content is taken as the number of
		// seconds.
		String seconds = semicolon == -1 ? content : content.substring(0, semicolon);
		try
		{
			nextUrlTimeout = Integer.parseInt(seconds.trim());
		}
		catch (NumberFormatException e)
		{
			// An unreadable number such as "soon" still sets a refresh, with no delay.
			nextUrlTimeout = 0;
		}
		// The default reloads the page itself. It is replaced only when the text after the
		// semicolon starts with "url=" in any case.
		nextUrl = url;
		if (semicolon != -1)
		{
			String rest = content.substring(semicolon + 1).trim();
			if (rest.toLowerCase().startsWith("url="))
			{
				nextUrl = rest.substring(4).trim();
			}
		}
		// Kept so the refresh runs only while this screen is still current.
		returnTo = AppCanvas.getCurrentScreen();
	}
}
