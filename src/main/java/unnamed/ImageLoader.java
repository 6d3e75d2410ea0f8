/*
 * Central static toolkit for screens: it holds the device fonts and their baselines, a screen size
 * unit, lazily loaded and cached images, one shared media player for sounds, camera snapshot
 * encoding discovery, language selection and gradient drawing helpers. Fonts, baselines and the
 * two-slot image cache are set up by the static block when the class loads, while the size unit,
 * example accounts and service labels are only filled once an instance is constructed. Sound
 * playback goes loadSound, then setVolume, then playSound, and stopSound tears the player down. A
 * language is picked with setSelectedLanguage and takes effect only when applySelectedLanguage
 * runs.
 */
package unnamed;

import launcher.Launcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;


/**
 * Every field except soundName is static, so all instances share the fonts, caches, player and
 * language state; constructing a second instance recomputes sizeUnit and rebuilds the service
 * tables.
 */
public class ImageLoader{

	/**
	 * These blank finals get their values only in the static block near the end of the class,
	 * through createFont, so each one is never null after class loading.
	 */
	private static final Font boldDefaultFont;
	private static final Font smallFont;
	private static final Font boldSmallFont;
	private static final Font mediumFont;
	private static final Font boldMediumFont;
	private static final Font largeFont;
	private static final Font boldLargeFont;
	public static final String[] LANGUAGE_CODES;
	/**
	 * Each baseline belongs to the font of the same name; getBaselineForFont picks one by
	 * comparing font references.
	 */
	private static int boldDefaultBaseline;
	private static int smallBaseline;
	private static int boldSmallBaseline;
	private static int largeBaseline;
	private static int boldLargeBaseline;
	/**
	 * A single player shared by all instances; loadSound replaces it and stopSound releases it and
	 * sets it to null.
	 */
	private static Player player;
	/**
	 * Set by playSound after a start and cleared only by stopSound, so it blocks a second start of
	 * the same loaded sound.
	 */
	private static boolean soundStarted;
	/**
	 * Two parallel slots: imageCacheNames[i] is the resource name whose image sits in
	 * imageCache[i].
	 */
	private static Image[] imageCache;
	private static String[] imageCacheNames;
	/**
	 * Shared between calls of getCameraSettingsOptions; it is rebuilt when the device property is
	 * parsed, and when a stored list is read it is filled again.
	 */
	private static Vector encodings;
	/**
	 * Each gradient cache is reused while a call asks for the same number of rows and rebuilt
	 * otherwise; the orange one is shared by drawOrangeBar and drawOrangeFrame.
	 */
	private static int[] orangeGradient;
	private static int[] grayGradient;
	private static int[] gridGradient;
	/**
	 * Index into installedLanguages still waiting to be applied; -1 from the static block until
	 * setSelectedLanguage runs.
	 */
	private static short selectedLanguage;
	/**
	 * Filled once by getLabel and never cleared here, so labels stay in the language that was
	 * active at that first call.
	 */
	private static String[] labelCache;
	private static int defaultBaseline;
	/**
	 * Replaced by the constructor with 32, 20 or 16 according to the canvas size.
	 */
	public static int sizeUnit = 32;
	public static Vector installedLanguages;
	public static String languageCode;
	public static String languageName;
	public static int selectedIndex;
	public static boolean languageChanged;
	public static boolean highResolutionMode;
	/**
	 * -1 means the screen font size has not been read yet; getCachedMode fills it.
	 */
	public static int cachedMode;
	/**
	 * Per-instance name of the loaded sound, although the player itself is static.
	 */
	private String soundName;

	/**
	 * Also fills the static exampleAccounts and serviceLabels tables, so getExampleAccount and
	 * getServiceLabel depend on an instance having been built first.
	 */
	public ImageLoader(){
		languageCode = "en";
		languageName = "English";
		// Worked cases: a 360x640 canvas gets 32; 240x320 has height 320, which fails the first
		// test but passes the second, giving 20; 176x128 fails both height tests and gets 20 from
		// its width; 128x128 gets 16.
		if (AppCanvas.getCanvasHeight() > 320
				|| AppCanvas.getCanvasHeight() > 320){
			sizeUnit = 32;
		}
		else if (320 >= AppCanvas.getCanvasHeight()
				&& AppCanvas.getCanvasHeight() > 128){
			sizeUnit = 20;
		}
		else if (320 >= AppCanvas.getCanvasWidth()
				&& AppCanvas.getCanvasWidth() > 128){
			sizeUnit = 20;
		}
		else {
			sizeUnit = 16;
		}
		// on this device the baselines are derived from the font heights
		if (AppController.getInstance().getPlatformName() != null
				&& AppController.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i")){
			// With a font height of 16 this gives 12; the small font subtracts one more, so height
			// 12 gives 8. These values override the ones the static block read from
			// getBaselinePosition.
			defaultBaseline = defaultFont.getHeight() * 3 / 4;
			boldDefaultBaseline = boldDefaultFont.getHeight() * 3 / 4;
			smallBaseline = smallFont.getHeight() * 3 / 4 - 1;
			boldSmallBaseline = boldSmallFont.getHeight() * 3 / 4;
			largeBaseline = largeFont.getHeight() * 3 / 4;
			boldLargeBaseline = boldLargeFont.getHeight() * 3 / 4;
		}
		// Keys are display names from getServiceDisplayName, not the raw service keys, so lookups
		// must pass the display name.
		exampleAccounts = new Hashtable(8);
		exampleAccounts.put(getServiceDisplayName("nimbuzz"), "alex.sample");
		exampleAccounts.put(getServiceDisplayName("yahoo"), "alex.sample@yahoo.com");
		exampleAccounts.put(getServiceDisplayName("live"), "alex.sample@hotmail.com");
		exampleAccounts.put(getServiceDisplayName("skype"), "alex.sample");
		exampleAccounts.put(getServiceDisplayName("google"), "alex.sample@gmail.com");
		// Run after the table above so that both tables are keyed by the same display names.
		initServiceLabels();
	}

	/**
	 * Releases any current player first so only one sound is held at a time; on failure the error
	 * is logged, soundName is not updated and player may stay null.
	 */
	public final void loadSound(String soundLoop){
		if (player != null)
			stopSound();
		
        String soundType =AppController.getInstance().getSoundContentType();
		String soundExtension=AppController.getInstance().getSoundExtension();       
        // Example: soundLoop "ring" with extension "amr" gives the resource path "/ring.amr".
        String soundPath =("/"+soundLoop+"."+soundExtension);
		try{               
            if (soundPath != null){
				InputStream is;
				is = Launcher.getResourceStream(soundPath);
				player = Manager.createPlayer(is,soundType);
				// The listener gets this instance, so it can reach this loader when playback
				// events arrive.
				player.addPlayerListener(new NotificationCenter(this));
				player.realize();
                try {
                    // A prefetch failure is ignored because a realized player can still be
                    // started; prefetching only lowers start latency.
                    player.prefetch();
                } catch (Exception e) {
                }                                
				// Recorded only after the player was created and realized, so getSoundName names a
				// sound that actually loaded.
				soundName = soundLoop;		
			}        
        }//end try
		catch (Throwable e) {				
            // Throwable is caught so that media errors and resource errors alike only log and
            // never leave this method.
            ErrorLogger.log(e, "Resources.loadSound()");
		}
	}//end loadSound
	
	/**
	 * Gets the sound name
	 * @return
	 */
	public final String getSoundName(){
		// Null when no sound has loaded since the last stopSound.
		return soundName;
	}

	/**
	 * Maps a raw service key to its display name; two different keys share one display name, and a
	 * null key throws NullPointerException from equals.
	 */
	public static String getServiceDisplayName(String service){
		if (service.equals("nimbuzz")){
			return "Nimbuzz";
		}
		else if (service.equals("yahoo")){
			return "Yahoo!";
		}
		else if (service.equals("buzzaa")){
			return "Buzzaa";
		}
		else if (service.equals("voipnim")){
			return "Voipnim";
		}
		else if (service.equals("live")){
			return "Windows Live Messenger";
		}
		else if (service.equals("skype")){
			return "Skype";
		}
		else if (service.equals("google")
                || service.equals("gtalk")){
			return "Google Talk";
		}
		else if (service.equals("fb")){
			return "Facebook Chat";
		}
		else if (service.equals("twitter")){
			return "Twitter";
		}
        else if (service.equals("bot")){
			return "Nimbuzz Bots";
		}
		// Unrecognised keys come back unchanged, e.g. "foo" yields "foo".
		return service;
	}
	
	/**
	 * Lazily creates the cache, then loads the icon resource once per key and reuses it.
	 */
	public static Image getServiceIcon(String service){
		if (serviceIconCache == null)
			serviceIconCache = new Hashtable(10);		
		if (serviceIconCache.get(service) == null){
			Image img;
			// Keys without their own branch fall back to the generic "xmpponline" resource, so
			// every key gets some icon when that resource exists.
			if (service.equals("nimbuzz"))
				img = loadImage("nimbuzzonline");
			else if (service.equals("yahoo"))
				img = loadImage("yahooonline");
			else if (service.equals("live"))
				img = loadImage("msnonline");
			else if (service.equals("fb"))
				img = loadImage("facebookonline");
			else if (service.equals("gtalk"))
				img = loadImage("gtalkonline");
            else if (service.equals("bot"))
				img = loadImage("nimbuzzonline");
			else
				img = loadImage("xmpponline");			
			// Only loaded images are cached, so a missing resource is retried, and logged again by
			// loadImage, on every call.
			if (img != null)
				serviceIconCache.put(service, img);
			return img;
		}
		return (Image)serviceIconCache.get(service);
	}
	
	
	/**
	 * Same pattern as getServiceIcon with the "Gateway" resource variants, kept in its own cache.
	 */
	public static Image getGatewayIcon(String service){
		if (gatewayIconCache == null)
			gatewayIconCache = new Hashtable(16);
				
		if (gatewayIconCache.get(service) == null){
			Image img;
			if (service.equals("nimbuzz"))
				img = loadImage("nimbuzzonlineGateway");
			else if (service.equals("yahoo"))
				img = loadImage("yahooonlineGateway");
			else if (service.equals("live"))
				img = loadImage("msnonlineGateway");
			else if (service.equals("fb"))
				img = loadImage("facebookonlineGateway");
			else if (service.equals("gtalk"))
				img = loadImage("gtalkonlineGateway");
            else if (service.equals("bot"))
				img = loadImage("nimbuzzonlineGateway");
			else
				img = loadImage("xmpponlineGateway");			
			// a network whose own icon is missing art shows the generic network's
			if (img == null)
				img = loadImage("xmpponlineGateway");
			// A null here means the generic resource also failed, and the next call will try
			// again.
			if (img != null)
				gatewayIconCache.put(service, img);
			return img;
		}
		return (Image)gatewayIconCache.get(service);		
	}
	
	/**
	 * Derives a disabled-looking copy of the service icon; getServiceIcon caches the source icon,
	 * so the resource is loaded once even when both forms are requested.
	 */
	public static Image getServiceImage(String service){
		if (serviceImageCache == null)
			serviceImageCache = new Hashtable(18);		
		if (serviceImageCache.get(service) == null){
			Image img = AppCanvas.getDisabledImage(getServiceIcon(service));
			if (img != null)
				serviceImageCache.put(service, img);
			return img;
		}
		return (Image)serviceImageCache.get(service);
	}
	
	/**
	 * Gets the snapshot encodings offered by the camera
	 * @param midlet
	 * @return
	 */
	public static String[] getCameraSettingsOptions(AppController midlet){
        // Returns the selectable snapshot encodings, first from the list saved in the settings
        // field theme, else by parsing the device property; index 0 of the result is either a copy
        // of the first encoding or null, so the real options start at index 1. Any exception
        // yields null.
        String [] arr	= null;
        String res		= System.getProperty("video.snapshot.encodings");
        try{
            // A stored non-empty list short-circuits the device query, so the property is parsed
            // only until a list has been saved.
            if (AppState.getSettings().theme!=null && AppState.getSettings().theme.compareTo("")!=0){
                encodings=new Vector();
                String r =AppState.getSettings().theme;
                int from=0;
                // Splits on ";": a stored "a;b;" yields ["a","b"]; the value ";" written when
                // nothing was found breaks out at once with nothing added.
                while (r.indexOf(";", from )!=-1){
                    if (from!=0)from++;
                    int to =r.indexOf(";", from);
                    if (to==0 || to==-1)break;
                    String enc =r.substring(from, to).trim();
                    if (enc.compareTo("")!=0){
                        encodings.addElement(enc);
                    }
                    from=to;
                }
                // showStatus false puts a copy of the first encoding at index 0; otherwise a null
                // placeholder goes there.
                if (!AppState.getSettings().showStatus){
                    encodings.insertElementAt( encodings.elementAt(0),0);
                }
                else{
                    encodings.insertElementAt(null,0);
                }
            }
            // With no saved list and no device property there is nothing to parse, so the method
            // returns null here without touching the settings.
            if (res==null || encodings.size()>0) { 
                 if (encodings.size()>0) {
                     arr = new String[encodings.size()];
                     encodings.copyInto(arr);
                    return arr;
                }
                else {
                    return  null;
                }                 
            }
            // From here the device property is parsed and the result saved back into theme so
            // later calls take the branch above.
            encodings = new Vector();
			AppState.getSettings().theme = "";
            res = System.getProperty("video.snapshot.encodings");            
            if (res != null && res.trim().compareTo("")!=0){
                int from=0;
                // Example property "encoding=jpeg&width=640&height=480
                // encoding=png&width=1280&height=960": the first entry ends at the space and is
                // kept; the second runs to the end of the string and is dropped, since 1280 > 640
                // and 960 > 480; theme becomes "encoding=jpeg&width=640&height=480;".
                while(res.indexOf("encoding=", from)!=-1 && res.indexOf("width=", from) !=-1 && res.indexOf("height=", from)!=-1){   
                    int index = res.indexOf("encoding=", from);
                    from = res.indexOf(" ", index);                    
                    int nextIndex = res.indexOf("encoding=", index+1);
                    // An entry ends at the next space, unless there is no space or the next
                    // "encoding=" comes first; when no later "encoding=" exists, the entry runs to
                    // the end of the string.
                    if (from==-1 || from > nextIndex){
                        if (nextIndex == -1) from  = res.length();
                        else from = nextIndex;
                    }
                    String r =res.substring(index, from).trim();
                    // indexOf skips entries already collected, so a repeated entry appears once.
                    if (r.trim().compareTo("") != 0 && encodings.indexOf(r) == -1){
                        int widthIndex	= r.indexOf("width=");
                        int heightIndex	= r.indexOf("height=");	
                        boolean ok=true;
                        if (widthIndex!=-1 && heightIndex!=-1){
                            // If "width=" or "height=" is not followed by a digit, readDigits
                            // returns "" and parseInt throws, which ends the whole call through
                            // the outer catch with null.
                            int width = Integer.parseInt(readDigits(r,widthIndex+6));
                            int height = Integer.parseInt(readDigits(r,heightIndex+7));
                            // resolutions above VGA are skipped
                            if (width> 640 && height>480) ok=false;
                        }
                        if (ok){
                            encodings.addElement(r);
							// Each accepted entry is appended with a trailing ";", the format the
							// stored-list branch splits on.
							AppState.getSettings().theme += r+";";
                        }
                    }
                }
            }
            
            // showStatus ends false whenever at least one encoding was found, which selects the
            // copy-of-first form for index 0 below and on later stored reads.
            AppState.getSettings().showAvatars = true;
			AppState.getSettings().showStatus = true;
            
            if (encodings.size()>0){
                AppState.getSettings().showStatus = false;
            }
                
            if (encodings.size()>0) {
                if (!AppState.getSettings().showStatus){
                    encodings.insertElementAt( encodings.elementAt(0),0);
                }
                else{
                    encodings.insertElementAt(null,0);
                }
                arr = new String[encodings.size()];
                encodings.copyInto(arr);
            }
            else {
                // Storing ";" makes later calls take the stored-list branch instead of parsing the
                // device property again.
                AppState.getSettings().theme = ";"; 
                AppState.getSettings().compactMode = true;               
            }
            
            if (!AppState.getSettings().showAvatars){
                Player p =null;
                try{                        
                    try{ 
                        p = Manager.createPlayer("capture://image" );
                    }
                    catch(Exception e){
                        p = Manager.createPlayer("capture://video" );
                    }
                    p.realize();
                    VideoControl vc = (VideoControl)((Controllable) p).getControl("VideoControl");

                    if (vc!=null){
                        vc.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, AppCanvas.getInstance() );
                        vc.setVisible( false );
                        
                        String encoding= getSupportedSnapshotEncoding();                
                        
                        String resolution;
                        try{
                            byte[] picture =  vc.getSnapshot(encoding);
                            Image snapshot =  Image.createImage(picture, 0, picture.length );
                            resolution ="&width="+snapshot.getWidth()+"&height="+snapshot.getHeight(); 
                        }catch(Throwable t){
                            resolution = null;
                            ErrorLogger.log(t, "Resources.takeConfigurarionPicture()");
                        }
                        
                        if (resolution!=null) AppState.getSettings().showStatus = true;                            
                        AppState.getSettings().showAvatars = true;
                    }                                                   
                } catch (Throwable e){	
                    ErrorLogger.log(e, "Resources.checkDefaultResolution()");	
                }
                finally{                        
                    if (p!=null) p.close();	
                }
            }
            // arr is still null here when the property held no usable encodings.
            return arr;
        }catch (Exception e) {
            // Catches the NumberFormatException from parseInt as well as failures while reading
            // the stored list.
            ErrorLogger.log(e, "Resources.getCameraSettingsOptions()");
            return null;
        }
	}

	/**
	 * A fixed mode from FeatureCheck wins; otherwise the stored menu font size, read fresh on
	 * every call.
	 */
	public static int getSelectedMode() {
		if (FeatureCheck.hasFixedMode())
			return FeatureCheck.getFixedMode();
		else {
			Settings s = AppState.getSettings();
			int d = 1;
			if (s != null) {
				d = s.menuFontSize;
			}
			// A stored menu font size of 0 is treated as 1. With no account info the mode is 1.
			if (d == 0)
				d = 1;
			return d;
		}
	}
	
	/**
	 * Gets the mode of the app, cached until the screens are initialized
	 * @return
	 */
	public static int getCachedMode(){
		// Before the screens exist, the mode comes from settings and is kept in cachedMode;
		// afterwards BaseScreen supplies it on every call.
		if (!BaseScreen.isInitialized()){
			// The value is read only once; a later change to screenFontSize, or settings that were
			// still null at that moment, is not seen until the screens take over.
			if (cachedMode == -1){
				int d = 1;
				Settings s = AppState.getSettings();
				if (s != null){
					d = s.screenFontSize;
				}				
				cachedMode = d;
				// A stored screen font size of 0 is mapped to 1.
				if (d == 0)
					cachedMode = 1;				
			}			
			return cachedMode;
		}
		else {
			return BaseScreen.getFontMode();
		}
	}
	/**
	 * Get the baseline corresponding to a font object
	 * @return
	 */
	public static int getBaselineForFont(Font font) {
		// Fonts are compared by reference, so only the exact instances held here match; any other
		// font, mediumFont and boldMediumFont included, gets the bold small baseline.
		if (font == defaultFont)
			return defaultBaseline;
		else if(font == boldDefaultFont)
			return boldDefaultBaseline;
		else if(font == largeFont)
			return largeBaseline;
		else if (font == boldLargeFont)
			return boldLargeBaseline;
		else if (font == smallFont)
			return smallBaseline;
		else 
			return boldSmallBaseline;
	}

	/**
	 * Selects the language stored at the selected index of the installed languages
	 */
	public static void applySelectedLanguage(){
		// Does nothing when no languages are installed; otherwise selectedLanguage must already
		// hold a valid index, since the -1 start value makes elementAt throw.
		if (installedLanguages != null){
			languageChanged = true;
			// Each entry is a String array read here at index 1 as the name and index 2 as the
			// direction; getSelectedLanguageTag reads index 3.
			String[] lang = (String[]) installedLanguages.elementAt(selectedLanguage);
			if (languageInfo == null)
				languageInfo = new String[2];
			languageInfo[0] = lang[1];
			languageInfo[1] = lang[2];
			// Any direction other than exactly "LTR" switches GraphicsPainter to mirrored drawing.
			if (!languageInfo[1].equals("LTR"))
				GraphicsPainter.mirrored = 1;
			else
				GraphicsPainter.mirrored = 0;
			AppData.setLanguage(languageInfo);
			// Copied only after AppData accepted the language, so getActiveLanguage reports the
			// language last applied, not merely selected.
			activeLanguage = selectedLanguage;
		}
	}

	/**
	 * Unlike applySelectedLanguage, it leaves the mirroring flag, activeLanguage and
	 * languageChanged untouched.
	 */
	public static void setLanguageInfo(String name, String direction){
		if (languageInfo == null)
			languageInfo = new String[2];
		languageInfo[0] = name;
		languageInfo[1] = direction;
		AppData.setLanguage(languageInfo);
	}
	
	/**
	 * Stops the current sound
	 */
	public final void stopSound(){
		// Each release step has its own try so a failing stop or deallocate still lets close run.
		if (player != null){
			try{
				player.stop();
			}//end try
			catch(Exception e){}
			
			// deallocate a media player
			try{
				player.deallocate();
			}//end try
			catch(Exception e){				
			}
            	// close a media player
			try{
				player.close();
            	}//end try
            	catch(Exception e){}
			player = null;	
		}
		// Cleared even with no player, so after this call playSound cannot start anything until
		// loadSound succeeds again.
		soundName =null;
		soundStarted = false;
		player=null;
		
	}

	/**
	 * Plays the loaded sound, or the default alert sound when no sound format is set
	 */
	public static void playSound(){
		// Static, so it plays whatever the last loadSound prepared, whichever instance loaded it.
		if (AppController.getInstance().isSoundMuted())
			return;
		try{
			if (AppController.getInstance().getSoundExtension() != null){
				// soundStarted keeps repeated calls from restarting playback; a sound that already
				// played to its end is not replayed until stopSound or loadSound resets the flag.
				if (player!=null && !soundStarted && player.getState()!= Player.STARTED){
					player.start();
					soundStarted = true;
				}
				
			}
			else{
				// With no sound extension configured, the system info alert sound plays on the
				// app's display instead.
				AlertType.INFO.playSound(AppController.getDisplay());
			}
		}
		catch (Throwable e) {	
			ErrorLogger.log(e, "Resources.playSound()");
		}
	}
	
	/**
	 * Plays the reference sound with a certain volume
	 */
	public final void playSoundWithVolume(String sound,int vol){
		// Without a sound extension nothing is loaded and playSound falls back to the alert sound,
		// so the volume only reaches an existing player.
		if (AppController.getInstance().getSoundExtension() != null)	
			loadSound(sound);
		// The volume is set before playSound so playback begins at the requested level.
		setVolume(vol);	
		playSound();
	}

	
	/**
	 * Sets the volume for the player
	 * @param volume
	 */
	public static void setVolume(int volume){
		// A no-op without a player or when the player offers no VolumeControl; the MMAPI level
		// scale runs from 0 to 100.
		if (player != null){
			VolumeControl vc = (VolumeControl)((Controllable) player).getControl("VolumeControl");//try to set the volume using the MIDP 2 volume control
			if (vc != null){
				vc.setLevel(volume);
			}
		}
	}
	
	/**
	 * Updates the list of available services
	 * @param services
	 */
	public static void updateAvailableServices(Vector services){
		// A null list leaves the previous availableServices untouched; otherwise the list is
		// rebuilt from scratch.
		if (services != null){
			availableServices = new Vector(6);			
			String brand=Launcher.getBrand();
			// Entries are expected as "<key>.<brand>" with the launcher's brand; only the six keys
			// checked here can enter the list, in this fixed order.
			if(services.contains("live."+brand))availableServices.addElement("live");
			if(services.contains("skype."+brand))availableServices.addElement("skype");
			if(services.contains("yahoo."+brand))availableServices.addElement("yahoo");
			if(services.contains("fb."+brand))availableServices.addElement("fb");
            if(services.contains("gtalk."+brand))availableServices.addElement("gtalk");
			if(services.contains("twitter."+brand))availableServices.addElement("twitter");
			
		}
	}

	/**
	 * Example: name "dialog-wait" loads "/dialog-wait.png"; an IOException is logged and yields
	 * null, so every caller must handle null.
	 */
	public static Image loadImage(String name){
		try{
			return Launcher.createImage("/"+name+".png");
		}
		catch(IOException e){
			ErrorLogger.log(e, "Resources.getImage()");
			return null;
		}
	}

	/**
	 * Collects consecutive ASCII digits from pos, e.g. ("width=640&h", 6) gives "640"; a non-digit
	 * at pos, or pos at or past the end, gives "".
	 */
	public static String readDigits(String s, int pos) {
		StringBuffer sb = new StringBuffer();
		int len = s.length();
		while (pos < len) {
			char c = s.charAt(pos);
			if (c >= '0' && c <= '9') {
				sb.append(c);
				pos++;
			} else {
				return sb.toString();
			}
		}
		return sb.toString();
	}

	/**
	 * 1, 2 and 3 map to the plain small, medium and large fonts; any other value yields null.
	 */
	public static Font getFontByStyle(int fontType) {
		switch(fontType){
			case 1 :
				return smallFont;
			case 2 :
				return mediumFont;
			case 3 :
				return largeFont;
		}
		return null; 
	}
	
	/**
	 * Outside high-resolution mode the bold variant is returned, e.g. 3 gives boldLargeFont; any
	 * value other than 1 to 3 yields null.
	 */
	public static Font getFontForSize(int fontType) {
		switch(fontType){
			case 1:
			{
				if(!highResolutionMode){
					return boldSmallFont;
				}
				return smallFont;
			}
			case 2 :
			{
				if(!highResolutionMode){
					return boldMediumFont;
				}
				return mediumFont;
			}
			case 3 :
			{
				if(highResolutionMode){
					return largeFont;
				}
				return boldLargeFont;
			}
			
		}
		return null;
	}

	/**
	 * Gets one of twelve localized labels, loaded on first use
	 * @param index
	 * @return
	 */
	public static String getLabel(int index){
		// All twelve strings are fetched together on first use, from the fixed AppData ids in the
		// order below.
		if (labelCache == null){
			labelCache = new String[12];
			labelCache[0] = AppData.getString((short) 86);
			labelCache[1] = AppData.getString((short) 85);
			labelCache[2] = AppData.getString((short) 89);
			labelCache[3] = AppData.getString((short) 82);
			labelCache[4] = AppData.getString((short) 90);
			labelCache[5] = AppData.getString((short) 88);
			labelCache[6] = AppData.getString((short) 87);
			labelCache[7] = AppData.getString((short) 83);
			labelCache[8] = AppData.getString((short) 93);
			labelCache[9] = AppData.getString((short) 92);
			labelCache[10] = AppData.getString((short) 91);
			labelCache[11] = AppData.getString((short) 84);
		}
		// Valid indexes are 0 to 11; anything else throws ArrayIndexOutOfBoundsException.
		return labelCache[index];
	}

	/**
	 * Gets the first supported snapshot encoding, preferring jpg, then png, then jpeg
	 * @return
	 */
	public static String getSupportedSnapshotEncoding(){
		// For each format the short form "encoding=jpg" is tried before the MIME form
		// "encoding=image/jpg"; null is returned when none of the three formats appears.
		String property = System.getProperty("video.snapshot.encodings");
		property.indexOf("encoding=");
		String encoding;
		// Example: "encoding=image/jpeg encoding=png" has no "jpg", so png is checked next and
		// "encoding=png" is returned even though jpeg is listed; "encoding=image/jpg" alone
		// returns "encoding=image/jpg".
		if (property.indexOf("jpg") != -1){
			encoding = "encoding=jpg";
			int index = property.indexOf("encoding=jpg");
			if (index == -1){
				encoding = "encoding=image/jpg";
				index = property.indexOf("encoding=image/jpg");
			}
			if (index != -1)
				return encoding;
		}
		if (property.indexOf("png") != -1){
			encoding = "encoding=png";
			int index = property.indexOf("encoding=png");
			if (index == -1){
				index = property.indexOf("encoding=image/png");
				encoding = "encoding=image/png";
			}
			if (index != -1)
				return encoding;
		}
		if (property.indexOf("jpeg") != -1){
			int index = property.indexOf("encoding=jpeg");
			encoding = "encoding=jpeg";
			if (index == -1){
				index = property.indexOf("encoding=image/jpeg");
				encoding = "encoding=image/jpeg";
			}
			if (index != -1)
				return encoding;
		}
		return null;
	}

	/**
	 * Case-insensitive substring test: "image/JPEG" gives "jpg", "image/gif" gives "gif", and
	 * anything else, such as "image/bmp", gives "png".
	 */
	public static String getImageExtension(String type){
		if (type.toLowerCase().indexOf("jpg") == -1 && type.toLowerCase().indexOf("jpeg") == -1){
			if (type.toLowerCase().indexOf("gif") == -1)
				return "png";
			return "gif";
		}
		return "jpg";
	}

	public static String getServiceLabel(String service){
		// The key is a display name as stored by initServiceLabels; an unknown key returns ""
		// rather than null.
		String label = (String) serviceLabels.get(service);
		if (label == null)
			return "";
		return label;
	}

	public static String getExampleAccount(String service){
		// Looked up by display name, like getServiceLabel; a service without an example returns
		// "".
		String account = (String) exampleAccounts.get(service);
		if (account != null)
			return account;
		return "";
	}

	public static String getAudioExtension(String type){
		// Only the exact type "audio" yields null; every other type, "audio/amr" and unrelated
		// ones alike, yields "amr".
		if (!type.equals("audio/amr") && type.equals("audio"))
			return null;
		return "amr";
	}

	/**
	 * Gets an image, keeping up to two of them cached
	 * @param name
	 * @return
	 */
	public static Image getCachedImage(String name){
		// Once both slots hold names, any third name is loaded from the resource on every call and
		// never evicts a cached one.
		int length = imageCacheNames.length;
		int slot = -1;
		// The scan ends on the last empty slot unless a name matches first: with both slots empty,
		// the first image goes into slot 1 and the next new name into slot 0.
		for (int i = 0; i < length; i++){
			if (imageCacheNames[i] != null){
				if (imageCacheNames[i].equals(name)){
					slot = i;
					break;
				}
			}
			else {
				slot = i;
			}
		}
		Image image;
		// A failed load still records the name, so the slot stays claimed and the load is retried
		// on the next request for that name.
		if (slot != -1){
			if (imageCache[slot] == null){
				imageCache[slot] = loadImage(name);
				imageCacheNames[slot] = name;
			}
			image = imageCache[slot];
		}
		else {
			image = null;
		}
		// Covers both a full cache and a failed cached load by trying a plain load, which itself
		// yields null when the resource is missing.
		if (image == null)
			return loadImage(name);
		return image;
	}

	public static String getCurrentLanguage(){
		// When nothing was set locally, the name and direction come from AppData and are kept for
		// later calls; index 0 is the name.
		if (languageInfo == null)
			languageInfo = AppData.getLanguage();
		return languageInfo[0];
	}

	public static String getTextDirection(){
		if (languageInfo == null)
			languageInfo = AppData.getLanguage();
		return languageInfo[1];
	}

	public static String getSelectedLanguageTag(){
		// Returns the tag at index 3 of the selected entry; "" when no languages are installed.
		if (installedLanguages != null)
			return ((String[]) installedLanguages.elementAt(selectedLanguage))[3];
		return "";
	}
	
	/**
	 * Gets the first frame of a grid resource image with six columns
	 * @param gridImage
	 * @param frameNumber
	 * @return
	 */
	public static Image getFrame(Image gridImage,int frameNumber){
		// The frame width is the grid width divided by 6, e.g. 120 pixels gives 20; drawing the
		// whole grid at the origin into the smaller image leaves only the leftmost column visible.
		if (gridImage != null){			
			int height = gridImage.getHeight();
			int numberOfCols = 6;
			int frameWidth = gridImage.getWidth()/numberOfCols;
			
			Image frame = Image.createImage(frameWidth,height);
			frame.getGraphics().drawImage(gridImage,0, 0,Graphics.TOP | Graphics.LEFT);
			return frame;
		}
		return null;
	}
	
	/**
	 * Applies an alpha mask image to a given specified image 
	 * (the base) so that the result is the constructed image 
	 * with the image supplied as a base together with the image
	 * applied as an alpha mask (based on the RGB values) 
	 * @param baseImage 
	 * @param alphaMask
	 * @return
	 */
	public static Image applyAlphaMask(Image baseImage,Image alphaMask){
		Image processedImage = null;		
		// Both images must match in size; otherwise the base image is returned unchanged and no
		// mask is applied.
		if (baseImage.getWidth() == alphaMask.getWidth() && baseImage.getHeight() == alphaMask.getHeight()){
			int[] grayImageArray = new int[baseImage.getWidth()*baseImage.getHeight()];
			int [] maskArray = new int[alphaMask.getWidth()*alphaMask.getHeight()];
			baseImage.getRGB(grayImageArray, 0, baseImage.getWidth(),0,0, baseImage.getWidth(), baseImage.getHeight());
			alphaMask.getRGB(maskArray,0,alphaMask.getWidth(),0,0,alphaMask.getWidth(),alphaMask.getHeight());
			// Each result pixel keeps the base RGB and takes the mask pixel's alpha byte, e.g.
			// mask 0x80FFFFFF on base 0xFF336699 gives 0x80336699.
			for(int i = 0;i < maskArray.length;i++){			    
			    int opacity    = maskArray[i] >> 24;
			    if (opacity != 255){			    	
				    grayImageArray[i] = (grayImageArray[i] & 0x00FFFFFF) | (((opacity)) << 24); 
			    }
			}
			processedImage = Image.createRGBImage(grayImageArray,baseImage.getWidth(),baseImage.getHeight(),true);
		}
		else {
			processedImage = baseImage;
		}
		return processedImage;
	}
	
	/**
	 * Interpolates two colors
	 * @param colorStart in ARGB
	 * @param colorEnd
	 * @param numPixels
	 * @return
	 */
	public final static int[] interpolateColors(int colorStart,int colorEnd,int numPixels){
		// A count of 0 or less becomes 2; a count of 1 leaves length at zero, so the step
		// divisions throw ArithmeticException.
		if (numPixels <= 0)
			numPixels = 2;		
		int [] colors = new int[numPixels];
	    int length   = colors.length - 1;
	    int alpha = colorStart >>> 24;
	    // Minus binds tighter than the shift, so the channel difference is scaled by 256 before
	    // dividing; every channel is stepped in 8.8 fixed point to keep fractional steps.
	    int alphaStep = ((colorEnd >>> 24) - alpha << 8) / length;
	    alpha = alpha << 8;
	    colors[0] = colorStart;
	    int red = colorStart>>>16 &0xFF;
	    int redStep = ((colorEnd>>>16 &0xFF) - red << 8) / length;
	    red = red << 8;
	    int blue = colorStart&0xFF;
	    int blueStep = ((colorEnd&0xFF) - blue << 8) / length;
	    blue = blue << 8;
	    int green = colorStart>>>8 &0xFF;
	    int greenStep = ((colorEnd>>>8 &0xFF) - green << 8) / length;
	    green = green << 8;
	    // Example: 0xFF9900 to 0xFF6600 over 4 pixels keeps red at 0xFF and steps green 0x99,
	    // 0x88, 0x77, 0x66, giving 0xFF9900, 0xFF8800, 0xFF7700, 0xFF6600.
	    for (int i = 1; i < colors.length; i++) {
	        green += greenStep;
	        red += redStep;
	        alpha += alphaStep;
	        blue += blueStep;
	        // The masks drop each channel's fractional byte while moving its integer byte into
	        // place.
	        colors[i] = (alpha<<16 &0xFF000000) | (red<<8 &0x00FF0000) | (green&0x0000FF00) | (blue>>>8);
	    }
	    return colors;
	}
	
	/**
	 * Draws a gradient set of horizontal lines.
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param colorEndBorder color of a border line drawn above the gradient.
	 * To disable the border pass -1 as a parameter
	 * @param gradient
	 */
	public static void drawGradientLines(GraphicsPainter g,int startX,int startY,int width,int colorEndBorder,int[] gradient){
		// Passing -1 skips the border; any other value, white 0xFFFFFF included, draws it. Each
		// line runs from startX to startX + width inclusive.
		if (colorEndBorder != -1){
			g.setColor(colorEndBorder);
			g.drawLine(startX,startY,startX + width,startY);
		}
		int gradIndex = 0;
		while (gradIndex < gradient.length){			
			g.setColor(gradient[gradIndex]);
			// With a border the rows shift down one, e.g. 3 gradient entries fill startY + 1 to
			// startY + 3 beneath the border at startY.
			if (colorEndBorder != -1){
				g.drawLine(startX,startY + gradIndex + 1,startX + width,startY + gradIndex + 1);
			}
			else {
				g.drawLine(startX,startY + gradIndex,startX + width,startY + gradIndex);
			}
			gradIndex++;
		}
	}
	
	/**
	 * Draws Grid (columns) lines that are all the same height for 
	 * the whole drawing, one column per pixel of the width
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param height
	 * @param numcols
	 */
	public static void drawGridLines(GraphicsPainter g,int startX,int startY,int width,int height,int numcols){
		// The gradient gets one entry per pixel of width, shading 0xCCCCCC to 0xAAAAAA from left
		// to right.
		int [] gradient = gridGradient;
		if (gradient == null || gradient.length != width - 1){				
			if (gradient != null){
				gridGradient = null;				
			}
			gradient = interpolateColors(0xCCCCCC,0xAAAAAA,width);
		}
		gridGradient = gradient;
		int gradIndex = 0;
		while(gradIndex < gradient.length){
			g.setColor(gradient[gradIndex]);
			// Example: width 50 draws 50 one-pixel columns from startX to startX + 49, each
			// spanning startY to startY + height - 1.
			g.drawLine(startX + gradIndex,startY,startX + gradIndex,startY + height - 1);
			gradIndex++;
		}
	}
	
	/**
	 * Draws an orange gradient bar with a darker line at its bottom
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param numpixels
	 */
	public static void drawOrangeBar(GraphicsPainter g,int startX,int startY,int width,int numpixels){
		// numpixels rows in all: numpixels - 1 gradient rows and one dark closing line, e.g. 10
		// gives gradient rows at startY to startY + 8 and the dark line at startY + 9.
		int [] gradient = orangeGradient;
		if (gradient == null || gradient.length != numpixels - 1){				
			if (gradient != null){
				orangeGradient = null;				
			}
			gradient = interpolateColors(0xFF9900,0xFF6600,numpixels - 1);
		}
		orangeGradient = gradient;
		int gradIndex = 0;
		while (gradIndex < gradient.length){			
			g.setColor(gradient[gradIndex]);			
			g.drawLine(startX,startY + gradIndex,startX + width,startY + gradIndex);
			gradIndex++;
		}
		// Drawn after the loop, so gradIndex equals the gradient length and the line sits just
		// below the last gradient row.
		g.setColor(0xCD3400);
		g.drawLine(startX,startY + gradIndex,startX + width,startY + gradIndex);
	}

	/**
	 * 
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param numpixels
	 */
	public static void drawOrangeFrame(GraphicsPainter g,int startX,int startY,int width,int numpixels){
		// Shares orangeGradient with drawOrangeBar using the same size rule, so both reuse one
		// cached array while their numpixels match.
		int [] gradient = orangeGradient;
		if (gradient == null || gradient.length != numpixels - 1){				
			if (gradient != null){
				orangeGradient = null;				
			}
			gradient = interpolateColors(0xFF9900,0xFF6600,numpixels - 1);
		}
		orangeGradient = gradient;
		drawGradientLines(g,startX,startY,width,0xCD3400,orangeGradient);
	}
	
	/**
	 * 
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param numpixels
	 */
	public static void drawGrayFrame(GraphicsPainter g,int startX,int startY,int width,int numpixels){
		// Border line at startY in the gradient's end color, then numpixels - 1 gradient rows, for
		// numpixels rows in all.
		int [] gradient = grayGradient;
		if (gradient == null || gradient.length != numpixels - 1){				
			if (gradient != null){
				grayGradient = null;				
			}
			gradient = interpolateColors(0x6699CC,0x336699,numpixels - 1);
		}
		grayGradient = gradient;
        // The width is clamped to the screen width minus BaseScreen.getScrollbarWidth().
        if (width>AppCanvas.getCanvasWidth()-BaseScreen.getScrollbarWidth()) {
            width= AppCanvas.getCanvasWidth()-BaseScreen.getScrollbarWidth();
        }
		// The border color equals the gradient end, so the border reads as a continuation of the
		// darkest row.
		drawGradientLines(g,startX,startY,width,0x336699,grayGradient);
	}

	/**
	 * Draws a gradient frame; with fromMin the end color is also
	 * used as the border line
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param numLines
	 * @param colorStart
	 * @param colorEnd
	 * @param fromMin
	 */
	public static void drawGradientFrame(GraphicsPainter g,int startX,int startY,int width,int numLines,int colorStart,int colorEnd,boolean fromMin){		
		// With fromMin the border plus numLines - 1 rows give numLines rows; without it all
		// numLines rows are gradient. The gradient is rebuilt on every call, never cached.
		if(fromMin){
			int[] gradient = interpolateColors(colorStart,colorEnd,numLines - 1);
			drawGradientLines(g,startX,startY,width,colorEnd,gradient);
		}
		else{
			int[] gradient = interpolateColors(colorStart,colorEnd,numLines);			
			drawGradientLines(g,startX,startY,width,-1,gradient);
		}
	}
	
	public static Image createRoundedRectImage(int width,int height,int arcWidth,int arcHeight){
		// Red fills the whole image first so any pixel the rounded rectangle leaves uncovered is
		// still exactly 0xFF0000 and can be found below.
		Image image = Image.createImage(width,height);
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);//red
		g.fillRect(0,0,image.getWidth(),image.getHeight());
		g.setColor(0x000000);//black
		g.fillRoundRect(0,0,image.getWidth(),image.getHeight(),arcWidth,arcHeight);	
		int[] rgb                = new int[image.getWidth()*image.getHeight()];
		int [] dstRGB = new int[image.getWidth()*image.getHeight()];
		image.getRGB(rgb,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
		for(int i = 0;i < rgb.length;i++){
			if ((rgb[i] & 0x00FFFFFF) == 0xFF0000) //red background outside the rounded corners becomes transparent
				dstRGB[i] = 0x00000000;
			else
				dstRGB[i] = rgb[i];
		}		
		// The result is opaque black inside the rounded shape with fully transparent corners, the
		// alpha form applyAlphaMask reads.
		image = Image.createRGBImage(dstRGB,image.getWidth(),image.getHeight(),true);
		return image;
	}

	public static void initServiceLabels(){
		// A new table is built on each call, so calling it again after a language change picks up
		// the strings of the new language.
		serviceLabels = new Hashtable(8);
		serviceLabels.put(getServiceDisplayName("nimbuzz"), AppData.getString((short) 680));
		serviceLabels.put(getServiceDisplayName("yahoo"), AppData.getString((short) 681));
		serviceLabels.put(getServiceDisplayName("live"), AppData.getString((short) 682));
		serviceLabels.put(getServiceDisplayName("skype"), AppData.getString((short) 683));
		serviceLabels.put(getServiceDisplayName("google"), AppData.getString((short) 684));
	}

	public static void setSelectedLanguage(int index){
		// Only records the index; nothing changes until applySelectedLanguage runs.
		selectedLanguage = (short) index;
	}

	/**
	 * These tables are keyed by display name and stay null until an instance is constructed.
	 */
	private static Hashtable serviceLabels;
	private static Hashtable exampleAccounts;
	private static Vector availableServices = null;
	/**
	 * Two entries, name then direction; the same array is handed to AppData.setLanguage and reused
	 * on later updates.
	 */
	private static String [] languageInfo = null;
	private static Hashtable serviceIconCache = null;
	private static Hashtable gatewayIconCache = null;
	private static Hashtable serviceImageCache = null;	

	private static Image waitImage;

	private static boolean supportsContentType(String type){
		boolean amrsupport = false;
		boolean audioSupport = false;   
		// A null type asks for content types across all protocols; an exact "audio/amr" sets the
		// result, and only for the "capture" type is it recorded as the capture format.
		String[] results = Manager.getSupportedContentTypes(type);
		if (results != null){
			for(int i = 0;i <results.length;i++){
                if (!results[i].equals("audio")){
                    if (results[i].equals("audio/amr")){
                        amrsupport = true;
	                    if (type!=null && type.equals("capture")){
		                    AppController.getInstance().setAudioCaptureType(results[i]);
	                    }
                        break;
                    }
                }
                else{
                    audioSupport = true;
                }
			}
            // When only the generic "audio" type is listed, it counts as support and "audio" is
            // recorded as the capture type, even when type is not "capture".
            if (!amrsupport && audioSupport) {
                amrsupport = true;
                AppController.getInstance().setAudioCaptureType("audio");
            }
		}
		return amrsupport;
	}
    
	/**
	 * Checks whether the given audio type can be played back
	 * through a protocol other than capture
	 * @param type
	 * @return
	 */
	public static boolean supportsAudioPlayback(String type){
		try{
			boolean contentsupport = false;
			// Only "audio/midi" and "audio/amr" are ever checked; any other type returns false.
			if (type.equals("audio/midi")){
				String []mediatypes = Manager.getSupportedContentTypes(null);
				if (mediatypes != null){
					for(int i = 0;i <mediatypes.length;i++){
						if (mediatypes[i].equals("audio/midi")){
							contentsupport = true;
							break;
						}
					}	
				}
			}
			else if (type.equals("audio/amr")){
				// Through supportsContentType this may also set the controller's capture type as a
				// side effect.
				contentsupport = supportsContentType(null);				
			}
			if (contentsupport){		
				// Content support alone is not enough: at least one protocol other than "capture"
				// must serve the type.
				String []media = Manager.getSupportedProtocols(type);
				if (media != null && media.length > 0){
					for (int i = 0;i <media.length;i++){
						if (!media[i].equals("capture"))
							return true;
					}
				}
			}
		}	
		catch(RuntimeException re){
			ErrorLogger.log(re, "Resources.supportAudioPlayback()");
		}
		return false;
	}	
	
	public static boolean isSoundStarted() {
		// True from a successful playSound start until the next stopSound.
		return soundStarted;
	}

	public static boolean isAvailableService(String service){
		// Case-insensitive match against the list built by updateAvailableServices; false while
		// that list is null or empty.
		if(availableServices != null && availableServices.size() > 0){
			int count=availableServices.size();
			service=service.toLowerCase();
			for (int i=0;i<count;i++){
				if (service.equals(availableServices.elementAt(i).toString().toLowerCase())){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Whether the device reports camera snapshot encodings
	 * @return
	 */
	public static boolean isCameraSupported(){
		// Only checks that the snapshot encodings property exists; its content is not examined.
		String property = System.getProperty("video.snapshot.encodings");
		if (property != null)
			return true;
		return false;
	}
	
	/**
	 * -1 until applySelectedLanguage succeeds, then the index that was applied.
	 */
	private static short activeLanguage = -1;
	/**
	 * Static initializers run in textual order, so this must stay above the static block, which
	 * reads defaultFont for the bold default font and baseline.
	 */
	private static final Font defaultFont = Font.getDefaultFont();
	
	public static int getActiveLanguage(){
		return activeLanguage;
	}
	/**
	 * returns default font of device
	 */
	public static Font getDefaultFont(){
		return defaultFont;
	}
	public static Vector getAvailableServices() {
		return availableServices;
	}

	public static byte[] getLanguageData(){
		return AppData.getLanguageData();
	}
	
	public static Image getWaitImage() {
		// A failed load leaves waitImage null, so the next call tries to load it again.
		if (waitImage == null){
			waitImage = loadImage("dialog-wait");
		}
		return waitImage;
	}
    public static boolean isAmrCaptureSupported(){
        try{
            // Besides the answer, a positive check records the capture content type on the
            // controller.
            return supportsContentType("capture");
        }
        catch(RuntimeException re){
            ErrorLogger.log(re, "Resources.supportAMRCapture()");
            return false;
        }        
    }

	/**
	 * Creates a font, falling back to the small size when the requested one fails
	 */
	public static Font createFont(int face, int style, int size){
		try{
			// Any exception from getFont, such as one for an unsupported combination, falls back
			// to the small size with the same face and style.
			return Font.getFont(face, style, size);
		}
		catch(Exception e){
			return Font.getFont(face, style, Font.SIZE_SMALL);
		}
	}

	static {
		// The bold default font reuses the default font's size so both render at the same scale.
		boldDefaultFont = createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, defaultFont.getSize());
		smallFont = createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldSmallFont = createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		mediumFont = createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		boldMediumFont = createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		largeFont = createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		boldLargeFont = createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		activeLanguage = -1;
		selectedLanguage = -1;
		languageCode = "en";
		LANGUAGE_CODES = new String[]{"ar", "nl", "en", "fr", "de", "it", "pt", "es", "ru", "tr", "id", "po", "th", "hi", "vi", "be",
				"jv", "mt", "pu", "tg", "wu", "zh_CN", "zh_TW", "ro", "ms"};
		// Baselines come from the fonts themselves; the constructor may overwrite them on one
		// platform.
		defaultBaseline = defaultFont.getBaselinePosition();
		boldDefaultBaseline = boldDefaultFont.getBaselinePosition();
		smallBaseline = smallFont.getBaselinePosition();
		boldSmallBaseline = boldSmallFont.getBaselinePosition();
		largeBaseline = largeFont.getBaselinePosition();
		boldLargeBaseline = boldLargeFont.getBaselinePosition();
		languageName = "English";
		selectedIndex = 0;
		languageChanged = false;
		highResolutionMode = false;
		// Two slots only, matching getCachedImage's scan over imageCacheNames.length.
		imageCache = new Image[2];
		imageCacheNames = new String[2];
		// The -1 sentinel makes the first getCachedMode call read the setting.
		cachedMode = -1;
		encodings = new Vector();
	}
}
