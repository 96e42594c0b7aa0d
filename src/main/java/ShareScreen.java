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
		int[] command = panel == null ? null : panel.update(elapsed);
		if (command == null) {
			return 0;
		}
		panel = null;
		if (command[0] == 1 && command[1] == 1) {
			try {
				GameBase.instance.platformRequest(Assets.getFeature(6) + "?body=" + message.replace(' ', '+'));
			} catch (Exception e) {
			}
		}
		return 1;
	}
}
