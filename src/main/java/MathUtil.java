import java.util.Random;

// Small maths helpers for the 3D scene.
public final class MathUtil {
	private static Random random;

	/**
	 * random() needs init() to have run first.
	 */
	public static void init() {
		random = new Random();
	}

	// Any int, negative ones included
	public static int random() {
		return random.nextInt();
	}

	// Scales the 3-vector to length 1 in place
	public static void normalize(float[] v) {
		// A zero vector gives an infinite scale and NaN components.
		float scale = 1.0F / (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] *= scale;
		v[1] *= scale;
		v[2] *= scale;
	}

	/**
	 * The direction (x, y) as a fraction of a turn, clockwise seen from above: 0 along +Y, 0.25
	 * along +X, 0.5 along -Y and 0.75 along -X. CLDC has no atan, so a polynomial gives the angle
	 * within an octant, to about 0.0003 of a turn.
	 */
	public static float directionAngle(float x, float y) {
		float ax = Math.abs(x);
		float ay = Math.abs(y);
		// r runs from 0 to 1. (1, 1) gives r = 1, so a = 0.125, an eighth of a turn. (0, 0) gives
		// NaN.
		float r = Math.min(ax, ay) / Math.max(ax, ay);
		float a = r * (0.125F + (1.0F - r) * (0.03895F + 0.01055F * r));
		if (ax > ay) {
			// With x dominant, the angle is measured from +X instead. (1, 0) gives 0.25.
			a = 0.25F - a;
		}
		if (y < 0.0F) {
			a = 0.5F - a;
		}
		return x < 0.0F ? 1.0F - a : a;
	}
}
