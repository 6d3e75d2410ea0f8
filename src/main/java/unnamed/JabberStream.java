/*
 * Runs one XML stream over a plain socket. The constructor opens the socket, sends the stream
 * header and starts a reader thread that hands the input to a parser session. The tag callbacks
 * build stanza elements on a stack and give each finished top-level element to the Resource
 * dispatcher, whose worker passes it to the controller. The end of input or a read error asks the
 * controller to reconnect unless closed is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class JabberStream implements ElementFactory, ResponseListener, Runnable {
    public StreamConnection socket;
    public OutputStream output;
    public InputStream input;
    public ErrorLogger session;
    public OutputStreamWriter writer;
    public Stack openElements;
    public Resource dispatcher;
    public boolean closed;

    public JabberStream() {
    }

    public JabberStream(String host, int port, ServerConnectionController controller) throws IOException {
        this.open(host, port);
        this.dispatcher = new Resource(controller);
        this.output = this.socket.openOutputStream();
        this.input = this.socket.openInputStream();
        if (AppCanvas.isUtf8Enabled()) {
            this.writer = new OutputStreamWriter(this.output, "UTF-8");
        }

        this.sendHeader();
        // Everything run and the tag callbacks use is set up before the reader thread is started.
        this.openElements = new Stack();
        this.session = new ErrorLogger(this);
        Thread reader = new Thread(this);
        reader.start();
    }

    private void open(String host, int port) throws IOException {
        StringBuffer b = new StringBuffer("socket://");
        b.append(host);
        b.append(":");
        b.append(port);

        socket = (StreamConnection) Connector.open(b.toString());
    }

    public final void send(XmlElement packet) throws IOException {
        this.send(packet.toString());
    }

    public final void send(String packet) throws IOException {
        if (this.output != null || this.writer != null) {
            // With UTF-8 on, the byte count comes from the UTF-8 encoding while the writer does
            // the writing; otherwise the default-encoded bytes are written directly. The count
            // feeds the traffic total, and when neither stream exists nothing is sent or counted.
            byte[] bytes = this.writer != null ? packet.getBytes("UTF-8") : packet.getBytes();
            if (this.writer != null) {
                this.writer.write(packet);
                this.writer.flush();
            } else {
                this.output.write(bytes);
                this.output.flush();
            }

            AppState.resetIdle();
            AppState.addTraffic(bytes.length);
        }
    }

    public final void run() {
        try {
            InputStreamReader reader = new InputStreamReader(this.input, "UTF-8");
            this.session.parseXml(reader);
            reader.close();
            if (this.input != null) {
                this.input.close();
            }
            if (!this.closed) {
                // the server ended the stream: reconnect as after a read error
                this.dispatcher.requestReconnect();
            }
        } catch (Throwable error) {
            ErrorLogger.log(error, "JabberStream.run()");
            if (!this.closed) {
                this.dispatcher.requestReconnect();
            }
        }
    }

    public final void handleTagOpen(String tag, Hashtable attrs) {
        XmlElement handler = null;
        // Only iq, presence and message get their own element classes; any other tag becomes a
        // plain XmlElement.
        if (!tag.equals("iq")) {
            if (!tag.equals("presence")) {
                if (!tag.equals("message")) {
                    if (tag.equals("stream:stream")) {
                        // The stream header is dispatched at once and never closed
                        XmlElement stream = new XmlElement(tag, attrs);
                        this.dispatcher.enqueue(stream);
                    } else {
                        handler = new XmlElement(tag, attrs);
                    }
                } else {
                    handler = new MessageStanza(attrs);
                }
            } else {
                handler = new ScreenEvent(attrs);
            }
        } else {
            handler = new IqStanza(attrs);
        }

        if (handler != null) {
            this.openElements.push(handler);
        }
    }

    /**
     * The closing tag name is not checked; pairing relies on opens and closes arriving in order.
     * Example: <message><body>hi</body></message> pushes message and body. The first close adds
     * body to message, and the second leaves the stack empty, so message is enqueued.
     */
    public final void handleTagClose(String tag) {
        if (!this.openElements.empty()) {
            XmlElement element = (XmlElement) this.openElements.pop();
            if (this.openElements.empty()) {
                this.dispatcher.enqueue(element);
            } else {
                XmlElement parent = (XmlElement) this.openElements.peek();
                parent.addChild(element);
            }
        }
    }

    /**
     * Text goes to the innermost open element; with no element open it is dropped.
     */
    public final void setItemText(String text) {
        if (!this.openElements.empty()) {
            XmlElement element = (XmlElement) this.openElements.peek();
            element.setText(text);
        }
    }

    /** Restarts the stream on the same socket (after sign-in): drops half-read elements, sends a new header. */
    public final void restart() throws IOException {
        this.openElements.removeAllElements();
        this.sendHeader();
    }

    public void sendHeader() throws IOException {
        this.send(AppCanvas.getStreamHeader());
    }

    /**
     * Skips the tag's content and returns a DocumentHandler for the tag's URL; a read error while
     * skipping is logged and the handler is still returned.
     */
    public DocumentHandler createNode(Tag tag) {
        DocumentHandler response = new DocumentHandler(tag.getUrl());

        try {
            tag.skip();
        } catch (IOException ioException) {
            ErrorLogger.log(ioException, "UnsupportedHandler.handleResponse");
        }

        return response;
    }
}
