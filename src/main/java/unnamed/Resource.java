/*
 * Built with a controller, it is a stanza queue drained by its own worker thread, which passes
 * each element to the controller. Built with an ErrorLogger, its tag callbacks read major, minor
 * and build values and publish a version string and URL on ErrorLogger.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;


public final class Resource implements ResponseListener, Runnable {
    public String key;
    public byte major;
    public byte minor;
    public byte build;
    private Thread worker;
    private boolean running;
    private ServerConnectionController controller;
    private Vector queue;
    public String name;

    public Resource(ServerConnectionController controller) {
        this.queue = new Vector(30);
        this.running = true;
        this.controller = controller;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * The version fields start at -1 so setItemText can tell when all three have been read.
     */
    Resource(ErrorLogger errorLogger) {
        this.key = "";
        this.major = -1;
        this.minor = -1;
        this.build = -1;
    }

    public Resource(Contact2 contact, String value) {
        this.name = "";
        this.major = 3;
        this.key = "";
        this.name = value;
    }

    /**
     * Substring test on the last tag name: key descriptive_url matches url; a null key never
     * matches.
     */
    public boolean matchesKey(String value) {
        boolean retVal = false;
        if (this.key != null && this.key.indexOf(value) != -1) {
            retVal = true;
        }

        return retVal;
    }

    public void handleTagClose(String data) {
    }

    /**
     * Clears pending stanzas and wakes the worker, so it sees running false without waiting out
     * its timeout.
     */
    public final void stop() {
        this.running = false;
        synchronized (this.queue) {
            this.queue.removeAllElements();
            this.queue.notify();
        }
    }

    public final void requestReconnect() {
        this.controller.requestReconnect();
    }

    public final void enqueue(XmlElement packet) {
        synchronized (this.queue) {
            this.queue.addElement(packet);
            this.queue.notify();
        }
    }

    public final void run() {
        try {
            Thread currentThread = Thread.currentThread();

            // A thread that is no longer the one recorded in worker leaves the loop.
            while (this.running && currentThread.equals(this.worker)) {
                XmlElement stanza = null;
                synchronized (this.queue) {
                    if (this.queue.size() > 0) {
                        stanza = (XmlElement) this.queue.elementAt(0);
                        this.queue.removeElementAt(0);
                    } else {
                        try {
                            if (this.queue.size() == 0) {
                                // Waits at most 5 seconds, so the loop rechecks running even
                                // without a notify.
                                this.queue.wait(5000L);
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

                // Processing happens outside the lock, so enqueue is not blocked while the
                // controller handles a stanza; elements leave the queue in arrival order.
                if (stanza != null && this.controller != null) {
                    this.controller.processStanza(stanza);
                }
            }
        } catch (OutOfMemoryError error) {
            AppCanvas.handleOutOfMemory();
        }
    }

    public void handleTagOpen(String key, Hashtable attributes) {
        this.key = key;
    }

    /**
     * Values are parsed as bytes, so a non-number or anything outside -128 to 127 throws
     * NumberFormatException. Example: major 1, minor 2 and build 3 give latestVersion 1.2.3.
     */
    public void setItemText(String value) {
        if (this.key.equals("major")) {
            this.major = Byte.parseByte(value);
        }

        if (this.key.equals("minor")) {
            this.minor = Byte.parseByte(value);
        }

        if (this.key.equals("build")) {
            this.build = Byte.parseByte(value);
        }

        if (this.key.equals("descriptive_url")) {
            ErrorLogger.updateUrl = value;
        }

        if (this.major != -1 && this.minor != -1 && this.build != -1) {
            ErrorLogger.latestVersion = "" + this.major + "." + this.minor + "." + this.build;
        }
    }
}
