import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked inside one running MIDlet: text, keys, scores, the 3D
 * projection and the course geometry.
 */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.firstRun(1);
	}

	@Test
	public void formatFillsEachNumberedPlace() {
		// A numbered place can be used more than once.
		assertEquals("7 of 9, 7", Assets.format("{0} of {1}, {0}", new String[]{"7", "9"}));
	}

	@Test
	public void keysMapToTheDigitsTheGameReads() {
		Canvas canvas = Assets.canvas;
		// The direction keys map to the digits 2, 8, 4, 6 and 5, while digit keys and # pass
		// through unchanged.
		assertEquals(50, Assets.mapKey(canvas.getKeyCode(Canvas.UP)));
		assertEquals(56, Assets.mapKey(canvas.getKeyCode(Canvas.DOWN)));
		assertEquals(52, Assets.mapKey(canvas.getKeyCode(Canvas.LEFT)));
		assertEquals(54, Assets.mapKey(canvas.getKeyCode(Canvas.RIGHT)));
		assertEquals(53, Assets.mapKey(canvas.getKeyCode(Canvas.FIRE)));
		assertEquals(52, Assets.mapKey(52));
		assertEquals(35, Assets.mapKey(35));
	}

	// Scores come back best first, and a new service (as after a restart) reads the same table.
	@Test
	public void scoresAreKeptInOrderAcrossARestart() {
		ScoreService scores = new ScoreService();
		scores.submitScores(0, new int[]{300, 900}, null);
		scores.submitScores(0, new int[]{500}, null);
		scores.submitScores(-1, new int[]{50}, null);
		// Three submits leave 900, 500 and 300 best first, with 0 filling the fourth place. Board
		// -1 is kept apart.
		assertArrayEquals(new int[]{900, 500, 300, 0}, new ScoreService().getScores(0, 4));
		assertArrayEquals(new int[]{50}, new ScoreService().getScores(-1, 1));
	}

	@Test
	public void projectionPutsWhatIsAheadOnScreenAndWhatIsBehindBeyondIt() {
		ModelLoader.setViewport(0, 0, 176, 176);
		// The camera is at the origin. A point 500 ahead on y lands at 88, 88, the middle of the
		// 176 viewport, with depth over 10. A point behind has depth of 10 or less.
		ModelLoader.setCameraPose(0, 0, 0, 0, 1, 0, 0, 0, 1);
		float[] ahead = {0, 500, 0, 1};
		ModelLoader.project(ahead);
		assertEquals(88, ahead[0], 0.01);
		assertEquals(88, ahead[1], 0.01);
		assertTrue(ahead[2] > 10);
		float[] behind = {0, -500, 0, 1};
		ModelLoader.project(behind);
		assertTrue(behind[2] <= 10);
	}

	@Test
	public void directionAngleIsAFractionOfATurn() {
		// Angles are fractions of a turn from (0, 1), going a quarter per axis toward (1, 0).
		assertEquals(0, MathUtil.directionAngle(0, 1), 0.001);
		assertEquals(0.25, MathUtil.directionAngle(1, 0), 0.001);
		assertEquals(0.5, MathUtil.directionAngle(0, -1), 0.001);
		assertEquals(0.75, MathUtil.directionAngle(-1, 0), 0.001);
	}

	@Test
	public void triangleContainsOnlyPointsInside() {
		float[] triangle = {0, 0, 10, 0, 0, 10};
		assertTrue(Radar.contains(2, 2, triangle));
		// The point 8, 8 sums to 16, which is beyond the edge from 10, 0 to 0, 10.
		assertFalse(Radar.contains(8, 8, triangle));
		assertFalse(Radar.contains(-1, 2, triangle));
	}

	// Each wall rectangle gives a top and four sides, each obstacle one face: four corners each.
	@Test
	public void radarBuildsAFaceForEveryWallSideAndObstacle() throws Exception {
		// The tile map is sized one over the course's state[11] rows and state[10] columns.
		GameWorld.tileMap = new short[GameWorld.state[11] + 1][GameWorld.state[10] + 1];
		Radar radar = new Radar();
		radar.load(new byte[][]{{0, 2, 2, 6, 4}}, new byte[][]{{1, 1, 1, 9, 9, 0}, {1, 3, 3, 5, 5, 6}}, new byte[0][], 0);
		// Two walls give 10 faces and the obstacle 1, for 11 faces × 4 corners × 3 = 132 shorts.
		assertEquals((2 * 5 + 1) * 4 * 3, ((Integer) Phone.field(Radar.class, radar, "count")).intValue());
	}

	// Leaving the score table goes back to the main menu.
	@Test
	public void scoreScreenReturnsToTheMainMenu() throws Exception {
		// Key 8 then 5 chooses the item below the current selection on the main menu.
		Phone.press(56);
		Phone.press(53);
		Phone.waitFor(110, 3000);
		Phone.soft(1);
		Phone.waitFor(3, 3000);
	}
}
