import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

	private Font font;

	// The glyph images and tables are missing art, so the text is drawn with the given font.
	public BitmapFont(Image image, DataInputStream data, Font font) {
		this.font = font;
	}

	// Without glyph tables there is no bitmap drawing to switch on.
	public static void setUseBitmap(boolean on) {
	}

	public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.setFont(font);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Widths come from the same font drawString uses, so wrapped lines fit as drawn.
	 */
	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public int getHeight() {
		return font.getHeight();
	}
}
