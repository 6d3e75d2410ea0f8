package launcher;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppCanvas;
import unnamed.AppState;

/**
 * The MIDlet. It starts the canvas and the start-up thread, and hands out the values of the
 * application descriptor (JAD or manifest) the rest of the code asks for.
 */
public final class Launcher extends MIDlet {

	/**
	 * Set by the constructor, so the static getters can read the descriptor as soon as the MIDlet
	 * exists. Before that they return their defaults.
	 */
	private static Launcher instance;
	private boolean started;

	public Launcher() {
		instance = this;
	}

	public static Launcher getInstance() {
		return instance;
	}

	/**
	 * First call only: soft-key codes for the platform, then the canvas singleton (before any
	 * screen class loads, since they ask for it while loading), resources, the splash screen, the
	 * start-up thread and the blink timer.
	 */
	protected final void startApp() {
		// A later call comes after pauseApp. The canvas only goes back on the display and nothing
		// is built again.
		if (this.started) {
			AppCanvas.restoreDisplay();
			return;
		}
		this.started = true;
		instance = this;
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			platform = platform.toLowerCase();
			// Set before the canvas is created below, since the screens read these codes while
			// loading. Other platforms keep AppCanvas's defaults.
			if (platform.startsWith("moto") || platform.indexOf("motorola") != -1) {
				AppCanvas.leftSoftKeyCode = -21;
				AppCanvas.rightSoftKeyCode = -22;
			} else if (platform.startsWith("sie")) {
				AppCanvas.leftSoftKeyCode = -1;
				AppCanvas.rightSoftKeyCode = -4;
			}
		}
		AppCanvas.getInstance().startApplication();
	}

	// nothing to stop: the canvas is shown again by startApp
	protected final void pauseApp() {
	}

	// the session ends with the program, once, as a sign-out ends it: its stream is closed on purpose, so no
	// connection thread takes the stop for a lost connection (the record stores are written when they change)
	protected final void destroyApp(boolean unconditional) {
		AppState.cancelLogin();
	}

	// ends the application
	public static void exit() {
		// Does nothing before the MIDlet has been constructed.
		if (instance != null) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}

	private static String getProperty(String key, String defaultValue) {
		String value = instance != null ? instance.getAppProperty(key) : null;
		// A missing, empty or blank value gives the default. A present one comes back trimmed.
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return value.trim();
	}

	// base URL of the HTTP services (language list and packs); descriptor property Service-URL
	public static String getServiceUrl() {
		String url = getProperty("Service-URL", "http://services." + AppState.getDomain() + "/");
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getVersion() {
		return getProperty("MIDlet-Version", "1.0.0");
	}

	public static String getBrand() {
		return getProperty("Brand", "generic");
	}

	public static String getBranch() {
		return getProperty("Branch", "J2ME");
	}

	public static String getModel() {
		// The default is null when the platform property is unset.
		return getProperty("Model", System.getProperty("microedition.platform"));
	}

	// optional: null when the descriptor has none
	public static String getPartnerId() {
		return getProperty("Partner-Id", null);
	}

	// optional: null when the descriptor has none
	public static String getCampaignId() {
		return getProperty("Campaign-Id", null);
	}

	// ad network id for the splash-ad requests ("nid="); empty when the descriptor has none
	public static String getNetworkId() {
		return getProperty("Network-Id", "");
	}

	// builds without a carrier portal show the help hint and exit for themselves
	public static boolean isStandalone() {
		// Only the exact text "true" turns it on; "TRUE" or "yes" do not.
		return "true".equals(getProperty("Standalone", "false"));
	}

	public static boolean isUpdateCheckEnabled() {
		// On unless the value is exactly "false".
		return !"false".equals(getProperty("Update-Check", "true"));
	}

	public static String getDeviceProfile() {
		return getProperty("Device-Profile", System.getProperty("microedition.profiles"));
	}

	public static InputStream getResourceStream(String name) {
		return Launcher.class.getResourceAsStream(name);
	}

	public static Image createImage(String name) throws IOException {
		return Image.createImage(name);
	}
}
