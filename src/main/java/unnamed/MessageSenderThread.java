package unnamed;

final class MessageSenderThread extends Thread {
    MessageSenderThread(FileManagerScreen screen) {
    }

    public final void run() {
        try {
            AppController.getInstance().showNotice(3, null, AppState.getText((short) 552), AppController.getDefaultListener());
        } catch (OutOfMemoryError e) {
            AppController.handleOutOfMemory();
        }

    }
}
