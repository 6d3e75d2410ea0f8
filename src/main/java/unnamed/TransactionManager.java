/*
 * Runs queued operations one at a time on a worker thread. addTransaction appends an entry of
 * operation, flush and type to a static queue, and starts a worker when the queue had been empty
 * and none is running. The worker takes the front entry, marks itself busy (state 1) and calls
 * AppState.processTransaction. If that returns false the state goes back to idle at once;
 * otherwise the loop polls every five seconds until release or tryRelease resets it. Entries of
 * some types wait while a screen other than the roster is shown.
 */
package unnamed;

import java.util.Vector;

public final class TransactionManager extends Thread
{
    private static TransactionManager instance;
    private static Vector queue;
    /**
     * state is 1 while a transaction is in progress and 0 when idle. It is volatile so the worker
     * loop sees changes made by release on other threads.
     */
    private volatile int state = 0;
    private int currentType = -1;
    private boolean running = false;
    private boolean initialized = false;
    private boolean confirmed = false;

    public final synchronized boolean isBusy()
    {
        return state != 1 ? false : true;
    }

    public final synchronized boolean release()
    {
        if (state == 0) {
            return false;
        } else {
            state = 0;
            return true;
        }
    }

    public final synchronized boolean releaseOnType(int type)
    {
        return currentType == 10 ? release() : false;
    }

    /**
     * Marks the in-progress transaction confirmed only when its type matches; tryRelease needs
     * this for types 3 and 5.
     */
    public final synchronized boolean confirmIfMatch(int type)
    {
        if (currentType == type && state == 1) {
            confirmed = true;
            return true;
        } else {
            return false;
        }
    }

    public final boolean isWaitingFor(int type)
    {
        if (state != 0 && currentType == 3) {
            return true;
        } else {
            return false;
        }
    }

    public final void run()
    {
        try {
            running = true;
            while (hasWork()) {
                // While a transaction is still in progress, the worker sleeps and checks again
                // every five seconds.
                if (state != 0) {
                    try {
                        Thread.sleep(5000L);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                BaseScreen waitScreen = AppCanvas.getCurrentScreen();
                if (waitScreen != null
                        && !(waitScreen instanceof RosterScreen)
                        && needsWait()) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                Object[] transaction = pollTransaction();
                Object operation = transaction[0];
                int flush = Integer.parseInt((String) transaction[1]);
                int type = Integer.parseInt((String) transaction[2]);
                // Busy state and type are set before processing so confirmIfMatch and tryRelease
                // see this transaction. A false result frees the slot at once; otherwise it stays
                // busy until released elsewhere.
                state = 1;
                currentType = type;
                confirmed = false;
                AppState.resetIdle();
                if (!AppState.processTransaction(operation, type)) {
                    state = 0;
                }
            }
            running = false;
        } catch (OutOfMemoryError e) {
            running = false;
            AppCanvas.handleOutOfMemory();
        } catch (Throwable e) {
            running = false;
            ErrorLogger.log(e, "TransactionManager.run()");
        }
    }

    public final synchronized void addTransaction(Object operation, int flush,
                                                  int type) {
        Object[] item = new Object[]{operation, Integer.toString(flush),
                Integer.toString(type)};
        queue.addElement(item);

        try {
            // A worker is started only for the first entry of an empty queue and only when none is
            // running; later entries are picked up by the running loop.
            if (queue.size() == 1 && !running) {
                instance = new TransactionManager();
                instance.start();
            }
        } catch (Exception e) {
            ErrorLogger.log(e,
                    "TransactionManager.addTransaction()");
        }
    }

    private TransactionManager()
    {
        if (!initialized) {
            if (queue == null) {
                queue = new Vector();
            }

            state = 0;
            currentType = -1;
        }

        initialized = true;
    }

    public static synchronized TransactionManager getInstance()
    {
        if (instance == null) instance = new TransactionManager();

        return instance;
    }

    // Whether the queued transaction has to wait while a screen other than the roster is shown.
    private synchronized boolean needsWait()
    {
        int type = -1;
        // The queue is non-empty here, because hasWork has just returned true while state is 0.
        Object[] item = (Object[]) queue.firstElement();
        if (item != null && item.length > 2) {
            type = Integer.parseInt((String) item[2]);
        }

        switch (type) {
            case 0:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return true;
            case 1:
            case 3:
            case 4:
            default:
                return false;
        }

    }

    // Whether work is queued or one is in progress; when not, the worker is marked stopped under the
    // same lock as addTransaction, so an item added meanwhile starts a new worker.
    private synchronized boolean hasWork()
    {
        running = queue.isEmpty() != true || state == 1;
        return running;
    }

    private synchronized Object[] pollTransaction()
    {
        Object[] item = (Object[]) queue.firstElement();
        queue.removeElement(item);
        return item;
    }

    public final synchronized boolean tryRelease()
    {
        switch (currentType) {
            // Types 3 and 5 fall through to release only after confirmIfMatch; other types release
            // directly.
            case 3:
            case 5:
                if (!confirmed) return false;
            default:
                return release();
        }
    }
}
