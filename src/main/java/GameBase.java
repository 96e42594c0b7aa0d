import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows one canvas, runs the game loop on its own thread, hands
 * key presses to onKey and shows the soft keys that Assets holds as lcdui Commands.
 */
public abstract class GameBase extends MIDlet implements Runnable, CommandListener {

	// The loop aims at 25 frames a second.
	private static final int FRAME_TIME = 40;
	public static GameBase instance;
	protected boolean exitRequested;
	private Screen screen;
	private Thread loop;
	Command[] softKeys = new Command[2];
	private int[] softKeyCommands = {-1, -1};

	public abstract void onStateChange(int state);

	public abstract void updateFrame(int elapsed);

	public abstract void paint(Graphics graphics);

	public abstract void onKey(int keyCode, int action);

	protected void startApp() {
		// startApp runs again after a pause, and this check keeps a single canvas and a single
		// loop thread.
		if (screen == null) {
			instance = this;
			screen = new Screen();
			screen.setCommandListener(this);
			Assets.canvas = screen;
			onStateChange(2);
			Display.getDisplay(this).setCurrent(screen);
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		exitRequested = true;
		Assets.stopMusic();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (!exitRequested) {
			long now = System.currentTimeMillis();
			// Elapsed is in milliseconds since the last frame, and about 0 on the first.
			updateFrame((int) (now - last));
			last = now;
			showSoftKeys();
			screen.repaint();
			screen.serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try {
				// The loop sleeps the rest of the 40 ms, but at least 5 ms. A 30 ms frame sleeps
				// 10 ms, and a 60 ms frame sleeps 5 ms.
				Thread.sleep(Math.max(5, FRAME_TIME - spent));
			} catch (InterruptedException e) {
			}
		}
		// notifyDestroyed does not call destroyApp, so it is called here first.
		destroyApp(true);
		notifyDestroyed();
	}

	// Puts the commands that Assets holds for the left (0) and right (1) soft keys on the canvas,
	// again when their label changes with the language.
	private void showSoftKeys() {
		for (int side = 0; side < 2; side++) {
			int command = Assets.getSoftKey(side);
			String label = Assets.getSoftKeyLabel(command);
			String shown = softKeys[side] == null ? null : softKeys[side].getLabel();
			// Commands are rebuilt only on a change, not on every frame.
			if (command != softKeyCommands[side] || (label == null ? shown != null : !label.equals(shown))) {
				if (softKeys[side] != null) {
					screen.removeCommand(softKeys[side]);
					softKeys[side] = null;
				}
				if (label != null) {
					// The command type, not its order, lets the phone place the command on the
					// left or right.
					softKeys[side] = new Command(label, side == 0 ? Command.BACK : Command.OK, 1);
					screen.addCommand(softKeys[side]);
				}
				softKeyCommands[side] = command;
			}
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		for (int side = 0; side < 2; side++) {
			if (command == softKeys[side]) {
				// Action 3 carries the Assets command id instead of a key code, as
				// MenuPanels.handleKey expects.
				onKey(softKeyCommands[side], 3);
			}
		}
	}

	class Screen extends Canvas {

		private boolean shown;

		protected void paint(Graphics g) {
			GameBase.this.paint(g);
		}

		protected void keyPressed(int keyCode) {
			onKey(keyCode, 0);
		}

		protected void keyReleased(int keyCode) {
			onKey(keyCode, 1);
		}

		protected void showNotify() {
			// The first showing is skipped, because startApp has already sent state 2.
			if (shown) {
				onStateChange(1);
			}
			shown = true;
		}

		protected void hideNotify() {
			onStateChange(0);
		}
	}
}
