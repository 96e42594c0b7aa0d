import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The course geometry built from the level: each wall rectangle gets a top at its tile heights
 * and four sides down to 0, and each obstacle a wall segment 60 high. Every face is a strip of 4.
 */
public final class Radar {
	private VertexBuffer vertices;
	private TriangleStripArray strips;
	private Appearance appearance;
	private short[] coords;
	private int count;

	private void put(float x, float y, float z) {
		// The cast to short drops any fraction, so positions are whole course units.
		coords[count++] = (short) x;
		coords[count++] = (short) y;
		coords[count++] = (short) z;
	}

	// Wall rectangles are in tiles of 120 units and obstacle ends in half tiles of 60
	public void load(byte[][] obstacles, byte[][] walls, byte[][] entities, int phase) {
		// Each wall gives a top and four sides and each obstacle one face, at four corners of
		// three shorts each, so the buffer is sized exactly. For one wall and one obstacle that is
		// 6 faces and 72 shorts.
		int faces = walls.length * 5 + obstacles.length;
		coords = new short[faces * 12];
		count = 0;
		float[] x = new float[4];
		float[] y = new float[4];
		float[] z = new float[4];
		for (int i = 0; i < walls.length; i++) {
			byte[] wall = walls[i];
			// Corners in turn: (left, top), (right, top), (right, bottom), (left, bottom). Each
			// height is read just inside the rectangle, so a slope gives its own edge.
			for (int k = 0; k < 4; k++) {
				x[k] = 120.0F * wall[k == 0 || k == 3 ? 1 : 3];
				y[k] = 120.0F * wall[k < 2 ? 2 : 4];
				// Each height is taken one unit from the corner toward the middle. With left 1 and
				// right 9 the middle is 600, so the corner at 120 is read at 121.
				z[k] = GameScene.heightAt(x[k] + (60.0F * (wall[1] + wall[3]) > x[k] ? 1 : -1),
						y[k] + (60.0F * (wall[2] + wall[4]) > y[k] ? 1 : -1));
			}
			// The top corners go in the order 0, 1, 3, 2 so that a strip of four covers the
			// rectangle as two triangles.
			put(x[0], y[0], z[0]);
			put(x[1], y[1], z[1]);
			put(x[3], y[3], z[3]);
			put(x[2], y[2], z[2]);
			for (int k = 0; k < 4; k++) {
				// n wraps from 3 back to 0, so the fourth side closes the outline.
				int n = (k + 1) & 3;
				put(x[k], y[k], z[k]);
				put(x[n], y[n], z[n]);
				put(x[k], y[k], 0.0F);
				put(x[n], y[n], 0.0F);
			}
		}
		for (int i = 0; i < obstacles.length; i++) {
			byte[] o = obstacles[i];
			float z1 = GameScene.heightAt(60.0F * o[1], 60.0F * o[2]);
			float z2 = GameScene.heightAt(60.0F * o[3], 60.0F * o[4]);
			put(60.0F * o[1], 60.0F * o[2], z1 + 60.0F);
			put(60.0F * o[3], 60.0F * o[4], z2 + 60.0F);
			put(60.0F * o[1], 60.0F * o[2], z1);
			put(60.0F * o[3], 60.0F * o[4], z2);
		}
		VertexArray positions = new VertexArray(count / 3, 3, 2);
		positions.set(0, count / 3, coords);
		vertices = new VertexBuffer();
		vertices.setPositions(positions, 1.0F, null);
		int[] lengths = new int[faces];
		for (int i = 0; i < faces; i++) {
			lengths[i] = 4;
		}
		// Strips start at vertex 0 and follow on in the order the vertices were put, so that order
		// must match the faces.
		strips = new TriangleStripArray(0, lengths);
		PolygonMode polygonMode = new PolygonMode();
		// 162 is PolygonMode.CULL_NONE, so walls show from both sides
		polygonMode.setCulling(162);
		appearance = new Appearance();
		appearance.setPolygonMode(polygonMode);
	}

	public void draw(Graphics3D g3d) {
		g3d.render(vertices, strips, appearance, null);
	}

	public void setTint(int color) {
		vertices.setDefaultColor(color);
	}

	public void clear() {
		vertices = null;
		strips = null;
		coords = null;
	}

	// Whether (x, y) is in the triangle of three x, y pairs: on the same side of all three edges
	public static boolean contains(float x, float y, float[] t) {
		float a = (t[2] - t[0]) * (y - t[1]) - (t[3] - t[1]) * (x - t[0]);
		float b = (t[4] - t[2]) * (y - t[3]) - (t[5] - t[3]) * (x - t[2]);
		float c = (t[0] - t[4]) * (y - t[5]) - (t[1] - t[5]) * (x - t[4]);
		return a >= 0.0F && b >= 0.0F && c >= 0.0F || a <= 0.0F && b <= 0.0F && c <= 0.0F;
	}
}
