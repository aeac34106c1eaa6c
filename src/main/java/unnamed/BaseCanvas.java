package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base canvas for text screens. Paints a centered text and image over
 * the palette background and remembers what <code>Displayable</code>
 * was the current when it was shown, so that <code>restoreScreen()</code>
 * can re-show it (or the backing <code>Displayable</code>, if one is set).
 */
public abstract class BaseCanvas extends Canvas {
  public Display display;
  private String text;
  private Image image;

  /**
   * Kept separately so the public font field starts from the static-text font until a caller
   * replaces it.
   */
  private Font defaultFont = Font.getFont(Font.FONT_STATIC_TEXT);
  /** Required font. */
  public Font font = defaultFont;

  /** Backing <code>Displayable</code>. It will be re-shown on restore. */
  private Displayable backing;
  /** Backing alert (optional) */
  private Alert alert;

  /** Color palette used by this screen. */
  public Backdrop palette;

  /**
   * Creates the canvas and sets the palette.
   *
   * @param display the <code>Display</code>
   */
  public BaseCanvas(Display display) throws IllegalArgumentException {
    this(display, null);
  }

  /**
   * Creates the canvas and sets the palette.
   *
   * @param display the <code>Display</code>
   * @param palette the <code>Backdrop</code> to use with this canvas.
   * If null the palette will be selected in the <code>initPalette()</code> method.
   */
  public BaseCanvas(Display display, Backdrop palette) {
    if (display == null) {
      throw new IllegalArgumentException("Display parameter cannot be null.");
    }
    this.display = display;
    previousDisplayable = display.getCurrent();
    // The palette is chosen only here, so paint() relies on the constructor having run to
    // completion; a null palette argument defers to DisplayBackdrop.getInstance.
    initPalette(display, palette);
  }

  /**
   * Sets the text to show in this screen. A null text clears the text.
   *
   * @param text the text to show
   */
  public final void setText(String text) {
    this.text = text;
    repaint();
  }

  /**
   * Sets the image to show in this screen. A null image clears the image.
   *
   * @param image the image to show
   */
  public final void setImage(Image image) {
    this.image = image;
    repaint();
  }
  
  /**
   * Canvas gives no getter for its listener, so a copy is kept here; both must be set together
   * through this override.
   */
  public CommandListener commandListener;
  public void setCommandListener(CommandListener l) {
	    super.setCommandListener(l);
	    this.commandListener = l;
	  }
  

  /**
   * Paints this <code>Canvas</code>. Gets its palette, paints the background,
   * draws the image centered and then the text centered, using the required font.
   *
   * @param g the <code>Graphics</code> to paint into
   */
  public void paint(Graphics g) {
    palette.paint(g, true);
    g.setColor(palette.colorFor(Display.COLOR_FOREGROUND));
    g.setFont(font);
    // Centre of the clip area, not of the canvas, so a partial repaint centres on the clipped
    // region.
    int cx = g.getClipX() + g.getClipWidth() / 2;
    int cy = g.getClipY() + g.getClipHeight() / 2;
    if (image != null) {
      g.drawImage(image, cx, cy, Graphics.HCENTER|Graphics.VCENTER);
    }
    if (text != null) {
      // BASELINE anchoring puts the text's baseline on the centre line, so the text sits above the
      // vertical centre of the image.
      g.drawString(text, cx, cy, Graphics.HCENTER|Graphics.BASELINE);
    }
  }

  /**
   * Repaints this <code>Canvas</code>. 
   *
   * @param w the new width
   * @param h the new height
   */
  public void sizeChanged(int w, int h) {
    repaint();
  }

  /**
   * Shows the backing displayable (with its alert, if any); if there is
   * no backing, shows the displayable that was current when this canvas
   * was shown.
   */
  public final void restoreScreen() {
    if (backing != null) {
      // The backing screen wins over the remembered one; an alert set alongside it is shown first
      // and then gives way to the backing screen.
      showScreen(display, alert, backing);
    } else if (previousDisplayable != null) {
      display.setCurrent(previousDisplayable);
    }
  }

  /**
   * Shows the given alert or displayable.
   *
   * @param display the display to show in
   * @param alert the alert to set first
   * @param displayable the displayable to show
   */
  public static void showScreen(Display display,
                                Alert alert,
                                Displayable displayable) {
    // A null displayable shows nothing, even if an alert is given, because setCurrent(alert, null)
    // would fail.
    if (displayable != null) {
      if (alert != null) {
        display.setCurrent(alert, displayable);
      } else {
        display.setCurrent(displayable);
      }
    }
  }

  /** The previous displayable for the default back behavior. */
  private Displayable previousDisplayable;

  /**
   * Called when the Displayable is made visible. Tracks the previous displayable
   * for the back behavior.
   */
  public void showNotify() {
    // Kept when the display still returns the screen being left. When it returns this canvas, or
    // an alert that was over it, the screen current when it was made or first shown stays.
    Displayable current = display.getCurrent();
    if (current != this && !(current instanceof Alert)) {
      previousDisplayable = current;
    }
    super.showNotify();
  }
  
  /**
   * Init the Backdrop for this canvas.
   *
   * @param display the Display
   * @param palette the Backdrop or null if the correct one should be selected here
   */
  private void initPalette(Display display, Backdrop palette) {
    if (palette != null) {
      this.palette = palette;
    } else {
      this.palette = DisplayBackdrop.getInstance(display);
    }
  }
}
