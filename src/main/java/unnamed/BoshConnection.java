package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The XMPP connection over HTTP polling (BOSH, XEP-0124/0206), the second transport of
 * ServerConnectionController (connection state 2). One thread posts the <body/> documents to the
 * polling URL one at a time: the stanzas waiting to go out, else an empty poll every two seconds
 * (hold 0: the server answers at once). The stanzas of each reply go to the controller in order.
 */
public final class BoshConnection implements ResponseListener, Runnable {
	private final ServerConnectionController controller;
	private final Vector outgoing = new Vector();
	private final JabberStream reader = new JabberStream();
	private String url;
	private String sid;
	private long rid;
	private boolean restart;
	private boolean terminated;
	private Thread thread;
	// the thread of the session that close() ended, while it sends the session's end
	private Thread ending;
	// how deep the reply's parse is: 1 inside its <body/>, whose children are the stanzas (a message's own <body> is deeper)
	private int depth;

	private BoshConnection(ServerConnectionController controller) {
		this.controller = controller;
	}

	public static BoshConnection create(ServerConnectionController controller) {
		return new BoshConnection(controller);
	}

	/** Opens a session with the server host through the HTTP-polling URL. */
	public final void open(String host, String url) {
		// the ended session's thread shares sid, rid and the reader with the new one: its last request goes first
		if (this.ending != null && this.ending != Thread.currentThread()) {
			try {
				this.ending.join();
			} catch (InterruptedException e) {
				ErrorLogger.log(e, "BoshConnection.open()");
			}
		}
		this.url = url;
		this.sid = null;
		this.rid = new Random().nextInt(1 << 30);
		this.restart = false;
		this.outgoing.removeAllElements();
		this.thread = new Thread(this);
		this.thread.start();
	}

	/** Sends the stanza with the next request. */
	public final void send(XmlElement stanza) {
		synchronized (this.outgoing) {
			this.outgoing.addElement(stanza);
			this.outgoing.notify();
		}
	}

	/** Sends the next poll request when it is due. */
	public final void poll() {
		throw new RuntimeException("unwritten");
	}

	/** Sends a poll request at once (stream restart after sign-in). */
	public final void pollNow() {
		synchronized (this.outgoing) {
			// The flag adds xmpp:restart to the next request and skips the two-second wait in
			// run().
			this.restart = true;
			this.outgoing.notify();
		}
	}

	/** Whether a poll request is outstanding. */
	public final boolean hasPendingPoll() {
		// Non-null from open until the session's thread ends or close() hands it to ending.
		return this.thread != null;
	}

	/** Ends the outstanding poll and the session (disconnect). */
	public final void close() {
		synchronized (this.outgoing) {
			// The running thread now sees itself as no longer current. It sends one last request
			// with type='terminate', then stops.
			this.ending = this.thread;
			this.thread = null;
			this.outgoing.notify();
		}
	}

	public final void run() {
		Thread me = Thread.currentThread();
		try {
			// The first request is the session request, since sid is null. If close() came first,
			// it already goes out as a terminate.
			this.post(me != this.thread);
			if (me == this.thread)
				this.controller.getListener().onStreamRestart();
			while (!this.terminated) {
				synchronized (this.outgoing) {
					// The thread waits at most 2000 ms, and only while nothing is queued. send,
					// pollNow and close notify to wake it early.
					if (me == this.thread && this.outgoing.isEmpty() && !this.restart)
						this.outgoing.wait(2000);
				}
				// The thread is read once, so the terminate flag and the break always agree.
				boolean ending = me != this.thread;
				this.post(ending);
				if (ending)
					break;
			}
		} catch (Throwable t) {
			ErrorLogger.log(t, "BoshConnection.run()");
			this.terminated = true;
		}
		// Only the current session's thread reports. Without a sid the session never started, so
		// it closes; otherwise the controller reconnects.
		if (me == this.thread) {
			this.thread = null;
			if (this.sid == null)
				this.controller.getListener().onConnectionClosed();
			else
				this.controller.requestReconnect();
		}
	}

	/** One request: the session request, or the waiting stanzas (with a restart or the end of the session). */
	private void post(boolean terminate) throws IOException {
		StringBuffer b = new StringBuffer("<body rid='").append(++this.rid);
		if (this.sid == null)
			b.append("' to='").append(this.controller.getDomain()).append("' xml:lang='en' wait='60' hold='0' ver='1.6' xmpp:version='1.0");
		else
			b.append("' sid='").append(this.sid);
		if (this.restart)
			b.append("' to='").append(this.controller.getDomain()).append("' xmpp:restart='true");
		if (terminate)
			b.append("' type='terminate");
		b.append("' xmlns='http://jabber.org/protocol/httpbind' xmlns:xmpp='urn:xmpp:xbosh'>");
		// Stanzas queued after this point go with the next request. The restart flag is consumed
		// together with them.
		synchronized (this.outgoing) {
			this.restart = false;
			for (int i = 0; i < this.outgoing.size(); i++)
				b.append(this.outgoing.elementAt(i).toString());
			this.outgoing.removeAllElements();
		}
		byte[] data = b.append("</body>").toString().getBytes("UTF-8");
		HttpConnection c = (HttpConnection) Connector.open(this.url);
		try {
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("Content-Length", String.valueOf(data.length));
			OutputStream out = c.openOutputStream();
			out.write(data);
			out.close();
			AppState.addTraffic(data.length);
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			InputStream in = c.openInputStream();
			// A fresh stack and depth for each reply keep a broken earlier reply from leaking into
			// this one.
			this.reader.openElements = new Stack();
			this.depth = 0;
			new ErrorLogger(this).parseXml(new InputStreamReader(in, "UTF-8"));
			in.close();
		} finally {
			c.close();
		}
	}

	// the reply's <body/> carries the session id and the end of the session; its children are the stanzas
	public final void handleTagOpen(String tag, Hashtable attrs) {
		// Depth 0 is the reply's own <body/>, and its attributes are read only there.
		if (this.depth++ > 0) {
			this.reader.handleTagOpen(tag, attrs);
		} else {
			if (attrs != null && attrs.get("sid") != null)
				this.sid = (String) attrs.get("sid");
			// Every reply body sets the flag afresh, so the latest reply decides whether the loop
			// ends.
			this.terminated = attrs != null && "terminate".equals(attrs.get("type"));
		}
	}

	public final void handleTagClose(String tag) {
		// This is the close of the reply's <body/> itself, which is not a stanza.
		if (--this.depth == 0)
			return;
		// One open element means a top-level stanza has just ended. It goes to the controller
		// whole instead of being closed inside the reader.
		if (this.reader.openElements.size() == 1)
			this.controller.processStanza((XmlElement) this.reader.openElements.pop());
		else
			this.reader.handleTagClose(tag);
	}

	public final void setItemText(String text) {
		this.reader.setItemText(text);
	}
}
