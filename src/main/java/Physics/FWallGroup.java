/*
 * Builds, around the ball's cell, the wall segments the physics step tests: up to two horizontal
 * ones from the row ahead and up to two vertical ones from the column ahead. They are written into
 * four reused walls entries, and wallsLength counts the valid ones.
 */
package Physics;

public class FWallGroup {
	public double[][] walls = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, };
	public int wallsLength = 0;
	public FMap map = null;
	public double[][][] segmentLookup = null;

	public FWallGroup(FMap runMap) {
		map = runMap;
	}

	void buildGarden(FPhysics host) {
		// build roughly 3x3 physical 'garden'
		int x = (int) Math.floor(host.offset[0]);
		int y = (int) Math.floor(host.offset[1]);
		int xv = host.velocity[0] > 0 ? +1 : -1;
		int yv = host.velocity[1] > 0 ? +1 : -1;
		// This table is built once, from the radius at the first call. The 3-bit index marks which
		// of three neighbours is a wall; adjacent wall cells merge into one span over 0..3,
		// stretched by radius where it meets open cells, so 101 gives [0, 1+r] and [2-r, 3].
		if (segmentLookup == null) {
			segmentLookup = new double[][][] { {}, // 000
					{ { 2.0 - host.radius, 3 } }, // 001
					{ { 1.0 - host.radius, 2 + host.radius } }, // 010
					{ { 1.0 - host.radius, 3 } }, // 011
					{ { 0, 1.0 + host.radius } }, // 100
					{ { 0, 1.0 + host.radius }, { 2.0 - host.radius, 3 } }, // 101
					{ { 0, 2.0 + host.radius } }, // 110
					{ { 0, 3 } }, // 111
			};
		}
		double[][] xWall = null;
		double[][] yWall = null;
		if (host.velocity[1] != 0) {
			// moving vertically: look for horizontal walls in the row ahead.
			int[] blocks = new int[3];
			for (int xoffset = 0; xoffset < 3; xoffset++) {
				// A cell counts when the ball's own row is open there (channel 0 below
				// minSolidBlock) and the next row in the direction of travel is solid.
				if (map.rows[y][(x - 1 + xoffset) * 3] < host.minSolidBlock
						&& map.rows[y + yv][(x - 1 + xoffset) * 3] >= host.minSolidBlock) {
					blocks[xoffset] = 1;
				}
			}
			int blockNumber = (blocks[0] << 2) | (blocks[1] << 1) | (blocks[2] << 0);
			xWall = segmentLookup[blockNumber];
		}
		if (host.velocity[0] != 0) {
			// moving horizontally: look for vertical walls in the column ahead.
			int[] blocks = new int[3];
			for (int yoffset = 0; yoffset < 3; yoffset++) {
				if (map.rows[y - 1 + yoffset][x * 3] < host.minSolidBlock
						&& map.rows[y - 1 + yoffset][(x + xv) * 3] >= host.minSolidBlock) {
					blocks[yoffset] = 1;
				}
			}
			int blockNumber = (blocks[0] << 2) | (blocks[1] << 1) | (blocks[2] << 0);
			yWall = segmentLookup[blockNumber];
		}
		// [x0, y0, x1, y1]
		wallsLength = 0;
		for (int i = 0; xWall != null && i < xWall.length; i++) {
			double[] wall = walls[wallsLength];
			if (wall == null) {
				continue;
			}
			wall[0] = x + xWall[i][0] - 1;
			// The wall sits one radius short of the block face, at y+1-r for yv=+1 and y+r for
			// yv=-1, so the ball's edge stops at the block.
			wall[1] = y + 0.5 + yv * 0.5 - yv * host.radius;
			wall[2] = x + xWall[i][1] - 1;
			wall[3] = y + 0.5 + yv * 0.5 - yv * host.radius;
			wallsLength++;
		}
		for (int i = 0; yWall != null && i < yWall.length; i++) {
			double[] wall = walls[wallsLength];
			if (wall == null) {
				continue;
			}
			wall[0] = x + 0.5 + xv * 0.5 - xv * host.radius;
			wall[1] = y + yWall[i][0] - 1;
			wall[2] = x + 0.5 + xv * 0.5 - xv * host.radius;
			wall[3] = y + yWall[i][1] - 1;
			wallsLength++;
		}
	}
}
