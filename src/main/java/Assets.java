import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The phone side of the game: screen size and keys, resources, the string table and its
 * languages, soft keys, record stores, sound and the MIDlet's feature attributes.
 */
public class Assets {

	static Canvas canvas;
	private static Hashtable images = new Hashtable();
	private static String[][] languages;
	private static String[] strings;
	private static int[] softKeys = {-1, -1};
	private static int[] softKeyLabels = new int[17];
	private static int[] softKeyKinds = new int[17];
	private static Image[] softKeyIcons = new Image[17];
	private static Player player;
	private static int volume = 3;
	private static int soundOption = 3;

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	// The soft-key labels show outside the canvas, as the phone draws its commands.
	public static int getBottomMargin() {
		return 0;
	}

	/**
	 * Keypad codes '0' to '9' (48 to 57), '#' (35) and '*' (42) come back unchanged, so a digit
	 * key never turns into a game action.
	 */
	public static int mapKey(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
			return keyCode;
		}
		try {
			// The direction and fire actions become the keypad codes '2', '8', '4', '6' and '5'.
			// Callers then handle only keypad codes. getGameAction throws IllegalArgumentException
			// for a code that is no key, and that code is returned unchanged.
			switch (canvas.getGameAction(keyCode)) {
				case Canvas.UP:
					return 50;
				case Canvas.DOWN:
					return 56;
				case Canvas.LEFT:
					return 52;
				case Canvas.RIGHT:
					return 54;
				case Canvas.FIRE:
					return 53;
				default:
					break;
			}
		} catch (IllegalArgumentException e) {
		}
		return keyCode;
	}

	// Serves a repaint now, so that a loading step shows before the next one runs.
	public static void commit() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private static byte[] read(String name) {
		try {
			// A missing resource gives a null stream, and the method returns null as it would for
			// a read failure.
			InputStream in = Assets.class.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// An image id with no file of its own gets the blank placeholder.
	public static byte[] loadBytes(int id) {
		byte[] data = read("/res/" + id + ".png");
		// This is null only when blank.png is absent as well.
		return data != null ? data : read("/res/blank.png");
	}

	public static Image loadImage(int id) {
		// Each id is cached until flush(), so repeated loads of an id return the same Image
		// object.
		Image image = (Image) images.get(new Integer(id));
		if (image == null) {
			byte[] data = loadBytes(id);
			image = Image.createImage(data, 0, data.length);
			images.put(new Integer(id), image);
		}
		return image;
	}

	public static DataInputStream loadData(int id) {
		byte[] data = read("/res/" + id + ".bin");
		// This is null when the id has no .bin file, so callers must check the result.
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static void flush() {
		images.clear();
	}

	// Hands the soft keys and the cached art over to the score, link and share screens.
	public static void endLoad() {
		clearSoftKeys();
		flush();
	}

	// Takes the soft keys back from those screens.
	public static void clearAll() {
		clearSoftKeys();
	}

	public static int initialMode(int levelId) {
		return 13;
	}

	// The name=value lines of a UTF-8 text resource.
	private static String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			// A missing file makes read() return null, and the stream constructor then throws. Any
			// failure, this one included, leaves the list empty, because splitting only starts
			// after the whole file is read.
			InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(read(name)), "UTF-8");
			StringBuffer text = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				text.append((char) c);
			}
			// The added '\n' ends a last line that has none of its own. trim() also drops the '\r'
			// of CRLF files.
			String all = text.append('\n').toString();
			for (int start = 0, end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
				String line = all.substring(start, end).trim();
				// A line with no '=', or one that starts with '=', is dropped, so every kept line
				// has a name of at least one character.
				if (line.indexOf('=') > 0) {
					lines.addElement(line);
				}
			}
		} catch (Exception e) {
		}
		String[] array = new String[lines.size()];
		lines.copyInto(array);
		return array;
	}

	// Each line of lang/list.txt is name=code.
	public static String[][] getLanguages() {
		// The list is read once and cached, even when it comes back empty.
		if (languages == null) {
			String[] lines = readLines("/lang/list.txt");
			languages = new String[lines.length][];
			for (int i = 0; i < lines.length; i++) {
				int split = lines[i].indexOf('=');
				languages[i] = new String[]{lines[i].substring(0, split), lines[i].substring(split + 1)};
			}
		}
		return languages;
	}

	public static void loadLanguage(int index) {
		setLanguageCode(0, getLanguages()[index][1]);
	}

	// Each line of lang/<code>.txt is id=text, with \n for a line break.
	public static void setLanguageCode(int kind, String code) {
		String[] lines = readLines("/lang/" + code + ".txt");
		// Ids must be numbers from 0 to 255. An id that is missing from the file stays null, which
		// getString shows as "". Any other id throws out of this method.
		strings = new String[256];
		for (int i = 0; i < lines.length; i++) {
			int split = lines[i].indexOf('=');
			String text = lines[i].substring(split + 1);
			// The two characters backslash and n become one newline, so "a\nb" in the file gives
			// "a", a line break, then "b".
			for (int at = text.indexOf("\\n"); at >= 0; at = text.indexOf("\\n", at)) {
				text = text.substring(0, at) + '\n' + text.substring(at + 2);
			}
			strings[Integer.parseInt(lines[i].substring(0, split))] = text;
		}
	}

	// The language whose code starts the phone's locale, else the first.
	public static int getDefaultLanguage() {
		String locale = System.getProperty("microedition.locale");
		String[][] list = getLanguages();
		// A locale such as "en-US" matches the code "en". With no locale property, the first
		// language is used.
		for (int i = 0; locale != null && i < list.length; i++) {
			if (locale.startsWith(list[i][1])) {
				return i;
			}
		}
		return 0;
	}

	public static String getString(int id) {
		// The first string asked for loads the default language.
		if (strings == null) {
			loadLanguage(getDefaultLanguage());
		}
		return strings[id] == null ? "" : strings[id];
	}

	// Puts args[i] in place of each {i}.
	public static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String place = "{" + i + "}";
			// The search resumes after the inserted argument, so format("{0} of {1}", {"3", "5"})
			// gives "3 of 5". An argument that holds {j} for a later j is replaced in that later
			// pass.
			for (int at = text.indexOf(place); at >= 0; at = text.indexOf(place, at + args[i].length())) {
				text = text.substring(0, at) + args[i] + text.substring(at + place.length());
			}
		}
		return text;
	}

	/**
	 * Command ids index arrays of 17, so they run from 0 to 16.
	 */
	public static void defineSoftKey(int command, int labelId, Image icon, int kind) {
		softKeyLabels[command] = labelId;
		softKeyIcons[command] = icon;
		softKeyKinds[command] = kind;
	}

	public static void setSoftKey(int command, int side) {
		softKeys[side] = command;
	}

	public static void clearSoftKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	public static int getSoftKey(int side) {
		return softKeys[side];
	}

	public static String getSoftKeyLabel(int command) {
		// A label id of 0 means no label, and GameBase then shows no Command for that side.
		return command < 0 || softKeyLabels[command] == 0 ? null : getString(softKeyLabels[command]);
	}

	public static Image getSoftKeyIcon(int command) {
		return command < 0 ? null : softKeyIcons[command];
	}

	public static int getSoftKeyKind(int command) {
		return command < 0 ? -1 : softKeyKinds[command];
	}

	public static byte[] readStore(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// The store keeps one record, id 1. An empty store reads as null, and so does a
			// missing store, because opening it throws.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeStore(String name, byte[] data) {
		try {
			// A later write replaces record 1 in place. Failures are silent.
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// The tracks are missing art: the blank track stands in for each that has no file.
	public static void playMusic(int id, int loops) {
		// The old player is always closed first, so at most one plays, even when the sound is off.
		stopMusic();
		if (soundOption == 0) {
			return;
		}
		try {
			byte[] data = read("/res/" + id + ".wav");
			if (data == null) {
				data = read("/res/blank.wav");
			}
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.setLoopCount(loops);
			// The player is realized before setVolume because getControl throws while a player is
			// unrealized.
			player.realize();
			setVolume(volume);
			player.start();
		} catch (Exception e) {
		}
	}

	public static void stopMusic() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	public static void setVolume(int level) {
		volume = level;
		// The level is kept even with no player, where the exception is caught, so the next
		// playMusic applies it. Level 3 gives 99 on the 0 to 100 scale.
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 33);
		} catch (Exception e) {
		}
	}

	public static void setSoundOption(int option) {
		soundOption = option;
		if (option == 0) {
			stopMusic();
		}
	}

	// A short tone, when the sound is on.
	public static void signal(int note, int length) {
		try {
			if (soundOption != 0) {
				// MIDI note 69 is the A above middle C, so note counts semitones from it. Length
				// is in tenths of a second.
				Manager.playTone(69 + note, length * 100, volume * 33);
			}
		} catch (Exception e) {
		}
	}

	// Feature n is the MIDlet attribute DCM-Feature-n, from the manifest or the JAD.
	public static String getFeature(int n) {
		return GameBase.instance.getAppProperty("DCM-Feature-" + n);
	}

	public static ScoreService createScoreService() {
		return new ScoreService();
	}
}
