/*
 * Serves several unrelated roles from one class, and which constructor built an instance decides
 * the role: a singleton layer stack that paints screen components and routes keys and pointer
 * events to them, box layouts for containers, a character-by-character XML reader that reports
 * tags and text to a ResponseListener, service requests whose replies come back through
 * onConnected, a queue and sender thread for outgoing stanzas, HTML form and table helpers, and
 * saving a downloaded response to the phone's file system. The service requests share static
 * state: a request method stores its URL, type and callback in static fields, doRequest sends
 * them, and onConnected branches on whichever requestType was stored last, so a new request
 * replaces the one before it. Several replies start further requests, such as text ad to image ad
 * description to the ad picture. Fields such as mode, children, running, url and the two char
 * fields carry a different meaning in each role.
 */
package unnamed;

import launcher.Launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor decides which fields an instance holds: the private five-flag one gives the
 * layer array, the six-flag one the header table and header-name list, the ResponseListener one
 * the parser's handler, the client one the sender's keep-alive thread, and the Browser one the
 * form's target and command; methods of one role read fields that the other constructors leave
 * null.
 */
public final class ErrorLogger implements ResponseListener, ActionListener, DialogListener, ElementFactory, ComponentCommandListener, ComponentKeyListener, ContainerLayoutListener, Runnable, CommandListener, Listener, HttpResponseListener {

    /**
     * Marker tails compared by matchChars after the parser has already seen the first character:
     * CDATA_START after "<!", COMMENT_START as the two dashes after "<!", COMMENT_END as the "->"
     * after a comment's first dash, and CDATA_END as the "]>" after a first ']', so together they
     * recognise "<![CDATA[", "<!--", "-->" and "]]>".
     */
    private static final char[] COMMENT_START;
    private static final char[] CDATA_START;
    private static final char[] CDATA_END;
    private static final char[] COMMENT_END;
    public static final byte POPUP_LAYER;
    private static byte maxLayer;
    /**
     * Set by requestCaptcha and cleared by the next doRequest, which then adds the name Session-Id
     * to that one request's header-name list.
     */
    private static boolean sessionCookiePending;
    private static String requestMethod;
    private static boolean currentLanguageListed;
    private static Vector languages;
    private static byte layerCount;
    /**
     * Receiver of the reply to the latest service request; each request method stores its own,
     * doRequest sends nothing while it is null, and onConnected then returns at once.
     */
    private static ServiceCallback callback;
    private static ErrorLogger instance;
    private static Theme theme;
    /**
     * Filled from the captcha reply's Session-Id header in onConnected case 1 and sent as the s=
     * line of registerAccount's body, so registering sends an empty s= until a captcha reply has
     * arrived.
     */
    private static String sessionId = "";
    private static Contact2 pendingAccount;
    /**
     * Language entry being read between <l> and </l>: index 0 holds the n attribute, 1 the i
     * attribute, 2 the t attribute and 3 the element's text from setItemText; it is null outside
     * an entry.
     */
    private static String[] languageEntry;
    private static ErrorLogger connectionInstance;
    private static ErrorLogger defaultLayout;
    private static ContactGroup currentGroup;
    private static ContactGroup groupChatRoom;
    private static String requestUrl;
    private static boolean repaintPending;
    /**
     * Kind of the request started last, which picks the branch in onConnected: 1 captcha image, 2
     * password SMS, 3 registration, 6 language list, 7 framed data download, 9 update check, 11
     * image ad description, 12 text ad, 13 ad picture.
     */
    private static int requestType;
    private static byte[] requestBodyBytes;
    /**
     * Mode passed to Connector.open for the save folder and the saved file; 3 is the MIDP value
     * for read and write access.
     */
    public static int accessMode;
    public static ErrorLogger currentTable;
    /**
     * Goes up after each startGroupChat so successive rooms get distinct ids; the three-flag
     * constructor sets it back to 0.
     */
    public static short groupCounter;
    public static boolean updateCheckStarted;
    public static HtmlBlock tableElement;
    public static String updateUrl;
    public static AdSplashElement parentElement;
    /**
     * What executeAction does with its payload: 1 opens a chat or group chat, 2 asks for a message
     * to send; other values do nothing.
     */
    public static int pendingAction;
    public static String latestVersion;
    // standalone builds: leaving an error state exits the application instead of showing the start screen
    public static boolean exitAllowed;
    private JabberStream tcpConnection;
    private ComponentCommandListener screenListener;
    private UiComponent focusedComponent;
    private Contact2 currentAccount;
    private ServerConnectionController nimbuzzClient;
    private Browser browser;
    private KeepAliveThread refreshTimer;
    private FileConnection saveFileConnection;
    private AppController uiController;
    /**
     * Tells onTextEntered where typed text goes: 1 a message to pendingAccount, 2 a message to
     * every member of currentGroup, 3 opening a chat with pendingAccount and sending there.
     */
    private short chatState;
    private InputStreamReader xmlReader;
    private Thread connectionThread;
    private MenuCommand formCommand;
    private ResponseListener xmlHandler;
    private MenuCommand currentCommand;
    private ScrollPanel popupMenu;
    /**
     * Layer stack of the screen instance: slot layer + 3 holds the component of that layer, so
     * layers -3 to maxLayer map to slots 0 to maxLayer + 3; paint draws from slot 0 up, so higher
     * layers cover lower ones.
     */
    private UiComponent[] components;
    private ContactGroup activeGroup;
    private Object payload;
    public String url;
    public String httpMethod;
    /**
     * Meaning depends on the role: layout direction (0 horizontal, 1 vertical, -1 absolute), the
     * count of characters the parser read since the last flush, a table's width percentage, or 100
     * marking a row whose cells carry their own percentage widths.
     */
    public int mode;
    /**
     * List whose contents depend on the role: stanzas waiting for the sender thread, a form's
     * items, a table's rows, a row's cells, a cell's items, or the header names of a request.
     */
    public Vector children;
    public HtmlBlock element;
    /**
     * In the parser the character just read, -1 at the end of input; a table holder uses it as its
     * column count.
     */
    public int currentChar;
    public String target;
    /**
     * In the parser the character read before currentChar; a cell holder uses it as its width in
     * percent of the table width.
     */
    public int previousChar;
    byte[] body;
    HttpResponseListener responseHandler;
    Hashtable headers;
    /**
     * Role-dependent flag: keeps the sender thread and the parser looping while true, marks on the
     * screen instance that key repeats are tracked by hand, and in executeAction records whether
     * the chosen group is the default group.
     */
    boolean running;
    boolean closed;

    static {
        CDATA_START = new char[]{'[', 'C', 'D', 'A', 'T', 'A', '['};
        CDATA_END = new char[]{']', '>'};
        COMMENT_START = new char[]{'-', '-'};
        COMMENT_END = new char[]{'-', '>'};
        accessMode = 3;
        layerCount = 6;
        // the popup layer sits above all regular layers
        POPUP_LAYER = layerCount++;
        // Worked numbers: layerCount starts at 6, the post-increment gives POPUP_LAYER 6 and
        // leaves 7, so maxLayer is 7 and the layer array gets 7 + 3 + 1 = 11 slots for layers -3
        // to 7.
        maxLayer = layerCount;
    }

    /**
     * Adds a stanza under the same lock that run() takes; notify wakes run() if it is waiting up
     * to 100 ms on an empty queue, so the stanza goes out without waiting for that timeout.
     */
    void enqueue(XmlElement message) {
        synchronized (children) {
            children.addElement(message);
            children.notify();
        }
    }

    /**
     * Every request started here is a GET; a POST sets the static fields itself before calling
     * doRequest, as registerAccount does.
     */
    private static void startRequest(String url, int type) {
        requestUrl = url;
        requestType = type;
        requestMethod = "GET";
        doRequest();
    }

    /**
     * Only keys on the open popup menu matter: game actions 2 and 5, the MIDP LEFT and RIGHT
     * actions, close it and drop the reference, so the next same-named item opens a fresh popup.
     */
    public void onKey(int key, UiComponent source) {
        if (popupMenu != null && source == popupMenu) {
            getInstance();
            int action = getGameAction(key);
            if (action == 2 || action == 5) {
                getInstance().removeComponent(popupMenu);
                popupMenu = null;
            }
        }
    }

    private void markTime(boolean released, int key) {
        if (released) {
            System.currentTimeMillis();
        }
    }

    public ErrorLogger(boolean unused, boolean unused2) {
    }

    public ErrorLogger(boolean unused) {
    }

    public ErrorLogger(UserProfile profile) {
    }

    /**
     * Text arriving outside an <l> element, or empty text, is dropped because languageEntry is
     * null there; a second text inside the same entry overwrites the first.
     */
    public void setItemText(String text) {
        if (languageEntry != null && text.compareTo("") != 0) {
            languageEntry[3] = text;
        }
    }

    /**
     * Coordinates go to the topmost accepting layer relative to its own origin: a press at (50,
     * 80) on a component placed at (0, 20) arrives as (50, 60); drag and release below work the
     * same way.
     */
    public void pointerPressed(int x, int y) {
        UiComponent visible = findVisibleComponent();
        if (visible != null) {
            visible.onPointerPressed(x - visible.positionX, y - visible.positionY);
        }
    }

    public void pointerDragged(int x, int y) {
        UiComponent visible = findVisibleComponent();
        if (visible != null) {
            visible.onPointerDragged(x - visible.positionX, y - visible.positionY);
        }
    }

    public void pointerReleased(int x, int y) {
        UiComponent visible = findVisibleComponent();
        if (visible != null) {
            visible.onPointerReleased(x - visible.positionX, y - visible.positionY);
        }
    }

    public static Theme getResources() {
        return theme;
    }

    /**
     * Sends the request described by the static fields through a fresh six-flag instance; the
     * reply handler is a bare instance with no state, which is enough because onConnected reads
     * only static fields. Running out of memory is handed to AppController; other errors propagate
     * to the caller.
     */
    private static void doRequest() {
        try {
            if (callback != null) {
                ErrorLogger http = new ErrorLogger(false, false, false, false, false, false);
                http.url = requestUrl;
                http.httpMethod = requestMethod;
                http.body = requestBodyBytes;
                http.responseHandler = new ErrorLogger(false);
                // The Session-Id name goes only on the first request after requestCaptcha;
                // clearing the flag keeps it off later ones.
                if (sessionCookiePending) {
                    http.addString("Session-Id");
                    sessionCookiePending = false;
                }
                // Set-Cookie is added to every request's header-name list.
                http.addString("Set-Cookie");
                Tag.send(http);
            }
        } catch (OutOfMemoryError t) {
            AppController.handleOutOfMemory();
        }
    }

    /**
     * Creates the screen instance on first use; after clearInstance the next call builds a new one
     * with an empty layer array, keeping the theme already set because the constructor replaces
     * only a missing one.
     */
    public static ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger(false, false, false, false, false);
        }
        return instance;
    }

    /**
     * Creates the table holder on first use with an empty row list; isInTable reports true from
     * then on while currentTable stays set.
     */
    public static ErrorLogger getCurrentTable() {
        if (currentTable == null) {
            currentTable = new ErrorLogger(false, false, false, false);
        }
        return currentTable;
    }

    /**
     * The client is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static ErrorLogger getConnectionInstance(ServerConnectionController nimbuzzClient) {
        if (connectionInstance == null) {
            connectionInstance = new ErrorLogger(nimbuzzClient);
        }
        return connectionInstance;
    }

    /**
     * Slot 3 is layer 0, the layer pushComponent fills.
     */
    public UiComponent getStatusBar() {
        return components[3];
    }

    public void parseXml(InputStreamReader is) {
        parseXmlStream(is, false);
    }

    /**
     * Layer 0: any component already there is removed first, and insertComponentAt then clears
     * focus.
     */
    public void pushComponent(UiComponent component) {
        insertComponentAt(component, 0);
    }

    /**
     * Setting the same component again changes nothing; the previous one is deselected only if it
     * was selected, and null clears focus.
     */
    public void setFocus(UiComponent component) {
        if (component != focusedComponent) {
            if (focusedComponent != null && focusedComponent.selected) {
                focusedComponent.setSelected(false);
            }
            focusedComponent = component;
        }
    }

    /**
     * A key goes first to the focused component when it is selected and not a container; if that
     * component is still selected afterwards it has consumed the key. Otherwise, or for a focused
     * container, the key goes to the nearest ScrollPanel ancestor; with no such ancestor, or no
     * selected focus, the topmost accepting layer gets it.
     */
    public void dispatchKey(int key) {
        if (running) {
            markTime(false, key);
        }
        UiComponent focus = focusedComponent;
        if (focus != null && focus.selected) {
            if (!(focus instanceof UiContainer)) {
                focus.handleKey(key);
                if (focus.selected) {
                    return;
                }
            }

            // This also runs when the focused component deselected itself while handling the key,
            // so the same key then reaches its scroll panel.
            UiComponent parent = focus.parent;
            while (parent != null && !(parent instanceof ScrollPanel)) {
                parent = parent.parent;
            }
            if (parent != null) {
                ((ScrollPanel) parent).handleKey(key);
                return;
            }
        }

        UiComponent visible = findVisibleComponent();
        if (visible != null) {
            visible.handleKey(key);
        }
    }

    /**
     * Unlike dispatchKey, a release goes both to the focused component, selected or not, and to
     * the topmost accepting layer.
     */
    public void releaseKey(int key) {
        if (running) {
            markTime(true, key);
        }

        if (focusedComponent != null) {
            focusedComponent.handleKeyReleased(key);
        }

        UiComponent visible = findVisibleComponent();
        if (visible != null) {
            visible.handleKeyReleased(key);
        }
    }

    // makes the form's action absolute against the page's URL
    public void setBaseUrl(String base) {
        if (base != null && target != null && target.indexOf("://") == -1) {
            if (target.startsWith("/")) {
                int hostEnd = base.indexOf('/', base.indexOf("://") + 3);
                target = new StringBuffer().append(hostEnd == -1 ? base : base.substring(0, hostEnd)).append(target).toString();
            } else {
                // Keeps the base up to and including its last '/'; a base with no '/' at all
                // contributes nothing and the target stays relative.
                target = new StringBuffer().append(base.substring(0, base.lastIndexOf('/') + 1)).append(target).toString();
            }
        }
    }

    /**
     * Only instances from the six-flag constructor have a header table; on others this throws a
     * NullPointerException.
     */
    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    // the error and where it happened go to the console (the phone's log)
    public static void log(Throwable t, String msg) {
        // An out-of-memory error first goes to AppController's handler and is then printed like
        // any other.
        if (t instanceof OutOfMemoryError) {
            AppController.handleOutOfMemory();
        }
        System.err.println(msg + ": " + t);
        t.printStackTrace();
    }

    public void reset() {
        activeGroup = null;
        currentAccount = null;
    }

    public static void repaintCanvas() {
        AppController.getInstance();
        AppCanvas.requestRepaint();
    }

    public static void clearInstance() {
        instance = null;
    }

    public static void setCallback(ServiceCallback cb) {
        callback = null;
    }

    /** Notes that the user opened the help hint (InitialScreen's hint area). */
    // the help hint of the error states (InitialScreen state 22, "checking for updates"): the update check
    public static void trackHint() {
        checkForUpdate();
    }

    /** Reminds an unregistered user a day after first going online (TimeoutTimerTask). */
    public static void showReminder(AppCanvas display) {
        throw new RuntimeException("unwritten");
    }

    /** Reminds an unregistered user fourteen days after last going offline (TimeoutTimerTask). */
    public static void showOfflineReminder(AppCanvas display) {
        throw new RuntimeException("unwritten");
    }

    boolean isRunning() {
        return running;
    }

    static ServerConnectionController getClient(ErrorLogger o) {
        return o.nimbuzzClient;
    }

    public MenuCommand getCurrentCommand() {
        return currentCommand;
    }

    public Vector getChildren() {
        return children;
    }

    public UiComponent getFocused() {
        return focusedComponent;
    }

    static JabberStream getConnection(ErrorLogger o) {
        return o.tcpConnection;
    }

    public static void setSettings(Theme settings) {
        theme = settings;
    }

    /**
     * Only sets the flag that paint checks; the argument is not used, and no repaint is requested
     * here.
     */
    public static void requestRepaint(boolean full) {
        repaintPending = true;
    }

    public void commandAction(Command c, Displayable d) {
    }

    public void onStanza(XmlElement stanza) {
    }

    /**
     * A SecurityException, a permission the platform refused, is first passed to AppData; every
     * error is then logged.
     */
    public void onError(Throwable t) {
        if (t instanceof SecurityException) {
            AppData.getInstance().handleSecurityError();
        }
        log(t, "NimbuzzHTTP.exceptionLaunched()");
    }

    public void setPreviousChar(int previousChar) {
        this.previousChar = previousChar;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setScreenListener(ComponentCommandListener listener) {
        screenListener = listener;
    }

    public void setCurrentCommand(MenuCommand currentCommand) {
        this.currentCommand = currentCommand;
    }

    /**
     * Setting chatState 2 before the prompt opens sends its result down the group branch of
     * onTextEntered; the prompt text is string 424 with the group name filled in.
     */
    public void openGroupChat(ContactGroup group) {
        chatState = 2;
        currentGroup = group;
        uiController.showTextInput(null, this, AppData.getString((short) 424, group.name), null,
                250, 0, true, null, null, AppData.hasEmoticons());
    }

    /**
     * Every path closes the dialog; chat states 1 and 2 take no other action here.
     */
    public void onDialogConfirmed(int index) {
        if (chatState != 1 && chatState != 2) {
            uiController.closeDialog();
            return;
        }
        uiController.closeDialog();
    }

    public void onDialogDismissed(int side) {
        uiController.closeDialog();
    }

    public void onDialogCancelled(int side) {
        uiController.closeDialog();
    }

    void pauseRefresh() {
        refreshTimer.startKeepAlive();
    }

    boolean hasOpenSocket() {
        return tcpConnection != null;
    }

    void resumeRefresh() {
        refreshTimer.touch();
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Last-item, row and cell lookups read the child added most recently; they expect the list to
     * be non-empty and to hold the type they cast to.
     */
    public ActionEvent getLastItem() {
        return (ActionEvent) children.lastElement();
    }

    public ErrorLogger getCurrentRow() {
        return (ErrorLogger) children.lastElement();
    }

    public ErrorLogger getCurrentCell() {
        return (ErrorLogger) children.lastElement();
    }

    public ErrorLogger getChild(int id) {
        return (ErrorLogger) children.elementAt(id);
    }

    /**
     * Items of type 9 are stored without a command; every other item gets the command current when
     * it is added, or the form's submit command when none is set, plus this form as listener so
     * its activation reaches onCommand.
     */
    public void addItem(ActionEvent item) {
        if (item.type != 9) {
            if (currentCommand == null) {
                item.setCommand(formCommand);
            } else {
                item.setCommand(currentCommand);
            }
            item.setCommandListener(this);
        }
        children.addElement(item);
    }

    public void add(Object obj) {
        children.addElement(obj);
    }

    /**
     * Used by doRequest to list header names on a request instance.
     */
    public void addString(String str) {
        children.addElement(str);
    }

    public Object getObject(int index) {
        return children.elementAt(index);
    }

    // the topmost layer is skipped
    private UiComponent findVisibleComponent() {
        // The scan runs from the top down to slot 0, so the highest non-empty layer that is a
        // container or interactive wins; with 11 slots it starts at slot 9, the popup layer.
        for (int index = components.length - 2; index >= 0; --index) {
            if (components[index] != null && (components[index] instanceof UiContainer || components[index].isInteractive())) {
                return components[index];
            }
        }
        return null;
    }

    /**
     * Marks every layer for a new layout on its next paint; the coordinates are not used.
     */
    public void clearDirty(int leftX, int topY) {
        for (int index = components.length - 1; index >= 0; --index) {
            UiComponent component = components[index];
            if (component != null) {
                component.layoutValid = false;
            }
        }
    }

    /**
     * index - 3 converts the slot back to its layer, e.g. slot 10 to layer 7 and slot 0 to layer
     * -3, so every layer is emptied from the top down and focus is cleared if its root goes; it
     * always returns true.
     */
    public boolean hideAll() {
        for (int index = components.length - 1; index >= 0; --index) {
            removeComponentAt(index - 3);
        }
        return true;
    }

    /**
     * Compares by identity and removes only the first slot found from the top; returns false when
     * the component is on no layer, and null is refused with an exception rather than ignored.
     */
    public boolean removeComponent(UiComponent component) {
        if (component == null) {
            throw new NullPointerException("Cannot remove null component.");
        }

        for (int index = components.length - 1; index >= 0; --index) {
            if (components[index] != component) continue;
            UiComponent c = removeComponentAt(index - 3);
            return (c != null);
        }

        return false;
    }

    public static boolean isInTable() {
        if (currentTable != null) {
            return true;
        }
        return false;
    }

    /**
     * Case is ignored; anything other than right or center, including left or an unknown value,
     * gives 4. The value must not be null.
     */
    public static int parseAlign(String attrValue) {
        String alignValue = attrValue.toLowerCase();

        if (alignValue.equals("right")) {
            return 2;
        } else if (alignValue.equals("center")) {
            return 1;
        } else {
            return 4;
        }
    }

    /**
     * Gives 32 for middle and 16 for bottom, the two values parseTable's alignment pass acts on by
     * moving content half or all of the spare height; any other value, top included, gives 8 and
     * keeps content at the top.
     */
    public static int parseVAlign(String attrValue) {
        String alignValue = attrValue.toLowerCase();

        if (alignValue.equals("middle")) {
            return 32;
        } else if (alignValue.equals("bottom")) {
            return 16;
        } else {
            return 8;
        }
    }

    public static int getGameAction(int key) {
        AppController.getInstance();
        return AppCanvas.getInstance().getGameAction(key);
    }

    public int getScreenHeight() {
        AppController.getInstance();
        return AppCanvas.getInstance().getHeight();
    }

    public int getScreenWidth() {
        AppController.getInstance();
        return AppCanvas.getInstance().getWidth();
    }

    /**
     * The array gets one slot per layer from -3 to maxLayer, 11 with maxLayer 7; a default Theme
     * is created only when none is set, so a rebuilt screen keeps the theme.
     */
    private ErrorLogger(boolean unused, boolean unused2, boolean unused3, boolean unused4, boolean unused5) {
        components = new UiComponent[maxLayer + 3 + 1];
        if (theme == null) {
            setSettings(new Theme());
        }
        AppController.getInstance();
        // without repeat events key repeats are tracked by hand
        running = !AppCanvas.getInstance().hasRepeatEvents();
    }

    /**
     * Client instance for the outgoing queue: the keep-alive thread is bound to this instance, and
     * run() and closeConnection use it.
     */
    private ErrorLogger(ServerConnectionController client) {
        running = true;
        nimbuzzClient = client;
        refreshTimer = new KeepAliveThread(this);
    }

    /**
     * Vertical box layout; onCommand lays out its popup options with one of these.
     */
    public ErrorLogger(int unused) {
        mode = 1;
    }

    // the layout of containers whose children are placed by hand (mode -1: absolute)
    public static ContainerLayoutListener getDefaultLayout() {
        if (defaultLayout == null) {
            defaultLayout = new ErrorLogger(1);
            defaultLayout.mode = -1;
        }
        return defaultLayout;
    }

    /**
     * Placeholder ad: onConnected compares target with the "-img unavailable-" text to decide
     * whether there is a picture to fetch.
     */
    public ErrorLogger() {
        httpMethod = "-ad unavailable-";
        target = "-img unavailable-";
    }

    /**
     * Reports the characters counted in mode to AppData's traffic total and restarts the count;
     * the parser calls it every 512 characters and once at the end.
     */
    private void flush() {
        AppData.getInstance();
        AppData.addTraffic(mode);
        mode = 0;
    }

    /**
     * The parser checks running before each character, so parsing stops at its next step.
     */
    public void stopParsing() {
        running = false;
    }

    /**
     * Sleeps 5 ms between file system calls; an interruption only shortens the pause.
     */
    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (Exception ex) {
        }
    }

    /**
     * Any failure while restarting the stream is logged and reported to the client's listener as a
     * closed connection.
     */
    void restartConnection() {
        try {
            if (tcpConnection != null) {
                JabberStream stream = tcpConnection;
                stream.restart();
            }
        } catch (Throwable t) {
            log(t, "TCPConnectionHandler.restartConnection()");
            nimbuzzClient.getListener().onConnectionClosed();
        }
    }

    /**
     * Closes any current stream first, then starts a fresh stream and a new sender thread;
     * replacing connectionThread makes an older sender leave its loop, since run() keeps going
     * only while it is the current one.
     */
    void connect(String host, int id) {
        try {
            if (tcpConnection != null) {
                closeConnection();
            }
            // a new queue before the stream starts: its reader may already queue the sign-in's first stanza
            children = new Vector();
            tcpConnection = new JabberStream(host, id, nimbuzzClient);
            running = true;
            connectionThread = new Thread(this);
            connectionThread.start();
        } catch (Throwable t) {
            if (t instanceof SecurityException) {
                // A permission refusal reaches the caller as a new SecurityException instead of
                // being reported as a closed connection; the original message is not carried over.
                throw new SecurityException();
            }
            log(t, "TCPConnectionHandler.connect()");
            nimbuzzClient.getListener().onConnectionClosed();
        }
    }

    private ErrorLogger(boolean unused, boolean unused2, boolean unused3, boolean unused4) {
        children = new Vector();
        children = new Vector();
    }

    /**
     * Request instance used by doRequest: children collects header names, headers maps names to
     * values, and the running and closed flags start false.
     */
    public ErrorLogger(boolean unused, boolean unused2, boolean unused3,
            boolean unused4, boolean unused5, boolean unused6) {
        children = new Vector();
        headers = new Hashtable();
        running = false;
        closed = false;
    }

    /**
     * Row or cell holder for parseTable: element is the HTML block whose line box receives the
     * laid-out content, and children collects the cells or items.
     */
    public ErrorLogger(HtmlBlock element, boolean unused) {
        children = new Vector();
        this.element = null;
        mode = 0;
        this.element = element;
        children = new Vector();
    }

    public ErrorLogger(HtmlBlock element) {
        children = new Vector();
        this.element = null;
        previousChar = 0;
        this.element = element;
        children = new Vector();
    }

    /**
     * Form holder: url is reused for the content type sent with POST submissions, defaulting to
     * URL-encoded form data, target holds the action and httpMethod the given method; formCommand
     * goes to items added without a current command.
     */
    public ErrorLogger(Browser browser, String action, String method, String contentType) {
        httpMethod = "get";
        url = "application/x-www-form-urlencoded";
        screenListener = browser.screenListener;
        this.browser = browser;
        target = action;
        httpMethod = method;
        formCommand = new MenuCommand("form", 4, 1, action, this);
        if (contentType != null) {
            url = contentType;
        }
        children = new Vector();
    }

    /**
     * Group chat instance: mode starts at -1 and is passed to the contact pickers in
     * executeAction; creating one resets the room counter.
     */
    public ErrorLogger(boolean unused, boolean unused2, boolean unused3) {
        mode = -1;
        uiController = AppController.getInstance();
        groupCounter = 0;
    }

    /**
     * Parser instance: currentChar and previousChar start at -1 and parsed events go to the
     * handler.
     */
    public ErrorLogger(ResponseListener handler) {
        currentChar = -1;
        previousChar = -1;
        xmlHandler = handler;
    }

    /**
     * Starts the ad chain: a 200 reply, onConnected case 12, parses the text ad and then asks for
     * the image ad description with AppController as callback.
     */
    public static void requestTextAd(ServiceCallback cb) {
        callback = cb;
        AdSplashElement.pendingRequest = 12;
        startRequest(AdSplashElement.buildSplashUrl("1"), 12);
    }

    /**
     * A 200 reply, case 11, parses the description, and when it names a real picture address that
     * picture is fetched as request 13.
     */
    public static void requestImageAd(ServiceCallback cb) {
        callback = cb;
        AdSplashElement.pendingRequest = 11;
        startRequest(AdSplashElement.buildSplashUrl("0"), 11);
    }

    /**
     * The URL is the service URL, the fixed version 1.9.5, a suffix for one particular branch
     * value, and a slash; the reply is parsed in onConnected case 6 with this class's tag
     * handlers.
     */
    public static void requestLanguages(ServiceCallback cb) {
        callback = cb;
        StringBuffer sb = new StringBuffer(100);
        sb.append(Launcher.getServiceUrl());
        sb.append("1.9.5");
        if (Launcher.getBranch().equals("J2ME_TURKCELL")) {
            sb.append("-turkcell");
        }
        sb.append("/");
        startRequest(sb.toString(), 6);
    }

    /**
     * Same prefix as requestLanguages followed by the given path; the reply comes back framed with
     * a length and a checksum and is handled in onConnected case 7.
     */
    public static void download(String schemaUrl, ServiceCallback cb) {
        callback = cb;
        StringBuffer sb = new StringBuffer(100);
        sb.append(Launcher.getServiceUrl());
        sb.append("1.9.5");
        if (Launcher.getBranch().equals("J2ME_TURKCELL")) {
            sb.append("-turkcell");
        }
        sb.append("/");
        sb.append(schemaUrl);
        startRequest(sb.toString(), 7);
    }

    /**
     * Each match is replaced by one character. The match's end is found by searching its last
     * character from the match's start: in "a&lt;b" the "&lt;" starts at 1, its ';' is at 4, and
     * the result is "a<b"; the next search starts one past the replacement.
     */
    private static String replaceAll(String text, String match, char replace) {
        for (int startIndex = text.indexOf(match); startIndex != -1; startIndex = text.indexOf(match, startIndex + 1)) {
            int endIndex = text.indexOf(match.substring(match.length() - 1), startIndex);
            text = new StringBuffer().append(text.substring(0, startIndex)).append(replace).append(text.substring(endIndex + 1)).toString();
        }
        return text;
    }

    /**
     * Percent values are taken of maxLength with integer division and px is stripped: with
     * maxLength 200, "50%" gives 100, " 12PX " gives 12 and "12" gives 12. Null gives -1, and so
     * does a value that fails to parse, which is also logged.
     */
    public static int calculateLength(String str, int maxLength) {
        int calculatedLength = -1;
        if (str == null) {
            return calculatedLength;
        }
        try {
            str = str.trim().toLowerCase();
            if (str.endsWith("%")) {
                calculatedLength = Integer.parseInt(str.substring(0, str.length() - 1));
                calculatedLength = (calculatedLength * maxLength) / 100;
            } else {
                // Everything from the first "px" on is dropped, so "12px solid" also gives 12.
                int nonNumericIndex = str.indexOf("px");
                if (nonNumericIndex != -1) {
                    str = str.substring(0, nonNumericIndex);
                }
                calculatedLength = Integer.parseInt(str);
            }
        } catch (Exception e) {
            log(e, "StyleSheet.calculateLenght");
        }
        return calculatedLength;
    }

    /**
     * A hex value is parsed as written, so #aabbcc gives 0x00AABBCC with a zero top byte, and the
     * short form #abc is first doubled to aabbcc. rgb(...) starts from 0xFF000000 and shifts each
     * component in, so three components push the 0xFF out: rgb(255, 0, 0) gives 0x00FF0000. Other
     * functions give opaque black, 0xFF000000.
     */
    public static int parseColor(StyleParser styleParser) {
        int color = 0xff000000;
        styleParser.skipWhitespace();
        try {
            char ch = styleParser.peek();
            if (ch == '#') {
                String colorString = styleParser.readValue().substring(1);
                if (colorString.length() == 3) {
                    char r = colorString.charAt(0);
                    char g = colorString.charAt(1);
                    char b = colorString.charAt(2);
                    colorString = new String(new char[]{r, r, g, g, b, b});
                }
                return Integer.parseInt(colorString, 16);
            } else {
                String colorString = styleParser.readFunction().toLowerCase().trim();
                if (!colorString.startsWith("rgb")) return 0xff000000;
                int startIndex = colorString.indexOf('(');
                // Drops the text up to '(' and the last character, expected to be ')'; the rest is
                // split at commas by a new StyleParser.
                colorString = colorString.substring(startIndex + 1, colorString.length() - 1);
                styleParser = new StyleParser(colorString);
                String subString;
                while ((subString = styleParser.readUntil(',')) != null) {
                    String trimString = subString.trim();
                    int bitComponent = 0;
                    if (trimString.length() != 0) {
                        // A percentage scales to 255 with integer division, so 50% gives 127;
                        // empty pieces count as 0, and every component is clamped to 0..255.
                        if (trimString.endsWith("%")) {
                            bitComponent = Integer.parseInt(trimString.substring(0, trimString.length() - 1));
                            bitComponent = (bitComponent * 255) / 100;
                        } else {
                            bitComponent = Integer.parseInt(trimString);
                        }
                    }
                    if (bitComponent < 0) {
                        bitComponent = 0;
                    }
                    if (bitComponent > 255) {
                        bitComponent = 255;
                    }
                    color <<= 8;
                    color |= bitComponent;
                }
                return color;
            }
        } catch (Exception ex) {
            // A piece that fails to parse ends the loop with the colour built so far, so rgb(255,
            // x, 0) gives 0x000000FF; a bad hex value gives the opaque black default.
            return color;
        }
    }

    /**
     * Matches seq against the input one step per character and counts each step in mode. Normally
     * it reads a character and then compares it; inverted, it compares the character already in
     * hand and reads afterwards, which lets the comment check reuse the '-' that the failed CDATA
     * check read: after "<!-" the first step compares that '-' and the second reads and compares
     * the next one. It stops early when parsing is stopped or previousChar is -1.
     */
    private boolean matchChars(char[] seq, boolean inverted) throws IOException {
        for (int charIndex = 0; charIndex < seq.length && running && previousChar != -1; charIndex++) {
            previousChar = currentChar;
            if (!inverted) {
                currentChar = xmlReader.read();
            }
            mode++;

            if (inverted ? previousChar != seq[charIndex] : currentChar != seq[charIndex]) {
                return false;
            }

            if (inverted) {
                currentChar = xmlReader.read();
            }
        }

        return true;
    }

    /**
     * Paints only when requestRepaint(boolean) has set the pending flag; otherwise it asks the
     * canvas for a repaint and returns. The clip is filled white (16777215 is 0xFFFFFF), then
     * layers are drawn from slot 0 upward; each visible component is laid out if needed and, when
     * it overlaps the clip, painted with the clip narrowed to it and the origin moved to its
     * corner.
     */
    public void paint(Graphics g) {
        if (!repaintPending) {
            AppController.getInstance();
            AppCanvas.requestRepaint();
            return;
        }
        repaintPending = false;

        getScreenWidth();
        getScreenHeight();

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();

        try {
            g.setColor(16777215);
            g.fillRect(clipX, clipY, clipWidth, clipHeight);

            for (int componentIndex = 0; componentIndex < components.length; ++componentIndex) {
                UiComponent component = components[componentIndex];
                if (component == null || !component.visible) continue;

                if (!component.layoutValid) {
                    component.layout();
                }

                if (component.overlaps(clipX, clipY, clipWidth, clipHeight)) {
                    g.clipRect(component.positionX, component.positionY, component.width, component.height);
                    g.translate(component.positionX, component.positionY);
                    component.paint(g);
                    // Resets translation to the saved one by undoing the current offset: with a
                    // saved translation of (0, 0) and a component at (10, 20), getTranslateX() is
                    // 10 and the call moves by -10 + 0 and -20 + 0.
                    g.translate(-g.getTranslateX() + translateX, -g.getTranslateY() + translateY);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }

                g.translate(-g.getTranslateX() + translateX, -g.getTranslateY() + translateY);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } catch (Throwable t) {
            // Any failure ends this frame after the layers drawn so far; an out-of-memory error
            // also requests garbage collection before it is logged.
            if (t instanceof OutOfMemoryError) {
                Runtime.getRuntime().gc();
            }
            log(t, "FireScreen.paint()");
        }
    }

    /**
     * Empties one layer and returns what it held, or null when it was empty. If the focused
     * component belongs to the removed tree, found by walking up its parents to the root, focus is
     * cleared so keys stop going to a component no longer shown; a layer outside -3..maxLayer
     * throws IllegalArgumentException.
     */
    private UiComponent removeComponentAt(int layer) {
        if (layer >= -3 && layer <= maxLayer) {
            UiComponent removed = components[layer + 3];
            if (removed != null) {
                if (focusedComponent != null) {
                    UiComponent root;
                    for (root = focusedComponent; root.parent != null; root = root.parent) {
                    }
                    if (root == removed) {
                        setFocus(null);
                    }
                }
                components[layer + 3] = null;
                AppController.getInstance();
                AppCanvas.requestRepaint();
                return removed;
            }
            return null;
        }
        throw new IllegalArgumentException(new StringBuffer().append("zindex must be between [-3,").append(maxLayer)
                .append("].").toString());
    }

    /**
     * Places a component on a layer: it is detached from any parent container, laid out if its
     * layout is stale, any occupant of the layer is removed with removeComponentAt's focus check,
     * focus is cleared and a repaint is requested. The same range check as removeComponentAt
     * applies.
     */
    private void insertComponentAt(UiComponent component, int layer) {
        if (layer >= -3 && layer <= maxLayer) {
            int index = layer + 3;
            // A parent that is not a UiContainer is only unlinked, not asked to drop the child.
            if (component.parent != null) {
                if (component.parent instanceof UiContainer) {
                    ((UiContainer) component.parent).removeChild(component);
                }
                component.parent = null;
            }
            if (!component.layoutValid) {
                component.layout();
            }
            if (components[index] != null) {
                removeComponentAt(layer);
            }
            components[index] = component;
            setFocus(null);
            component.repaint();
            return;
        }
        throw new IllegalArgumentException(new StringBuffer().append("zindex must be between [-3,").append(maxLayer)
                .append("].").toString());
    }

    /**
     * Joins a fresh room and waits for the answer in onIq, which is why this instance becomes the
     * connection's listener before the join. The room id is "_groupchat_", the own contact's name,
     * "_", the counter and "_": for a user named me and counter 0 that is _groupchat_me_0_. The
     * counter goes up after the join so the next room differs.
     */
    public void startGroupChat(ContactGroup group) {
        currentGroup = group;
        AppState.getConnection().setListener(this);
        uiController.showMessage(79, null, null, AppData.getString((short) 273), this);
        groupChatRoom = new ContactGroup(group.name);
        StringBuffer sb = new StringBuffer(50);
        sb.append("_groupchat_");
        sb.append(AppData.getOwnContact().name);
        sb.append("_");
        sb.append(groupCounter);
        sb.append("_");
        groupChatRoom.setJid(sb.toString());
        AppCanvas.joinRoom(groupChatRoom.jid, AppData.getOwnContact().name, true, null);
        groupCounter++;
    }

    /**
     * Asks the update service for the latest version, sending brand, branch and model as query
     * values; AppController becomes the callback, and the 200 reply is parsed in onConnected case
     * 9, which offers an update or reports the version as current.
     */
    public static void checkForUpdate() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("http://services.vendor.example/dbrequests/vm_latest_version.php?brand=");
        sb.append(Launcher.getBrand());
        sb.append("&branch=");
        sb.append(Launcher.getBranch());
        sb.append("&model=");
        sb.append(Launcher.getModel());
        callback = AppController.getInstance();
        startRequest(sb.toString(), 9);
        updateCheckStarted = true;
    }

    /**
     * The phone number or e-mail address is URL-encoded into the query of the services host under
     * AppData's domain; the reply is judged by its text in onConnected case 2.
     */
    public static void requestPasswordSms(String phonenumberOrEmail, ServiceCallback cb) {
        callback = cb;
        String encoded = StyleParser.urlEncode(phonenumberOrEmail);
        StringBuffer sb = new StringBuffer(150);
        sb.append("http://");
        sb.append("services");
        sb.append(".");
        sb.append(AppData.getDomain());
        sb.append("/dbrequests/retrievePasswordSMS.php?phonenumber=");
        sb.append(encoded);
        String smsUrl = sb.toString();
        startRequest(smsUrl, 2);
    }

    /**
     * Fetches a PNG captcha of the given size from the register host; sessionCookiePending adds
     * the Session-Id header name to this request, and onConnected case 1 stores that header as
     * sessionId for registerAccount.
     */
    public static void requestCaptcha(int width, int height, ServiceCallback cb) {
        callback = cb;
        StringBuffer sb = new StringBuffer(150);
        sb.append("http://");
        sb.append("register");
        sb.append(".");
        sb.append(AppData.getDomain());
        sb.append("/");
        sb.append("init");
        sb.append("?w=");
        sb.append(width);
        sb.append("&h=");
        sb.append(height);
        sb.append("&f=");
        sb.append("png");
        String captchaUrl = sb.toString();
        sessionCookiePending = true;
        startRequest(captchaUrl, 1);
    }

    /**
     * Posts the registration as a plain-text body of key=value lines, each ended by a newline: s
     * the session id from the captcha reply, un, pw, c the lower-cased country, did=MIDP, then l,
     * pid, cid and e only when non-blank. Values are not encoded, and country must not be null.
     * The reply is read in onConnected case 3.
     */
    public static void registerAccount(String userId, String password, String email, String country, ServiceCallback cb) {
        callback = cb;
        StringBuffer sb = new StringBuffer(100);
        sb.append("http://");
        sb.append("register");
        sb.append(".");
        sb.append(AppData.getDomain());
        sb.append("/");
        sb.append("register");
        String registerUrl = sb.toString();

        StringBuffer payloadBuffer = new StringBuffer(150);
        payloadBuffer.append("s=");
        payloadBuffer.append(sessionId);
        payloadBuffer.append("\nun=");
        payloadBuffer.append(userId);
        payloadBuffer.append("\npw=");
        payloadBuffer.append(password);
        payloadBuffer.append("\nc=");
        payloadBuffer.append(country.toLowerCase());
        payloadBuffer.append("\ndid=MIDP\n");
        if (ImageLoader.getCurrentLanguage() != null && !ImageLoader.getCurrentLanguage().trim().equals("")) {
            payloadBuffer.append("l=");
            payloadBuffer.append(ImageLoader.getCurrentLanguage());
            payloadBuffer.append("\n");
        }
        if (Launcher.getPartnerId() != null && !Launcher.getPartnerId().trim().equals("")) {
            payloadBuffer.append("pid=");
            payloadBuffer.append(Launcher.getPartnerId());
            payloadBuffer.append("\n");
        }
        if (Launcher.getCampaignId() != null && !Launcher.getCampaignId().trim().equals("")) {
            payloadBuffer.append("cid=");
            payloadBuffer.append(Launcher.getCampaignId());
            payloadBuffer.append("\n");
        }
        if (email != null && !email.trim().equals("")) {
            payloadBuffer.append("e=");
            payloadBuffer.append(email);
            payloadBuffer.append("\n");
        }
        String payload = payloadBuffer.toString();
        // The static fields are set directly instead of through startRequest, which would force
        // GET.
        ErrorLogger.requestUrl = registerUrl;
        ErrorLogger.requestBodyBytes = payload.getBytes();
        ErrorLogger.requestType = 3;
        ErrorLogger.requestMethod = "POST";
        ErrorLogger.doRequest();
    }

    /**
     * Tag handler for the language list: <li c="n"> starts a new list sized for n entries, 1 when
     * c is missing or not a number, and each <l> starts an entry from its n, i and t attributes.
     * An i equal to the current language code sets currentLanguageListed so that the closing </li>
     * moves that entry to the front. Empty names and other tags are ignored.
     */
    public void handleTagOpen(String name, Hashtable attributes) {
        if (name == null || name.compareTo("") == 0) {
            return;
        }

        if (name.compareTo("l") == 0) {
            languageEntry = new String[4];
            if (attributes != null && attributes.size() > 0) {
                Object value = attributes.get("n");
                if (value != null) {
                    languageEntry[0] = value.toString();
                }

                value = attributes.get("i");
                if (value != null) {
                    languageEntry[1] = value.toString();
                    if (languageEntry[1].compareTo(ImageLoader.languageCode) == 0) {
                        currentLanguageListed = true;
                    }
                }

                value = attributes.get("t");
                if (value != null) {
                    languageEntry[2] = value.toString();
                }
            }
        } else if (name.compareTo("li") == 0 && attributes != null && attributes.size() > 0) {
            int listSize;
            try {
                Object value = attributes.get("c");
                if (value != null) {
                    listSize = Integer.parseInt(value.toString());
                } else {
                    listSize = 1;
                }
            } catch (Exception ex) {
                listSize = 1;
            }

            languages = new Vector(listSize);
        }
    }

    /**
     * </l> appends the finished entry; </li> hands the whole list to the callback and drops it.
     * Example of the reordering: entries with ids en, de, fr and de as the current language become
     * de, en, fr; only the first match moves and the others keep their order.
     */
    public void handleTagClose(String name) {
        if (name == null || name.compareTo("") == 0) {
            return;
        }

        if (name.compareTo("l") == 0) {
            languages.addElement(languageEntry);
            languageEntry = null;
        } else if (name.compareTo("li") == 0) {
            if (currentLanguageListed) {
                // the entry matching the current language goes first
                Vector ordered = new Vector(languages.size());
                int currentIndex = -1;
                for (int entryIndex = 0; entryIndex < languages.size(); ++entryIndex) {
                    String[] entry = (String[]) languages.elementAt(entryIndex);
                    if (entry[1].compareTo(ImageLoader.languageCode) == 0) {
                        ordered.addElement(entry);
                        currentIndex = entryIndex;
                        break;
                    }
                }
                if (currentIndex != -1) {
                    languages.removeElementAt(currentIndex);
                }
                for (int copyIndex = 0; copyIndex < languages.size(); ++copyIndex) {
                    ordered.addElement(languages.elementAt(copyIndex));
                }
                languages = ordered;
            }
            callback.onRosterUpdate(languages);
            languages = null;
        }
    }

    public void onIq(IqStanza iq, int item) {
        // only the group chat's join answer is ours: the answers after it go to whoever asks next
        AppState.getConnection().setListener((Listener) null);
        switch (item) {
            case 3:
                // A successful answer opens the room, closes the waiting message and invites the
                // group's members that pass AppCanvas's feature filter; an unsuccessful case 3
                // does nothing more.
                if (AppController.isSuccess(iq)) {
                    Vector users = AppCanvas.filterByFeatures(currentGroup.getItems(), true, null, true);
                    int size = users.size();
                    String[] ids = new String[size];
                    for (int x = 0; x < size; ++x) {
                        ids[x] = ((RosterItem) users.elementAt(x)).jid;
                    }
                    uiController.showGroup(groupChatRoom);
                    uiController.closeDialog();
                    AppController.inviteToGroupChat(groupChatRoom.jid, ids);
                    return;
                }
                break;
            // Case 4 shows the server's error text, or string 226 when the answer carries none.
            case 4: {
                String text = AppController.getErrorText(iq);
                if (text == null) {
                    text = AppData.getString((short) 226);
                }
                uiController.showError(text, true, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Null or empty text sends nothing, but every call ends with a repaint request. The branch
     * comes from chatState, set by executeAction or openGroupChat before the prompt opened.
     */
    public void onTextEntered(String text) {
        if (text != null && text.length() > 0) {
            // Single contact: the message is logged to history, sent to the contact's full jid and
            // confirmed with string 731 when the contact has presence 5 and the notifiable-on
            // feature, string 425 otherwise.
            if (chatState == 1) {
                Contact2 c = pendingAccount;
                chatState = 1;
                AppData.resetIdle();
                AppData.logMessage(2, new HistoryEntry(0, c.getJid(), c.getDisplayName(), null, true), text);
                AppCanvas.sendMessage(c.getFullJid(), text);
                String name = (c.getPresence() == 5 && c.hasFeature("notifiable-on")) ? AppData.getString((short) 731) : AppData.getString((short) 425);
                uiController.showMessage(3, null, name, this);
            } else if (chatState == 2) {
                String jid = "group";
                ContactGroup c = currentGroup;
                chatState = 2;
                AppData.resetIdle();
                Vector participants = c.getItems();
                String name;
                // History name: a saved group chat of this name shows string 260 and the name; a
                // single member shows that member's name and jid; otherwise string 200 with the
                // jid "group".
                if (AppData.findGroupChat(c.name) != null) {
                    name = new StringBuffer().append(AppData.getString((short) 260)).append(" ").append(c.name).toString();
                } else if (participants.size() == 1) {
                    RosterItem e = (RosterItem) participants.elementAt(0);
                    name = e.getDisplayName();
                    jid = e.jid;
                } else {
                    name = AppData.getString((short) 200);
                }
                AppData.logMessage(2, new HistoryEntry(0, jid, name, null, true), text);

                // Each member is addressed through its session's full jid when it has a session,
                // else by its roster jid with a resource appended when one can be extracted; the
                // message then goes to all recipients at once.
                String[] recipients = new String[participants.size()];
                for (int n = 0; n < recipients.length; ++n) {
                    RosterItem buddy = (RosterItem) participants.elementAt(n);
                    if (buddy.session == null) {
                        String resource = Contact2.extractResource(buddy.jid);
                        StringBuffer sb = new StringBuffer().append(buddy.jid);
                        String suffix;
                        if (resource != null) {
                            suffix = new StringBuffer().append("/").append(resource).toString();
                        } else {
                            suffix = "";
                        }
                        recipients[n] = sb.append(suffix).toString();
                    } else {
                        recipients[n] = buddy.session.getFullJid();
                    }
                }
                AppController.sendToAll(recipients, text);
                uiController.showMessage(3, null, AppData.getString((short) 425), this);
            } else if (chatState == 3) {
                Contact2 contact = pendingAccount;
                uiController.openChat(contact);
                AppController.getChatScreen();
                AppController.getChatScreen();
                ChatRoomManager.sendMessageToCurrent(text, ChatRoomManager.createUniqueName());
                AppCanvas.sendTo(contact, text, 11, true, null);
            }
        }
        AppCanvas.requestRepaint();
    }

    /**
     * Acts on payload, which must be a Contact2 or a ContactGroup, according to pendingAction. A
     * contact goes into currentAccount with its extra cleared; a group goes into activeGroup and
     * running is set when it is the default group, which then sends the user to a contact picker
     * instead of the whole group.
     */
    public void executeAction() {
        if (!(payload instanceof Contact2)) {
            activeGroup = (ContactGroup) payload;
            currentAccount = null;
            running = activeGroup.name.equals(AppData.getDefaultGroup().name);
        } else {
            currentAccount = (Contact2) payload;
            currentAccount.setExtra(null);
        }
        switch (pendingAction) {
            // Case 1: a contact opens its chat; the default group opens picker 8; any other group
            // re-shows its room when ChatRoomManager already has one by that name, else a new
            // group chat is prepared and started.
            case 1: {
                boolean groupOpen = false;
                ChatRoomManager rooms = AppController.getChatScreen();
                if (currentAccount != null) {
                    uiController.openChat(payload);
                    return;
                }
                if (activeGroup != null) {
                    ContactGroup existing = null;
                    // Without a chat screen no room is looked up, so the group counts as not open.
                    if (rooms != null) {
                        existing = (ContactGroup) ChatRoomManager.findByName(activeGroup.name);
                        groupOpen = existing != null;
                    }
                    if (running) {
                        uiController.showContactPicker(8, mode);
                        return;
                    }
                    if (!groupOpen) {
                        AppData.prepareGroupChat();
                        startGroupChat(activeGroup);
                        return;
                    }
                    uiController.showGroup(existing);
                    return;
                }
                break;
            }
            // Case 2: a contact gets a message prompt whose result onTextEntered sends as
            // chatState 1; a non-default group gets openGroupChat's prompt; the default group
            // opens picker 7.
            case 2: {
                if (currentAccount == null) {
                    if (activeGroup != null) {
                        if (!running) {
                            openGroupChat(activeGroup);
                            break;
                        }
                        uiController.showContactPicker(7, mode);
                        return;
                    }
                    break;
                }
                Contact2 contact = currentAccount;
                chatState = 1;
                pendingAccount = contact;
                uiController.showTextInput(null, this, AppData.getString((short) 426, contact.getDisplayName()), null,
                        250, 0, true, null, null, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Shuts the sender and stream down in an order that matters: the keep-alive stops, the queue
     * is emptied and the sender woken so it sees running false and leaves its loop, the closing
     * stream tag goes out, and then dispatcher, session, output, input and socket are shut one by
     * one. Each close has its own try so one failing close does not keep the others open, and a
     * failed send of the tag is ignored.
     */
    void closeConnection() {
        refreshTimer.stopKeepAlive();
        if (children != null) {
            synchronized (children) {
                children.removeAllElements();
                children.notify();
            }
        }
        running = false;
        if (tcpConnection != null) {
            JabberStream stream = tcpConnection;
            stream.closed = true; // set before the end tag: the server's answer to it is no dropped connection
            try {
                stream.send("</stream:stream>");
            } catch (IOException e) {
            } finally {
                if (stream.dispatcher != null) {
                    stream.dispatcher.stop();
                }
                if (stream.session != null) {
                    stream.session.running = false;
                }
                stream.closed = true;
                try {
                    if (stream.output != null) {
                        stream.output.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (stream.input != null) {
                        stream.input.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (stream.socket != null) {
                        stream.socket.close();
                    }
                } catch (Exception e) {
                }
                // The stream's references are cleared, and tcpConnection = null below makes
                // hasOpenSocket report false.
                stream.session = null;
                stream.output = null;
                stream.input = null;
                stream.socket = null;
            }
            tcpConnection = null;
        }
    }

    /**
     * Sender loop: under the queue's lock it takes the oldest stanza, or waits up to 100 ms when
     * none is queued, and sends it while still holding the lock, so enqueue waits during a send;
     * each send touches the keep-alive timer. The loop ends when running is cleared or another
     * thread has become connectionThread. A failed send puts the stanza back on the client's queue
     * and asks the listener to reconnect; an out-of-memory error goes to AppController without a
     * reconnect.
     */
    public void run() {
        XmlElement stanza = null;
        try {
            Thread th = Thread.currentThread();
            while (running && th.equals(connectionThread)) {
                synchronized (children) {
                    if (children.size() > 0) {
                        stanza = (XmlElement) children.elementAt(0);
                        children.removeElementAt(0);
                    } else {
                        // The timed wait lets the loop notice a cleared running flag or a replaced
                        // thread even when no notify arrives.
                        children.wait(100);
                    }
                    if (stanza != null && tcpConnection != null) {
                        tcpConnection.send(stanza);
                        stanza = null;
                        refreshTimer.touch();
                    }
                }
            }
        } catch (OutOfMemoryError t) {
            AppController.handleOutOfMemory();
        } catch (Throwable t) {
            log(t, "TCPConnectionHandler.run()");
            // a stop asked for (closeConnection: a sign-out, the program's end) is no lost connection
            if (!running) {
                return;
            }
            if (stanza != null) {
                nimbuzzClient.enqueueStanza(stanza);
            }
            nimbuzzClient.getListener().reconnect(false);
        } finally {
            // a sender that ends late (after a sign-out) leaves the next session's sender running
            if (connectionThread == Thread.currentThread()) {
                connectionThread = null;
            }
        }
    }

    /**
     * Measures the children by preferred size, or minimum size when none is set, after nested
     * containers have laid out their own children. Vertical (mode 1) returns the widest width and
     * the summed height; horizontal (mode 0) the summed width and the tallest height; any other
     * mode sums both. Children 30x10 and 20x15 give [30, 25] vertically and [50, 15] horizontally.
     */
    public int[] measureComponents(UiContainer container) {
        int maxWidth = 0;
        int totalHeight = 0;
        int totalWidth = 0;
        int maxHeight = 0;

        for (int index = 0; index < container.children.size(); ++index) {
            UiComponent component = (UiComponent) container.children.elementAt(index);

            if (component instanceof UiContainer) {
                ((UiContainer) component).layoutListener.layoutChildren((UiContainer) component);
            }

            int[] preferredSize = component.getPreferredSize();

            if (preferredSize == null) {
                preferredSize = component.getMinimumSize();
            }

            int width = preferredSize[0];
            int height = preferredSize[1];

            if (width > maxWidth) {
                maxWidth = width;
            }

            if (height > maxHeight) {
                maxHeight = height;
            }

            totalHeight += height;
            totalWidth += width;
        }

        int resultWidth;
        if (mode != 0) {
            if (mode == 1) {
                resultWidth = maxWidth;
            } else {
                resultWidth = totalWidth;
            }
        } else {
            resultWidth = totalWidth;
            totalHeight = maxHeight;
        }

        return new int[]{resultWidth, totalHeight};
    }

    /**
     * Sizes the container and places its children; the container keeps its preferred size when it
     * has one, otherwise its minimum size grown to what measureComponents reports.
     */
    public void layoutChildren(UiContainer container) {
        switch (mode) {
            // Horizontal: children without a preferred size are flexible and share the spare width
            // equally on top of their minimum width; children with one are scaled in thousandths
            // when the total is too wide. Container 100 wide with a child of preferred width 40
            // and a flexible one of minimum 20: spare 40, so the flexible one becomes 60. With
            // preferred widths 90 and 60 the scale is 100000 / 150 = 666, giving 59 and 39, and
            // the last-child stretch widens the second to 41.
            case 0: {
                int[] containerSize = measureComponents(container);
                int[] preferredSize = container.getPreferredSize();

                if (preferredSize == null) {
                    preferredSize = container.getMinimumSize();

                    if (containerSize[0] > preferredSize[0]) {
                        preferredSize[0] = containerSize[0];
                    }

                    if (containerSize[1] > preferredSize[1]) {
                        preferredSize[1] = containerSize[1];
                    }
                }

                int containerWidth = preferredSize[0];
                int containerHeight = preferredSize[1];
                container.width = containerWidth;
                container.height = containerHeight;

                int maximumHeight = 0;
                int totalWidth = 0;
                int flexibleCount = 0;

                for (int index = 0; index < container.children.size(); ++index) {
                    UiComponent component = (UiComponent) container.children.elementAt(index);
                    int[] measuredSize = component.getPreferredSize();

                    if (measuredSize == null) {
                        measuredSize = component.getMinimumSize();
                        flexibleCount++;
                    }

                    totalWidth += measuredSize[0];
                    int measuredHeight = measuredSize[1];

                    if (measuredHeight > maximumHeight) {
                        maximumHeight = measuredHeight;
                    }
                }

                // scale is in thousandths
                int scale = 0;
                int widthRemainder = 0;

                if (totalWidth <= containerWidth) {
                    if (totalWidth < containerWidth) {
                        if (flexibleCount == 0) {
                            flexibleCount = 1;
                        }
                        widthRemainder = (containerWidth - totalWidth) / flexibleCount;
                    }
                } else {
                    scale = containerWidth * 1000 / totalWidth;
                }

                // All children get the tallest child's height, capped at the container's, and no
                // height at all means the container's height. The row is centered vertically: a
                // container 40 high and a tallest child 30 high give y = 5.
                if (maximumHeight > containerHeight || maximumHeight == 0) {
                    maximumHeight = containerHeight;
                }

                int positionY = (containerHeight - maximumHeight) / 2;
                int positionX = 0;

                for (int index = 0; index < container.children.size(); ++index) {
                    UiComponent component = (UiComponent) container.children.elementAt(index);
                    int[] sizeType = component.getPreferredSize();

                    if (sizeType != null) {
                        int componentWidth = sizeType[0];
                        if (scale != 0) {
                            component.width = componentWidth * scale / 1000;
                        } else {
                            component.width = componentWidth;
                        }
                    } else {
                        component.width = widthRemainder + component.getMinimumSize()[0];
                    }

                    component.height = maximumHeight;
                    component.positionX = positionX;
                    component.positionY = positionY;
                    positionX += component.width;
                }

                // The last child is widened to reach the right edge, taking the pixels lost to
                // rounding or left over when no child is flexible.
                if (container.children.size() > 0) {
                    UiComponent last = (UiComponent) container.children.elementAt(container.children.size() - 1);

                    if (last.positionX + last.width < containerWidth) {
                        last.width = containerWidth - last.positionX;
                    }
                }
                break;
            }
            // Vertical: the same rules with the axes swapped: flexible children share spare
            // height, fixed ones scale when too tall, all get the widest child's width capped at
            // the container's and are centered horizontally, and the last child is stretched to
            // the bottom.
            case 1: {
                int[] containerSize = measureComponents(container);
                int[] predefinedSize = container.getPreferredSize();

                if (predefinedSize == null) {
                    predefinedSize = container.getMinimumSize();

                    if (containerSize[0] > predefinedSize[0]) {
                        predefinedSize[0] = containerSize[0];
                    }

                    if (containerSize[1] > predefinedSize[1]) {
                        predefinedSize[1] = containerSize[1];
                    }
                }

                int viewportWidth = predefinedSize[0];
                int viewportHeight = predefinedSize[1];
                int flexibleCount = 0;
                int maximumWidth = 0;
                int totalHeight = 0;
                container.width = viewportWidth;
                container.height = viewportHeight;

                for (int index = 0; index < container.children.size(); ++index) {
                    UiComponent component = (UiComponent) container.children.elementAt(index);
                    int[] sizeType = component.getPreferredSize();

                    if (sizeType == null) {
                        sizeType = component.getMinimumSize();
                        flexibleCount++;
                    }

                    totalHeight += sizeType[1];
                    int componentWidth = sizeType[0];
                    // Keeps a running maximum of the widths.
                    if (componentWidth <= maximumWidth) {
                        componentWidth = maximumWidth;
                    }
                    maximumWidth = componentWidth;
                }

                int heightRemainder = 0;
                // scale is in thousandths
                int scale = 0;

                if (totalHeight <= viewportHeight) {
                    if (totalHeight < viewportHeight) {
                        if (flexibleCount == 0) {
                            flexibleCount = 1;
                        }
                        heightRemainder = (viewportHeight - totalHeight) / flexibleCount;
                    }
                } else {
                    scale = viewportHeight * 1000 / totalHeight;
                }

                if (maximumWidth > viewportWidth || maximumWidth == 0) {
                    maximumWidth = viewportWidth;
                }

                int positionY = 0;
                int positionX = (viewportWidth - maximumWidth) / 2;

                for (int index = 0; index < container.children.size(); ++index) {
                    UiComponent component = (UiComponent) container.children.elementAt(index);
                    int[] sizeType = component.getPreferredSize();

                    if (sizeType != null) {
                        int componentHeight = sizeType[1];
                        if (scale != 0) {
                            component.height = componentHeight * scale / 1000;
                        } else {
                            component.height = componentHeight;
                        }
                    } else {
                        component.height = heightRemainder + component.getMinimumSize()[1];
                    }

                    component.width = maximumWidth;
                    component.positionX = positionX;
                    component.positionY = positionY;
                    positionY += component.height;
                }

                if (container.children.size() > 0) {
                    UiComponent last = (UiComponent) container.children.elementAt(container.children.size() - 1);

                    if (last.positionY + last.height < viewportHeight) {
                        last.height = viewportHeight - last.positionY;
                        return;
                    }
                }
                break;
            }
            default: {
                // absolute layout: children keep their positions and get their preferred sizes
                int[] containerSize = container.getPreferredSize();
                if (containerSize == null) {
                    containerSize = container.getMinimumSize();
                }
                container.width = containerSize[0];
                container.height = containerSize[1];
                for (int index = 0; index < container.children.size(); ++index) {
                    UiComponent component = (UiComponent) container.children.elementAt(index);
                    int[] size = component.getPreferredSize();
                    if (size == null) {
                        size = component.getMinimumSize();
                    }
                    component.width = size[0];
                    component.height = size[1];
                }
                break;
            }
        }
    }

    /**
     * Handles a form item's command; commands that are not MenuCommands are ignored, and src must
     * be an ActionEvent. A pressed command with text acts on type 8 items, which open a popup, and
     * type 4 items; any other command acts by item type: 1 opens a text input, 6 submits, 3 and 4
     * toggle, 2 selects a radio button, 7 resets every item.
     */
    public void onCommand(Command cmd, UiComponent src) {
        ActionEvent activeItem = (ActionEvent) src;
        if (cmd instanceof MenuCommand) {
            MenuCommand menuCmd = (MenuCommand) cmd;
            if (menuCmd.isPressed()) {
                String alt = menuCmd.getText();
                if (alt != null) {
                    if (activeItem.type == 8) {
                        // builds a popup with the options sharing the name of this item
                        UiContainer mainContainer = new UiContainer(new ErrorLogger(1));
                        int predefinedHeight = 0;
                        // Collects every other item whose name equals the command text into the
                        // popup's vertical container, adding up their minimum heights.
                        for (int index = 0; index < children.size(); ++index) {
                            ActionEvent currentChild = (ActionEvent) children.elementAt(index);
                            if (currentChild != activeItem && alt.equals(currentChild.getName())) {
                                predefinedHeight += currentChild.getMinimumSize()[1];
                                mainContainer.addChild(currentChild);
                            }
                        }
                        popupMenu = new ScrollPanel(mainContainer, 1, false);
                        popupMenu.setListener(this);
                        mainContainer.setBackgroundColor(theme.getColor("bg.alt1.color"));
                        popupMenu.dragScroll = true;
                        popupMenu.setBorder(true);
                        // The popup's height is capped at the item's height times the command's
                        // priority: items 20 high and priority 5 allow 100, so eight 20-high
                        // options scroll inside a 100-high panel.
                        int maxHeight = activeItem.getPreferredSize()[1] * menuCmd.getPriority();
                        if (predefinedHeight > maxHeight) {
                            predefinedHeight = maxHeight;
                        }
                        popupMenu.setPreferredSize(activeItem.getPreferredSize()[0], predefinedHeight);
                        ErrorLogger currentHandler = getInstance();
                        UiComponent popup = popupMenu;
                        int positionY = 0;
                        int positionX = 0;
                        byte popupLayerDepth = POPUP_LAYER;
                        // Adds up the offsets of the item and all its parents to get its position
                        // on screen.
                        for (UiComponent node = activeItem; node != null; node = node.parent) {
                            positionX += node.positionX;
                            positionY += node.positionY;
                        }
                        int activeItemWidth = activeItem.getWidth();
                        int activeItemHeight = activeItem.getHeight();
                        if (!popup.layoutValid) {
                            popup.layout();
                        }
                        int deviceWidth = currentHandler.getScreenWidth();
                        int deviceHeight = currentHandler.getScreenHeight();
                        int popupMenuWidth = popup.getWidth();
                        int popupMenuHeight = popup.getHeight();
                        // Placement: above the item when the space above, less the title height,
                        // fits the popup; else below when it fits; else to the item's right; else
                        // to its left; else clamped inside the screen.
                        if (positionY - (popupMenuHeight + ((BaseScreen) AppCanvas.getCurrentScreen()).getTitleHeight()) <= 0) {
                            if (positionY + activeItemHeight + popupMenuHeight >= deviceHeight) {
                                if (positionX + activeItemWidth + popupMenuWidth >= deviceWidth) {
                                    if (positionX - popupMenuWidth < 0) {
                                        if (positionX + popupMenuWidth > deviceWidth) {
                                            positionX += deviceWidth - (positionX + popupMenuWidth);
                                        }
                                        if (positionY + popupMenuHeight > deviceHeight) {
                                            positionY += deviceHeight - (positionY + popupMenuHeight);
                                        }
                                        if (positionX < 0) {
                                            positionX = 0;
                                        }
                                        if (positionY < 0) {
                                            positionY = 0;
                                        }
                                    } else {
                                        positionX -= popupMenuWidth;
                                        if (popupMenuHeight < deviceHeight) {
                                            if (positionY + popupMenuHeight >= deviceHeight) {
                                                positionX = positionY + (deviceHeight - (positionY + popupMenuHeight));
                                                positionY = 0;
                                            }
                                        } else {
                                            positionY = 0;
                                        }
                                    }
                                } else {
                                    positionX += activeItemWidth;
                                    if (popupMenuHeight < deviceHeight) {
                                        if (positionY + popupMenuHeight >= deviceHeight) {
                                            positionX = positionY + (deviceHeight - (positionY + popupMenuHeight));
                                            positionY = 0;
                                        }
                                    } else {
                                        positionY = 0;
                                    }
                                }
                            } else {
                                // Below: when the popup reaches the right edge it is aligned with
                                // the item's right edge, or pushed left to end at the screen edge
                                // if that alignment would start past the left border; a popup as
                                // wide as the screen or wider starts at x 0.
                                positionY += activeItemHeight;
                                if (popupMenuWidth < deviceWidth) {
                                    if (positionX + popupMenuWidth >= deviceWidth) {
                                        if (positionX + activeItemWidth - popupMenuWidth > 0) {
                                            positionX = positionX + activeItemWidth - popupMenuWidth;
                                        } else {
                                            positionX += deviceWidth - (positionX + popupMenuWidth);
                                        }
                                    }
                                } else {
                                    positionX = 0;
                                }
                            }
                        } else {
                            // Above: the same horizontal rules as the placement below.
                            positionY -= popupMenuHeight;
                            if (popupMenuWidth < deviceWidth) {
                                if (positionX + popupMenuWidth >= deviceWidth) {
                                    if (positionX + activeItemWidth - popupMenuWidth > 0) {
                                        positionX = positionX + activeItemWidth - popupMenuWidth;
                                    } else {
                                        positionX += deviceWidth - (positionX + popupMenuWidth);
                                    }
                                }
                            } else {
                                positionX = 0;
                            }
                        }
                        popup.positionX = positionX;
                        popup.positionY = positionY;
                        // The popup goes on POPUP_LAYER of the screen instance, and
                        // insertComponentAt clears focus.
                        currentHandler.insertComponentAt(popup, popupLayerDepth);
                        return;
                    }
                    // Only change the check or radio status
                    if (activeItem.type == 4) {
                        // A type 4 item whose command is not enabled behaves as a radio option:
                        // same-named items are unchecked, this one checked, the popup closed, and
                        // a same-named type 8 item takes this item's text. An enabled command only
                        // toggles the item.
                        if (!menuCmd.isEnabled()) {
                            ActionEvent sibling = null;

                            for (int itemIndex = 0; itemIndex < children.size(); ++itemIndex) {
                                ActionEvent temp = (ActionEvent) children.elementAt(itemIndex);
                                if (alt.equals(temp.getName()) && temp != activeItem) {
                                    if (temp.checked) {
                                        temp.checked = false;
                                    }

                                    if (temp.type == 8) {
                                        sibling = temp;
                                    }
                                }
                            }

                            activeItem.checked = true;

                            if (popupMenu != null) {
                                getInstance().removeComponent(popupMenu);
                                popupMenu = null;
                            }

                            if (sibling != null) {
                                sibling.setText(activeItem.getText());
                                sibling.repaint();
                                return;
                            }
                        } else {
                            activeItem.checked = !activeItem.checked;
                            activeItem.repaint();
                        }
                    }
                }
            } else {
                // Not pressed: the item type alone decides.
                byte stateType = activeItem.type;
                // Type 1 opens an InputBox seeded with the item's text, or its name when the text
                // is empty.
                if (stateType == 1) {
                    String text;
                    if (activeItem.getText() != null && activeItem.getText().compareTo("") != 0) {
                        text = activeItem.getText();
                    } else {
                        text = activeItem.getName();
                    }
                    InputBox input = new InputBox(text, activeItem);
                    AppController.getDisplay().setCurrent(input);
                    return;
                }
                // Type 6 submits: the screen's listener, when set, takes the command over;
                // otherwise submitForm sends this form with the item as the confirmed one.
                if (stateType == 6) {
                    if (screenListener == null) {
                        submitForm(activeItem);
                        return;
                    }
                    screenListener.onCommand(menuCmd, activeItem);
                    return;
                }
                if (stateType != 7) {
                    if (stateType == 3 || stateType == 4) {
                        activeItem.checked = !activeItem.checked;
                        activeItem.repaint();
                        return;
                    }
                    // Type 2 is a radio button: if not yet checked, every checked type 2 item with
                    // the same name is unchecked and repainted, then this one is checked; clicking
                    // a checked one does nothing.
                    if (stateType == 2 && !activeItem.checked) {
                        String prop = activeItem.getName();
                        if (prop != null) {
                            for (int index = 0; index < children.size(); ++index) {
                                ActionEvent temp = (ActionEvent) children.elementAt(index);
                                if (temp.type == 2 && prop.equals(temp.getName()) && temp.checked) {
                                    temp.checked = false;
                                    temp.repaint();
                                }
                            }
                        }
                        activeItem.checked = true;
                        activeItem.repaint();
                        return;
                    }
                } else {
                    // Type 7 resets every item of the form.
                    for (int index = 0; index < children.size(); ++index) {
                        ((ActionEvent) children.elementAt(index)).reset();
                    }
                }
            }
        }
    }

    /**
     * Lays out this table holder: its children are row holders, each row's children are cell
     * holders, and each cell's children are that cell's text and components. Rows stack downwards;
     * within a row cells sit side by side and their items flow left to right, wrapping to a new
     * line when the next one would reach the cell's width. A second pass per row aligns content
     * vertically, and the total height goes to the table's container and to parentElement. Any
     * exception is logged and ends the layout where it happened.
     */
    public void parseTable() {
        int tableY = 0;
        UiContainer tableContainer = tableElement.getLineBox();
        int rowCount = children.size();
        int columns = this.currentChar;
        int totalHeight = 0;
        try {
            // mode is the table's width percentage: 0 and 100 leave the width alone, below 100
            // narrows it, e.g. 50 of 240 gives 120, and above 100 widens it through adjustWidth.
            if (mode != 0 && mode != 100) {
                if (mode <= 100) {
                    tableElement.setWidth(tableElement.getWidth() * mode / 100);
                } else {
                    tableElement.adjustWidth(tableElement.getWidth() * mode / 100);
                }
            }
            for (int row = 0; row < rowCount; row++) {
                int cellX = 0;
                ErrorLogger rowData = (ErrorLogger) children.elementAt(row);
                UiContainer rowContainer = rowData.element.getLineBox();
                tableContainer.addChild(rowContainer);
                rowContainer.setPosition(0, tableY);
                // Cells share the width equally by the column count in currentChar: 240 wide and 3
                // columns give 80; a column count of 0 raises an ArithmeticException, which the
                // catch logs.
                int cellWidth = tableElement.getWidth() / columns;
                int rowHeight = 0;
                int cellCount = rowData.children.size();
                for (int cell = 0; cell < cellCount; cell++) {
                    int lineY = 0;
                    int lineX = 0;
                    ErrorLogger cellData = rowData.getChild(cell);
                    // In a row whose mode is 100 every cell takes its own previousChar as a
                    // percentage of the table width: 25 of 240 gives 60.
                    boolean percentWidths = rowData.mode == 100;
                    if (percentWidths) {
                        cellWidth = (int) (tableElement.getWidth() * (cellData.previousChar / 100.0F));
                    }
                    UiContainer cellContainer = cellData.element.getLineBox();
                    rowContainer.addChild(cellContainer);
                    int itemCount = cellData.getChildCount();
                    cellContainer.setPosition(cellX, 0);
                    int lineBottom = 0;
                    boolean continued = false;
                    int lastLineY = 0;
                    for (int item = 0; item < itemCount; item++) {
                        Object obj = cellData.getObject(item);
                        int shift = 0;
                        TextElement text = null;
                        UiComponent component = null;
                        boolean isText = false;
                        if (obj instanceof TextElement) {
                            text = (TextElement) obj;
                            // Text that is not the continuation split off the previous item is
                            // wrapped from the current x; shift holds -lineX, so the element's own
                            // x, lineX + shift, does not add that x a second time.
                            if (!continued) {
                                shift = -lineX;
                                text.wrap(cellWidth, lineX, lineY, lastLineY);
                            }
                            continued = false;
                            isText = true;
                        }
                        if (obj instanceof UiComponent) {
                            component = (UiComponent) obj;
                        }
                        component.layout();
                        if (isText) {
                            Vector lines = text.lines;
                            // When the first wrapped line is empty it is dropped and the text gets
                            // the full cell width from x 0, with no shift.
                            if (((String) lines.elementAt(0)).compareTo("") != 0) {
                                int lineCount = lines.size();
                                // Text that started mid-line and wrapped onto several lines is
                                // split unless it is a link: the first fittedLines lines, at least
                                // one, stay, and the rest move into a new element with the same
                                // font, colours and flags, inserted right after it and handled
                                // next as a continuation.
                                if (lineCount > 1 && lineX > 0 && text.getHref() == null) {
                                    int firstLines = text.fittedLines;
                                    if (firstLines != lineCount) {
                                        if (firstLines == 0) {
                                            firstLines = 1;
                                        }
                                        // lines that did not fit move into a new text element below
                                        Vector rest = new Vector(lineCount - 1);
                                        for (int i = firstLines; i < lineCount; i++) {
                                            rest.addElement(lines.elementAt(i));
                                        }
                                        for (int i = lineCount - 1; i >= firstLines; i--) {
                                            lines.removeElementAt(i);
                                        }
                                        TextElement continuation = new TextElement(cellWidth, 0);
                                        continuation.setFont(text.getFont());
                                        continuation.setForegroundColor(text.getForegroundColor());
                                        continuation.setFlags(text.getFlags());
                                        continuation.setBackgroundColor(text.getBackgroundColor());
                                        continuation.lines = rest;
                                        text.lines = lines;
                                        text.setText((String) lines.elementAt(0));
                                        text.setContinued(true);
                                        cellData.children.insertElementAt(continuation, item + 1);
                                        itemCount++;
                                        continued = true;
                                    }
                                }
                            } else {
                                text.lineWidth = cellWidth;
                                text.startX = 0;
                                lines.removeElementAt(0);
                                shift = 0;
                            }
                        }
                        // An item that would reach the cell width starts a new line at the bottom
                        // of the tallest item so far; an item exactly filling the rest also wraps.
                        if (lineX + component.getPreferredWidth() >= cellWidth) {
                            lineY = lineBottom;
                            lineX = 0;
                        }
                        component.positionX = lineX + shift;
                        component.positionY = lineY;
                        // lineBottom tracks the lowest edge on the current line; lastLineY keeps
                        // the top of that line for plain components, or the bottom for a
                        // container, and is passed to the next wrap.
                        if (lineY + component.getPreferredHeight() > lineBottom) {
                            lineBottom = lineY + component.getPreferredHeight();
                            if (!(component instanceof UiContainer)) {
                                lastLineY = lineY;
                            } else {
                                lastLineY = lineBottom;
                            }
                        }
                        rowHeight = Math.max(rowHeight, Math.max(lineBottom, lineY));
                        cellContainer.addChild(component);
                        cellData.element.applyStyle(component, true);
                        lineX += component.getPreferredWidth();
                        // A line that is now full starts a new one before the next item.
                        if (lineX >= cellWidth) {
                            lineY = lineBottom;
                            lineX = 0;
                        }
                        cellContainer.setHeight(Math.max(lineBottom, lineY));
                    }
                    // The cell's preferred height is the row height so far, so earlier cells may
                    // be shorter than later ones; the second pass evens them out.
                    cellContainer.setPreferredSize(cellWidth, rowHeight);
                    cellData.element.setWidth(cellWidth);
                    cellX += cellWidth;
                    cellData.element.alignRows();
                }
                // vertical alignment inside the row
                for (int cell = 0; cell < rowData.children.size(); cell++) {
                    ErrorLogger cellData = rowData.getChild(cell);
                    UiComponent cellContainer = cellData.element.getLineBox();
                    // Each cell grows to the row height, and the difference is the spare room used
                    // for alignment: with a row 60 high and a cell 40 high, bottom alignment moves
                    // every item down 20 and middle alignment 10.
                    int spare = rowHeight - cellContainer.getHeight();
                    cellContainer.setHeight(rowHeight);
                    cellContainer.setPreferredSize(cellContainer.getPreferredSize()[0], rowHeight);
                    int itemCount = cellData.getChildCount();
                    int align = cellContainer.getVerticalAlign();
                    for (int item = 0; item < itemCount; item++) {
                        UiComponent component = null;
                        Object obj = cellData.getObject(item);
                        if (obj instanceof UiComponent) {
                            component = (UiComponent) obj;
                        }
                        switch (align) {
                            case 16:
                                component.positionY += spare;
                                break;
                            case 32:
                                component.positionY += spare / 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The next row starts below this one; each row spans the full table width.
                tableY += rowHeight;
                totalHeight += rowHeight;
                rowContainer.setHeight(rowHeight);
                rowContainer.setPreferredSize(tableElement.getWidth(), rowHeight);
                rowContainer.layout();
            }
            tableContainer.setHeight(totalHeight);
            tableContainer.setPreferredSize(tableElement.getWidth(), totalHeight);
            tableContainer.layout();
            // parentElement learns the table's total height when one is set.
            if (parentElement != null) {
                parentElement.setTableHeight(totalHeight);
            }
        } catch (Exception e) {
            log(e, "Table.parseTable()");
        }
    }

    /**
     * Reads the stream one character at a time and reports to xmlHandler: handleTagOpen with the
     * name and a table of quoted attributes (null when the tag has none), handleTagClose for end
     * tags, both for self-closing tags, and setItemText with decoded, non-blank text. Processing
     * instructions and comments are skipped, and CDATA content is kept as text. Every character is
     * counted in mode and reported to the traffic total every 512 characters. Malformed markup
     * ends parsing quietly; checked exceptions come back unchecked.
     */
    public void parseXmlStream(InputStreamReader is, boolean skipUnknown) {
        boolean isComment = false;
        this.xmlReader = is;
        boolean isCDATA = false;
        boolean inTag = false;
        running = true;
        previousChar = -1;
        boolean unknownTag = false;

        try {
            mode = 1;
            currentChar = xmlReader.read();
            while (running && currentChar != -1) {
                boolean readNext = true;
                // '<' opens a tag only outside CDATA and comments; the tag's text is read from the
                // next character on.
                if (currentChar == '<' && !inTag && !isCDATA && !isComment) {
                    // Start of node
                    inTag = true;
                    unknownTag = false;
                } else if (currentChar == '!' && previousChar == '<') {
                    inTag = false;
                    if (matchChars(CDATA_START, false)) {
                        isCDATA = true;
                    } else if (matchChars(COMMENT_START, true)) {
                        isComment = true;
                    } else {
                        if (!skipUnknown) {
                            throw new ParseAbortException();
                        }
                        // unknown declarations are skipped up to the next '>'
                        unknownTag = true;
                    }
                } else if (isComment && currentChar == '-' && matchChars(COMMENT_END, false)) {
                    isComment = false;
                } else if (currentChar == '>' && unknownTag) {
                    unknownTag = false;
                } else if (!unknownTag) {
                    if (!inTag) {
                        if (!isComment) {
                            // node value
                            StringBuffer nodeValue = new StringBuffer();
                            // Collects text up to the next '<', taking '<' as plain text inside
                            // CDATA.
                            while (running && currentChar != -1) {
                                boolean didRead = true;
                                if (currentChar == '<' && !isCDATA) {
                                    break;
                                }
                                // A ']' may begin "]]>", so the next two characters are compared
                                // with CDATA_END. A full match closes CDATA, or aborts the parse
                                // outside CDATA; on a mismatch the characters matched so far are
                                // kept as text and the mismatching one stays in currentChar to be
                                // examined next.
                                if (currentChar == ']') {
                                    int endPos = 0;
                                    StringBuffer endBuff = new StringBuffer();
                                    endBuff.append((char) currentChar);
                                    boolean match = true;
                                    do {
                                        previousChar = currentChar;
                                        currentChar = xmlReader.read();
                                        mode++;
                                        if (currentChar != CDATA_END[endPos]) {
                                            match = false;
                                        } else {
                                            endBuff.append((char) currentChar);
                                        }
                                        endPos++;
                                    } while (running && previousChar != -1 && match && endPos < CDATA_END.length);

                                    if (match) {
                                        if (!isCDATA) {
                                            throw new ParseAbortException();
                                        }
                                        isCDATA = false;
                                    } else {
                                        nodeValue.append(endBuff.toString());
                                        didRead = false;
                                    }
                                } else {
                                    nodeValue.append((char) currentChar);
                                }

                                if (didRead) {
                                    previousChar = currentChar;
                                    currentChar = xmlReader.read();
                                    mode++;
                                }
                            }

                            // Blank text is not reported. Named entities are decoded first, then
                            // decimal numeric references such as &#65; for A; a reference that is
                            // not a decimal number, such as &#x41;, is skipped and the search goes
                            // on.
                            if (nodeValue.toString().trim().compareTo("") != 0) {
                                String tempName = nodeValue.toString();
                                if (tempName.indexOf("&quot;") != -1) {
                                    tempName = replaceAll(tempName, "&quot;", '"');
                                }
                                if (tempName.indexOf("&apos;") != -1) {
                                    tempName = replaceAll(tempName, "&apos;", '\'');
                                }
                                if (tempName.indexOf("&lt;") != -1) {
                                    tempName = replaceAll(tempName, "&lt;", '<');
                                }
                                if (tempName.indexOf("&lsaquo;") != -1) {
                                    tempName = replaceAll(tempName, "&lsaquo;", '<');
                                }
                                if (tempName.indexOf("&gt;") != -1) {
                                    tempName = replaceAll(tempName, "&gt;", '>');
                                }
                                if (tempName.indexOf("&rsaquo;") != -1) {
                                    tempName = replaceAll(tempName, "&rsaquo;", '>');
                                }

                                // Replacing numeric character references
                                int first = tempName.indexOf("&#");
                                // Each pass replaces one reference everywhere it occurs and then
                                // looks for the next one after the previous ';'.
                                int last = tempName.indexOf(";", first);
                                if (first != -1 && last != -1 && tempName.length() > 2) {
                                    while (first != -1 && last != -1 && first < last) {
                                        String uniC = tempName.substring(first + 2, last);
                                        try {
                                            char tempUniC = (char) Integer.parseInt(uniC);
                                            tempName = replaceAll(tempName, "&#" + uniC + ";", tempUniC);
                                            first = tempName.indexOf("&#", last);
                                            if (first != -1) {
                                                last = tempName.indexOf(";", first);
                                            }
                                        } catch (Exception ex) {
                                            // not a number, search for the next reference
                                            if (first + 1 < tempName.length()) {
                                                first = tempName.indexOf("&#", first + 1);
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // the ampersand last, so that what it gives is not decoded again
                                if (tempName.indexOf("&amp;") != -1) {
                                    tempName = replaceAll(tempName, "&amp;", '&');
                                }

                                xmlHandler.setItemText(tempName);
                            }
                            // The text loop stopped on '<' or the end, so the outer loop must look
                            // at that character without reading past it.
                            isCDATA = false;
                            readNext = false;
                        }
                    } else {
                        // Read the tag up to the closing '>' outside of quotes
                        boolean inQuotes = false;
                        StringBuffer tagBuff = new StringBuffer();
                        // Reads up to the closing '>' that lies outside double quotes; the '<' was
                        // consumed before, so the buffer holds e.g. a href="x>y", and the outer
                        // loop reads past the '>'.
                        while (running && (currentChar != '>' || inQuotes) && currentChar != -1) {
                            if ('"' == currentChar) {
                                inQuotes = !inQuotes;
                            }
                            tagBuff.append((char) currentChar);
                            currentChar = xmlReader.read();
                        }
                        mode += tagBuff.length();

                        String origData = tagBuff.toString();
                        // Tags starting with '?' are dropped without an event.
                        if (!origData.startsWith("?")) {
                            int len = origData.length();
                            Hashtable attrValue = null;
                            boolean ownTag = true;
                            boolean selfClosingNode = false;
                            int offset = 0;
                            if (!origData.startsWith("/")) {
                                // A trailing '/' marks a self-closing tag and is cut off the name,
                                // so br/ gives br; a leading '/' marks an end tag.
                                if (origData.endsWith("/")) {
                                    selfClosingNode = true;
                                    len--;
                                }
                            } else {
                                offset = 1;
                                ownTag = false;
                            }

                            // The name ends at the first space; without one it is the whole tag,
                            // e.g. "/li" gives li from offset 1.
                            int endOfTag = origData.indexOf(" ");
                            if (endOfTag == -1) {
                                endOfTag = len;
                            }

                            String origTagName = origData.substring(offset, endOfTag);

                            if (endOfTag + 1 < origData.length()) {
                                int nameStart = 0;
                                int quoteChar = -1;
                                String attributes = origData.substring(endOfTag + 1, origData.length());
                                attrValue = new Hashtable();
                                int valueStart = -1;
                                boolean inValue = false;
                                int nameEnd = -1;
                                // Only quoted values are stored, and either quote type closes the
                                // value it opened: a="1" b='x y' gives a mapped to 1 and b to x y,
                                // with entities in values decoded by AppController.
                                for (int index = 0; index < attributes.length(); index++) {
                                    char curChar = attributes.charAt(index);
                                    switch (curChar) {
                                        case ' ':
                                            break;
                                        case '"':
                                        case '\'':
                                            if (quoteChar == curChar && inValue) {
                                                quoteChar = -1;
                                                inValue = false;
                                                attrValue.put(attributes.substring(nameStart, nameEnd),
                                                        AppController.decodeEntities(attributes.substring(valueStart, index)));
                                                nameStart = -1;
                                                break;
                                            }
                                            if (quoteChar == -1) {
                                                quoteChar = curChar;
                                                inValue = true;
                                                valueStart = index + 1;
                                            }
                                            break;
                                        case '=':
                                            if (!inValue) {
                                                nameEnd = index;
                                            }
                                            break;
                                        default:
                                            if (!inValue && nameStart == -1) {
                                                nameStart = index;
                                            }
                                            break;
                                    }
                                }
                            }

                            // Self-closing tags produce an open and a close event, so handlers
                            // need no separate case for them.
                            if (!selfClosingNode) {
                                if (ownTag) {
                                    xmlHandler.handleTagOpen(origTagName, attrValue);
                                } else {
                                    xmlHandler.handleTagClose(origTagName);
                                }
                            } else {
                                xmlHandler.handleTagOpen(origTagName, attrValue);
                                xmlHandler.handleTagClose(origTagName);
                            }
                        }
                        inTag = false;
                    }
                }
                if (readNext) {
                    previousChar = currentChar;
                    currentChar = xmlReader.read();
                    mode++;
                }
                // The count is flushed to the traffic total every 512 characters, and once more
                // when the stream ends.
                if (mode >= 512) {
                    flush();
                }
            }

            flush();
        } catch (OutOfMemoryError outofmemoryerror) {
            AppController.handleOutOfMemory();
        } catch (ParseAbortException e) {
            // malformed markup ends parsing
        } catch (Exception ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Handles a service reply by the static requestType, so it is always treated as the request
     * started last; while callback is null it only closes the response. Each branch reports to
     * callback, AppController or AppCanvas. Any exception is logged and passed to onError, and the
     * stream and the response are closed in every case.
     */
    public void onConnected(ErrorLogger connection, Tag response) {
        InputStream str = null;
        try {
            if (callback == null) {
                return;
            }

            int httpStatus = response.statusCode;
            // an error reply's body is not opened (the host's connection refuses it): its branch goes by the status alone
            str = httpStatus < 400 ? response.getInputStream() : null;

            switch (requestType) {
                // Captcha (1): 200 keeps the Session-Id header for registerAccount and passes the
                // image to onAvatar; any other status reports status 2.
                case 1:
                    switch (httpStatus) {
                        case 200:
                            sessionId = response.getHeader("Session-Id");
                            callback.onAvatar(Image.createImage(str));
                            break;
                        default:
                            callback.onStatus(2);
                            break;
                    }
                    break;
                // Password SMS (2): the body, read in 255-byte chunks with each chunk trimmed,
                // counts as success when it starts with <result> (progress 5) and as failure with
                // <error> (status 3); other bodies report nothing.
                case 2:
                    switch (httpStatus) {
                        case 200: {
                            StringBuffer resultstring = new StringBuffer();
                            byte[] buf = new byte[255];
                            for (int n; (n = str.read(buf)) != -1;) {
                                resultstring.append(new String(buf, 0, n).trim());
                            }
                            String resultTemp = resultstring.toString();
                            if (resultTemp.startsWith("<result>")) {
                                callback.onProgress(5);
                            } else if (resultTemp.startsWith("<error>")) {
                                callback.onStatus(3);
                            }
                            break;
                        }
                        default:
                            callback.onStatus(3);
                            break;
                    }
                    break;
                // Registration (3): the outcome is found by searching the body text for 403, 409,
                // 400, 500 and 408 in that order, and a body with none of them is success. A body
                // containing 409, for instance, reports status 7; success also sets
                // LoginScreen.resetRequested.
                case 3: {
                    int code = 200;
                    StringBuffer responseMessage = new StringBuffer();
                    byte[] buf = new byte[255];
                    for (int n; (n = str.read(buf)) != -1;) {
                        responseMessage.append(new String(buf, 0, n).trim());
                    }
                    String msg = responseMessage.toString();
                    if (msg.indexOf(String.valueOf(403)) != -1) {
                        code = 403;
                    } else if (msg.indexOf(String.valueOf(409)) != -1) {
                        code = 409;
                    } else if (msg.indexOf(String.valueOf(400)) != -1) {
                        code = 400;
                    } else if (msg.indexOf(String.valueOf(500)) != -1) {
                        code = 500;
                    } else if (msg.indexOf(String.valueOf(408)) != -1) {
                        code = 408;
                    }
                    switch (code) {
                        case 200:
                            LoginScreen.resetRequested = true;
                            callback.onProgress(6);
                            break;
                        case 400:
                            callback.onStatus(10);
                            break;
                        case 403:
                            callback.onStatus(8);
                            break;
                        case 408:
                            callback.onStatus(9);
                            break;
                        case 409:
                            callback.onStatus(7);
                            break;
                        case 500:
                            callback.onStatus(1);
                            break;
                        default:
                            callback.onStatus(1);
                            break;
                    }
                    break;
                }
                // Language list (6): parsed with this instance as handler, so handleTagOpen and
                // handleTagClose build the list and hand it to callback at </li>.
                case 6:
                    switch (httpStatus) {
                        case 200: {
                            InputStreamReader isr = null;
                            try {
                                isr = new InputStreamReader(str, "UTF-8");
                                new ErrorLogger(this).parseXml(isr);
                            } catch (Exception e) {
                                log(e, "NimbuzzHTTP.processLanguageListResponse()");
                                throw e;
                            } finally {
                                try {
                                    if (isr != null) {
                                        isr.close();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        }
                        default:
                            callback.onStatus(11);
                            break;
                    }
                    break;
                // Framed data (7): the length is big-endian, so bytes 0x01 0x02 give 258. The data
                // is read one byte at a time and XORed together; a sum that differs from the
                // checksum byte, or any other status, opens screen 20 instead of passing the data
                // on.
                case 7:
                    switch (httpStatus) {
                        case 200: {
                            // two length bytes, one xor checksum byte, then the data
                            int leng = str.read() << 8 | str.read() & 0xff;
                            byte[] data = new byte[leng];
                            int index = 0;
                            byte[] checkSum = new byte[1];
                            str.read(checkSum);
                            do {
                                str.read(data, index, 1);
                            } while (++index < leng);

                            byte cSum = 0;
                            int dataLength = data.length;
                            for (int n = 0; n < data.length; ++n) {
                                cSum ^= data[n];
                            }
                            if (dataLength == leng && checkSum[0] == cSum) {
                                if (callback != null) {
                                    callback.onData(data);
                                }
                                break;
                            }
                            AppCanvas.getInstance().openScreen((short) 20, false);
                            break;
                        }
                        default:
                            AppCanvas.getInstance().openScreen((short) 20, false);
                            break;
                    }
                    break;
                // Update check (9): latestVersion is cleared and then filled by the Resource
                // handler while parsing; the installed version is compared with it as plain
                // strings, character by character, and only a smaller installed version leads to
                // an update offer.
                case 9:
                    switch (httpStatus) {
                        case 200: {
                            InputStreamReader isr = null;
                            try {
                                latestVersion = "";
                                isr = new InputStreamReader(str, "UTF-8");
                                new ErrorLogger(new Resource(this)).parseXml(isr);
                                if (Launcher.getVersion().compareTo(latestVersion) < 0) {
                                    AppController.getInstance().offerUpdate(latestVersion, updateUrl);
                                } else {
                                    AppController.getInstance().notifyUpToDate();
                                }
                            } catch (Exception e) {
                                log(e, "NimbuzzHTTP.processCheckForUpdateResponse()");
                                throw e;
                            } finally {
                                try {
                                    if (isr != null) {
                                        isr.close();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        }
                        default:
                            callback.onStatus(14);
                            break;
                    }
                    break;
                // Image ad description (11): parsed into AdSplashElement; the target is compared
                // with the placeholder the no-argument constructor sets, and only a real target is
                // fetched as request 13.
                case 11:
                    switch (httpStatus) {
                        case 200: {
                            InputStreamReader isr = null;
                            try {
                                isr = new InputStreamReader(str, "UTF-8");
                                new ErrorLogger(new AdSplashElement(callback)).parseXml(isr);
                                ErrorLogger splash = AdSplashElement.getResponseData();
                                if (splash != null && splash.target != null && !splash.target.equals("-img unavailable-")) {
                                    startRequest(splash.target, 13);
                                }
                            } catch (Exception e) {
                                log(e, "NimbuzzHTTP.processSplashImageResponse()");
                                throw e;
                            } finally {
                                try {
                                    if (isr != null) {
                                        isr.close();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                // Text ad (12): after a 200 the text ad is parsed and the image ad requested; 404
                // stops the chain; any other status reports status 13 and still requests the image
                // ad.
                case 12:
                    switch (httpStatus) {
                        case 200: {
                            InputStreamReader isr = null;
                            try {
                                isr = new InputStreamReader(str, "UTF-8");
                                new ErrorLogger(new AdSplashElement(callback)).parseXml(isr);
                                requestImageAd(AppController.getInstance());
                            } catch (Exception e) {
                                log(e, "NimbuzzHTTP.processSplashTextResponse()");
                                throw e;
                            } finally {
                                try {
                                    if (isr != null) {
                                        isr.close();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        }
                        case 404:
                            break;
                        default:
                            callback.onStatus(13);
                            requestImageAd(AppController.getInstance());
                            break;
                    }
                    break;
                // Ad picture (13): a picture that fails to decode is ignored; one exactly
                // defaultAdSize square is also used as the ad icon.
                case 13:
                    switch (httpStatus) {
                        case 200: {
                            Image image;
                            try {
                                image = Image.createImage(str);
                            } catch (Exception e) {
                                image = null;
                            }
                            if (image != null) {
                                AppData.setAdImage(image);
                                if (image.getWidth() == AdSplashElement.defaultAdSize
                                        && image.getHeight() == AdSplashElement.defaultAdSize) {
                                    AppData.adIcon = image;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log(e, "NimbuzzHTTP.httpResponseReceived()");
            onError(e);
        } finally {
            try {
                if (str != null) {
                    str.close();
                }
            } catch (Exception ex) {
            }
            response.close();
        }
    }

    /**
     * Builds the form's query from its items in order: items without a name are skipped, checkable
     * types 2, 3 and 4 count only when checked, and types 6, 7 and 8 only when they are the
     * confirmed item. Names and values are URL-encoded and joined as name=value pairs with '&'; a
     * null value sends an empty one.
     */
    public void submitForm(ActionEvent confirmedItem) {
        Vector formFields = new Vector();
        byte[] body = null;
        Hashtable requestHeaders = null;

        // Parse the form fields into an array for easier formatting later
        for (int at = 0; at < children.size(); at++) {
            ActionEvent field = (ActionEvent) children.elementAt(at);
            String fieldName = field.getName();
            byte currentType = field.type;

            // Verify the item should be included
            if (fieldName == null
                    || ((currentType == 2 || currentType == 3 || currentType == 4)
                    && !field.checked)
                    || ((currentType == 6 || currentType == 7
                    || currentType == 8) && confirmedItem != field)) {
                continue;
            }

            String fieldValue = field.getValue();
            if (fieldValue == null) {
                fieldValue = "";
            }
            formFields.addElement(new String[]{fieldName, fieldValue});
        }

        StringBuffer parameters = new StringBuffer();
        for (int at = 0; at < formFields.size();) {
            String[] field = (String[]) formFields.elementAt(at++);
            parameters.append(new StringBuffer().append(StyleParser.urlEncode(field[0])).append("=")
                    .append(StyleParser.urlEncode(field[1])).append("&").toString());
        }
        // Nothing to send leaves target and body untouched and loads the page as is.
        if (parameters.length() > 0) {
            parameters.deleteCharAt(parameters.length() - 1);
            String query = parameters.toString();

            // Add the query to the URL or post part
            if (!httpMethod.equals("POST")) {
                // Anything but the exact method POST appends the query to the target, with '&'
                // when it already has a query and '?' otherwise; target is changed in place.
                if (target.indexOf("?") != -1) {
                    target = new StringBuffer().append(target).append("&").append(query).toString();
                } else {
                    target = new StringBuffer().append(target).append("?").append(query).toString();
                }
            } else {
                // POST sends the query as the body, with the form's content type taken from url.
                body = query.getBytes();
                requestHeaders = new Hashtable();
                requestHeaders.put("content-type", url);
            }
        }

        browser.loadPage(target, httpMethod, requestHeaders, body);
    }

    /**
     * Finds and creates the folder downloads are saved in, caching its URL in url so later calls
     * return it at once. The first platform folder property that is set wins, in the order memory
     * card, music, videos, photos; failing all four, the first file system root is used. A fixed
     * subfolder is appended and created if missing. The connection is closed in every case and
     * failures are logged; with no folder found the result is null.
     */
    private synchronized String prepareSaveDir() {
        if (url != null) {
            return url;
        }
        try {
            url = System.getProperty("fileconn.dir.memorycard");
            if (url == null) {
                url = System.getProperty("fileconn.dir.music");
            }
            if (url == null) {
                url = System.getProperty("fileconn.dir.videos");
            }
            if (url == null) {
                url = System.getProperty("fileconn.dir.photos");
            }
            if (url == null) {
                Enumeration roots = FileSystemRegistry.listRoots();
                if (roots != null && roots.hasMoreElements()) {
                    // a root is a name ("c/"); its URL is file:///c/
                    url = new StringBuffer().append("file:///").append((String) roots.nextElement()).toString();
                }
            }

            if (url != null) {
                url = new StringBuffer().append(url).append("MessengerGames/").toString();
                saveFileConnection = (FileConnection) Connector.open(url, accessMode);
                pause();
                pause();
                pause();
                if (!saveFileConnection.exists()) {
                    pause();
                    saveFileConnection.mkdir();
                    pause();
                    pause();
                }
            }
        } catch (Throwable t) {
            log(t, "Downloader.prepareSaveDir()");
        } finally {
            if (saveFileConnection != null) {
                try {
                    saveFileConnection.close();
                    pause();
                    pause();
                    saveFileConnection = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    /**
     * Saves a response as a file in the download folder and returns its item. The name comes from
     * the Content-Disposition value after '=', with quotes removed and any path stripped by
     * baseName; an empty, "." or ".." name, or no header, falls back to the URL plus " time: " and
     * the current milliseconds. A body-less response marks the item complete without a message;
     * otherwise the body is written and a message with folder and file name is shown, or a failure
     * message when the file could not be created.
     */
    public DocumentHandler createNode(Tag tag) {
        DocumentHandler item = new DocumentHandler(tag.getUrl());
        String contentDisp = tag.getHeader("Content-Disposition");
        String fileName = null;
        if (contentDisp != null) {
            fileName = contentDisp.substring(contentDisp.indexOf("=") + 1, contentDisp.length());
            // A name containing a quote is taken to be wrapped in quotes and loses its first and
            // last character: a quoted a/b.txt gives a/b.txt, which baseName turns into b.txt.
            if (fileName.indexOf("\"") != -1) {
                fileName = fileName.substring(1, fileName.length() - 1);
            }
            fileName = baseName(fileName);
            if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
                fileName = null;
            }
        }
        if (fileName == null) {
            fileName = new StringBuffer().append(tag.getUrl()).append(" time: ").append(System.currentTimeMillis()).toString();
        }

        boolean created;
        try {
            // The file is created only when it does not exist yet; an existing file of that name
            // is opened instead.
            saveFileConnection = (FileConnection) Connector.open(new StringBuffer().append(prepareSaveDir()).append(fileName).toString(), accessMode);
            pause();
            pause();
            if (!saveFileConnection.exists()) {
                pause();
                saveFileConnection.create();
                pause();
                pause();
            }
            created = true;
        } catch (IOException ioe) {
            log(ioe, new StringBuffer().append("Downloader.createFile() \n ").append(url).append("[").append(fileName)
                    .append("]").toString());
            created = false;
        } catch (Throwable t) {
            log(t, new StringBuffer().append("Downloader.createFile() \n ").append(url).append("[").append(fileName)
                    .append("]").toString());
            created = false;
        }

        if (created) {
            // Handle HTTP responses without a body
            if (tag.isEmpty()) {
                item.setComplete(true);
                return item;
            }
            try {
                tag.open();
                String lengthHeader = tag.getHeader("Content-Length");
                int fileSize;
                if (lengthHeader == null) {
                    fileSize = -1;
                } else {
                    try {
                        fileSize = Integer.parseInt(lengthHeader.trim());
                    } catch (NumberFormatException ex) {
                        log(ex, "Downloader.handleResponse");
                        fileSize = -1;
                    }
                }

                InputStream in = tag.getInputStream();
                OutputStream out = saveFileConnection.openDataOutputStream();
                byte[] temp = new byte[2048];
                int downloadedSizeTotal = 0;
                // Copies in 2048-byte chunks until the input ends or, when Content-Length is
                // known, the count reaches it; a missing or unparsable length means reading to the
                // end.
                while (true) {
                    int downloadedSize = in.read(temp);
                    if (downloadedSize < 0 || fileSize != -1 && downloadedSizeTotal >= fileSize) {
                        break;
                    }
                    downloadedSizeTotal += downloadedSize;
                    out.write(temp, 0, downloadedSize);
                }
                out.flush();
                out.close();
                saveFileConnection.close();
                try {
                    tag.close();
                } catch (Throwable t) {
                    log(t, "Downloader.handleResponse()");
                }
            } catch (Exception ex) {
                throw rethrow(ex);
            } finally {
                try {
                    saveFileConnection.close();
                    saveFileConnection = null;
                } catch (Throwable t) {
                }
            }

            // Success message: string 788, a newline, then the folder URL and the file name.
            AppCanvas.getInstance().showMessage(3, AppData.getString((short) 786),
                    new StringBuffer().append(AppData.getString((short) 788)).append("\n").append(url).append(fileName).toString(), null);
            return item;
        }
        AppCanvas.getInstance().showMessage(3, AppData.getString((short) 787), AppData.getString((short) 249), null);
        return item;
    }

    // keeps only the last path segment of a file name
    private static String baseName(String name) {
        String lower = name.toLowerCase();
        // Cuts after the last slash or backslash, and also after an encoded %2F or %5C in any
        // case: "dir%2Ffile.txt" has %2f at 3, the cut moves to 5 and the result is file.txt.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int encodedSlash = lower.lastIndexOf("%2f");
        if (encodedSlash != -1) {
            cut = Math.max(cut, encodedSlash + 2);
        }
        int encodedBackslash = lower.lastIndexOf("%5c");
        if (encodedBackslash != -1) {
            cut = Math.max(cut, encodedBackslash + 2);
        }
        return name.substring(cut + 1).trim();
    }

    // rethrows an unchecked throwable as it is; a checked one is wrapped in a RuntimeException
    private static RuntimeException rethrow(Throwable thrown) {
        // Declared to return so callers can write throw rethrow(ex) and end their statement in a
        // throw as Java requires; unchecked throwables never return, and a checked one becomes a
        // RuntimeException carrying only its text.
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown.toString());
    }
}
