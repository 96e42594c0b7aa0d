// Stand-in for the JSR 184 class: it keeps what is set so getters give it back, and draws nothing.
package javax.microedition.m3g;

public class Appearance {
	private Texture2D[] textures = new Texture2D[4];
	private CompositingMode compositingMode;

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	/**
	 * Ignored here; JSR 184 keeps the mode.
	 */
	public void setPolygonMode(PolygonMode polygonMode) {
	}
}
