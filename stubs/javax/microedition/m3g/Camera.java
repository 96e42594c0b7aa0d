// Stand-in for the JSR 184 class: it takes the projection and draws nothing.
package javax.microedition.m3g;

public class Camera {
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}
}
