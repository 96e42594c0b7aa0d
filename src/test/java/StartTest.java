import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	// First run: loader, language list, sound question, splash, main menu; the menu answers a
	// key. French chosen on the list stays chosen after a restart, and the list is skipped.
	@Test
	public void startsToTheMainMenuAndKeepsTheLanguage() throws Exception {
		Phone.start();
		Phone.waitFor(1, 20000);
		// String 70 differs by language.
		String english = Assets.getString(70);
		Phone.press(56);
		Phone.press(53);
		Phone.waitFor(2, 5000);
		String french = Assets.getString(70);
		assertTrue(!french.equals(english));
		Phone.soft(1);
		Phone.waitFor(20, 5000);
		Phone.waitFor(3, 6000);
		Phone.press(56);
		Phone.press(56);
		Phone.press(53);
		Phone.waitFor(4, 5000);
		Phone.soft(1);
		Phone.waitFor(3, 5000);
		Phone.soft(1);
		Phone.waitFor(18, 5000);
		Phone.soft(0);
		long end = System.currentTimeMillis() + 5000;
		// Poll for up to 5 s for the exit request.
		while (!(Boolean) Phone.field(GameBase.class, Phone.game, "exitRequested") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(500);
		// Back to language 0, so only the saved choice can bring French back.
		Assets.loadLanguage(0);
		Phone.start();
		Phone.waitFor(2, 20000);
		assertEquals(french, Assets.getString(70));
	}
}
