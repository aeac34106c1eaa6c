package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Abstract Class Backdrop */
public abstract class Backdrop {
	
	/* paint */
	public final void paint(final Graphics g, boolean animation) {
		// Draws the background into the current clip, then restores the color. The clip itself is
		// never changed, so it needs no restore.
		if (g == null) {
			throw new IllegalArgumentException("Graphics parameter cannot be null");
		}
		// Memorize initial graphics state
		final int initialColor = g.getColor();		
		final int initialClipX = g.getClipX();
		final int initialClipY = g.getClipY();
		final int initialClipWidth = g.getClipWidth();
		final int initialClipHeight = g.getClipHeight();
		
		// First fill with uniform color (if not transparent) or nothing
		if (!transparent()) {
			g.setColor(colorFor(Display.COLOR_BACKGROUND));
			// Fills only the clip rectangle, so partial repaints do not overdraw other regions.
			g.fillRect(initialClipX, initialClipY, initialClipWidth, initialClipHeight);
		}
		// Now draw image
		final Image backgroundImage = image();
		// The image is drawn only when animation is true. Otherwise just the uniform fill appears.
		if (backgroundImage != null && animation) { 
			// Tiled
			if (tiled()) {
				// If tiled => paint image over the whole clip area
				final int iw = backgroundImage.getWidth();
				final int ih = backgroundImage.getHeight();
				// Number of Images for X/Y
				final int nx = initialClipWidth / iw;
				// Tile counts round down, and the loops run to nx and ny inclusive to cover the
				// remainder. A 100-wide clip with 30-wide tiles gives nx=3, which draws 4 tiles.
				final int ny = initialClipHeight / ih;
				System.out.println("CX = " + nx + "CY =" + ny);
				// Now draw tiled
				for (int x = 0; x <= nx; x++) {
					for (int y = 0; y <= ny; y++) {
						// Tiles start at the clip origin.
						g.drawImage(backgroundImage, initialClipX + x * iw, initialClipY + y * ih, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				// Not Tiled => paint image at correct position
				final int align = alignment();
				int x = 0;
				if ((align & Graphics.RIGHT) > 0) {
					x = initialClipWidth;
				}
				// HCENTER is checked after RIGHT, so it wins if both bits are set. VCENTER
				// likewise wins over BOTTOM.
				if ((align & Graphics.HCENTER) > 0) {
					x = initialClipWidth / 2;
				}
				int y = 0;
				if ((align & Graphics.BOTTOM) > 0) {
					y = initialClipHeight;
				}
				if ((align & Graphics.VCENTER) > 0) {
					y = initialClipHeight / 2;
				}
				// Draw at position x/y
				g.drawImage(backgroundImage, x, y, align);
			}
		}
		g.setColor(initialColor);
	}
	
	/**
	 * Are we tiling the icon to cover the entire screen?
	 * 
	 * @return tiling
	 */
	public abstract boolean tiled();

	/**
	 * Positional alignment to be used for drawImage() method
	 */
	public abstract int alignment();

	/**
	 * If transparent, the uniform background fill is skipped
	 * 
	 * @return transparency
	 */
	public abstract boolean transparent();

	/**
	 * Custom image as Background Image
	 * 
	 * @return the image
	 */
	public abstract Image image();

	/**
	 * Returns the color to be rendered, based on the Display
	 * 
	 * @return color as RGB value
	 */
	public abstract int colorFor(int colorSpecifier);

}
