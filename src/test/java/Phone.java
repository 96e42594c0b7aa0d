import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in-process under MicroEmulator's headless device, as the README's tests do,
 * and drives it with key presses and soft keys.
 */
public class Phone {

	static DCMadness game;

	static {
		// The record stores are files in a fresh home folder, so that a restarted MIDlet reads
		// what the first one stored.
		try {
			File home = File.createTempFile("dcm", "home");
			// The temporary file is replaced by a folder of the same name, which gives a unique
			// empty home.
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Starts DCMadness with the given extra JAD attributes (e.g. "DCM-Feature-5: http://localhost/").
	static void start(String... attributes) throws Exception {
		File jad = File.createTempFile("dcm", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: DCMadness, , DCMadness\nMIDlet-Name: DCMadness\nMIDlet-Vendor: DCMadness\n"
				+ "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
		for (String attribute : attributes) {
			out.write(attribute + "\n");
		}
		out.close();
		// Clearing the instance makes the wait below see the newly started MIDlet, not the one
		// before it.
		GameBase.instance = null;
		// With "--rms file" the record stores are files under the home set above, so they last
		// across starts.
		Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "DCMadness"});
		long end = System.currentTimeMillis() + 10000;
		while (GameBase.instance == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// If no MIDlet appears within 10 s, game is left null and the calls that follow fail.
		game = (DCMadness) GameBase.instance;
	}

	// A first run: English on the language list, the sound question answered by the soft key of
	// the side (0 yes, 1 no), the splash, and the main menu.
	static void firstRun(int side) throws Exception {
		start();
		waitFor(1, 20000);
		press(53);
		waitFor(2, 5000);
		soft(side);
		waitFor(3, 8000);
	}

	static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int screen() throws Exception {
		// The screen state is a static field, so no owner is passed.
		return (Integer) field(DCMadness.class, null, "screenState");
	}

	// Waits until the game shows the screen, failing after the time given.
	static void waitFor(int screen, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (screen() != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen() + " instead of " + screen);
			}
			Thread.sleep(10);
		}
		// After the screen is reached, 100 ms more lets it settle before the next key.
		Thread.sleep(100);
	}

	static void press(int keyCode) throws Exception {
		GameBase.Screen canvas = (GameBase.Screen) Assets.canvas;
		canvas.keyPressed(keyCode);
		Thread.sleep(60);
		canvas.keyReleased(keyCode);
		Thread.sleep(60);
	}

	// Holds a key for the time given.
	static void hold(int keyCode, long millis) throws Exception {
		GameBase.Screen canvas = (GameBase.Screen) Assets.canvas;
		canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		canvas.keyReleased(keyCode);
		Thread.sleep(60);
	}

	// Presses the left (0) or right (1) soft key through the command that the canvas shows.
	static void soft(int side) throws Exception {
		long end = System.currentTimeMillis() + 2000;
		// The command is awaited for up to 2 s. If it never appears, commandAction gets null.
		while (game.softKeys[side] == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		game.commandAction(game.softKeys[side], Assets.canvas);
		Thread.sleep(100);
	}

	// Moves the selection of the menu on screen down to the item, and chooses it.
	static void choose(int index) throws Exception {
		// Menus are indexed by screen number, so this is the menu on screen now.
		MenuPanels menu = ((MenuPanels[]) field(DCMadness.class, game, "menus"))[screen()];
		// Key 8 moves down at most 20 times; key 5 then chooses whatever is selected.
		for (int i = 0; i < 20 && menu.selection != index; i++) {
			press(56);
		}
		press(53);
	}
}
