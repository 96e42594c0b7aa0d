import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing holes through the menus as a player does (story, multiplayer, bonus slot, challenge),
 * and the ball rules they rest on, stepped on a paused hole. The course: tee at tile (24, 34),
 * hole 20 tiles north (aim 768), a type-0 gap in the left wall at column 19, rows 20..27.
 */
public class PlayTest {

	/**
	 * This is the game's shared state array. Here index 4 is read as the mode, 6 the power, 7 the
	 * aim, 15 and 16 the ball's position, 23 the shot count, 28 and 29 the tee, and 30 the score.
	 */
	private static final int[] s = GameWorld.state;

	private interface Check {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		Phone.firstRun(1);
	}

	private static void until(long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			// On timeout the test fails, naming the screen and mode it was stuck in.
			assertTrue("timed out on screen " + Phone.screen() + ", mode " + s[4], System.currentTimeMillis() < end);
			// Polling every 2 ms keeps brief modes from being missed.
			Thread.sleep(2);
		}
	}

	private static GameBase.Screen canvas() {
		return (GameBase.Screen) Assets.canvas;
	}

	private static Object field(String name) throws Exception {
		return Phone.field(DCMadness.class, Phone.game, name);
	}

	// Waits for a dialog and answers it with 5.
	private static void next(int screen) throws Exception {
		Phone.waitFor(screen, 15000);
		Phone.press(53);
	}

	// Back to the main menu through the pause menu: its soft key on a hole, else (after a failed
	// test) as when the phone hides the game.
	private static void home() throws Exception {
		// On screen 36 the left soft key opens the pause menu. Any other screen but 0 or 3 is
		// paused by hiding the game.
		if (Phone.screen() == 36) {
			Phone.soft(0);
		} else if (Phone.screen() != 0 && Phone.screen() != 3) {
			canvas().hideNotify();
		}
		if (Phone.screen() != 3) {
			Phone.waitFor(0, 3000);
			Phone.soft(1);
		}
		Phone.waitFor(3, 3000);
	}

	// From the main menu through the Play menu to the item.
	private static void play(int item) throws Exception {
		home();
		Phone.choose(0);
		Phone.waitFor(11, 3000);
		Phone.choose(item);
	}

	// Turns the aim with 4 (up the angle) or 6 (down): held while far, tapped when near.
	private static void aim(final int angle) throws Exception {
		until(5000, () -> s[4] == 0);
		long end = System.currentTimeMillis() + 10000;
		while (Math.abs(s[7] - angle) > 1) {
			assertTrue(System.currentTimeMillis() < end);
			final int from = s[7];
			int key = from < angle ? 52 : 54;
			canvas().keyPressed(key);
			// The key is let go once the angle has moved and is within 12 of the target or has
			// passed it. The loop then taps until it is within 1.
			until(3000, () -> s[7] != from && (Math.abs(s[7] - angle) < 12 || s[7] < angle != from < angle));
			canvas().keyReleased(key);
			Thread.sleep(60);
		}
	}

	// Holds 5 while the power bar rises, lets go at the power, and waits for the shot.
	private static void shoot(final int power) throws Exception {
		until(5000, () -> s[4] == 0);
		final int shots = s[23];
		canvas().keyPressed(53);
		until(3000, () -> s[4] == 1);
		Thread.sleep(250);
		until(5000, () -> s[6] >= power);
		canvas().keyReleased(53);
		// The shot has been taken once the shot count rises.
		until(3000, () -> s[23] > shots);
	}

	// The first hole of a one-player round, paused, so that the world moves only when stepped;
	// the next test's home() quits it.
	private static GameWorld pausedHole() throws Exception {
		play(2);
		Phone.waitFor(12, 3000);
		for (int screen = 13; screen <= 14; screen++) {
			Phone.choose(0);
			Phone.waitFor(screen, 3000);
		}
		Phone.choose(0);
		next(33);
		Phone.waitFor(36, 3000);
		until(3000, () -> s[4] == 0);
		// Pausing stops the game's own updates, so only the test's update calls move the world.
		Phone.soft(0);
		Phone.waitFor(0, 3000);
		return (GameWorld) Phone.field(DCMadness.class, null, "gameWorld");
	}

	// Steps a shot from rest at x, y: aim, 5 held to the power and let go, until the ball stops
	// or drops. Returns the modes passed, a bit each.
	private static int shot(GameWorld world, int x, int y, int angle, int power) {
		s[15] = x;
		s[16] = y;
		GameWorld.setMode(0);
		world.update(0, 20);
		s[7] = angle;
		while (s[4] != 1 || s[6] < power) {
			world.update(1024, 20);
		}
		int seen = 0;
		// The first update always runs, because the mode starts at 0. The loop then stops at mode
		// 0 or 9, or after 3000 steps of 20 ms, which is 60 s.
		for (int i = 0; i < 3000 && (i == 0 || s[4] != 0 && s[4] != 9); i++) {
			// Each mode returned by update sets its own bit.
			seen |= 1 << world.update(0, 20);
		}
		return seen;
	}

	private static int at(int tile) {
		// Positions are in 1/1024 of a tile, with 512 being the tile's middle: tile 24 is 25088.
		return (tile << 10) + 512;
	}

	// Story: opening, map, stage intro, tutorial (left, right, shoot), then the first hole
	// against the opponent. A shot out through the gap comes back to the tee; aimed back, the
	// second drops in for 900; the tally adds both sides; the second hole follows, and pauses
	// when the phone hides the game.
	@Test
	public void storyHoleAgainstTheOpponent() throws Exception {
		play(1);
		for (int screen = 81; screen <= 87; screen++) {
			next(screen);
		}
		Phone.waitFor(25, 15000);
		Phone.soft(0);
		next(27);
		next(100);
		next(101);
		Phone.waitFor(102, 3000);
		Phone.hold(52, 200);
		next(103);
		Phone.waitFor(104, 3000);
		Phone.hold(54, 200);
		next(105);
		Phone.waitFor(106, 3000);
		Phone.hold(53, 300);
		next(107);
		next(30);
		next(33);
		Phone.waitFor(36, 3000);
		aim(702);
		shoot(435);
		until(5000, () -> s[4] == 15);
		until(3000, () -> s[4] == 0);
		// After tile 0 the ball is back at the tee, and that one shot still counts.
		assertArrayEquals(new int[]{s[28], s[29], 1}, new int[]{s[15], s[16], s[23]});
		aim(768);
		shoot(435);
		Phone.waitFor(34, 15000);
		assertArrayEquals(new int[]{2, 900}, new int[]{s[23], s[30]});
		next(34);
		Phone.waitFor(37, 3000);
		int opponent = ((int[]) field("storyRoundScores"))[1];
		assertTrue(opponent > 0);
		assertArrayEquals(new int[]{900, opponent}, (int[]) field("totalScores"));
		Phone.soft(0);
		next(30);
		next(33);
		Phone.waitFor(36, 3000);
		// The second hole starts with hole index 1, no shots and no score.
		assertArrayEquals(new int[]{1, 0, 0}, new int[]{s[32], s[23], s[30]});
		// the phone hides the game and shows it again: the pause menu is open
		canvas().hideNotify();
		canvas().showNotify();
		Phone.waitFor(0, 3000);
		home();
	}

	// Two players in turns on the first hole: player 1 plays short, zooms with 2/8, changes the
	// view with 0 and holes from where the ball stopped (900); player 2 holes in one (1000) and
	// ranks first. Then the second hole, made the last: with player 1's total at zero, player 2
	// is named the winner, not a draw.
	@Test
	public void multiplayerRoundInTurnsWithRanks() throws Exception {
		play(2);
		Phone.waitFor(12, 3000);
		Phone.choose(1);
		Phone.waitFor(13, 3000);
		Phone.choose(0);
		for (int player = 0; player < 2; player++) {
			Phone.waitFor(16, 3000);
			Phone.soft(0);
			Phone.waitFor(14, 3000);
			Phone.choose(0);
		}
		next(33);
		Phone.waitFor(36, 3000);
		shoot(200);
		until(8000, () -> s[4] == 0);
		// The short shot stopped more than three tiles north of the tee.
		assertTrue(s[16] < s[29] - 3 * 1024);
		GameScene view = ((GameWorld) Phone.field(DCMadness.class, null, "gameWorld")).painter;
		float far = (Float) Phone.field(GameScene.class, view, "cameraDistance");
		Phone.hold(50, 200);
		float near = (Float) Phone.field(GameScene.class, view, "cameraDistance");
		Phone.hold(56, 200);
		assertTrue(near < far && near < (Float) Phone.field(GameScene.class, view, "cameraDistance"));
		Phone.press(48);
		assertEquals(0, view.cameraState);
		shoot(390);
		Phone.waitFor(34, 15000);
		assertEquals(900, s[30]);
		next(34);
		next(33);
		Phone.waitFor(36, 3000);
		shoot(435);
		Phone.waitFor(34, 15000);
		next(34);
		Phone.waitFor(37, 3000);
		assertArrayEquals(new int[]{900, 1000, 0, 0}, (int[]) field("roundTotals"));
		assertArrayEquals(new int[]{1, 0, -1, -1}, (int[]) field("rankOrder"));
		Phone.soft(0);
		next(33);
		Phone.waitFor(36, 3000);
		assertEquals(1, s[32]);
		Field column = DCMadness.class.getDeclaredField("levelColumn");
		column.setAccessible(true);
		// Column 8 makes this second hole the last one of the round.
		column.setInt(Phone.game, 8);
		shoot(435);
		next(34);
		next(33);
		Phone.waitFor(36, 3000);
		shoot(435);
		next(34);
		Phone.waitFor(37, 3000);
		((int[]) field("roundTotals"))[0] = 0;
		Phone.soft(0);
		Phone.waitFor(38, 3000);
		assertEquals("Player 2 wins!", ((String[]) Phone.field(MenuPanels.class, field("textMenu"), "texts"))[0]);
		next(38);
		Phone.waitFor(3, 15000);
	}

	// Bonus: the first slot is given and drawn, its one-shot hole is holed in one, and 1000 is
	// kept as its best score and sent to the score table; the totals lead back to the menu.
	@Test
	public void bonusSlotKeepsItsBestScore() throws Exception {
		play(3);
		Phone.waitFor(14, 3000);
		Phone.choose(0);
		next(60);
		next(63);
		next(64);
		Phone.waitFor(65, 3000);
		shoot(435);
		next(66);
		Phone.waitFor(67, 3000);
		Phone.soft(0);
		next(68);
		Phone.waitFor(3, 3000);
		assertEquals(1000, ((int[]) field("bestScores"))[0]);
		assertEquals(1000, new ScoreService().getScores(0, 1)[0]);
	}

	// Challenge 3, unlocked as the story unlocks it: holed in one, the count 1 beats the
	// starting record 256 and is kept, lower being better.
	@Test
	public void challengeThreeKeepsTheLowerCount() throws Exception {
		Field unlock = DCMadness.class.getDeclaredField("unlockedChallenges");
		unlock.setAccessible(true);
		// The value 7 sets the low three bits, unlocking challenges 1 to 3.
		unlock.setInt(Phone.game, 7);
		play(4);
		Phone.waitFor(15, 3000);
		Phone.choose(2);
		Phone.waitFor(14, 3000);
		Phone.choose(0);
		next(50);
		Phone.waitFor(51, 3000);
		shoot(435);
		Phone.waitFor(52, 15000);
		assertEquals(1, s[30]);
		next(52);
		Phone.waitFor(3, 3000);
		assertEquals(1, ((int[]) field("targets"))[2]);
	}

	// 1000 for one shot, 100 less for each further one, 200 for the ninth; in challenge 3 the
	// score is the shot count.
	@Test
	public void holingScoresByShotCount() throws Exception {
		GameWorld world = pausedHole();
		for (int shots = 1; shots <= 9; shots++) {
			// The shot count is set just before the shot that holes.
			s[23] = shots - 1;
			s[30] = 0;
			shot(world, s[28], s[29], 768, 435);
			// The score is 1100 - 100 × shots: 1000 for one shot, down to 200 for nine.
			assertEquals(1100 - 100 * shots, s[30]);
		}
		s[41] = 3;
		s[23] = 4;
		s[30] = 0;
		shot(world, s[28], s[29], 768, 435);
		assertEquals(5, s[30]);
	}

	// Rolling into the north and the east wall: the ball stays on the course and comes back
	// with 3/4 of its speed.
	@Test
	public void wallBounceReversesTheBall() throws Exception {
		GameWorld world = pausedHole();
		int[][] rolls = {{at(24), (10 << 10) + 300, 0, -1200}, {(27 << 10) + 700, at(30), 1200, 0}};
		for (int[] roll : rolls) {
			// The roll fills s[15] to s[21]: position, zeros, the x and y moves, another zero, and
			// 1200. The north roll starts 300 units into row 10, moving -1200 in y.
			System.arraycopy(new int[]{roll[0], roll[1], 0, roll[2], roll[3], 0, 1200}, 0, s, 15, 7);
			GameWorld.setMode(4);
			for (int i = 0; i < 4; i++) {
				world.update(0, 20);
				// The low byte of the tile under the ball stays 0 over all four steps.
				assertEquals(0, GameWorld.tileMap[s[16] >> 10][s[15] >> 10] & 255);
			}
			// The final move is projected on the roll's direction and divided by 1200. The result
			// is -900, within 30, which is 3/4 of the speed reversed.
			assertEquals(-900, (s[18] * roll[2] + s[19] * roll[3]) / 1200, 30);
		}
	}

	// A shot out through the gap lands on tile type 0; a second later the ball is back where it
	// lay before the shot, not at the tee.
	@Test
	public void tileZeroReturnsTheBallToWhereItLay() throws Exception {
		GameWorld world = pausedHole();
		int seen = shot(world, at(22), at(30), 702, 300);
		// Bit 15 shows that mode 15 came up during the shot.
		assertTrue((seen & 1 << 15) != 0);
		assertArrayEquals(new int[]{at(22), at(30), 0}, new int[]{s[15], s[16], s[4]});
	}
}
