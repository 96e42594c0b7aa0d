import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Loads the 3D models by id and keeps the viewport, the camera and the Graphics3D the scene is
 * drawn with. The models are missing art, so each is a blank placeholder mesh.
 */
public final class ModelLoader {
	// 1 / tan(30 degrees), for the camera's 60-degree field of view
	private static final float FOCAL = 1.7320508F;
	private static Hashtable nodes = new Hashtable();
	private static Hashtable groups = new Hashtable();
	// Nodes of the current level, and the attached ones that endFrame draws
	private static Vector level = new Vector();
	private static Vector scene = new Vector();
	private static Graphics3D renderer = Graphics3D.getInstance();
	private static Camera camera = new Camera();
	private static Transform cameraTransform = new Transform();
	private static float[] cam = new float[16];
	private static int viewX, viewY, viewWidth, viewHeight;

	// The ids the group's art file holds; reset() drops their nodes so each level loads its own
	public static void registerGroup(int[] ids, int group) {
		for (int i = 0; i < ids.length; i++) {
			groups.put(new Integer(ids[i]), new Integer(group));
		}
	}

	/**
	 * The node of model id. A kept node is shared by later loads of the id; otherwise each load
	 * builds a new one. The group names the art file, which a placeholder does not need.
	 */
	public static SceneNode load(int id, int group, boolean keep) {
		// A load without keep still returns a kept node for the id when one exists.
		SceneNode node = (SceneNode) nodes.get(new Integer(id));
		if (node == null) {
			node = placeholder();
			if (keep) {
				nodes.put(new Integer(id), node);
			}
		}
		return node;
	}

	// A blank mesh of one degenerate triangle, whose one submesh has a CompositingMode
	public static SceneNode placeholder() {
		VertexBuffer vertices = new VertexBuffer();
		// There are three vertices of three byte components, all zero, so the triangle has no
		// area.
		vertices.setPositions(new VertexArray(3, 3, 1), 1.0F, null);
		Appearance appearance = new Appearance();
		appearance.setCompositingMode(new CompositingMode());
		// This is one strip of three indices starting at 0.
		return new SceneNode(new Mesh(vertices, new TriangleStripArray(0, new int[] {3}), appearance));
	}

	public static Cursor loadCursor(int id, int group, int size) {
		return new Cursor(load(id, group, true), size);
	}

	// Releases a kept model that is not used
	public static void release(int id) {
		// A later load of the id builds a new node.
		nodes.remove(new Integer(id));
	}

	// Starts a level: the last level's nodes are hidden and dropped, with the grouped models
	public static void reset() {
		for (int i = 0; i < level.size(); i++) {
			((SceneNode) level.elementAt(i)).hide();
		}
		level.removeAllElements();
		scene.removeAllElements();
		// Only ids given to registerGroup are dropped. Other kept nodes survive a reset.
		for (Enumeration ids = groups.keys(); ids.hasMoreElements();) {
			nodes.remove(ids.nextElement());
		}
	}

	// Hands a set-up node of the level back to the loader
	public static void addToLevel(SceneNode node) {
		level.addElement(node);
	}

	// Adds a node of the level that endFrame draws at every frame
	public static void attach(SceneNode node) {
		// Nodes from addToLevel alone are hidden at reset, but endFrame does not draw them.
		addToLevel(node);
		scene.addElement(node);
	}

	public static void endFrame() {
		for (int i = 0; i < scene.size(); i++) {
			((SceneNode) scene.elementAt(i)).endTransform();
		}
	}

	public static void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		// The near plane is at 10 and the far plane at 20000. A 240 by 320 view has an aspect of
		// 0.75.
		camera.setPerspective(60.0F, (float) width / height, 10.0F, 20000.0F);
	}

	/**
	 * Places the camera at the eye, looking along the direction with the up vector above. Its
	 * matrix has the right, up and backward axes as columns and the eye as translation.
	 */
	public static void setCameraPose(float eyeX, float eyeY, float eyeZ, float dirX, float dirY, float dirZ, float upX, float upY, float upZ) {
		float[] f = {dirX, dirY, dirZ};
		float[] up = {upX, upY, upZ};
		float[] r = new float[3];
		MathUtil.normalize(f);
		for (int i = 0; i < 3; i++) {
			// r is forward crossed with up. up need not be unit length, but it must not be
			// parallel to the direction, or r turns to NaN.
			r[i] = f[(i + 1) % 3] * up[(i + 2) % 3] - f[(i + 2) % 3] * up[(i + 1) % 3];
		}
		MathUtil.normalize(r);
		for (int i = 0; i < 3; i++) {
			cam[4 * i] = r[i];
			// The up column is recomputed as r crossed with forward, so it is of unit length and
			// square to both.
			cam[4 * i + 1] = r[(i + 1) % 3] * f[(i + 2) % 3] - r[(i + 2) % 3] * f[(i + 1) % 3];
			// The camera looks down its own -Z, so the third column is the negated forward.
			cam[4 * i + 2] = -f[i];
		}
		// Transform.set takes a row-major 4x4, so the translation sits in elements 3, 7 and 11.
		cam[3] = eyeX;
		cam[7] = eyeY;
		cam[11] = eyeZ;
		cam[15] = 1.0F;
		cameraTransform.set(cam);
		renderer.setCamera(camera, cameraTransform);
	}

	public static Transform getCameraMatrix() {
		// This is the live Transform, which the next setCameraPose changes.
		return cameraTransform;
	}

	/**
	 * Turns the world point (x, y, z, 1) into screen x and y and its depth in front of the camera;
	 * a point behind the camera gets a negative depth.
	 */
	public static void project(float[] point) {
		float x = 0.0F;
		float y = 0.0F;
		float depth = 0.0F;
		for (int i = 0; i < 3; i++) {
			// x, y and depth are the offset from the eye dotted with the right, up and forward
			// axes.
			float v = point[i] - cam[4 * i + 3];
			x += v * cam[4 * i];
			y += v * cam[4 * i + 1];
			depth -= v * cam[4 * i + 2];
		}
		// s is pixels per unit at that depth. A view height of 320 at depth 1000 gives about
		// 0.277. A depth of 0 divides by zero.
		float s = FOCAL * viewHeight * 0.5F / depth;
		point[0] = viewX + viewWidth * 0.5F + x * s;
		// Screen y grows downward, hence the minus.
		point[1] = viewY + viewHeight * 0.5F - y * s;
		point[2] = depth;
	}

	public static void beginDraw(Object g) {
		// Each bind must be paired with endDraw's releaseTarget. The viewport is set again after
		// every bind.
		renderer.bindTarget(g);
		renderer.setViewport(viewX, viewY, viewWidth, viewHeight);
	}

	public static void endDraw(Object g) {
		renderer.releaseTarget();
	}

	public static Graphics3D getRenderer() {
		return renderer;
	}
}
