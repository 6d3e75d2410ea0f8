package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image in a browser page (a rule, a list bullet, an img tag), drawn in a box of the given
 * size; with no image the alternative text is drawn instead.
 */
public class ImageItem extends UiComponent
{
	private final Image image;
	private final int boxWidth;
	private final int boxHeight;
	private final String altText;

	public ImageItem(Image image, int width, int height, Font font, String altText)
	{
		super();
		this.image = image;
		this.boxWidth = width;
		this.boxHeight = height;
		this.altText = altText;
		setFont(font);
	}

	/** Takes the box size as the preferred size, unless one was set already. */
	public void layout()
	{
		if (getPreferredSize() == null)
		{
			setPreferredSize(boxWidth, boxHeight);
		}
		layoutValid = true;
	}

	public int getPreferredWidth()
	{
		return boxWidth;
	}

	public int getPreferredHeight()
	{
		return boxHeight;
	}

	/** Draws the image by the component's alignment flags (1 centre, 2 right; 16 middle, 32 bottom). */
	public void paint(Graphics g)
	{
		// Without an image the alt text goes at the top left whatever the alignment; with no alt
		// text or font nothing is drawn.
		if (image == null)
		{
			if (altText != null && font != null)
			{
				g.setColor(foregroundColor);
				g.setFont(font);
				g.drawString(altText, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		int x = 0;
		int y = 0;
		int align = getHorizontalAlign();
		if (align == 1)
		{
			// Example: box 100, image 60 gives x 20; an image wider than the box gets a negative x
			// and is cut on both sides.
			x = (width - image.getWidth()) / 2;
		}
		else if (align == 2)
		{
			x = width - image.getWidth();
		}
		int valign = getVerticalAlign();
		if (valign == 16)
		{
			y = (height - image.getHeight()) / 2;
		}
		else if (valign == 32)
		{
			y = height - image.getHeight();
		}
		// Other alignment values leave the image at the top left.
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
