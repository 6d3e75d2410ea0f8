package unnamed;

import java.util.Hashtable;

/**
 * Receives the outcome of a browser page load run by PageLoadThread (Browser.pageSink).
 */
public interface InputHandler
{
	/** The page at url (fetched with method and request headers) is ready. */
	void onResult(String url, String method, Hashtable headers, DocumentHandler page);

	/** The load failed, was cancelled (InterruptedIOException) or gave no page. */
	void onResult(String url, String method, Hashtable headers, Throwable error);

	/** A dialog with a title and a message; its OK reloads the page shown (BrowserScreen.onItemSelected 17). */
	void showDialog(String title, String message);
}
