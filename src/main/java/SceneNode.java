import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * One model in the scene: its mesh and the transform it is drawn with. A transform is opened by
 * beginTransform, built by translate, rotate and scale, and closed by endTransform, which draws
 * the node if it is shown; closing again redraws the same placement.
 */
public final class SceneNode {
	public Mesh mesh;
	public Transform transform = new Transform();
	private boolean shown;
	private boolean lit;
	private int time;

	public SceneNode(Mesh mesh) {
		this.mesh = mesh;
	}

	// A copy for one object of the model: the mesh is shared, the transform and state are its own
	public SceneNode instantiate() {
		return new SceneNode(mesh);
	}

	// The node is shown and lit from here until hide()
	public void reset() {
		shown = true;
		lit = true;
	}

	// Turns lighting on or off; it does not hide the node
	public void setVisible(boolean lit) {
		this.lit = lit;
	}

	public void show() {
		shown = true;
	}

	public void hide() {
		shown = false;
	}

	public void beginTransform() {
		transform.setIdentity();
	}

	public void translate(float x, float y, float z) {
		transform.postTranslate(x, y, z);
	}

	// The angle is in turns, so 0.25 is 90 degrees
	public void rotate(float turns, float x, float y, float z) {
		// The angle is passed on in degrees, so turns are multiplied by 360.
		transform.postRotate(turns * 360.0F, x, y, z);
	}

	public void scale(float x, float y, float z) {
		transform.postScale(x, y, z);
	}

	public void endTransform() {
		if (shown) {
			// The transform is not cleared here, so a second endTransform draws the same placement
			// again.
			ModelLoader.getRenderer().render(mesh, transform);
		}
	}

	// Poses the animation at the given time
	public void setFrame(int time) {
		mesh.animate(time);
	}

	public void transformPoint(float[] point) {
		transform.transform(point);
	}

	public void getMatrix(float[] matrix) {
		transform.get(matrix);
	}

	// A moving wall steps its animation on 50 per frame and is posed there, or rests at frame 0
	public void advance() {
		// The time only moves on here; the pose changes only when apply is called.
		time += 50;
	}

	public void apply() {
		setFrame(time);
	}

	public void idle() {
		time = 0;
		setFrame(0);
	}
}
