/*
 * Checks that the stream reader turns raw XML into typed stanzas. read() feeds the text through
 * ErrorLogger.parseXml into a fresh JabberStream, then takes the first child of the root left open
 * on that stream's element stack. The single test then reads the stanza's type, attributes, body,
 * chat state and delay stamp back from that child.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Stack;

import org.junit.Test;

public class StanzaTest {

    /** Feeds text to the stream reader as the socket would and returns the stanza under the open root. */
    private static XmlElement read(String xml) throws Exception {
        JabberStream stream = new JabberStream();
        // The reader pushes onto this stack, so the stack must exist before parsing. The test XML
        // never closes <root>, so the root is still on top afterwards, which is what peek() relies
        // on.
        stream.openElements = new Stack();
        new ErrorLogger(stream).parseXml(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
        XmlElement root = (XmlElement) stream.openElements.peek();
        return (XmlElement) root.getChildren().elementAt(0);
    }

    @Test
    public void readsAChatMessageWithStateAndDelay() throws Exception {
        XmlElement stanza = read("<root><message type=\"chat\" from=\"bob@chatapp.example/phone\" id=\"m7\">"
                + "<body>hello &amp; bye</body><composing/>"
                + "<x xmlns=\"jabber:x:delay\" stamp=\"20261212T10:00:00\"/></message>");
        assertTrue(stanza instanceof MessageStanza);
        MessageStanza message = (MessageStanza) stanza;
        // The stanza comes back as a MessageStanza, and type="chat" is expected to read as type 2.
        assertEquals(2, message.getMessageType());
        assertEquals("bob@chatapp.example/phone", message.getAttribute("from"));
        // The &amp; entity in the body is expected to come back unescaped.
        assertEquals("hello & bye", message.getChildText("body"));
        // The empty <composing/> element and the jabber:x:delay child are both expected to be read
        // into the message, not kept as plain children.
        assertEquals(12, message.getChatState());
        assertEquals("20261212T10:00:00", message.getDelayStamp());
    }
}
