/*
 * Moves a ball of fixed radius through an FMap grid under gravity whose direction turns with
 * rotation. Each step call turns the time since the last call into a travel distance and splits it
 * into sub-steps no longer than safeSteppingDistance. For each sub-step it asks FWallGroup for
 * nearby wall segments, then either bounces off the nearest one hit or moves straight. Shared
 * state: velocity is per unit time, normalizedVelocity is the current sub-step vector, and lengths
 * holds that sub-step's length and the distance still to cover.
 */
package Physics;

public class FPhysics {

	public double[] offset = { 0, 0 };
	public double[] velocity = { 0, 0.1 };
	public double[] normalizedVelocity = { 0, 0.1 };
	public double[] lengths = { .1, 0 };
	public FWallGroup garden = null;

	public long time = 0;
	public float levelTime = 0;
	public long startTime = 0;

	public double maxVelocity = .5;
	public int minSolidBlock = 84;
	public double gravity = .04;
	public double radius = .2;
	public double rotation = 0;
	public double virtualOffset = .001;
	public double hitSlowdown = 0.75; // alters velocity by this when
										// bouncing.
	public double safeSteppingDistance = 1.0;

	public FPhysics(double x, double y, double xVel, double yVel, FMap map) {
		offset[0] = x;
		offset[1] = y;
		velocity[0] = xVel;
		velocity[1] = yVel;
		updateSafeSteppingDistance();
		garden = new FWallGroup(map);
	}

	/**
	 * With radius .2 and virtualOffset .001 this is 0.799, which keeps every sub-step shorter than
	 * one cell less the radius.
	 */
	void updateSafeSteppingDistance() {
		safeSteppingDistance = 1.0 - radius - virtualOffset;
	}

	void stepTempGravity(long time) {
		double gravX = Math.sin(rotation * Math.PI / 180) * gravity / 50.0;
		double gravY = Math.cos(rotation * Math.PI / 180) * gravity / 50.0;
		normalizedVelocity[0] += gravX * time;
		normalizedVelocity[1] += gravY * time;
		double normalization = Math.sqrt(Math.pow(normalizedVelocity[0], 2)
				+ Math.pow(normalizedVelocity[1], 2));
		if (normalization > maxVelocity) {
			normalizedVelocity[0] = normalizedVelocity[0] / normalization
					* maxVelocity;
			normalizedVelocity[1] = normalizedVelocity[1] / normalization
					* maxVelocity;
		}
	}

	void stepGravity(long time) {
		double gravX = Math.sin(rotation * Math.PI / 180) * gravity / 50.0;
		double gravY = Math.cos(rotation * Math.PI / 180) * gravity / 50.0;
		velocity[0] += gravX * time;
		velocity[1] += gravY * time;
		double normalization = Math.sqrt(Math.pow(velocity[0], 2)
				+ Math.pow(velocity[1], 2));
		if (normalization > maxVelocity) {
			velocity[0] = velocity[0] / normalization * maxVelocity;
			velocity[1] = velocity[1] / normalization * maxVelocity;
		}
	}

	/**
	 * Example: velocity (0, .5) and dt 2e8 ns give a move of (0, 1.0); since 1.0 > 0.799, lengths
	 * becomes {0.799, 0.201} and normalizedVelocity becomes (0, 0.799).
	 */
	double normalizeVelocity(long dtime) {
		double toX = velocity[0] * (dtime / 1e8);
		double toY = velocity[1] * (dtime / 1e8);
		double length = Math.sqrt(Math.pow(toX, 2) + Math.pow(toY, 2));
		if (length <= safeSteppingDistance) {
			normalizedVelocity[0] = toX;
			normalizedVelocity[1] = toY;
			lengths[0] = length;
			lengths[1] = 0;
		} else {
			lengths[0] = safeSteppingDistance;
			lengths[1] = length - safeSteppingDistance;
			normalizedVelocity[0] = toX / length * safeSteppingDistance;
			normalizedVelocity[1] = toY / length * safeSteppingDistance;
		}
		return length;
	}

	/**
	 * Walls are {x0, y0, x1, y1}; for a horizontal wall (y0 == y1) the axes swap, so xi is the
	 * axis the wall crosses. The motion line is intersected with the wall's line, and
	 * MAX_STEP_DISTANCE means no hit when that point lies outside the segment, behind the ball, or
	 * beyond the current sub-step.
	 */
	double getHitDistance(double[] x) {
		int xi = 0;
		int yi = 1;
		if (x[1] == x[3]) {
			xi = 1;
			yi = 0;
		}
		double distance;
		if (normalizedVelocity[xi] == 0) {
			distance = MAX_STEP_DISTANCE;
		} else {
			double[] newP = {
					x[xi],
					offset[yi]
							+ normalizedVelocity[yi]
							* (x[xi] - offset[xi])
							/ normalizedVelocity[xi] };
			distance = Math.sqrt(Math.pow(newP[0] - offset[xi], 2)
					+ Math.pow(newP[1] - offset[yi], 2));
			if (newP[1] < Math.min(x[yi], x[yi + 2])
					|| newP[1] > Math.max(x[yi], x[yi + 2])) {
				distance = MAX_STEP_DISTANCE;
			} else if (normalizedVelocity[xi] > 0 && newP[0] < offset[xi]) {
				// we're moving away from that wall anyhow.
				distance = MAX_STEP_DISTANCE;
			} else if (normalizedVelocity[xi] < 0 && newP[0] > offset[xi]) {
				// we're moving away from that wall anyhow.
				distance = MAX_STEP_DISTANCE;
			} else if (distance > lengths[0]) {
				// collides with nothing.
				distance = MAX_STEP_DISTANCE;
			}
		}
		return distance;
	}

	void stepAgainstWall(double[] x) {
		int xi = 0;
		int yi = 1;
		if (x[1] == x[3]) {
			xi = 1;
			yi = 0;
		}
		double[] newP = {
				x[xi],
				offset[yi]
						+ normalizedVelocity[yi] * (x[xi] - offset[xi])
						/ normalizedVelocity[xi] };
		double distance = Math.sqrt(Math.pow(newP[0] - offset[xi], 2)
				+ Math.pow(newP[1] - offset[yi], 2));
		// The contact point is moved 0.001 back toward the side the ball came from, so the next
		// search does not meet the same wall again at distance zero.
		newP[0] += velocity[xi] < 0 ? 0.001 : -0.001;
		velocity[xi] *= -1;
		normalizedVelocity[xi] *= -1;
		// Dividing by lengths[0] gives the reflected unit direction, because normalizedVelocity
		// has length lengths[0]. The travel left after reaching the wall is then split again under
		// the safeSteppingDistance cap.
		double[] normTo1 = {
				normalizedVelocity[0] / lengths[0],
				normalizedVelocity[1] / lengths[0] };
		lengths[0] = lengths[0] + lengths[1] - distance;
		lengths[1] = 0;
		if (lengths[0] > safeSteppingDistance) {
			lengths[1] = lengths[0] - safeSteppingDistance;
			lengths[0] = safeSteppingDistance;
		}
		normalizedVelocity[0] = normTo1[0] * lengths[0];
		normalizedVelocity[1] = normTo1[1] * lengths[0];
		offset[xi] = newP[0];
		offset[yi] = newP[1];
		// Each bounce keeps 75% of both velocity components, including the one along the wall.
		velocity[0] *= hitSlowdown;
		velocity[1] *= hitSlowdown;
	}

	void stepDefault() {
		double[] normTo1 = {
				normalizedVelocity[0] / lengths[0],
				normalizedVelocity[1] / lengths[0] };
		double distance = Math.sqrt(Math.pow(normalizedVelocity[0], 2)
				+ Math.pow(normalizedVelocity[1], 2));
		// Here distance equals lengths[0], so what remains is lengths[1]: {0.799, 0.201} becomes
		// {0.201, 0} and then {0, 0}.
		lengths[0] = lengths[0] + lengths[1] - distance;
		lengths[1] = 0;
		if (lengths[0] > safeSteppingDistance) {
			lengths[1] = lengths[0] - safeSteppingDistance;
			lengths[0] = safeSteppingDistance;
		}
		offset[0] += normalizedVelocity[0];
		offset[1] += normalizedVelocity[1];
		normalizedVelocity[0] = normTo1[0] * lengths[0];
		normalizedVelocity[1] = normTo1[1] * lengths[0];
	}

	/**
	 * 2 << 13 is 16384, far beyond any sub-step, and serves as the no-hit marker.
	 */
	static final double MAX_STEP_DISTANCE = 2 << 13;

	public void step(double newGravity) {
		long newT = System.nanoTime();
		long dt = newT - time;
		// dt / 2000000L is integer division, so rotation changes by newGravity for each whole 2
		// ms.
		rotation += (dt / 2000000L) * newGravity;
		normalizeVelocity(dt);
		time = newT;
		// Walls are rebuilt on every pass because a bounce can change the ball's cell and
		// direction. The loop ends once less than 0.01 of the sub-step is left, which is when
		// round(lengths[0]*50) is 0.
		do {
			garden.buildGarden(this);
			double bestDistance = MAX_STEP_DISTANCE;
			double[] bestWall = null;
			for (int i = 0; i < garden.wallsLength; i++) {
				double distance = getHitDistance(garden.walls[i]);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestWall = garden.walls[i];
				}
			}
			if (bestWall != null && bestDistance != MAX_STEP_DISTANCE) {
				stepAgainstWall(bestWall);
			} else {
				stepDefault();
			}
		} while (Math.round(lengths[0] * 50) > 0);
		// Gravity is added only after the move, with dt in whole milliseconds, and speed is then
		// clamped to maxVelocity.
		stepGravity(dt / 1000000);
	}
}
