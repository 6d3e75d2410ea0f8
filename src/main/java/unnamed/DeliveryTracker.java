package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks sent messages by id until their delivery marks arrive: state 1 sent, 2 on the server
 * (markSentToServer), 3 received (markReceived), 4 failed after 60 s without a mark.
 */
public final class DeliveryTracker implements Runnable {

    /** Static singleton instance of this class. */
    private static DeliveryTracker instance;
    
    /** Indicates whether the worker thread monitoring pending requests is running. */
    private boolean running;
    
    /**
     * Tracks all messages waiting for a delivery mark and their associated state.
     * Maps a request key (which is a String of the request ID of the request)
     * to a DeliveryRecord which represents the request.
     */
    private Hashtable pendingRequests;
    
    /** The worker thread used to monitor pending requests to detect timed-out requests. */
    private Thread worker;
    
    /**
     * Gets the singleton instance of this class.
     * @return the static singleton instance (will not return null).
     */
    public static DeliveryTracker getInstance() {
        // initialize the global instance if it hasn't been already
        if (instance == null) {
            // The private boolean constructor is the only one that creates pendingRequests, so
            // submitRequest, markReceived and clearRequests work only on this instance or one
            // built the same way.
            instance = new DeliveryTracker(false);
        }
        // The null check is not synchronized, so two threads calling this at the same time for the
        // first time could each create an instance.
        return instance;
    }
    
    /** {@inheritDoc} */
    public void submitRequest(String id, DeliveryMark mark, ChatLog view) {
        // place the request into a pending state - we dont know yet whether the request will succeed or fail
        mark.setState((byte) 1);
        // The entry is keyed by request id, so submitting an id that is already pending replaces
        // the earlier entry and restarts its 60-second timeout. The stored start time is what
        // run() compares against.
        pendingRequests.put(id, new DeliveryRecord(mark, view, (System.currentTimeMillis())));
        
        // The worker clears running itself once nothing is pending. A new worker also replaces the
        // old one, because run() exits when the current thread is no longer the one held in
        // worker.
        if (!running) {
            // if no processing of requests is in progress, start the worker thread
            worker = new Thread(this);
            // running becomes true only once the new thread runs, so a quick second submit may
            // start another worker. The older one then stops at its next loop check.
            worker.start();
        }
    }
    
    /** {@inheritDoc} */
    public void clearRequests() {
        // Entries are only removed. Their states are left unchanged and the display is not
        // refreshed.
        pendingRequests.clear();
    }
    
    /** {@inheritDoc} */
    public void markReceived(String id) {
        // Ids not pending (never submitted, already received or cleared) are ignored.
        Object o = pendingRequests.get(id);
        if (o != null) {
            // submitRequest is the only put, so every value is a DeliveryRecord.
            DeliveryRecord record = (DeliveryRecord) o;
            // State 3 marks the message received. Because the entry is removed here, the worker
            // will neither time it out nor count it as running.
            record.mark.setState((byte) 3);
            
            // refresh the display so the changed state is shown
            AppCanvas.requestRepaint();
            AppCanvas.flushDisplay();
            
            // remove it from the list of pending requests
            pendingRequests.remove(id);
        }
    }
    
    /**
     * Suspends the pending request represented by the specified id, if it is currently pending.
     * @param id the key id used to identify the request to suspend, i.e. the request id.
     */
    public void markSentToServer(String id) {
        // An unknown or already received id does nothing. A request in state 2 stays in the table
        // until markReceived or clearRequests.
        Object o = pendingRequests.get(id);
        if (o != null) {
            DeliveryRecord record = (DeliveryRecord) o;
            // State 2 takes the request out of the pending state (1), so the worker stops timing
            // it out, but the entry stays in the map.
            record.mark.setState((byte) 2);
            
            // refresh the display so the changed state is shown
            AppCanvas.requestRepaint();
            AppCanvas.flushDisplay();
        }
    }
    
    /**
     * Constructor used for the singleton instance.
     * @param dummy unused; only distinguishes this constructor.
     */
    private DeliveryTracker(boolean dummy) {
        // Initial capacity of 200 entries for the request table.
        pendingRequests = new Hashtable(200);
    }
    
    /** {@inheritDoc} */
    public void run() {
        // Set on the worker thread itself, so it marks this loop as active.
        running = true;
        try {
            // Taken once so each pass can tell whether submitRequest has since started a newer
            // worker.
            Thread thread = Thread.currentThread();
            boolean displayChanged;
            Enumeration e;
            String key;
            DeliveryRecord record;
            boolean running;
            // The loop exits when the running flag is cleared or when another worker thread has
            // replaced this one.
            while (this.running && thread == worker) {
                // Hashtable enumerations do not fail fast, so entries removed by markReceived
                // during this pass do not throw here.
                e = pendingRequests.keys();
                // This local hides the field of the same name. It means at least one request is
                // still in state 1, and the field is updated from it after the pass.
                running = false; // requests are running if any are pending here
                displayChanged = false;
                
                // check for requests which have been sitting in a pending state for too long, fail them
                while (e.hasMoreElements()) {
                    // Keys are the request ids given to submitRequest.
                    key = (String) e.nextElement();
                    record = (DeliveryRecord) pendingRequests.get(key);
                    if (record.mark.getState() == 1) {
                        // A request that times out in this pass still counts as running, so the
                        // worker makes one more pass before it stops. The next pass sees it in
                        // state 4.
                        running = true;
                        
                        // A request times out after 60000 ms in state 1. Timed-out entries stay in
                        // the table in state 4 and are no longer counted as running.
                        if (System.currentTimeMillis() - record.startTime >= 1000 * 60) {
                            // this request has timed out - fail
                            record.mark.setState((byte) 4);
                            // Changes are collected so the display is refreshed once per pass, not
                            // once per request.
                            displayChanged = true;
                        }
                    }
                }

                if (displayChanged) {
                    // if any state changed, refresh the display
                    AppCanvas.requestRepaint();
                    AppCanvas.flushDisplay();
                }

                // if no pending requests are running, break out of the loop
                if (!running) {
                    // The thread still sleeps once more before the while condition ends it.
                    this.running = false;
                }
                
                // idle for a bit
                try {
                    // Polling every 250 ms means a timeout is noticed up to about 250 ms after the
                    // 60 s mark.
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory ends the worker without clearing the running field, so later
            // submits will not start a new worker.
            AppCanvas.handleOutOfMemory();
        }
    }

}
