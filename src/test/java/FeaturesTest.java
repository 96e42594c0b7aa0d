import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeaturesTest {

	// With feature 7 set the language list is left out. With features 5 and 6 set, "more games"
	// and "tell a friend" show their questions, answer yes and no, and return to the main menu;
	// the message carries the best bonus-slot total.
	@Test
	public void linkAndShareScreensAnswerAndReturn() throws Exception {
		// Each argument becomes a JAD line. Feature 7 leaves out the language list, so startup
		// goes straight to screen 2.
		Phone.start("DCM-Feature-5: http://localhost:8080/games", "DCM-Feature-6: sms:5550100", "DCM-Feature-7: on");
		Phone.waitFor(2, 20000);
		Phone.soft(1);
		Phone.waitFor(3, 8000);
		Phone.choose(3);
		Phone.waitFor(111, 3000);
		assertEquals("http://localhost:8080/games", Assets.getFeature(5));
		Phone.soft(0);
		Phone.waitFor(3, 3000);
		Phone.choose(3);
		Phone.waitFor(111, 3000);
		Phone.soft(1);
		Phone.waitFor(3, 3000);
		((ScoreService) Phone.field(DCMadness.class, Phone.game, "scoreSender")).submitScores(0, new int[]{4321}, null);
		Phone.choose(4);
		Phone.waitFor(112, 3000);
		// The message is read from ShareScreen's static field, which is why no owner is passed.
		assertTrue(((String) Phone.field(ShareScreen.class, null, "message")).indexOf("4321") >= 0);
		Phone.soft(0);
		Phone.waitFor(3, 3000);
	}
}
