/*
 * A menu or text panel that the game builds with configure and the item setters, sizes with
 * setSize, then resets and drives each frame through handleKey, update and paint. layout derives
 * the header height, the visible area, row and line heights and the wrapped text from the items
 * and fonts, and paint and scrolling read those values. Key presses and soft-key commands become
 * one pending {type, command} result, which update hands back once. paint also pushes the panel's
 * soft keys to Assets, so the phone shows them while the panel is up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanels {

	/**
	 * Index into the items; on a list, refresh and move keep it on a shown item.
	 */
	public int selection;
	/**
	 * Height of the visible content area, set by layout; paint clips to it.
	 */
	public int height;
	public int top;
	public int bottomMargin;
	/**
	 * Pixels of content scrolled above the area; paint changes it to keep the selected row in
	 * sight.
	 */
	public int scrollOffset;
	public boolean showFrame = true;
	public boolean showHeader = true;
	private static BitmapFont smallRenderer;
	private static BitmapFont buttonRenderer;
	private static BitmapFont textRenderer;
	private BitmapFont font;
	private int kind;
	private int style;
	private int count;
	private int[] itemKinds;
	private String[] texts;
	private Image[][] icons;
	private int[] commands;
	private String[][] optionTexts;
	private int[] options;
	private boolean[] shown;
	private boolean[] locked;
	private String title;
	private Image titleImage;
	private int titleAlign;
	private int fromColor = 20544;
	private int toColor = 9748422;
	private int width;
	private int panelHeight;
	/**
	 * The commands on the left (0) and right (1) soft keys, or -1, with the result each sends, or
	 * -1 to let its registered kind decide.
	 */
	private int[] softKeys = {-1, -1};
	private int[] softResults = {-1, -1};
	/**
	 * The pending {type, command}, or null; send keeps the first until update takes it.
	 */
	private int[] result;
	// the wrapped lines of a text page, each a String or an Image
	private Vector lines = new Vector();
	private int lineHeight;
	private int rowHeight;
	private int contentHeight;

	/**
	 * layout and paint use these shared fonts, so this must run before any panel is sized or
	 * drawn.
	 */
	public static void setFonts(BitmapFont small, BitmapFont button, BitmapFont text) {
		smallRenderer = small;
		buttonRenderer = button;
		textRenderer = text;
	}

	// kind 0 is a list of items, 1 a text page, 2 a dialog text box
	public void configure(int kind, int itemCount, int style) {
		// Reallocates every per-item array, so all earlier items, options and locks are dropped
		// and each item stays hidden until setItem shows it.
		this.kind = kind;
		this.style = style;
		count = itemCount;
		itemKinds = new int[itemCount];
		texts = new String[itemCount];
		icons = new Image[itemCount][];
		commands = new int[itemCount];
		optionTexts = new String[itemCount][];
		options = new int[itemCount];
		shown = new boolean[itemCount];
		locked = new boolean[itemCount];
		selection = 0;
	}

	public void setItem(int index, int kind, String text, Image[] icons, int command) {
		itemKinds[index] = kind;
		texts[index] = text;
		this.icons[index] = icons;
		commands[index] = command;
		// Clears any option list, so setOptionItem sets its options after this call.
		optionTexts[index] = null;
		shown[index] = true;
	}

	public void setOptionItem(int index, String text, Image[] icons, String[] options, Image[] optionIcons, int command) {
		setItem(index, 0, text, icons, command);
		optionTexts[index] = options;
	}

	public void setOption(int index, int value) {
		// The value indexes the item's option texts in paint, so it must lie from 0 to their count
		// minus one.
		options[index] = value;
	}

	public int getOption(int index) {
		return options[index];
	}

	public void hideItem(int index) {
		shown[index] = false;
	}

	public void setItemLocked(int index, int locked) {
		this.locked[index] = locked != 0;
	}

	public void select(int index) {
		selection = index;
	}

	public void setTitle(String text, Image image, int align) {
		title = text;
		titleImage = image;
		titleAlign = align;
	}

	public void setColors(int fromColor, int toColor) {
		this.fromColor = fromColor;
		this.toColor = toColor;
	}

	public void setFont(BitmapFont font) {
		this.font = font;
	}

	public void setSize(int width, int height) {
		// layout reads the title and font, so setTitle and setFont go before this, or refresh
		// follows them.
		this.width = width;
		panelHeight = height;
		layout();
	}

	public void setSoftKey(int command, int side) {
		softKeys[side] = command;
		// A new command drops the side's old result, so setSoftKeyCommand must come after this.
		softResults[side] = -1;
	}

	/**
	 * Gives the result to whichever side holds the command: with command 2 on the left,
	 * setSoftKeyCommand(2, 1) makes that key send {1, 1}.
	 */
	public void setSoftKeyCommand(int command, int result) {
		for (int side = 0; side < 2; side++) {
			if (softKeys[side] == command) {
				softResults[side] = result;
			}
		}
	}

	public void reset() {
		result = null;
		scrollOffset = 0;
		refresh();
		// Publishes both sides, -1 included, which clears that soft key in Assets.
		Assets.setSoftKey(softKeys[0], 0);
		Assets.setSoftKey(softKeys[1], 1);
	}

	public void refresh() {
		// the selection moves off a hidden item
		if (kind == 0 && count > 0 && (selection < 0 || selection >= count || !shown[selection])) {
			// A selection of -1 steps to item 0; a hidden item 0 with item 1 shown steps to 1.
			move(1);
		}
		layout();
	}

	public void handleKey(int key, int action) {
		// Action 3 is a soft-key command whose key is the command id; among the other actions only
		// a press (0) is handled.
		if (action == 3) {
			if (softKeys[0] == key) {
				pressSoftKey(0);
			} else if (softKeys[1] == key) {
				pressSoftKey(1);
			}
			return;
		}
		if (action != 0) {
			return;
		}
		int gameAction = Assets.mapKey(key);
		if (gameAction == 50 || gameAction == 56) {
			int step = gameAction == 50 ? -1 : 1;
			if (kind == 0) {
				move(step);
			} else {
				// The clamp keeps the offset at 0 when the content is shorter than the area.
				scrollOffset = Math.max(0, Math.min(scrollOffset + step * lineHeight, contentHeight - height));
			}
		} else if (gameAction == 52 || gameAction == 54) {
			int i = selection;
			if (kind == 0 && i >= 0 && i < count && optionTexts[i] != null) {
				int n = optionTexts[i].length;
				// Adding n - 1 steps back without going negative: with three options, 0 goes to 2.
				options[i] = (options[i] + (gameAction == 52 ? n - 1 : 1)) % n;
				send(1, commands[i]);
			}
		} else if (gameAction == 53) {
			if (kind == 0) {
				choose();
			} else {
				pressSoftKey(0);
			}
		}
	}

	public int[] update(int elapsed) {
		// Hands the result back once; later calls return null until another is sent.
		int[] command = result;
		result = null;
		return command;
	}

	public void paint(Graphics graphics, int x, int y) {
		// Margin of one sixteenth of the width, e.g. 11 for a width of 176.
		int m = width >> 4;
		drawGradient(graphics, x, y, width, panelHeight, fromColor, toColor, 4);
		if (kind == 2) {
			drawBorder(graphics, x, y, width, panelHeight);
		}
		int titleX = titleAlign == 1 ? x + (width >> 1) : x + m + 4;
		int anchor = titleAlign == 1 ? 17 : 20;
		if (title != null || titleImage != null) {
			if (showHeader) {
				drawPanel(graphics, x + m, y + (m >> 1), width - 2 * m, top - m, true, false);
			}
			graphics.setColor(0);
			if (titleImage != null) {
				graphics.drawImage(titleImage, titleX, y + (m >> 1) + 4, anchor);
			} else {
				buttonRenderer.drawString(graphics, title, titleX, y + (m >> 1) + 4, anchor);
			}
		}
		int areaX = x + m;
		int areaY = y + top;
		int areaW = width - 2 * m;
		if (count == 0) {
			showSoftKeys();
			return;
		}
		if (showFrame && kind != 2) {
			drawPanel(graphics, areaX, areaY, areaW, height, false, false);
		}
		// The old clip is kept because clipRect only narrows it, and it is set back before
		// returning.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		graphics.clipRect(areaX + 2, areaY + 2, areaW - 4, height - 4);
		BitmapFont f = font();
		int centerX = areaX + (areaW >> 1);
		if (kind == 0) {
			// the list scrolls to keep the selected row in sight
			int rowY = 4;
			// rowY is the selected row's top inside the content: with rows 20 high and three shown
			// rows above it, 4 + 3 × 22 = 70.
			for (int i = 0; i < selection; i++) {
				if (shown[i]) {
					rowY += rowHeight + 2;
				}
			}
			if (rowY - 4 < scrollOffset) {
				scrollOffset = rowY - 4;
			}
			// Continuing the example with an area 60 high, 70 + 20 + 4 = 94 > 60, so the offset
			// becomes 34.
			if (rowY + rowHeight + 4 > scrollOffset + height) {
				scrollOffset = rowY + rowHeight + 4 - height;
			}
		}
		int lineY = areaY + 4 - scrollOffset;
		if (style == 3 && contentHeight < height) {
			// Style 3 centres content shorter than the area; the subtraction binds before the
			// shift, halving the difference.
			lineY += height - contentHeight >> 1;
		}
		if (kind == 0) {
			for (int i = 0; i < count; i++) {
				if (!shown[i]) {
					continue;
				}
				boolean selected = i == selection;
				drawPanel(graphics, areaX + 4, lineY, areaW - 8, rowHeight, selected, false);
				int midY = lineY + (rowHeight >> 1);
				int textX = areaX + 8;
				Image[] itemIcons = icons[i];
				if (itemIcons != null) {
					// Icon 0 is normal, icon 1 is used when selected if present, and icon 2 marks
					// a locked item.
					Image icon = itemIcons[selected && itemIcons.length > 1 ? 1 : 0];
					graphics.drawImage(icon, textX, midY, 6);
					textX += icon.getWidth() + 4;
					if (locked[i] && itemIcons.length > 2) {
						graphics.drawImage(itemIcons[2], areaX + areaW - 8, midY, 10);
					}
				}
				graphics.setColor(locked[i] ? 8421504 : 0);
				if (texts[i] != null) {
					if (itemIcons == null) {
						f.drawString(graphics, texts[i], centerX, midY - (f.getHeight() >> 1), 17);
					} else {
						f.drawString(graphics, texts[i], textX, midY - (f.getHeight() >> 1), 20);
					}
				}
				if (optionTexts[i] != null) {
					String value = optionTexts[i][options[i]];
					if (selected) {
						value = new StringBuffer().append("< ").append(value).append(" >").toString();
					}
					// The option value is drawn right-aligned in the small font, wrapped in arrows
					// on the selected row.
					smallRenderer.drawString(graphics, value, areaX + areaW - 8, midY - (smallRenderer.getHeight() >> 1), 24);
				}
				lineY += rowHeight + 2;
			}
		} else {
			graphics.setColor(0);
			for (int i = 0; i < lines.size(); i++) {
				Object line = lines.elementAt(i);
				if (line instanceof Image) {
					graphics.drawImage((Image) line, centerX, lineY + 2, 17);
					lineY += ((Image) line).getHeight() + 4;
				} else {
					if (style == 3) {
						f.drawString(graphics, (String) line, centerX, lineY, 17);
					} else {
						f.drawString(graphics, (String) line, areaX + 4, lineY, 20);
					}
					lineY += lineHeight;
				}
			}
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
		showSoftKeys();
	}

	public static void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean highlight, boolean blink) {
		graphics.setColor(blink ? 16753284 : highlight ? 16771264 : 15791871);
		graphics.fillRect(x, y, w, h);
		drawBorder(graphics, x, y, w, h);
	}

	// vertical gradient, one colour per band of step pixels
	public static void drawGradient(Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor, int step) {
		for (int i = 0; i < h; i += step) {
			int color = 0;
			// Shifts 0, 8 and 16 take the blue, green and red bytes, each moved linearly from one
			// colour to the other: a byte going from 0 to 200 over 100 rows is 100 at row 50.
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = fromColor >> shift & 255;
				color |= from + ((toColor >> shift & 255) - from) * i / h << shift;
			}
			graphics.setColor(color);
			// The last band is cut short so the fill ends at h.
			graphics.fillRect(x, y + i, w, Math.min(step, h - i));
		}
	}

	public static void drawBackdrop(Graphics graphics) {
		drawGradient(graphics, 0, 0, Assets.getWidth(), Assets.getHeight(), 20544, 9748422, 4);
	}

	private static void drawBorder(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(2892378);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(10944511);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	private BitmapFont font() {
		return font != null ? font : textRenderer;
	}

	// The panel shows its soft keys; keys set to -1 leave what reset() put there.
	private void showSoftKeys() {
		for (int side = 0; side < 2; side++) {
			if (softKeys[side] >= 0 && Assets.getSoftKey(side) != softKeys[side]) {
				Assets.setSoftKey(softKeys[side], side);
			}
		}
	}

	private void layout() {
		BitmapFont f = font();
		int m = width >> 4;
		top = m;
		if (titleImage != null) {
			top += titleImage.getHeight() + 8;
		} else if (title != null) {
			top += buttonRenderer.getHeight() + 8;
		}
		// A dialog (kind 2) leaves out the screen's bottom margin, but still subtracts its own.
		height = panelHeight - top - m - bottomMargin - (kind == 2 ? 0 : Assets.getBottomMargin());
		lineHeight = f.getHeight() + 2;
		rowHeight = lineHeight + 4;
		lines.removeAllElements();
		int rows = 0;
		for (int i = 0; i < count; i++) {
			if (!shown[i]) {
				continue;
			}
			rows++;
			if (icons[i] != null && kind == 0) {
				// A list row grows to fit its first icon plus 4; on text pages icons become image
				// lines.
				rowHeight = Math.max(rowHeight, icons[i][0].getHeight() + 4);
			} else if (icons[i] != null) {
				lines.addElement(icons[i][0]);
			}
			if (texts[i] != null && kind != 0) {
				wrap(texts[i], f, width - 2 * m - 8);
			}
		}
		contentHeight = 8;
		if (kind == 0) {
			// With a font 12 high, rows are 18 high, so five rows give 8 + 5 × 20 = 108.
			contentHeight += rows * (rowHeight + 2);
		}
		for (int i = 0; i < lines.size(); i++) {
			Object line = lines.elementAt(i);
			contentHeight += line instanceof Image ? ((Image) line).getHeight() + 4 : lineHeight;
		}
	}

	// breaks text into lines at spaces and newlines to fit the width
	private void wrap(String text, BitmapFont f, int w) {
		int start = 0;
		int n = text.length();
		while (start < n) {
			int end = start;
			int space = -1;
			// Grows the line one character at a time while it fits and stops at a newline,
			// remembering the last space.
			while (end < n && text.charAt(end) != '\n' && f.stringWidth(text.substring(start, end + 1)) <= w) {
				if (text.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			// Breaks at the last space after the start, or takes one character when not even one
			// fits, so the loop always advances; "ab cd" with room for four characters gives "ab",
			// then "cd".
			if (end < n && text.charAt(end) != '\n') {
				if (space > start) {
					end = space;
				} else if (end == start) {
					end++;
				}
			}
			lines.addElement(text.substring(start, end));
			// The space or newline at the break is skipped.
			start = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
	}

	private void move(int step) {
		// At most count steps with wrap-around; if no item is shown, the selection stays where the
		// last step left it.
		for (int n = 0; n < count; n++) {
			selection = (selection + step + count) % count;
			if (shown[selection]) {
				return;
			}
		}
	}

	private void choose() {
		int i = selection;
		// Hidden, locked or out-of-range items and non-list panels send nothing.
		if (kind != 0 || i < 0 || i >= count || !shown[i] || locked[i]) {
			return;
		}
		if (optionTexts[i] != null) {
			options[i] = (options[i] + 1) % optionTexts[i].length;
		}
		send(1, commands[i]);
	}

	// a soft key with a result hands it back, else its registered kind decides
	private void pressSoftKey(int side) {
		int command = softKeys[side];
		if (command < 0) {
			return;
		}
		if (softResults[side] >= 0) {
			send(1, softResults[side]);
			return;
		}
		// Kinds come from Assets.defineSoftKey: 0 chooses the selected item, 2 and 3 send type-0
		// results, and any other kind does nothing.
		switch (Assets.getSoftKeyKind(command)) {
			case 0:
				choose();
				break;
			case 2:
				send(0, 5);
				break;
			case 3:
				send(0, 6);
				break;
			default:
				break;
		}
	}

	private void send(int type, int command) {
		if (result == null) {
			result = new int[]{type, command};
		}
	}
}
