import javax.microedition.lcdui.Graphics;

/**
 * The "tell a friend" screen (feature 6): shows the message and, on yes, hands it to the phone
 * with the address that the feature holds.
 */
public class ShareScreen {

	private static MenuPanels panel;
	private static String message;

	public static void setMessage(String text) {
		message = text;
		// Clearing the panel makes the next paint build the question around the new message.
		panel = null;
	}

	public static void paint(Graphics g) {
		if (panel == null) {
			panel = LinkScreen.question(Assets.getString(214) + "\n" + message);
		}
		panel.paint(g, 0, 0);
	}

	public static void handleKey(int key, int action) {
		if (panel != null) {
			panel.handleKey(key, action);
		}
	}

	public static int update(int elapsed) {
		int answer = LinkScreen.answer(panel, elapsed);
		if (answer != 0) {
			// Any answer closes the question; the next paint asks it again.
			panel = null;
		}
		if (answer == 1) {
			try {
				// Only spaces are changed, to '+', for the body. If the request fails, the answer
				// is still returned.
				GameBase.instance.platformRequest(Assets.getFeature(6) + "?body=" + message.replace(' ', '+'));
			} catch (Exception e) {
			}
		}
		return answer;
	}
}
