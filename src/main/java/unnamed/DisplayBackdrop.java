/*
 * Supplies Backdrop.paint with a solid fill in the display's own background color and no image,
 * one shared instance per Display. Because image() returns null, paint never reaches its image
 * branch, so the tiled and alignment answers change nothing on screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DisplayBackdrop extends Backdrop {

	/**
	 * Looks up the cached backdrop for this display and creates and caches one on first request,
	 * so repeated calls with the same Display return the same object.
	 */
	public static DisplayBackdrop getInstance(final Display display) {
		if (display == null) {
			throw new IllegalArgumentException("Display parameter cannot be null");
		}
		DisplayBackdrop backdrop = (DisplayBackdrop) instances.get(display);
		if (backdrop == null) {
			backdrop = new DisplayBackdrop(display);
			instances.put(display, backdrop);
		}
		return backdrop;
	}

	private static Hashtable instances = new Hashtable(1);
	private Display display;

	/**
	 * Private constructor for one instance of this class per Display instance
	 * 
	 * @param display
	 *            display
	 */
	private DisplayBackdrop(final Display display) {
		this.display = display;
	}

	public final int colorFor(final int colorSpecifier) {
		// The specifier is passed straight to Display.getColor. Backdrop.paint passes COLOR_BACKGROUND.
		return (this.display.getColor(colorSpecifier));
	}

	public final boolean tiled() {
		return false;
	}

	public final int alignment() {
		return Graphics.TOP | Graphics.LEFT;
	}

	public final boolean transparent() {
		return false;
	}

	public final Image image() {
		return null;
	}

}
