/*
 * Sends a queued file, or an avatar when AppCanvas.avatarUpload is set, chunk by chunk on its own
 * thread. On first run it derives the chunk count from transferSize and the progress scaling. It
 * then loops: it takes the head of the owner's chunk queue under that queue's lock, sends it,
 * moves the progress dialog, and waits on the queue until notified. Once reading is complete and
 * the queue is empty it finishes the transfer. stopTransfer ends the loop; on exit endTransfer
 * runs and the TransactionManager is released.
 */
package unnamed;

public final class FileTransferTask extends Thread
{
    private final AppCanvas owner;
    private boolean initialized;
    private boolean chunked;
    private int chunksPerStep;
    private int stepSize;
    private int sentCount;
    private boolean running;

    public FileTransferTask(AppCanvas owner)
    {
        super();
        this.owner = owner;

        initialized = false;
        chunked = false;
        chunksPerStep = 0;
        stepSize = 0;
        sentCount = 0;
    }

    public final void stopTransfer()
    {
        running = false;
    }

    public final void run()
    {
        try {
            String fileType;
            if (AppCanvas.avatarUpload) {
                fileType = "avatar";
            } else {
                fileType = "saf";
            }

            String chunk = null;

            try {
                running = true;
                if (!initialized) {
                    // Chunks are 8192 bytes, rounded up and at least one: 20000 bytes give 2 and
                    // then 3 for the remainder, and 0 bytes give 1.
                    owner.chunkTotal = (int) (owner.transferSize / 8192);
                    if (owner.chunkTotal == 0
                            || owner.transferSize % 8192 != 0) {
                        owner.chunkTotal++;
                    }
                    // When there are more chunks than the dialog maximum, progress goes up once
                    // per chunksPerStep/10 chunks instead of several steps per chunk.
                    if (owner.chunkTotal > AppCanvas.progressDialog.getMaximum()) {
                        chunked = true;
                    }
                    // Example with a dialog maximum of 100 and 3 chunks: stepSize is 1000/3 = 333,
                    // so progress reads 33, then 66, and the last chunk calls complete instead.
                    // With 500 chunks, chunksPerStep is 50 and progress is sentCount/5.
                    if (!chunked) {
                        stepSize = (AppCanvas.progressDialog.getMaximum() * 10)
                                / owner.chunkTotal;
                    } else {
                        chunksPerStep = (owner.chunkTotal * 10)
                                / AppCanvas.progressDialog.getMaximum();
                    }
                    // Registers the canvas's transfer listener with the transfer service once,
                    // before any chunk is sent.
                    AppState.getTransferService().register(AppCanvas.transferListener);
                    initialized = true;
                }
                while (running) {
                    // A non-avatar transfer stops when the owner no longer has a file.
                    if (!AppCanvas.avatarUpload && AppCanvas.getTransferFile(owner) == null) {
                        break;
                    }

                    if (AppCanvas.getChunkQueue(owner) != null) {
                        synchronized (AppCanvas.getChunkQueue(owner)) {
                            if (AppCanvas.getChunkQueue(owner).size() > 0) {
                                chunk = (String) AppCanvas.getChunkQueue(owner)
                                        .firstElement();
                                AppCanvas.getChunkQueue(owner).removeElementAt(
                                        0);
                            }
                            // chunk is reset after each send, so an empty queue on a later pass
                            // sends nothing.
                            if (chunk != null) {
                                AppCanvas.sendChunk(fileType, chunk, AppCanvas.getRecipient(owner),
                                        AppCanvas.getTransferId(owner));
                                AppCanvas.onChunkSent(owner);
                                sentCount++;
                                chunk = null;
                                if (AppCanvas.progressDialog != null) {
                                    if (sentCount != owner.chunkTotal) {
                                        if (!chunked) {
                                            final int progress = (sentCount * stepSize) / 10;
                                            AppCanvas.progressDialog
                                                    .setProgress(progress);
                                        } else {
                                            final int progress = (sentCount * 10)
                                                    / chunksPerStep;
                                            AppCanvas.progressDialog
                                                    .setProgress(progress);
                                        }
                                    } else {
                                        AppCanvas.progressDialog.complete();
                                    }
                                }
                            }
                            try {
                                // Blocks, giving up the queue's lock, until another thread
                                // notifies on the queue.
                                AppCanvas.getChunkQueue(owner).wait();
                            } catch (final InterruptedException e) {
                                ErrorLogger
                                        .log(e,
                                                "ChatContrller.FileTransferTask.run()");
                            }
                        }
                    }

                    // Finishing needs both the file fully read and every queued chunk sent.
                    if (AppCanvas.isReadComplete(owner)
                            && (AppCanvas.getChunkQueue(owner) == null || AppCanvas.getChunkQueue(owner).size() == 0)) {
                        AppCanvas.finishTransfer(fileType, AppCanvas.getTransferId(owner));
                        owner.endTransfer();
                    }
                }
            } catch (final OutOfMemoryError e) {
                AppCanvas.handleOutOfMemory();
            } catch (final Throwable e) {
                ErrorLogger.log(e,
                        "ChatController.FileTransferTask.run()");
            } finally {
                // endTransfer runs on each exit of the inner block, including after errors.
                owner.endTransfer();
            }
        } finally {
            // The outer finally frees the transaction slot even if choosing the file type or the
            // inner cleanup throws.
            TransactionManager.getInstance().release();
        }
    }
}
