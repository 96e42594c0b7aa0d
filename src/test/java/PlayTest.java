import java.io.File;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	static int[] s = GameWorld.state;

	@BeforeClass
	public static void start() throws Exception {
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		Phone.start();
		Phone.waitFor(1, 20000);
		Phone.press(53);
		Phone.waitFor(2, 5000);
		Phone.soft(1);
		Phone.waitFor(3, 8000);
	}

	static void pick(int item) throws Exception {
		MenuPanels menu = ((MenuPanels[]) Phone.field(DCMadness.class, Phone.game, "menus"))[Phone.screen()];
		for (int i = 0; menu.selection != item && i < 9; i++) {
			Phone.press(56);
		}
		Phone.press(53);
	}

	@Test
	public void explore() throws Exception {
		long t0 = System.currentTimeMillis();
		pick(0);
		Phone.waitFor(11, 3000);
		pick(2);
		Phone.waitFor(12, 3000);
		pick(0);
		Phone.waitFor(13, 3000);
		pick(0);
		Phone.waitFor(14, 3000);
		pick(0);
		Phone.waitFor(33, 8000);
		Phone.press(53);
		Phone.waitFor(36, 3000);
		Thread.sleep(300);
		System.out.println("t=" + (System.currentTimeMillis() - t0) + " mode " + s[4] + " aim " + s[7] + " pos " + s[15] + "," + s[16] + "," + s[17] + " tee " + s[28] + "," + s[29] + " last " + s[12] + "," + s[13]);
		Phone.soft(0);
		Phone.waitFor(0, 2000);
		for (int y = 0; y < 48; y++) {
			StringBuffer b = new StringBuffer();
			for (int x = 0; x < 48; x++) {
				int t = GameWorld.tileMap[y][x];
				b.append(Integer.toHexString((t >> 8 & 255) + 256).substring(1)).append(Integer.toHexString((t & 255) + 256).substring(1)).append(' ');
			}
			System.out.println(y + ": " + b);
		}
		GameWorld w = (GameWorld) Phone.field(DCMadness.class, null, "gameWorld");
		for (int p = 300; p <= 600; p += 10) {
			s[15] = s[28]; s[16] = s[29]; s[17] = GameWorld.getTileHeight(s[15], s[16]);
			s[18] = s[19] = s[20] = 0; s[21] = 1; s[23] = 0; s[30] = 0; s[7] = 768;
			GameWorld.setMode(3); s[6] = p;
			int n = 0;
			while (n < 2000 && s[4] != 0 && s[4] != 9 && s[4] != 10 && s[4] != 12 && s[4] != 11) { w.update(0, 20); n++; }
			System.out.println("power " + p + " -> mode " + s[4] + " steps " + n + " score " + s[30] + " pos " + s[15] / 1024.0 + "," + s[16] / 1024.0);
		}
	}
}
