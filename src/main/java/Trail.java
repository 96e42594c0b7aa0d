/**
 * Short-lived particles: a trail rising from an object, or a burst spreading from a point. Each
 * particle is x, y, z, its move per 50 ms step, and the steps it has left.
 */
public final class Trail {
	private float[][] particles = new float[32][7];
	private int next;
	private SceneNode node = ModelLoader.placeholder();

	private void emit(float x, float y, float z, float dx, float dy, float dz, int steps) {
		float[] p = particles[next];
		// The 32 particles form a ring, so once it is full each new particle replaces the oldest.
		next = (next + 1) % particles.length;
		p[0] = x;
		p[1] = y;
		p[2] = z;
		p[3] = dx;
		p[4] = dy;
		p[5] = dz;
		p[6] = steps;
	}

	// A column of four particles rising from the object at different speeds
	public void add(float x, float y, float z) {
		for (int i = 1; i <= 4; i++) {
			emit(x, y, z, 0.0F, 0.0F, 10.0F * i, 12);
		}
	}

	// Eight particles spreading out and up from the point
	public void burst(float x, float y, float z) {
		for (int i = 0; i < 8; i++) {
			// Each sideways move is the remainder of random() by 20, so it is below 20 in size.
			emit(x, y, z, MathUtil.random() % 20, MathUtil.random() % 20, 20.0F, 16);
		}
	}

	public void reset() {
		for (int i = 0; i < particles.length; i++) {
			particles[i][6] = 0.0F;
		}
		node.reset();
	}

	// One 50 ms step: each particle moves on and falls back by 2 a step
	public void step() {
		for (int i = 0; i < particles.length; i++) {
			float[] p = particles[i];
			if (p[6] > 0.0F) {
				p[0] += p[3];
				p[1] += p[4];
				p[2] += p[5];
				// A particle rising at 40 slows by 2 each step, to 16 after its 12 steps.
				p[5] -= 2.0F;
				p[6]--;
			}
		}
	}

	// A particle shrinks as its steps run out
	public void draw() {
		for (int i = 0; i < particles.length; i++) {
			float[] p = particles[i];
			if (p[6] > 0.0F) {
				node.beginTransform();
				node.translate(p[0], p[1], p[2]);
				// The scale is the number of steps left: 12 for a trail particle and 16 for a
				// burst particle, down to 1.
				node.scale(p[6], p[6], p[6]);
				node.endTransform();
			}
		}
	}
}
