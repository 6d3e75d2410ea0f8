/*
 * Downloads and shows a map image for a named location on a worker thread. The constructor builds
 * a query URL from the coordinates, the accuracy, the screen width and the height left after
 * title, caption and soft keys, ending with the zoom key, then starts the first download. Each
 * zoom moves zoomLevel within 1 to 17 and starts another download. run appends the level and reads
 * the image; on failure or cancellation it rolls the level back or restores the previous image.
 * onLoad then shows the caption and map, or a message dialog of type 70 when there never was an
 * image.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class LocationScreen extends BaseScreen implements Runnable
{
    private String url;
    private String locationName;
    private Image mapImage;
    private Image previousImage;
    /**
     * Valid range is 1 to 17; starts at 10.
     */
    private int zoomLevel = 10;
    /**
     * Multiplier applied to the caption height when computing the requested map height.
     */
    private double zoomScale = 1.3;
    private String screenTitle;

    private TextItem statusField;
    private ImageCaption mapField;

    private Thread worker;
    private InputStream inputStream;

    /**
     * cancelled is set by cancelDownload and consumed in run's finally block; zoomedIn and
     * zoomedOut record the last zoom step so it can be undone; initialDownload stays true until
     * the first zoom.
     */
    private boolean cancelled = false;
    private boolean zoomedIn = false;
    private boolean zoomedOut = false;
    private boolean initialDownload = false;

    public final boolean onContentDragged(final int x, final int y)
    {
        return false;
    }

    public final boolean onContentReleased(final int x, final int y)
    {
        return false;
    }

    public final boolean onContentPressed(final int x, final int y)
    {
        return false;
    }

    public final boolean handleSelectKey(final int keyCode, final int gameAction)
    {
        // zoom in
        if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
        {
            zoom(true);
            return true;
        }
        // zoom out
        else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
        {
            zoom(false);
            return true;
        }
        return false;
    }

    public final void onReload()
    {
        if (mapImage != null)
        {
            MenuItem[] items = new MenuItem[3];
            // Zoom is shown as a percent of the 1 to 17 range: level 10 gives 9*100/16 = 56.25,
            // truncated to 56%; level 17 gives 100%.
            int zoomPercent = (int)(((float)(zoomLevel - 1) * 100) / 16);
            items[0] = new MenuItem(-1, "[" + zoomPercent + "%]", null, false, false);

            String zoomIn = AppData.getString((short) 69);
            // Each zoom item is disabled at its limit.
            boolean canZoomIn = (zoomLevel < 17);
            MenuItem zoomInItem = new MenuItem(1, zoomIn, null, canZoomIn, false);
            items[1] = zoomInItem;

            String zoomOut = AppData.getString((short) 70);
            boolean canZoomOut = (zoomLevel > 1);
            MenuItem zoomOutItem = new MenuItem(2, zoomOut, null, canZoomOut, false);
            items[2] = zoomOutItem;

            setRootMenuItems(items);
            zoomIn = zoomOut = null;
            zoomInItem = zoomOutItem = null;
        }
        setRightLabel(AppData.getString((short) 6));
    }

    // download map image
    public final void run()
    {
        try
        {
            // Kept so that a cancelled download can fall back to the image already shown.
            previousImage = mapImage;
            display.showLoading();

            // The URL already ends in the zoom key, so only the level is appended.
            final StringBuffer sb = new StringBuffer(url);
            sb.append(zoomLevel);
            sb.append("");

    		inputStream = Connector.openInputStream(sb.toString());

            if (inputStream != null)
    	    {
	            mapImage = Image.createImage(inputStream);

	    	    inputStream.close();
    	    }
        }
        catch (final Throwable e)
        {
            ErrorLogger.log(e, "LocationScreen.run()");
            // A failed zoom goes back to the level of the image still shown, as a cancelled one does.
            if (!initialDownload && !cancelled)
            {
                if (zoomedIn)
                    zoomLevel--;
                if (zoomedOut)
                    zoomLevel++;
            }
        }
    	finally
    	{
            // The stream is closed on every path, not only once the image is read.
            try { if (inputStream != null) inputStream.close(); } catch (final Exception e) { }
	    	inputStream = null;

	    	display.closeDialog();
            // cancelled is reset here so that the next download starts with it clear.
            if (cancelled)
            {
                mapImage = previousImage;
                cancelled = false;
            }
    	}
        refresh();
    }

    public LocationScreen(final String _locationName, final String latitude, final String longitude, final String accuracy)
    {
        initialDownload = true;
        locationName = _locationName;

        int _accuracy = 0;
        if (!accuracy.equals(""))
            _accuracy = ((int)Math.ceil(Double.parseDouble(accuracy) / 10)) * 10;

        screenTitle = AppCanvas.truncate(smallFont, screenWidth, AppState.getString((short) 0));
        String msg = AppData.getString((short) 266, locationName);
        if (_accuracy > 0)
            msg =  AppData.getString((short) 267, new String[]{locationName, String.valueOf(_accuracy)});

        statusField = new TextItem(0, 20, 6, 0, 2, 2, this, msg, font);

		final StringBuffer sb = new StringBuffer(200);

		sb.append("http://");
		sb.append("services");
		sb.append(".");
		sb.append(AppState.getDomain());
		sb.append("/map/");
		sb.append("?lt=");
		sb.append(latitude);
		sb.append("&lg=");
		sb.append(longitude);
		sb.append("&a=");
		sb.append(accuracy);
		sb.append("&w=");
		sb.append(screenWidth);
		sb.append("&h=");
		// Map height is the screen height less the title, the soft keys and 1.3 times the
		// caption's layout height, truncated to an int.
		sb.append((int)(screenHeight - titleHeight - (statusField.getLayoutHeight() * zoomScale) - softKeyHeight));
		sb.append("&z=");

        url = sb.toString();

        zoomLevel = 10;
        worker = new Thread(this);
        worker.start();
    }

    private void zoom(final boolean zoomIn)
    {
        initialDownload = false;
        zoomedIn = false;
        zoomedOut = false;

        // A step past either limit sets neither flag and starts no download.
        if (zoomIn && zoomLevel < 17)
        {
            zoomLevel++;
            zoomedIn = true;
        }
        else if (!zoomIn && zoomLevel > 1)
        {
            zoomLevel--;
            zoomedOut = true;
        }
        if (zoomedIn || zoomedOut)
        {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void cancelDownload()
    {
		try
		{
			// cancelled is set after interrupting; run checks it in finally to restore
			// previousImage.
			worker.interrupt();
            cancelled = true;

			display.closeDialog();

            // A cancelled zoom undoes its level change; a cancelled first download shows an error
            // instead, since there is no image to fall back on.
            if (!initialDownload)
            {
                if (zoomedIn)
                    zoomLevel--;
                if (zoomedOut)
                    zoomLevel++;
            }
            else
            {
            	display.showError();
            }
            refresh();
		}
    	catch (final Exception e)
    	{
    		ErrorLogger.log(e, "LocationScreen.cancelDownload()");
    	}
    }

    public final void onDialogConfirmed(final int typeOfPopup)
    {
        display.closeDialog();

        switch (typeOfPopup)
        {
        	// Type 70 is the no-map message opened by onLoad.
        	case 70:
	            if (initialDownload)
	            {
	                display.showError();
	            }
	            else
	            {
	                refresh();
	            }
            break;
        }
    }

    public final void onRightAction()
    {
        display.showError();
    }

    public final void onMidAction()
    {
    }
    public final void onLeftAction()
    {
    }

    public final void onPaint(final GraphicsPainter g)
    {
    }

    public final void onMenuItemChosen(final MenuPanel item)
    {
        switch (item.top)
        {
            case 1:
                zoom(true);
            break;

            case 2:
                zoom(false);
            break;
        }
    }

    public final void onLoad()
    {
        setTitle(screenTitle);
        if (mapImage != null)
        {
            addItem(statusField);
            mapField = new ImageCaption((BaseScreen.screenWidth / 2), 17, 6, 4, 2, 0, this, mapImage);
            addItem(mapField);

            onReload();
        }
        else
        {
            // error
            if (previousImage == null)
                display.showMessage(70, null, AppState.getString((short) 221, locationName), this);
            else
                mapImage = previousImage;
        }
    }
}
