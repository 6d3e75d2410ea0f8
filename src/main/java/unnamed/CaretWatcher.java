package unnamed;


import javax.microedition.lcdui.TextBox;

/**
 * Watches a TextBox for caret movement and end-of-typing, and notifies a Contact2 listener.
 */
public final class CaretWatcher implements Runnable {
    /**
     * Flags to control the thread's lifecycle and state.
     */

    private volatile boolean running;      // Keep thread alive while true
    private boolean caretMoved;   // True if caret moved in current poll
    private boolean paused;       // True after event 14 was sent for an idle caret
    private boolean pending;      // Forces start even if no TextBox yet

    /**
     * The TextBox being watched and its last-seen caret position.
     */
    private volatile TextBox textBox;

    private int lastCaret;

    /**
     * Listener that will receive typing events.
     */
    private Contact2 listener;

    /**
     * Mark that the caret has moved since last poll.
     */
    public void markCaretMoved(boolean moved) {
        caretMoved = true;
    }

    /**
     * Allow the thread to start even if no TextBox is set yet.
     */
    public void markPending(boolean flag) {
        pending = true;
    }

    /**
     * Set the TextBox to monitor.
     */
    public void setTextBox(TextBox textBox) {
        this.textBox = textBox;
    }

    /**
     * Set the listener for typing events.
     */
    public void setListener(Contact2 listener) {
        this.listener = listener;
    }

    /**
     * Stop the watcher loop, reset internal flags and drop the listener.
     */
    public void reset(boolean flag) {
        running     = false;
        pending     = false;
        paused      = false;
        caretMoved  = false;
        textBox     = null;

        // Signal "typing end" to current listener:
        sendEvent((short) 14);

        this.listener = null;
    }

    /**
     * Start (or restart) the watcher thread.
     */
    public void start() {
        running    = true;
        caretMoved = false;
        paused     = false;
        lastCaret  = 0;
        textBox    = null;

        new Thread(this).start();
    }


    /**
     * Main watcher loop.
     * Waits IDLE_DELAY ms (ACTIVE_DELAY ms after event 14); sends event 14 once when the caret
     * stopped moving and event 12 when it moves again.
     */
    public void run() {
        try {
            while (running) {
                // Without a TextBox or listener the thread only polls, unless pending lets it go
                // on into the run loop.
                if (textBox == null || listener == null) {
                    if (!pending) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            // keep polling
                        }
                        continue;
                    }
                    // pending = true, fall through to run loop
                }

                // Inner loop: poll until reset() is called
                while (running) {
                    caretMoved = false;

                    // Wait in typing or idle state
                    try {
                        // After event 14 the wait drops from 10 s to 2 s, so renewed movement is
                        // seen faster.
                        if (!paused) {
                            Thread.sleep(IDLE_DELAY);
                        } else {
                            Thread.sleep(ACTIVE_DELAY);
                        }
                    } catch (Exception ignored) {
                        // ignore InterruptedException
                    }

                    // If caret hasn't moved since last poll, check its position
                    if (textBox != null && !caretMoved) {
                        int currentCaret = textBox.getCaretPosition();
                        caretMoved = (lastCaret != currentCaret);
                        lastCaret = currentCaret;
                    }

                    // Checked after the sleep so a reset during it sends no further events.
                    if (!running) {
                        break; // reset() during sleep or check
                    }

                    // No caret movement and event 14 not yet sent → send it
                    if (!caretMoved && !paused) {
                        sendEvent((short) 14);
                        paused = true;
                        continue;
                    }

                    // Caret moved again after event 14 → send event 12
                    if (caretMoved && paused) {
                        paused = false;
                        sendEvent((short) 12);
                    }
                }

                // If reset() was called, exit the outer loop too
                break;
            }
        } catch (OutOfMemoryError e) {
            AppCanvas.handleOutOfMemory();
        }
    }

    /**
     * Helper to send a typing event to the listener.
     *
     * @param eventType event code passed on with the listener
     */
    private void sendEvent(short eventType) {
        if (listener != null) {
            AppCanvas.sendChatState(listener, null, eventType, false);
        }
    }

    public CaretWatcher() {
    }

    public CaretWatcher(boolean flag) {
    }

    /**
     * Poll interval while idle (ms).
     */
    private static int IDLE_DELAY   = 10000;

    /**
     * Poll interval after event 14 was sent (ms).
     */
    private static int ACTIVE_DELAY = 2000;

}
