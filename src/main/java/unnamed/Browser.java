package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The in-app browser's engine: fetches a page over HTTP (GET, or POST with a body; Tag runs the
 * request), parses it with ErrorLogger's XML parser and builds it from HtmlBlock, ListElement and
 * InlineElement elements into a DocumentHandler; loadPage does the same on a PageLoadThread and
 * reports to pageSink. An answer that is not a page goes to ErrorLogger's downloader.
 */
public final class Browser implements ResponseListener
{
	/** Receives the results of loadPage. */
	public InputHandler pageSink;
	/** The screen's listener for commands of the page's components (links, buttons). */
	public ComponentCommandListener screenListener;
	/** Names registered with the browser by its screen (the screen adds "testingcookies"). */
	public Vector registeredNames = new Vector();
	/** URL of the page being built or shown; relative links and form actions resolve against it. */
	public String baseUrl;
	/**
	 * The lock is private, and getLock exposes it to a follow-up load waiting on it.
	 */
	private final Object lock = new Object();
	private DocumentHandler building;
	private DocumentHandler pending;
	private Vector openElements;

	/** The flag's meaning is not known; the only caller passes false. */
	public Browser(boolean unused)
	{
	}

	/** The lock a follow-up (meta refresh) load waits on; cancelPending wakes it. */
	static Object getLock(Browser browser)
	{
		return browser.lock;
	}

	/** Loads a page on a PageLoadThread; the result goes to pageSink. */
	public final void loadPage(String url, String method, Hashtable headers, byte[] body)
	{
		new PageLoadThread(this, url, method, headers, body).start();
	}

	/** Cancels the load in progress (its page is then dropped) and a waiting follow-up load. */
	public final void cancelPending()
	{
		// Only the load in progress is marked. Its fetchPage stops building and returns the page
		// flagged cancelled.
		if (pending != null)
		{
			pending.cancelled = true;
		}
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}

	/** Width the page is laid out to: the browser screen's width. */
	public final int getViewWidth()
	{
		return ErrorLogger.getInstance().getScreenWidth();
	}

	/** The innermost open element while a page is being built; null outside a page. */
	public final AdSplashElement getCurrentElement()
	{
		if (openElements == null || openElements.size() == 0)
		{
			return null;
		}
		return (AdSplashElement) openElements.lastElement();
	}

	/** Makes url absolute against baseUrl. */
	final String resolve(String url)
	{
		// A url containing "://", or any url while baseUrl is null, comes back unchanged.
		if (baseUrl == null || url.indexOf("://") != -1)
		{
			return url;
		}
		int schemeEnd = baseUrl.indexOf("://");
		if (url.startsWith("/"))
		{
			int hostEnd = baseUrl.indexOf('/', schemeEnd + 3);
			return (hostEnd == -1 ? baseUrl : baseUrl.substring(0, hostEnd)) + url;
		}
		int lastSlash = baseUrl.lastIndexOf('/');
		if (lastSlash < schemeEnd + 3)
		{
			return baseUrl + "/" + url;
		}
		return baseUrl.substring(0, lastSlash + 1) + url;
	}

	/**
	 * Fetches url and builds its page. An answer that is not a page is saved as a file by
	 * ErrorLogger's downloader (its DocumentHandler has no container); an error status gives
	 * null. The page has cancelled set when cancelPending ran meanwhile.
	 */
	public final DocumentHandler fetchPage(String url, String method, Hashtable headers, byte[] body) throws IOException
	{
		url = resolve(url);
		DocumentHandler page = new DocumentHandler(url);
		// This lets cancelPending reach the page. The finally block clears it only if no newer
		// fetch has replaced it.
		pending = page;
		ErrorLogger request = new ErrorLogger(false, false, false, false, false, false);
		request.url = url;
		// Any method other than POST, in any case and including null, is sent as GET.
		request.httpMethod = method == null || !method.toUpperCase().equals("POST") ? HttpConnection.GET : HttpConnection.POST;
		request.body = body;
		if (headers != null)
		{
			Enumeration keys = headers.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				request.putHeader(key, (String) headers.get(key));
			}
		}
		Exchange exchange = new Exchange();
		request.responseHandler = exchange;
		Tag.send(request);
		// This blocks until Tag's thread reports either a response or an error.
		Tag response = exchange.await();
		try
		{
			// A status of 400 or more gives null; the response is still closed in the finally
			// block.
			if (response.statusCode >= 400)
			{
				return null;
			}
			String type = response.getHeader("Content-Type");
			// A missing Content-Type counts as a page. A type containing html or xml, or starting
			// with text/, is parsed.
			if (type != null && type.toLowerCase().indexOf("html") == -1 && type.toLowerCase().indexOf("xml") == -1 && !type.toLowerCase().startsWith("text/"))
			{
				// other content is saved as a file
				return new ErrorLogger(false).createNode(response);
			}
			InputStream in = response.getInputStream();
			// Cancelled before parsing: the empty page returns without changing baseUrl.
			if (page.cancelled)
			{
				return page;
			}
			// baseUrl switches before parsing so the page's links resolve against it. It is
			// restored when the load is cancelled.
			String oldBase = baseUrl;
			baseUrl = url;
			building = page;
			openElements = new Vector();
			try
			{
				new ErrorLogger(this).parseXmlStream(new InputStreamReader(in, "UTF-8"), true);
				// Elements the page left open are closed innermost first, so each one's closeTag
				// runs.
				while (openElements.size() > 0)
				{
					handleTagClose(((AdSplashElement) openElements.lastElement()).getTagName());
				}
			}
			finally
			{
				// A null list means no page is being built, and getCurrentElement then returns
				// null.
				openElements = null;
				building = null;
				if (page.cancelled)
				{
					baseUrl = oldBase;
				}
			}
			page.setComplete(true);
			return page;
		}
		finally
		{
			if (pending == page)
			{
				pending = null;
			}
			response.close();
		}
	}

	/** An image of the page (img); null when it doesn't come. */
	final Image loadImage(String src)
	{
		HttpConnection connection = null;
		InputStream in = null;
		try
		{
			connection = (HttpConnection) Connector.open(resolve(src));
			in = connection.openInputStream();
			return Image.createImage(in);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e, "Browser.loadImage()");
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException ignore)
			{
			}
		}
	}

	/** Waits for the response of one request that Tag runs on its own thread. */
	private static final class Exchange implements HttpResponseListener
	{
		private Tag response;
		private Throwable error;

		public synchronized void onConnected(ErrorLogger request, Tag response)
		{
			this.response = response;
			notifyAll();
		}

		public synchronized void onError(Throwable error)
		{
			this.error = error;
			notifyAll();
		}

		synchronized Tag await() throws IOException
		{
			// The loop guards against spurious wakeups. Whichever of response or error arrives
			// first ends the wait.
			while (response == null && error == null)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt becomes InterruptedIOException, which handlePageLoadFailed
					// treats as a cancel and shows no dialog.
					throw new java.io.InterruptedIOException();
				}
			}
			if (error instanceof IOException)
			{
				throw (IOException) error;
			}
			if (error != null)
			{
				throw new IOException(error.toString());
			}
			return response;
		}
	}

	/** Tags with an element class; other tags add nothing and their text flows into the enclosing element. */
	private static final String BLOCK_TAGS = "|html|body|p|div|form|table|tr|td|h1|h2|h3|h4|h5|h6|hr|meta|title|script|style|";
	private static final String LIST_TAGS = "|ul|ol|dl|li|dt|dd|";
	private static final String INLINE_TAGS = "|a|img|input|textarea|select|option|b|strong|i|em|u|small|big|font|span|";
	/** Tags that have no content and are never closed in HTML. */
	private static final String EMPTY_TAGS = "|hr|meta|br|img|input|link|";

	/** An element opens: lists get a ListElement, the other known tags an HtmlBlock; br breaks the line. */
	public final void handleTagOpen(String name, Hashtable attributes)
	{
		if (building == null || building.cancelled)
		{
			return;
		}
		// The bars around the name make indexOf match whole names only: "|b|" is not found inside
		// "|body|".
		String tag = "|" + name.toLowerCase() + "|";
		if ("|br|".equals(tag))
		{
			AdSplashElement current = getCurrentElement();
			// A br inside an inline element breaks the line of its enclosing block.
			HtmlBlock block = current == null || current instanceof HtmlBlock ? (HtmlBlock) current : current.parentBlock;
			if (block != null)
			{
				block.newLine(block.font.getHeight(), true);
			}
			return;
		}
		AdSplashElement element;
		// Tags in none of the three lists add no element. That includes link, although it is
		// listed as empty.
		if (LIST_TAGS.indexOf(tag) != -1)
		{
			element = new ListElement();
		}
		else if (BLOCK_TAGS.indexOf(tag) != -1)
		{
			element = new HtmlBlock();
		}
		else if (INLINE_TAGS.indexOf(tag) != -1)
		{
			element = new InlineElement();
		}
		else
		{
			return;
		}
		element.openTag(name, this, building, attributes == null ? new Hashtable() : attributes);
		openElements.addElement(element);
		// Empty tags close at once. Otherwise they would stay open and swallow the content that
		// follows.
		if (EMPTY_TAGS.indexOf(tag) != -1)
		{
			handleTagClose(name);
		}
	}

	/** An element closes; open elements inside it that were never closed close with it. */
	public final void handleTagClose(String name)
	{
		if (building == null || openElements.size() == 0)
		{
			return;
		}
		String tag = name.toLowerCase();
		int index = openElements.size() - 1;
		// The search runs from the innermost element outward. A close tag with no open match is
		// ignored.
		while (index >= 0 && !tag.equals(((AdSplashElement) openElements.elementAt(index)).getTagName()))
		{
			index--;
		}
		if (index < 0)
		{
			return;
		}
		// Elements opened after the match but never closed are closed along with it.
		while (openElements.size() > index)
		{
			AdSplashElement element = (AdSplashElement) openElements.lastElement();
			openElements.removeElementAt(openElements.size() - 1);
			element.closeTag(building);
		}
	}

	/** Text goes to the innermost element (or, for an inline one, its block); script and style text is dropped. */
	public final void setItemText(String text)
	{
		AdSplashElement element = getCurrentElement();
		if (building == null || element == null)
		{
			return;
		}
		String tag = element.getTagName();
		if ("script".equals(tag) || "style".equals(tag))
		{
			return;
		}
		// An inline element takes its text itself; its addText sees the element both as owner and
		// as source.
		if (element instanceof InlineElement)
		{
			element.addText(element, text, building);
			return;
		}
		HtmlBlock block = element instanceof HtmlBlock ? (HtmlBlock) element : element.parentBlock;
		if (block != null)
		{
			block.addText(element, text, building);
		}
	}

	/** A link or button of the page was chosen: a form submits, a link loads its URL. */
	public final void dispatchCommand(Command command, UiComponent source)
	{
		if (!(command instanceof MenuCommand))
		{
			return;
		}
		MenuCommand menuCommand = (MenuCommand) command;
		// A command with a target is a form button, and it submits only when its source is an
		// ActionEvent.
		if (menuCommand.getTarget() != null)
		{
			if (source instanceof ActionEvent)
			{
				menuCommand.getTarget().submitForm((ActionEvent) source);
			}
			return;
		}
		if (menuCommand.getLabel() != null)
		{
			// The label holds the link's URL.
			loadPage(menuCommand.getLabel(), "GET", null, null);
		}
	}

	/** Shows a page loaded by loadPage in place of the current one. */
	public final void handlePageLoaded(String url, String method, Hashtable headers, DocumentHandler page)
	{
		UiContainer container = page.getContainer();
		// A page without a container is a downloaded file, so there is nothing to show.
		if (container == null)
		{
			return;
		}
		ErrorLogger screen = ErrorLogger.getInstance();
		screen.hideAll();
		ScrollPanel panel = new ScrollPanel(container, 257, true);
		if (screenListener instanceof ComponentKeyListener)
		{
			panel.setListener((ComponentKeyListener) screenListener);
		}
		panel.setCommandListener(screenListener);
		panel.dragScroll = true;
		screen.pushComponent(panel);
		ErrorLogger.requestRepaint(true);
		ErrorLogger.repaintCanvas();
	}

	/** A load failed: the screen's dialog names the address and the reason (its OK loads the page shown again), except for a cancel. */
	public final void handlePageLoadFailed(String url, String method, Hashtable headers, Throwable error)
	{
		if (error instanceof java.io.InterruptedIOException)
		{
			return;
		}
		// When the error gives no message, the address itself is used.
		String text = error == null || error.getMessage() == null ? url : error.getMessage();
		pageSink.showDialog(url, text);
	}
}
