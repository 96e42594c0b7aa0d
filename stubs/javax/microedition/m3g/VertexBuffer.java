// Stand-in for the JSR 184 class: it takes the vertex arrays and colour and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer {
	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setColors(VertexArray colors) {
	}

	public void setDefaultColor(int argb) {
	}
}
