// The ball marker or an aim dot: begin(), place() at a point, and end() draws it there.
public final class Cursor {
	private SceneNode node;
	private float size;

	// The model is one unit across and is drawn size units across
	public Cursor(SceneNode node, float size) {
		this.node = node;
		this.size = size;
		node.reset();
	}

	public void begin() {
		node.beginTransform();
	}

	public void place(float x, float y, float z) {
		node.translate(x, y, z);
	}

	/**
	 * The scale is set inside each begin()/end() pair, after place().
	 */
	public void end() {
		node.scale(size, size, size);
		node.endTransform();
	}
}
