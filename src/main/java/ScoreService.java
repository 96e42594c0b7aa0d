import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The score table: the best scores of each board, kept in record store "DCMScr", and screen 110
 * that shows one board. Board 0 holds the bonus-slot totals, board -1 the ratings after holes.
 */
public class ScoreService {

	private static final int SIZE = 10;
	/**
	 * Board b is kept at index b + 1, so board -1 is boards[0] and board 0 is boards[1].
	 */
	private int[][] boards = new int[2][];
	private MenuPanels panel;

	public ScoreService() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.readStore("DCMScr")));
			for (int b = 0; b < 2; b++) {
				// The store holds each board in turn, board -1 first, as a count followed by that
				// many ints.
				boards[b] = new int[in.readInt()];
				for (int i = 0; i < boards[b].length; i++) {
					boards[b][i] = in.readInt();
				}
			}
		} catch (Exception e) {
			boards[0] = new int[0];
			boards[1] = new int[0];
		}
	}

	// Puts each score in its place, best first, keeping the best ten, and stores the table.
	public void submitScores(int board, int[] scores, Object extra) {
		for (int s = 0; s < scores.length; s++) {
			int[] old = boards[board + 1];
			// The table grows by one until it holds ten. After that, a score that ranks below all
			// ten is dropped.
			int[] table = new int[Math.min(SIZE, old.length + 1)];
			int at = 0;
			// A new score goes after any equal ones, so earlier equal scores keep their places.
			while (at < old.length && old[at] >= scores[s]) {
				at++;
			}
			for (int i = 0; i < table.length; i++) {
				table[i] = i < at ? old[i] : i == at ? scores[s] : old[i - 1];
			}
			boards[board + 1] = table;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int b = 0; b < 2; b++) {
				out.writeInt(boards[b].length);
				for (int i = 0; i < boards[b].length; i++) {
					out.writeInt(boards[b][i]);
				}
			}
			Assets.writeStore("DCMScr", bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	// The best count scores of a board, 0 where it has fewer.
	public int[] getScores(int board, int count) {
		int[] scores = new int[count];
		for (int i = 0; i < count && i < boards[board + 1].length; i++) {
			scores[i] = boards[board + 1][i];
		}
		return scores;
	}

	public void open(int board) {
		StringBuffer text = new StringBuffer();
		int[] table = boards[board + 1];
		for (int i = 0; i < table.length; i++) {
			text.append(i + 1).append(". ").append(table[i]).append('\n');
		}
		panel = new MenuPanels();
		panel.configure(1, 1, 0);
		panel.setItem(0, 1, table.length == 0 ? Assets.getString(212) : text.toString(), null, -1);
		panel.setTitle(Assets.getString(211), null, 1);
		panel.setSize(Assets.getWidth(), Assets.getHeight());
		panel.setSoftKey(5, 1);
		panel.reset();
	}

	public void paint(Graphics g) {
		panel.paint(g, 0, 0);
	}

	public void handleKey(int key, int action) {
		panel.handleKey(key, action);
	}

	// 1 once the player has left the table.
	public int update(int elapsed) {
		int[] command = panel.update(elapsed);
		// Only a command whose first value is 0 counts as leaving the table.
		return command != null && command[0] == 0 ? 1 : 0;
	}
}
