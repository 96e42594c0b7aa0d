// Stand-in for the JSR 184 class: it takes the settings and draws nothing.
package javax.microedition.m3g;

public class PolygonMode {
	public void setCulling(int mode) {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
