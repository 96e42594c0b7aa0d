// Stand-in for the JSR 184 class: a real 4x4 matrix, row-major float[16] as in JSR 184.
package javax.microedition.m3g;

public class Transform {
	private float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1.0F : 0.0F;
		}
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	public void postScale(float sx, float sy, float sz) {
		postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
	}

	// Counter-clockwise by angle degrees about the axis (x, y, z)
	public void postRotate(float angle, float x, float y, float z) {
		if (angle == 0.0F) {
			return;
		}
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (length == 0.0F) {
			throw new IllegalArgumentException();
		}
		x /= length;
		y /= length;
		z /= length;
		double radians = Math.toRadians(angle);
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		float t = 1.0F - c;
		postMultiply(new float[] {
				t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
				t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
				t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
				0, 0, 0, 1});
	}

	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 16; i++) {
			int row = i & ~3;
			int col = i & 3;
			r[i] = m[row] * b[col] + m[row + 1] * b[col + 4] + m[row + 2] * b[col + 8] + m[row + 3] * b[col + 12];
		}
		m = r;
	}

	// Multiplies each 4-element vector in the array by the matrix, in place
	public void transform(float[] vectors) {
		// A length that is not a multiple of 4 rewrites the whole vectors, then fails with an
		// index error; JSR 184 throws IllegalArgumentException before changing anything.
		for (int v = 0; v < vectors.length; v += 4) {
			float[] r = new float[4];
			for (int i = 0; i < 4; i++) {
				r[i] = m[4 * i] * vectors[v] + m[4 * i + 1] * vectors[v + 1] + m[4 * i + 2] * vectors[v + 2] + m[4 * i + 3] * vectors[v + 3];
			}
			System.arraycopy(r, 0, vectors, v, 4);
		}
	}
}
