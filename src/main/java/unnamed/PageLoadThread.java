/*
 * Runs one page request on its own thread and reports the outcome to the owner's result sink. A
 * loaded page is passed on unless it was cancelled; a cancelled page, a null page or any thrown
 * error is reported as an exception instead, while OutOfMemoryError is rethrown. When the page
 * names a follow-up URL, the thread waits on the owner's lock for the page's timeout and then
 * loads that URL with GET.
 */
package unnamed;

import java.io.InterruptedIOException;
import java.util.Hashtable;

final class PageLoadThread extends Thread {

	private final Browser owner;
	private final String pageUrl;
	private final String httpMethod;
	private final Hashtable headers;
	private final byte[] body;

	public final void run() {

		try {
			DocumentHandler loaded = owner.fetchPage(pageUrl, httpMethod, headers, body);
			if (loaded != null) {
				if (!loaded.cancelled) {
					owner.pageSink.onResult(pageUrl, httpMethod, headers, loaded);
					if (loaded.nextUrl != null) {
						// The timeout is in seconds; e.g. 3 gives a 3000 ms wait, and zero or less
						// skips waiting.
						long delayMillis = 1000 * loaded.nextUrlTimeout;
						if (delayMillis > 0L) {
							long startMillis = System.currentTimeMillis();
							synchronized (Browser.getLock(owner)) {
								try {
									Browser.getLock(owner).wait(delayMillis);
								} catch (InterruptedException ignored) {
								}
							}

							// Waking before the full delay means the lock was notified or the
							// thread interrupted, and the follow-up load is dropped.
							if (System.currentTimeMillis() - startMillis < delayMillis) {
								return;
							}
						}

						BaseScreen current = AppCanvas.getCurrentScreen();
						// Follows the next URL only if the user is still on the screen the page
						// returns to.
						if (current == loaded.returnTo) {
							owner.loadPage(loaded.nextUrl, "GET", null, null);
						}
					}
					return;
				}

				// A cancelled page is reported as an interrupted I/O error rather than as a
				// result.
				owner.pageSink.onResult(pageUrl, httpMethod, headers, new InterruptedIOException("User cancel"));
			} else {
				owner.pageSink.onResult(pageUrl, httpMethod, headers, new NullPointerException("No page loaded."));
			}

			return;
		} catch (OutOfMemoryError outOfMemory) {
			// Out-of-memory is rethrown so the catch-all below does not report it as a page error.
			throw outOfMemory;
		} catch (Throwable error) {
			owner.pageSink.onResult(pageUrl, httpMethod, headers, error);
			return;
		}
	}

	PageLoadThread(Browser owner, String pageUrl, String httpMethod, Hashtable headers, byte[] body) {
		this.owner = owner;
		this.pageUrl = pageUrl;
		this.httpMethod = httpMethod;
		this.headers = headers;
		this.body = body;
	}
}
