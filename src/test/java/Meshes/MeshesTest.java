/*
 * Checks the geometry the mesh builders produce and the GL calls a model makes, against a
 * RecordingGL that only records call names. Vertex buffers are read back as x, y, z triples, with
 * four vertices, or twelve floats, to a quad.
 */
package Meshes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import net.soltenia.failball.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshesTest {
    final Context context = RuntimeEnvironment.getApplication();
    final RecordingGL gpu = new RecordingGL();

    static float[] vertices(FModel model) {
        float[] all = new float[model.vertBufLength];
        // Reading the whole buffer moves its position to the end, and rewinding to 0 leaves the
        // model readable and drawable again.
        model.vertBuf.get(all).position(0);
        return all;
    }

    @Test
    public void cubesShowTheSidesThatNoCubeTouches() {
        FMegaTexture atlas = new FMegaTexture(context, gpu.gl, "megatexture.xml");
        int[] cells = {
            84, 84, 0,
            0, 1, 0,
            0, 0, 84,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
        };
        // The two 84 cells in the first row touch and hide the side they share, while the third 84
        // sits alone at the far corner.
        FModel[] models = atlas.makeCubeModels(cells, 3, 3, 2, 84);
        // sides: 3 for each of the two joined cubes, 4 for the lone one at the corner; one floor
        assertEquals((3 + 3 + 4 + 1) * 12, models[0].vertBufLength);
        assertEquals(3 * 12, models[1].vertBufLength);
    }

    @Test
    public void aFontIsReadInAtlasUnitsAndTextIsLaidOutByLines() throws Exception {
        FTextFactory font = new FTextFactory(gpu.gl, context);
        font.loadFontAsset("fontuv.xml");
        // Entries are pixel values from the asset divided by 256 across and 32 down; for '1' they
        // are x 18, y 0, width 16 and height 30 px.
        assertArrayEquals(new float[] {18 / 256f, 0, 16 / 256f, 30 / 32f}, font.chars['1'], 0);
        assertArrayEquals(new float[] {240 / 256f, 0, 10 / 256f, 30 / 32f}, font.chars[' '], 0);
        assertEquals(2 / 256f, font.line[2], 0);

        // one line is 1 unit high; a glyph is 16 px wide and steps 18 px, a space steps 12 px
        float px = 1 / 30f;
        // Only three quads are made because the space adds only an advance. The second '1' starts
        // at 18 + 12 = 30 px, and the newline puts '-' back at x 0, one unit up at y 1.
        float[] v = vertices(font.createTextModel("1 1\n-", false));
        assertEquals(3 * 12, v.length);
        assertArrayEquals(new float[] {0, 0, 0, 16 * px, 0, 0, 0, 1, 0, 16 * px, 1, 0}, slice(v, 0), 1e-5f);
        assertEquals(30 * px, v[12], 1e-5f);
        assertEquals(0, v[24], 0);
        assertEquals(1, v[25], 1e-5f);
    }

    static float[] slice(float[] all, int quad) {
        float[] one = new float[12];
        System.arraycopy(all, quad * 12, one, 0, 12);
        return one;
    }

    @Test
    public void aButtonKeepsItsCornersAndStretchesItsMiddle() throws Exception {
        FButtonFactory buttons = new FButtonFactory(gpu.gl, context);
        buttons.loadButtonAsset("button-default.xml");
        // An outer size of 3.5 by 1.5 with border 0.25 and ratio 2.0 gives 0.25 / 2 = 0.125 on
        // every side, so the inner lines sit at 3.5 - 0.125 = 3.375 and 1.5 - 0.125 = 1.375.
        float[] v = vertices(buttons.createButtonModel(3.5f, 1.5f, 0.25f, 2.0f));
        // every border is divided by the aspect ratio, so opposite borders match
        float[] xs = {0, 0.125f, 3.375f, 3.5f};
        float[] ys = {0, 0.125f, 1.375f, 1.5f};
        // Sixteen vertices form a 4 by 4 grid in rows, where i % 4 picks the column's x and i / 4
        // the row's y.
        for (int i = 0; i < 16; i++) {
            assertEquals(xs[i % 4], v[i * 3], 1e-6f);
            assertEquals(ys[i / 4], v[i * 3 + 1], 1e-6f);
        }
    }

    @Test
    public void aModelDrawsBlendedAndLeavesNoStateBehind() {
        FModel ball = new FModel(gpu.gl, context);
        ball.makeQuad();
        ball.setTexAsset("ball.png");
        ball.transparent = true;
        // Calls made by makeQuad and setTexAsset are cleared, so only the draw's own calls are
        // counted.
        gpu.calls.clear();
        ball.draw();
        assertEquals(gpu.count("glEnable"), gpu.count("glDisable"));
        assertEquals(gpu.count("glEnableClientState"), gpu.count("glDisableClientState"));

        gpu.calls.clear();
        ball.quickDrawStart();
        ball.quickDrawDo();
        // blending stays on until quickDrawEnd
        assertFalse(gpu.calls.contains("glDisable"));
        ball.quickDrawEnd();
        assertEquals(gpu.count("glEnableClientState"), gpu.count("glDisableClientState"));
    }
}
