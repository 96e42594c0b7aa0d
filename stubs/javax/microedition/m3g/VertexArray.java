// Stand-in for the JSR 184 class: it takes the vertex data and draws nothing.
package javax.microedition.m3g;

public class VertexArray {
	public VertexArray(int numVertices, int numComponents, int componentSize) {
	}

	public void set(int firstVertex, int numVertices, short[] values) {
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
	}
}
