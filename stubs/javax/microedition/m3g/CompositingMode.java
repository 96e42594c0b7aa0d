// Stand-in for the JSR 184 class: it takes the settings and draws nothing.
package javax.microedition.m3g;

public class CompositingMode {
	public void setDepthTestEnable(boolean enable) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}

	public void setDepthOffset(float factor, float units) {
	}
}
