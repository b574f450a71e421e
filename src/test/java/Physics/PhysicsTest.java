package Physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On level1.map: walls around x 27 to 37, y 7 to 21, floor inside. */
@RunWith(RobolectricTestRunner.class)
public class PhysicsTest {
    static FMap map(int height) {
        return new FMap(RuntimeEnvironment.getApplication(), "level1.map", 64, height);
    }

    /** A ball at x, y with that velocity, no gravity, that last stepped 100 ms ago. */
    static FPhysics ball(double x, double y, double vx, double vy) {
        FPhysics ball = new FPhysics(x, y, vx, vy, map(64));
        ball.gravity = 0;
        ball.hitSlowdown = 0.5;
        ball.time = System.nanoTime() - 100000000L;
        return ball;
    }

    @Test
    public void aBallSteppingIntoAWallBouncesAndStaysInside() {
        FPhysics down = ball(32.5, 20.5, 0, 0.5);
        down.step(0);
        assertEquals(-0.25, down.velocity[1], 0.0);
        assertTrue(down.offset[1] > 8.2 && down.offset[1] < 20.8);
        assertEquals(32.5, down.offset[0], 0.0);

        // into the top right corner: off both walls, slowed by each bounce
        FPhysics corner = ball(36.6, 8.5, 0.3, -0.4);
        corner.step(0);
        assertEquals(-0.075, corner.velocity[0], 1e-9);
        assertEquals(0.1, corner.velocity[1], 1e-9);
        assertTrue(corner.offset[0] < 36.8 && corner.offset[1] > 8.2);
    }

    @Test
    public void wallSegmentsAheadAreMergedAndPulledInByTheRadius() {
        FPhysics ball = new FPhysics(28.5, 20.5, -0.1, 0.1, map(64));
        ball.garden.buildGarden(ball);
        assertEquals(2, ball.garden.wallsLength);
        // the floor under cells 28 and 29; cell 27 is a wall itself
        assertArrayEquals(new double[] {27.8, 20.8, 30, 20.8}, ball.garden.walls[0], 1e-9);
        // the wall left of rows 19 and 20; row 21 is a wall itself
        assertArrayEquals(new double[] {28.2, 19, 28.2, 21.2}, ball.garden.walls[1], 1e-9);

        ball = new FPhysics(32.5, 12.5, 0.1, 0.1, map(64));
        ball.garden.buildGarden(ball);
        assertEquals(0, ball.garden.wallsLength);
    }

    @Test
    public void aShortMapLeavesTheRestZeroAndLayersAreOffset() {
        FMap map = map(66);
        assertEquals(84, map.rows[7][27 * 3]);
        assertArrayEquals(new byte[64 * 3], map.rows[64]);
        assertArrayEquals(new byte[64 * 3], map.rows[65]);

        map.rows[10][33 * 3 + 1] = 5;
        map.rows[11][33 * 3] = (byte) 200;
        int[] cells = map.extractMegaTextureMap(0, 0, 0, 64, 64, 2);
        assertEquals(1, cells[10 * 64 + 33]);
        assertEquals(256 + 5, cells[64 * 64 + 10 * 64 + 33]);
        assertEquals(200, cells[11 * 64 + 33]);
        assertEquals(0, cells[64 * 64 + 11 * 64 + 33]);
        assertEquals(0, cells[0]);
    }
}
