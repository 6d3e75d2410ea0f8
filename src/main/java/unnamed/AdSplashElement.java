package unnamed;

import launcher.Launcher;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds three roles: the parser callback for splash-ad responses, a tracker for pending requests
 * with a timeout worker, and a styled element that copies its look onto UiComponents. Response
 * parsing state is static, so only one response can be parsed at a time across all instances.
 */
public class AdSplashElement implements ResponseListener, Runnable, PlayerListener {

    /**
     * Controller notified when media playback ends.
     */
    private FontUtil uiController;
    
    /** Static singleton instance of this class. */
    private static AdSplashElement instance;
    
    /** Static reference to the most recently received response data from a splash content request. */
    private static ErrorLogger responseData;

    /**
     * Internal tracker for whether the currently-processing response is a splash ad response or not.
     * (starts as false because there is no active response initially)
     */
    private static boolean responseMode = false;
    
    /** Marks an outstanding ad request; -1 when none is pending. */
    public static int pendingRequest = -1;

    /**
     * Ad size used for the splash URL; -1 until first initialized.
     */
    public static int defaultAdSize = -1;
    
    /**
     * Font used for drawing text for this element.
     */
    protected Font font;

    /**
     * Text color used for this element.
     */
    protected int textColor;
    
    /**
     * Background color used for this element.
     */
    protected int backgroundColor;

    /**
     * Alignment flags used for laying out this element.
     */
    protected int alignment;

    /**
     * Default command (if any) of this element. 
     */
    protected MenuCommand borderStyle;
    
    /**
     * Default command listener for components using this element.
     */
    protected ComponentCommandListener commandListener;

    /**
     * User-specified id for this element, if any. 
     */
    protected String elementId;

    /**
     * CSS class assigned to this element, if any. 
     */
    protected String cssClass;

    /**
     * Flag checked and cleared by {@link #scroll(int, boolean)}.
     */
    protected int dirtyFlag;

    /**
     * Renderer associated with this element.
     */
    protected HtmlBlock renderer;

    /**
     * Language specified by the "lang" attribute, if any.
     */
    private String language;
    
    /**
     * Border width set by the "border" style; a value above 0 marks the rendered component with a border.
     */
    private int borderWidth;
    
    /** Indicates whether the worker thread monitoring pending requests is running. */
    private boolean running;
    
    /**
     * Tracks all pending ad requests and their associated state.
     * Maps a request key (which is a String of the request ID of the request)
     * to an AppState object instance which represents the request.
     */
    private Hashtable pendingRequests;
    
    /** The worker thread used to monitor pending requests to detect timed-out requests. */
    private Thread worker;
    
    /** Listener callback which receives the parsed response data. */
    private Callback2 responseCallback;

    public StreamConnection connection;

    /**
     * Accumulated scroll position.
     */
    int scrollPosition;

    /**
     * Most recent scroll delta applied by {@link #scroll(int, boolean)}.
     */
    int scrollDelta;

    /**
     * Text received by the last {@link #setResponseText} call, used as the value of the closing tag.
     */
    String responseText;



    /**
     * Gets the most recent response data received by this element.
     * @return the response data, or null if no response has been started yet.
     */
    public static ErrorLogger getResponseData() {
        // Holds a fresh ErrorLogger after each "response" start tag, so a caller that keeps an
        // earlier reference will not see later responses.
        return responseData;
    }

    /**
     * Gets the singleton instance of this class.
     * @return the static singleton instance (will not return null).
     */
    public static AdSplashElement getInstance() {
        // initialize the global splash instance if it hasn't been already
        if (instance == null) {
            // The private boolean constructor is the only one that creates pendingRequests, so
            // submitRequest, cancelRequest and clearRequests work only on this instance or one
            // built the same way.
            instance = new AdSplashElement(false);
        }
        // The null check is not synchronized, so two threads calling this at the same time for the
        // first time could each create an instance.
        return instance;
    }
    
    /** {@inheritDoc} */
    public final void render(UiComponent parent) {
        // Passing false means a component with borderWidth above 0 gets its border flag set.
        renderTo(parent, false);
    }
    
    /**
     * Returns the explicit percentage-based width specified by a "width" attribute in terms of a percentage,
     * i.e. the value contains the percent sign "%".
     * @param attributes the attributes to parse.
     * @return explicit percentage-based width contained in the specified attributes.
     * Returns 0 if no percentage-based width value is contained in the given element attributes.
     */
    protected static int parseWidthPercent(Hashtable attributes) {
        int pct = 0;
        if (attributes != null) {
            String width = (String) attributes.get("width");
            if (width != null) {
                // Only values containing "%" are parsed, so a plain "100" returns 0. A value with
                // other non-digit text, such as "50px%", makes Integer.valueOf throw
                // NumberFormatException.
                if (width.indexOf("%") != -1) {
                    // strip away the "%" to extract the quantity value
                    width = width.replace('%', ' ');
                    if (width != null) {
                        // Every "%" becomes a space before trimming, so "50%" gives 50, while
                        // "5%0" becomes "5 0" and cannot be parsed.
                        pct = Integer.valueOf(width.trim()).intValue();
                    }
                }
            }
        }
        return pct;
    }

    /**
     * Applies the horizontal and vertical alignments defined if any in the attributes.
     * @param att the attributes to parse for any alignment values.
     */
    protected final void applyAlignment(Hashtable att) {
        if (att != null) {
            // check align (horizontal alignment)
            String align = (String) att.get("align");
            if (align != null) {
                // clear the bits chosen by the value, then OR in the parsed alignment
                int horizontal = 3;
                String lowerAlign = align.toLowerCase();
                if (lowerAlign.equals("right")) {
                    horizontal = 5;
                } else if (lowerAlign.equals("middle")) {
                    horizontal = 6;
                }
                // Clearing before ORing keeps bits left over from an earlier alignment from mixing
                // with the new one.
                this.alignment = (alignment & ~horizontal);
                this.alignment |= ErrorLogger.parseHorizontalAlign(align);
            }

            // check valign (vertical alignment)
            String valign = (String) att.get("valign");
            if (valign != null) {
                // clear the bits chosen by the value, then OR in the parsed alignment
                int vertical = 48;
                String lowerValign = valign.toLowerCase();
                if (lowerValign.equals("middle")) {
                    vertical = 24;
                } else if (lowerValign.equals("bottom")) {
                    vertical = 40;
                }
                this.alignment = (alignment & ~vertical);
                this.alignment |= ErrorLogger.parseVerticalAlign(valign);
            }
        }
    }

    /**
     * Implementation of PlayerListener's method that listens for the end of playback
     * and notifies the controller.
     * @param player the Player whose state has changed.
     * @param event a String value which identifies the nature of the change.
     * @param eventData additional data used to describe the event. (ignored)
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // Every event that ends playback stops the sound, not only normal end of media.
        // uiController is set only by the FontUtil constructor, so on any other instance this
        // throws NullPointerException.
        if (event.equals("stopped") || event.equals("error") || event.equals("endOfMedia") || event.equals("deviceUnavailable")) {
            uiController.stopSound();
        }
    }        





    /**
     * Attaches this request handler to a DocumentHandler. Does nothing here.
     * @param document the document handler to attach to.
     */
    public void attach(DocumentHandler document) {
    }
    
    /** {@inheritDoc} */
    public void onRequest(String id, AppState lastElement, DocumentHandler document, Hashtable att) {
    }
    
    /** {@inheritDoc} */
    public void onElement(AdSplashElement previousElement, String elementId, DocumentHandler document) {
    }
    
    /** {@inheritDoc} */
    public void submitRequest(String id, AppState requestState, ChatLog event) {
        // place the request into a pending state - we dont know yet whether the request will succeed or fail
        requestState.setState((byte) 1);
        // The entry is keyed by request id, so submitting an id that is already pending replaces
        // the earlier entry and restarts its 60-second timeout. The stored start time is what
        // run() compares against.
        pendingRequests.put(id, new AppState(requestState, event, (System.currentTimeMillis())));
        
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
    public final void copyStyleFrom(AdSplashElement element) {
        // Copies references, not copies of the objects, so both elements share the same Font,
        // MenuCommand and listener objects. elementId, cssClass and renderer are not copied.
        font = element.font;
        textColor = element.textColor;
        backgroundColor = element.backgroundColor;
        borderWidth = element.borderWidth;
        alignment = element.alignment;
        language = element.language;
        borderStyle = element.borderStyle;
        commandListener = element.commandListener;
    }
    
    /** {@inheritDoc} */
    public final void renderTo(UiComponent parent, boolean setSelected) {
        // apply this element's style to the component
        parent.setFont(font);
        parent.setForegroundColor(textColor);
        parent.setBackgroundColor(backgroundColor);
        // Alignment bits are ORed into the component's existing flags and never cleared, so
        // rendering twice with different alignments can leave both sets of bits on.
        parent.setFlags(parent.getFlags() | alignment);
        // The border flag is reset first so that a selected render, or a borderWidth of 0, always
        // ends up without a border.
        parent.setDirty(false);
        if (!setSelected && borderWidth > 0) {
            parent.setDirty(true);
        }
        if (borderStyle != null) {
            // The command listener is set only together with a command, so a listener with no
            // command is never applied.
            parent.setCommand(borderStyle);
            parent.setCommandListener(commandListener);
        }
    }
    
    /** {@inheritDoc} */
    public final void scroll(int delta, boolean force) {
        // Without force, the delta is applied only once for each time dirtyFlag becomes non-zero,
        // and the flag is then cleared.
        if (force || dirtyFlag != 0) {
            // reset this dirty flag
            dirtyFlag = 0;

            scrollPosition += delta;
            this.scrollDelta = delta;
        }
    }
    
    /** {@inheritDoc} */
    public final void scrollBy(int delta) {
        // Unlike scroll, this ignores dirtyFlag and does not update scrollDelta.
        scrollPosition += delta;
    }
    
    /** {@inheritDoc} */
    public void setResponseText(String value) {
        // text is only tracked while a response is being parsed
        if (responseMode) {
            // must contain the most recent value
            responseText = value;
        } else {
            // Text outside a response is dropped so that a stale value cannot reach
            // handleResponseTag.
            responseText = null;
        }
    }
    
    /** {@inheritDoc} */
    public final void setFont(Font font) {
        this.font = font;
    }
    
    /** {@inheritDoc} */
    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** {@inheritDoc} */
    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    /** {@inheritDoc} */
    public final int getDirtyFlag() {
        return dirtyFlag;
    }

    /** {@inheritDoc} */
    public final String getElementId() {
        return elementId;
    }

    /** {@inheritDoc} */
    public String getResponseText() {
        return responseText;
    }

    /** {@inheritDoc} */
    public void clearRequests() {
        // Entries are only removed. Their states are left unchanged and the display is not
        // refreshed.
        pendingRequests.clear();
    }
    
    /** {@inheritDoc} */
    public void cancelRequest(String id) {
        Object o = pendingRequests.get(id);
        if (o != null) {
            AppState state = (AppState) o;
            // State 3 marks a cancelled request. Because the entry is removed here, the worker
            // will neither time it out nor count it as running.
            state.chatLog.setState((byte) 3);
            
            // refresh the display so the changed state is shown
            AppCanvas.refreshDisplay();
            AppCanvas.updateDisplay();
            
            // remove it from the list of pending ad requests
            pendingRequests.remove(id);
        }
    }
    
    /**
     * Suspends the pending request represented by the specified id, if it is currently pending.
     * @param id the key id used to identify the request to suspend, i.e. the request id.
     */
    public void suspendRequest(String id) {
        Object o = pendingRequests.get(id);
        if (o != null) {
            AppState display = (AppState) o;
            // State 2 takes the request out of the pending state (1), so the worker stops timing
            // it out, but the entry stays in the map.
            display.chatLog.setState((byte) 2);
            
            // refresh the display so the changed state is shown
            AppCanvas.refreshDisplay();
            AppCanvas.updateDisplay();
        }
    }
    
    /** {@inheritDoc} */
    public void startResponse(String tag, Hashtable attributes) {
        // Tag names are compared without regard to case. Only the "response" tag starts response
        // mode, and all other tags are ignored.
        String lctag = tag.toLowerCase();
        if (lctag.equals("response")) {
            // flip the response processing flag, and create a new response data holder
            responseMode = true;
            // A new holder for each response keeps fields from an earlier response out of this
            // one.
            responseData = new ErrorLogger();
            responseText = null;
        }
    }

    public AdSplashElement() {
        // 0xFF000000 is the value UiContainer.paint treats as "no background", so no background
        // fill is drawn by default.
        backgroundColor = 0xFF000000;
        responseText = "";
    }

    /**
     * Constructor used when the parsed response is to be handed to a callback.
     * @param parent the callback which receives the response data.
     */
    public AdSplashElement(Callback2 parent) {
        this.responseCallback = parent;
    }

    /**
     * Only this constructor sets uiController, which playerUpdate needs.
     */
    AdSplashElement(FontUtil controller) {
        uiController = controller;
    }

    /**
     * Constructor used for the singleton instance.
     * @param dummy unused; only distinguishes this constructor.
     */
    private AdSplashElement(boolean dummy) {
        // Initial capacity of 200 entries for the request table.
        pendingRequests = new Hashtable(200);
    }
    
    public AdSplashElement(String string, int i) throws IOException {
        StringBuffer b = new StringBuffer("socket://");
        b.append(string);
        b.append(":");
        b.append(i);

        // Connector.open throws IOException if the socket cannot be opened, so no object is
        // created in that case.
        connection = (StreamConnection) Connector.open(b.toString());
    }

    /** 
     * Builds the URL for requesting a splash ad.
     * @param t the ad type; "1" requests a text ad, "0" an image ad with a height parameter.
     * @return the request URL.
     */
    public static String buildSplashUrl(String t) {
        // Initialization must happen before the host suffix and config are read below.
        AppState.ensureInitialized();
        // Falls back to 192 only while the size is still unset, so a size assigned earlier is
        // kept.
        if (defaultAdSize == -1) {
            defaultAdSize = 192;
        }
        StringBuffer b = new StringBuffer(200);
        b.append("http://mobileads.");
        b.append(AppState.getHostSuffix());
        b.append("/splash.html?v=0&nid=");
        b.append(AppState.getConfig().networkId);
        b.append("&cid=");
        b.append("MIDP");
        b.append("&cv=");
        b.append(Launcher.s());
        b.append("&w=");
        // A text ad ("1") uses width 40. Any other type uses defaultAdSize; for example, "0" with
        // the default gives "&w=192&h=192".
        b.append(t.equals("1") ? 40 : defaultAdSize);
        // The height parameter is sent only for type "0", so any other type besides "1" gets a
        // width but no height.
        if (t.equals("0")) {
            b.append("&h=");
            b.append(defaultAdSize);
        }
        b.append("&t=");
        b.append(t);
        b.append("&pos=");
        // Spaces in the position value are written as "%20" so the query string needs no further
        // encoding.
        b.append(t.equals("1") ? "MIDP%20splash%20screen_txt" : "MIDP%20splash%20screen_img");
        return b.toString();
    }

    /**
     * Receives the closing tag whose text value was passed to the last
     * {@link #setResponseText(String)} call.
     * @param tag the closing tag which received the text value, containing the text value that
     * needs to be processed for response data.
     */
    public void handleResponseTag(String tag) {
        // parse the response content (ie. store it as global response state), but only when in response mode.
        if (responseMode) {
            // store each setting into the global response data instance
            ErrorLogger dest = responseData;
            String lctag = tag.toLowerCase();
            if (lctag.equals("id")) {
                // ignored
            } else if (lctag.equals("exp")) {
                // ignored
            } else if (lctag.equals("text")) {
                // responseText holds the text passed to setResponseText just before this closing
                // tag. It is null if no text came after the response start tag.
                dest.text = responseText;
            } else if (lctag.equals("img")) {
                dest.image = responseText;
            } else if (lctag.equals("imp")) {
                // ignored
            } else if (lctag.equals("action")) {
                // The trimmed string is thrown away, so the "action" value is not stored. This
                // still throws NullPointerException if responseText is null.
                responseText.trim();
            } else if (lctag.equals("response")) {
                // The callback runs only while pendingRequest marks a request. Resetting it
                // afterwards means a second "response" close delivers nothing. responseMode itself
                // stays true.
                if (pendingRequest != -1) {      
                    responseCallback.handleResponse(dest);
                    pendingRequest = -1;
                }                
            } 
        }
    }

    /**
     * Applies style settings specified for this element from the given Dictionary of attributes.
     * @param att Dictionary containing specific style attributes for this element.
     */
    protected final void applyAttributes(Hashtable att) {
        if (att != null) {
            String value = (String) att.get("id");
            if (value != null) {
                elementId = value;
            }

            // class and title are read but not used
            value = (String) att.get("class");
            value = (String) att.get("title");

            value = (String) att.get("style");
            if (value != null) {
                // parse the style settings (color, background, border, font-weight and font-size are supported)
                Vector declarations = StyleParser.split(value, ";");
                StyleParser valueParser;
                int size = declarations.size();
                for (int i = 0; i < size; i++) {
                    String declaration = ((String) declarations.elementAt(i)).trim();
                    valueParser = new StyleParser(declaration);
                    String key = valueParser.readUntil(':').trim();
                    if ("color".equals(key)) {
                        textColor = ErrorLogger.parseColor(valueParser);
                    } else if ("background".equals(key)) {
                        backgroundColor = ErrorLogger.parseColor(valueParser);
                    } else if ("background-color".equals(key)) {
                        backgroundColor = ErrorLogger.parseColor(valueParser);
                    } else if ("border".equals(key)) {
                        String cssValue = valueParser.getValue();
                        // Only the exact value "1" sets a border. Other values, including "0",
                        // leave borderWidth unchanged.
                        if ("1".equals(cssValue)) {
                            borderWidth = 1;
                        }
                    } else if ("font-size".equals(key)) {
                        // Needs this.font to be non-null already; otherwise calling f.getFace()
                        // below throws NullPointerException.
                        String cssValue = valueParser.readUntil(';');
                        if (cssValue != null) {
                            Font f = this.font;

                            cssValue = cssValue.toLowerCase().trim();
                            int sizeConstant;
                            // Matching uses the start of the value, so "larger" counts as large.
                            if (cssValue.startsWith("large")) {
                                sizeConstant = Font.SIZE_LARGE;
                            } else if (cssValue.startsWith("small")) {
                                sizeConstant = Font.SIZE_SMALL;
                            } else if (cssValue.startsWith("medium")) {
                                sizeConstant = Font.SIZE_MEDIUM;
                            } else {
                                // other font sizes are not supported
                                sizeConstant = -1;
                            }
                            if (sizeConstant != -1) {
                                this.font = FontUtil.createFont(f.getFace(), f.getStyle(), sizeConstant);
                            }
                        }
                    } else if ("font-weight".equals(key)) {
                        String cssValue = valueParser.readUntil(';');
                        if (cssValue != null) {
                            Font f = this.font;

                            cssValue = cssValue.toLowerCase().trim();
                            if (cssValue.startsWith("bold")) {
                                this.font = FontUtil.createFont(f.getFace(), f.getStyle() | Font.STYLE_BOLD, f.getSize());
                            } else if (cssValue.startsWith("normal")) {
                                // Keeps the current style, so "normal" does not remove a bold
                                // style set earlier.
                                this.font = FontUtil.createFont(f.getFace(), f.getStyle(), f.getSize());
                            }
                        }
                    }
                }
            }
            value = (String) att.get("lang");
            if (value != null) {
                language = value;
            }
        }
    }
    
    /** {@inheritDoc} */
    public void run() {
        // Set on the worker thread itself, so it marks this loop as active.
        running = true;
        try {
            Thread thread = Thread.currentThread();
            boolean displayChanged;
            Enumeration e;
            String key;
            AppState record;
            boolean running;
            // The loop exits when the running flag is cleared or when another worker thread has
            // replaced this one.
            while (this.running && thread == worker) {
                // Hashtable enumerations do not fail fast, so entries removed by cancelRequest
                // during this pass do not throw here.
                e = pendingRequests.keys();
                // This local hides the field of the same name. It means at least one request is
                // still in state 1, and the field is updated from it after the pass.
                running = false; // requests are running if any are pending here
                displayChanged = false;
                
                // check for requests which have been sitting in a pending state for too long, fail them
                while (e.hasMoreElements()) {
                    key = (String) e.nextElement();
                    record = (AppState) pendingRequests.get(key);
                    if (record.chatLog.getState() == 1) {
                        running = true;
                        
                        // A request times out after 60000 ms in state 1. Timed-out entries stay in
                        // the table in state 4 and are no longer counted as running.
                        if (System.currentTimeMillis() - record.startTime >= 1000 * 60) {
                            // this request has timed out - fail
                            record.chatLog.setState((byte) 4);
                            displayChanged = true;
                        }
                    }
                }

                if (displayChanged) {
                    // if any state changed, refresh the display
                    AppCanvas.refreshDisplay();
                    AppCanvas.updateDisplay();
                }

                // if no pending requests are running, break out of the loop
                if (!running) {
                    // The thread still sleeps once more before the while condition ends it.
                    this.running = false;
                }
                
                // idle for a bit
                try {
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
