import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	// First run: loader, language list, sound question, splash, main menu; the menu answers a key.
	@Test
	public void startsThroughTheLoaderToTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor(1, 20000);
		Phone.press(53);
		Phone.waitFor(2, 5000);
		Phone.soft(1);
		Phone.waitFor(20, 5000);
		Phone.waitFor(3, 6000);
		Phone.press(56);
		Phone.press(56);
		Phone.press(53);
		Phone.waitFor(4, 5000);
	}
}
