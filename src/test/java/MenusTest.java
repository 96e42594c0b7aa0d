import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {

	private static void open(int item, int screen) throws Exception {
		Phone.choose(item);
		Phone.waitFor(screen, 3000);
	}

	private static void back(int screen) throws Exception {
		Phone.soft(1);
		Phone.waitFor(screen, 3000);
	}

	// Help and its three pages, about, the locked challenges, resetting the progress, and the
	// language option.
	@Test
	public void helpAboutResetAndLanguageLeadWhereTheyShould() throws Exception {
		Phone.firstRun(1);
		open(5, 5);
		for (int page = 0; page < 3; page++) {
			open(page, 7 + page);
			back(5);
		}
		back(3);
		open(6, 10);
		back(3);
		open(0, 11);
		Phone.choose(4);
		// A locked challenge does not open. The pause gives the screen time to change if it would.
		Thread.sleep(200);
		assertEquals(11, Phone.screen());
		back(3);
		open(2, 4);
		open(0, 17);
		Phone.soft(0);
		Phone.waitFor(113, 3000);
		Phone.soft(0);
		Phone.waitFor(4, 3000);
		// the reset stored a progress of stage 0
		assertEquals(0, new java.io.DataInputStream(new java.io.ByteArrayInputStream(Assets.readStore("DCMGmS"))).readInt());
		String english = Assets.getString(70);
		open(2, 6);
		Phone.choose(1);
		Phone.waitFor(4, 5000);
		// After the second language is chosen, the same string id gives different text.
		assertTrue(!english.equals(Assets.getString(70)));
	}
}
