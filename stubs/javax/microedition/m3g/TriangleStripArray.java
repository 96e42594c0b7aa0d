// Stand-in for the JSR 184 class: it takes the strips and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	public TriangleStripArray(int firstIndex, int[] stripLengths) {
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
	}
}
