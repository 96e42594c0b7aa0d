// Stand-in for the JSR 184 class: it keeps its parts so getters give them back, and draws nothing.
package javax.microedition.m3g;

public class Mesh {
	private VertexBuffer vertices;
	private Appearance appearance;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
		this.appearance = appearance;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public int getSubmeshCount() {
		return 1;
	}

	public Appearance getAppearance(int index) {
		// Index ignored; JSR 184 throws past 0.
		return appearance;
	}

	// Poses the animation at the given time; a placeholder has none
	public int animate(int time) {
		return 0;
	}
}
