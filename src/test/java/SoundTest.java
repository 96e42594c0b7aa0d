import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

	// Sound on plays the menu track; the sound option turns it off and on again. (The machines
	// that run the tests may have no audio device, so the track the game asked for is checked.)
	@Test
	public void soundOptionStopsAndStartsTheMenuTrack() throws Exception {
		// The test reads the track the game asked for from hudState[4], not what is heard.
		Phone.firstRun(0);
		assertEquals(65602, DCMadness.hudState[4]);
		Phone.press(56);
		Phone.press(56);
		Phone.press(53);
		Phone.waitFor(4, 3000);
		// reset, language, sound
		Phone.press(56);
		Phone.press(56);
		Phone.press(52);
		// Give the press time to take effect; -1 means no track is asked for.
		Thread.sleep(200);
		assertEquals(-1, DCMadness.hudState[4]);
		Phone.press(54);
		Thread.sleep(200);
		assertEquals(65602, DCMadness.hudState[4]);
	}
}
