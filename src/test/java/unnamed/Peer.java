/*
 * Acts as a second XMPP client. It opens a socket to RunningProgram.xmppPort and starts itself as
 * a daemon reader before writing anything, so no reply is missed. It then opens the stream,
 * authenticates with SASL PLAIN, restarts the stream, binds a resource, starts a session and sends
 * presence, waiting for each reply. Every byte read is appended to one synchronized buffer that is
 * never cleared, so count and waitFor match across the whole connection.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

/** A second account for the tests: a plain socket to the stand-in that signs in, writes stanzas and keeps everything the server sends. */
class Peer extends Thread {
    private final Socket socket;
    private final OutputStream out;
    private final StringBuffer received = new StringBuffer();

    Peer(String user, String password) throws Exception {
        socket = new Socket("127.0.0.1", RunningProgram.xmppPort);
        out = socket.getOutputStream();
        // Daemon, so a reader still blocked in read does not keep the JVM alive.
        setDaemon(true);
        start();
        String header = "<?xml version='1.0'?><stream:stream to='chatapp.example' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(header);
        waitFor("</stream:features>", 1);
        // PLAIN's form is an empty authorization id, NUL, user, NUL, password, Base64-encoded; for
        // bob that is "\0bob\0bob123".
        String plain = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes("UTF-8"));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
        waitFor("<success", 1);
        send(header);
        // Two, because the first stream's features are still in the buffer.
        waitFor("</stream:features>", 2);
        send("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>raw</resource></bind></iq>");
        waitFor("</jid>", 1);
        send("<iq type='set' id='s1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        waitFor("id=\"s1\"", 1);
        send("<presence/>");
    }

    public void run() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            // Stops at end of stream; the exception from a closed socket is swallowed, which ends
            // the thread quietly.
            for (int n; (n = in.read(buffer)) > 0;) {
                synchronized (received) {
                    received.append(new String(buffer, 0, n, "UTF-8"));
                }
            }
        } catch (Exception e) {
        }
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    String text() {
        synchronized (received) {
            return received.toString();
        }
    }

    int count(String part) {
        String all = text();
        int n = 0;
        // The search resumes one past each hit, so overlapping occurrences are counted too.
        for (int at = all.indexOf(part); at != -1; at = all.indexOf(part, at + 1)) {
            n++;
        }
        return n;
    }

    void waitFor(String part, int times) throws Exception {
        RunningProgram.waitFor(() -> count(part) >= times);
    }

    void close() throws Exception {
        // Closing the socket makes the reader's blocked read fail and its thread end.
        send("</stream:stream>");
        socket.close();
    }
}
