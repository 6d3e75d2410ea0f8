package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP exchange and its response. send(request) runs an ErrorLogger HTTP request (url,
 * httpMethod, headers, body) on its own thread, then hands this response to the request's
 * responseHandler (onConnected), or the failure to its onError.
 */
public final class Tag implements Runnable {
	private final ErrorLogger request;
	private HttpConnection connection;
	private InputStream input;
	public int statusCode;

	private Tag(ErrorLogger request) {
		this.request = request;
	}

	public static void send(ErrorLogger request) {
		// Each request gets a new thread; send returns at once and the handler is called on that
		// thread.
		new Thread(new Tag(request)).start();
	}

	public final void run() {
		try {
			this.connection = (HttpConnection) Connector.open(this.request.url);
			this.connection.setRequestMethod(this.request.httpMethod.toUpperCase());
			if (this.request.headers != null) {
				Enumeration keys = this.request.headers.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					this.connection.setRequestProperty(key, (String) this.request.headers.get(key));
				}
			}
			// A body is written only for POST. Content-Length is set before the output stream
			// opens, while request properties can still be set.
			if (this.request.body != null && HttpConnection.POST.equals(this.request.httpMethod.toUpperCase())) {
				this.connection.setRequestProperty("Content-Length", String.valueOf(this.request.body.length));
				OutputStream out = this.connection.openOutputStream();
				out.write(this.request.body);
				out.close();
			}
			this.statusCode = this.connection.getResponseCode();
		} catch (Throwable t) {
			// Any failure, including a bad URL, closes the connection before onError. onConnected
			// is reached only after the status code has been read.
			this.close();
			this.request.responseHandler.onError(t);
			return;
		}
		// The handler receives the connection still open and must call close.
		this.request.responseHandler.onConnected(this.request, this);
	}

	/** A response header (the request's kept headers, such as Session-Id, and any other). */
	public final String getHeader(String name) {
		try {
			return this.connection == null ? null : this.connection.getHeaderField(name);
		} catch (IOException e) {
			return null;
		}
	}

	/** The requested URL. */
	public final String getUrl() {
		return this.request.url;
	}

	/** Whether the response has no body. */
	public final boolean isEmpty() {
		// getLength is -1 when the length is unknown, so only status 204 or a declared length of 0
		// counts as empty.
		return this.statusCode == 204 || (this.connection != null && this.connection.getLength() == 0);
	}

	/** Opens the response body. */
	public final void open() throws IOException {
		// The body stream is opened once and reused. After close the connection is null, so
		// opening the body then throws.
		if (this.input == null)
			this.input = this.connection.openInputStream();
	}

	public final InputStream getInputStream() throws IOException {
		this.open();
		return this.input;
	}

	/** Reads and drops the response body. */
	public final void skip() throws IOException {
		InputStream in = this.getInputStream();
		byte[] buf = new byte[256];
		while (in.read(buf) != -1) {
		}
	}

	/** Closes the body and the connection. */
	public final void close() {
		// Each close has its own try, so a failing input close still closes the connection. The
		// fields are nulled so close can run twice.
		try {
			if (this.input != null)
				this.input.close();
		} catch (IOException e) {
		}
		try {
			if (this.connection != null)
				this.connection.close();
		} catch (IOException e) {
		}
		this.input = null;
		this.connection = null;
	}
}
