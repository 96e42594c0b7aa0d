import javax.microedition.lcdui.Graphics;

/**
 * The "more games" screen (feature 5): asks whether to open the link that the feature holds and
 * hands it to the phone.
 */
public class LinkScreen {

	private static MenuPanels panel;

	// A yes/no page on the soft keys 2 and 7, as the game's other questions.
	static MenuPanels question(String text) {
		MenuPanels question = new MenuPanels();
		// One kind 1 (text page) item, with style 3 to centre it.
		question.configure(1, 1, 3);
		question.setItem(0, 1, text, null, -1);
		question.setSize(Assets.getWidth(), Assets.getHeight());
		question.setSoftKey(2, 0);
		question.setSoftKey(7, 1);
		// Yes yields 1 and no yields 2.
		question.setSoftKeyCommand(2, 1);
		question.setSoftKeyCommand(7, 2);
		question.reset();
		return question;
	}

	public static void paint(Graphics g) {
		if (panel == null) {
			// The panel is built on first paint and dropped once answered, so the next visit
			// rebuilds it in the current language.
			panel = question(Assets.getString(213) + "\n" + Assets.getFeature(5));
		}
		panel.paint(g, 0, 0);
	}

	public static void handleKey(int key, int action) {
		if (panel != null) {
			panel.handleKey(key, action);
		}
	}

	// The answer on a question page: 1 for yes, 2 for no, 0 while it is open.
	static int answer(MenuPanels question, int elapsed) {
		int[] command = question == null ? null : question.update(elapsed);
		return command == null ? 0 : command[1];
	}

	// 3 when the phone must end the MIDlet to open the link, 1 or 2 when the player is done.
	public static int update(int elapsed) {
		int answer = answer(panel, elapsed);
		if (answer != 0) {
			panel = null;
		}
		if (answer == 1) {
			try {
				// A false return means the phone opens the link while the MIDlet keeps running. If
				// the call throws, the answer 1 is returned.
				return GameBase.instance.platformRequest(Assets.getFeature(5)) ? 3 : 1;
			} catch (Exception e) {
			}
		}
		return answer;
	}
}
