// Stand-in for the JSR 184 class: it binds, sets and renders, and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	/**
	 * Any target, even null, is accepted here; JSR 184 rejects null.
	 */
	public void bindTarget(Object target) {
	}

	public void releaseTarget() {
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void resetLights() {
	}

	public void render(Mesh mesh, Transform transform) {
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}
}
