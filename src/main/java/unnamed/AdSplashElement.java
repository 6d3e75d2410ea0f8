package unnamed;

import launcher.Launcher;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Holds two roles: the parser callback for splash-ad responses and a styled element that copies
 * its look onto UiComponents. Response parsing state is static, so only one response can be
 * parsed at a time across all instances.
 */
public class AdSplashElement implements ResponseListener {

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
    protected MenuCommand command;
    
    /**
     * Default command listener for components using this element.
     */
    protected ComponentCommandListener commandListener;

    /**
     * User-specified id for this element, if any. 
     */
    protected String elementId;

    /**
     * Id of the enclosing link, set by the link element; null outside a link.
     */
    protected String linkComponentId;

    /**
     * CSS class assigned to this element, if any. 
     */
    protected String cssClass;

    /**
     * X on the current line where the next item goes; {@link #newLine(int, boolean)} sets it back to 0.
     */
    protected int lineX;

    /**
     * The nearest enclosing block, whose line box this element's items go into.
     */
    protected HtmlBlock parentBlock;

    /**
     * Language specified by the "lang" attribute, if any.
     */
    private String language;
    
    /**
     * Border width set by the "border" style; a value above 0 marks the rendered component with a border.
     */
    private int borderWidth;
    
    /**
     * Bottom of the current line.
     */
    int lineBottom;

    /**
     * Height of the current line, as set by {@link #newLine(int, boolean)}.
     */
    int lineHeight;

    /**
     * Name of the tag this element was built for, read through getTagName.
     */
    String responseText;



    /** {@inheritDoc} */
    public final void applyStyle(UiComponent component) {
        // Passing false means a component with borderWidth above 0 gets its border flag set.
        applyStyle(component, false);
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
                // other non-digit text, such as "50px%" or "50.5%", also returns 0.
                if (width.indexOf("%") != -1) {
                    // strip away the "%" to extract the quantity value
                    width = width.replace('%', ' ');
                    if (width != null) {
                        // Every "%" becomes a space before trimming, so "50%" gives 50, while
                        // "5%0" becomes "5 0" and cannot be parsed.
                        try {
                            pct = Integer.valueOf(width.trim()).intValue();
                        } catch (NumberFormatException e) {
                            pct = 0;
                        }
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
                this.alignment |= ErrorLogger.parseAlign(align);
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
                this.alignment |= ErrorLogger.parseVAlign(valign);
            }
        }
    }





    /**
     * The element's end tag: finishes its layout in the DocumentHandler. Does nothing here.
     * @param document the page being built.
     */
    public void closeTag(DocumentHandler document) {
    }
    
    /** {@inheritDoc} */
    public void openTag(String tag, Browser browser, DocumentHandler document, Hashtable attributes) {
    }
    
    /** {@inheritDoc} */
    public void addText(AdSplashElement element, String text, DocumentHandler document) {
    }
    
    /** {@inheritDoc} */
    public final void copyStyleFrom(AdSplashElement element) {
        // Copies references, not copies of the objects, so both elements share the same Font,
        // MenuCommand and listener objects. elementId, cssClass and parentBlock are not copied.
        font = element.font;
        textColor = element.textColor;
        backgroundColor = element.backgroundColor;
        borderWidth = element.borderWidth;
        alignment = element.alignment;
        language = element.language;
        command = element.command;
        commandListener = element.commandListener;
    }
    
    /** {@inheritDoc} */
    public final void applyStyle(UiComponent component, boolean noBorder) {
        // apply this element's style to the component
        component.setFont(font);
        component.setForegroundColor(textColor);
        component.setBackgroundColor(backgroundColor);
        // Alignment bits are ORed into the component's existing flags and never cleared, so
        // rendering twice with different alignments can leave both sets of bits on.
        component.setFlags(component.getFlags() | alignment);
        // The border flag is reset first so that a noBorder call, or a borderWidth of 0, always
        // ends up without a border.
        component.setBorder(false);
        if (!noBorder && borderWidth > 0) {
            component.setBorder(true);
        }
        if (command != null) {
            // The command listener is set only together with a command, so a listener with no
            // command is never applied.
            component.setCommand(command);
            component.setCommandListener(commandListener);
        }
    }
    
    /** {@inheritDoc} */
    public final void newLine(int height, boolean force) {
        // Without force, a line is added only when something is on the current line (lineX
        // non-zero), and lineX is then cleared.
        if (force || lineX != 0) {
            // start at the left of the new line
            lineX = 0;

            lineBottom += height;
            this.lineHeight = height;
        }
    }
    
    /**
     * Told the height of a table laid out inside this element (ErrorLogger.parseTable).
     */
    public void setTableHeight(int height) {
        HtmlBlock block = this instanceof HtmlBlock ? (HtmlBlock) this : parentBlock;
        if (block != null) {
            block.moveBottom(height - block.lineHeight);
        }
    }

    /** {@inheritDoc} */
    public final void moveBottom(int delta) {
        // Unlike newLine, this ignores lineX and does not update lineHeight.
        lineBottom += delta;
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
    public final int getLineX() {
        return lineX;
    }

    /** {@inheritDoc} */
    public final String getElementId() {
        return elementId;
    }

    /** {@inheritDoc} */
    public String getTagName() {
        return responseText;
    }

    public AdSplashElement() {
        // 0xFF000000 is the value UiContainer.paint treats as "no background", so no background
        // fill is drawn by default.
        backgroundColor = 0xFF000000;
        responseText = "";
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
                                // Removes a bold style set earlier.
                                this.font = FontUtil.createFont(f.getFace(), f.getStyle() & ~Font.STYLE_BOLD, f.getSize());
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
    
    /** Listener callback which receives the parsed response data. */
    private ServiceCallback responseCallback;

    /**
     * Gets the most recent response data received by this element.
     * @return the response data, or null if no response has been started yet.
     */
    public static ErrorLogger getResponseData() {
        // Holds a fresh ErrorLogger after each "response" start tag, so a caller that keeps an
        // earlier reference will not see later responses.
        return responseData;
    }

    /** {@inheritDoc} */
    public void setItemText(String value) {
        // text is only tracked while a response is being parsed
        if (responseMode) {
            // must contain the most recent value
            responseText = value;
        } else {
            // Text outside a response is dropped so that a stale value cannot reach
            // handleTagClose.
            responseText = null;
        }
    }
    
    /** {@inheritDoc} */
    public void handleTagOpen(String tag, Hashtable attributes) {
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

    /**
     * Constructor used when the parsed response is to be handed to a callback.
     * @param callback the callback which receives the response data.
     */
    public AdSplashElement(ServiceCallback callback) {
        this.responseCallback = callback;
    }

    /** 
     * Builds the URL for requesting a splash ad.
     * @param type the ad type; "1" requests a text ad, "0" an image ad with a height parameter.
     * @return the request URL.
     */
    public static String buildSplashUrl(String type) {
        // Initialization must happen before the host suffix and config are read below.
        AppState.ensureInitialized();
        // Falls back to 192 only while the size is still unset, so a size assigned earlier is
        // kept.
        if (defaultAdSize == -1) {
            defaultAdSize = 192;
        }
        StringBuffer b = new StringBuffer(200);
        b.append("http://mobileads.");
        b.append(AppState.getDomain());
        b.append("/splash.html?v=0&nid=");
        b.append(Launcher.getNetworkId());
        b.append("&cid=");
        b.append("MIDP");
        b.append("&cv=");
        b.append(Launcher.getVersion());
        b.append("&w=");
        // A text ad ("1") uses width 40. Any other type uses defaultAdSize; for example, "0" with
        // the default gives "&w=192&h=192".
        b.append(type.equals("1") ? 40 : defaultAdSize);
        // The height parameter is sent only for type "0", so any other type besides "1" gets a
        // width but no height.
        if (type.equals("0")) {
            b.append("&h=");
            b.append(defaultAdSize);
        }
        b.append("&t=");
        b.append(type);
        b.append("&pos=");
        // Spaces in the position value are written as "%20" so the query string needs no further
        // encoding.
        b.append(type.equals("1") ? "MIDP%20splash%20screen_txt" : "MIDP%20splash%20screen_img");
        return b.toString();
    }

    /**
     * Receives the closing tag whose text value was passed to the last
     * {@link #setItemText(String)} call.
     * @param tag the closing tag which received the text value, containing the text value that
     * needs to be processed for response data.
     */
    public void handleTagClose(String tag) {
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
                // responseText holds the text passed to setItemText just before this closing
                // tag. It is null if no text came after the response start tag.
                dest.httpMethod = responseText;
            } else if (lctag.equals("img")) {
                dest.target = responseText;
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
                    responseCallback.onSession(dest);
                    pendingRequest = -1;
                }                
            } 
        }
    }

}
