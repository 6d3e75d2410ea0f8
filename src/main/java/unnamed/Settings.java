/*
 * Plain holder of user preferences and account state as public fields. The no-argument constructor
 * sets defaults; the long one sets the same defaults and then overwrites each field it has a
 * parameter for, leaving confirmMessages at true. Fields declared after selectedIndex have no
 * constructor parameter and start at the Java defaults of false, 0 or null.
 */
package unnamed;

public final class Settings {

	public Settings() {
		// -1 is the starting value for timeout and selectedIndex, and maxItems starts at 0.
		this.timeout = -1;
		this.listWidth = 70;
		this.listHeight = 1600;
		this.iconWidth = 70;
		this.iconHeight = 200;
		this.thumbWidth = 70;
		this.thumbHeight = 800;
		this.username = "";
		this.password = "";
		this.autoConnect = true;
		this.proxyHost = "";
		this.reconnect = true;
		this.proxyUser = "";
		this.retryCount = 4;
		this.screenFontSize = 1;
		this.sendReceipts = true;
		this.confirmMessages = true;
		this.version = "0.0.0";
		this.playSound = true;
		this.language = "";
		this.theme = "";
		this.showOnline = true;
		this.lastServer = "";
		this.fontSize = 1;
		this.selectedIndex = -1;
	}

	public Settings(final boolean debug, final boolean verbose, final int listWidth, final int listHeight, final int iconWidth, final int iconHeight,
			final int thumbWidth, final int thumbHeight, final String username, final String password, final boolean autoConnect, 
			final boolean useProxy, final String proxyHost, final boolean useSsl, final boolean reconnect, final String proxyUser, 
			final int retryCount, final int screenFontSize, final int menuFontSize, final boolean sendReceipts, final boolean encrypted, 
			final String version, final boolean vibrate, final boolean showTime, final boolean autoLogin, 
			final String language, final boolean compactMode, final String theme, final boolean showStatus, 
			final boolean fullScreen, final boolean lockKeypad, final boolean playSound, final boolean silent, 
			final boolean showOnline, final String lastServer, final int fontSize, final boolean dirty, 
			final int timeout, final int maxItems, final int selectedIndex) {
		// The defaults are repeated rather than taken from this(); among them only confirmMessages
		// survives, because no parameter sets it.
		this.timeout = -1;
		this.listWidth = 70;
		this.listHeight = 1600;
		this.iconWidth = 70;
		this.iconHeight = 200;
		this.thumbWidth = 70;
		this.thumbHeight = 800;
		this.username = "";
		this.password = "";
		this.autoConnect = true;
		this.proxyHost = "";
		this.reconnect = true;
		this.proxyUser = "";
		this.retryCount = 4;
		this.screenFontSize = 1;
		this.sendReceipts = true;
		this.confirmMessages = true;
		this.version = "0.0.0";
		this.playSound = true;
		this.language = "";
		this.theme = "";
		this.showOnline = true;
		this.lastServer = "";
		this.fontSize = 1;
		this.selectedIndex = -1;
		this.debug = debug;
		this.verbose = verbose;
		this.listWidth = listWidth;
		this.listHeight = listHeight;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
		// Strings are stored as passed, so a null argument replaces the empty-string default.
		this.username = username;
		this.password = password;
		this.autoConnect = autoConnect;
		this.useProxy = useProxy;
		this.proxyHost = proxyHost;
		this.useSsl = useSsl;
		this.reconnect = reconnect;
		this.proxyUser = proxyUser;
		this.retryCount = retryCount;
		this.screenFontSize = screenFontSize;
		this.menuFontSize = menuFontSize;
		this.sendReceipts = sendReceipts;
		this.encrypted = encrypted;
		this.version = version;
		
		this.vibrate = vibrate;
		this.showTime = showTime;
		this.autoLogin = autoLogin;
		this.language = language;
		this.compactMode = compactMode;
		this.theme = theme;
		this.showStatus = showStatus;
		// The showStatus argument sets both showStatus and showAvatars; there is no separate
		// parameter for showAvatars.
		this.showAvatars = showStatus;
		this.fullScreen = fullScreen;
		this.lockKeypad = lockKeypad;
		this.playSound = playSound;
		this.silent = silent;
		
		this.showOnline = showOnline;
		this.lastServer = lastServer;
		this.fontSize = fontSize;
		this.dirty = dirty;
		this.timeout = timeout;
		this.maxItems = maxItems;
		this.selectedIndex = selectedIndex;
	}

	public boolean debug;
	
	public boolean verbose;
	
	public int listWidth;
	
	public int listHeight;
	
	public int iconWidth;
	
	public int iconHeight;
	
	public int thumbWidth;
	
	public int thumbHeight;
	
	public String username;
	
	public String password;
	
	public boolean autoConnect;
	
	public boolean useProxy;
	
	public String proxyHost;
	
	public boolean useSsl;
	
	public boolean reconnect;
	
	public String proxyUser;
	
	public int retryCount;
	
	public int screenFontSize;
	
	public int menuFontSize;
	
	public boolean sendReceipts;
	
	public boolean confirmMessages;
	
	public boolean encrypted;
	
	public String version;
	
	public boolean vibrate;
	
	public boolean showTime;
	
	public boolean autoLogin;
	
	public String language;
	
	public boolean compactMode;
	
	public String theme;
	
	public boolean showStatus;
	
	public boolean showAvatars;
	
	public boolean fullScreen;
	
	public boolean lockKeypad;
	
	public boolean playSound;
	
	public boolean silent;
	
	public boolean showOnline;
	
	public String lastServer;
	
	public int fontSize;
	
	public boolean dirty;
	
	public int timeout;
	
	public int maxItems;
	
	public int selectedIndex;
	
	public boolean showPresence;
	
	public boolean keepAlive;
	
	/** The user asked not to see the notice about signing in / going invisible (prompt 76) again. */
	public boolean hideInvisiblePrompt;
	
	public boolean sessionActive;
	
	public String email;
	
	public String phoneNumber;
	
	/** Country label shown in the phone form; countryCode is its dialling code. */
	public String countryName;
	
	/**
	 * Neither constructor fills countryName or countryCode, so both start null.
	 */
	public String countryCode;
	
	/** The phone form was opened from the main screen and returns there. */
	public boolean returnToMain;
	
	public boolean regionSelected;
	
	public int accountMode;
	
	public boolean registered;
	
	public boolean confirmed;
	
	public int signupType;
	
	/** Camera snapshot encoding; "" means the platform default (or ImageLoader's when useDefaultEncoding). */
	public String snapshotEncoding;
	
	public boolean useDefaultEncoding;
}
