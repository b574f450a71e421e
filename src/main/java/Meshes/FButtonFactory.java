/*
 * Builds textured nine-slice button meshes from an image whose stretchable centre is described in
 * an XML asset. loadButtonAsset reads the root element's src, x0, y0, x1 and y1 attributes into
 * texPath and innerRect. It must run before createButtonModel, which reads both fields to lay out
 * a 4x4 grid of vertices and UVs. Corner cells keep their size while the edge and centre cells
 * stretch to the requested width and height, giving an FModel drawn as 18 triangles.
 */
package Meshes;

import android.content.Context;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FButtonFactory {
    private Context ctx;
    private GL10 gl;
    /**
     * Texture-space fractions x0, y0, x1, y1 that bound the stretchable centre; null until
     * loadButtonAsset runs.
     */
    public float[] innerRect;
    /**
     * Asset path of the button texture, handed to FModel.setTexAsset for every model built
     * afterwards.
     */
    public String texPath = "";
    public FButtonFactory(GL10 aGl, Context aCtx){
        gl = aGl;
        ctx = aCtx;
    }
    public void loadButtonAsset(String xmlPath)throws Exception{
        DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
        Element tree = null;
        try {
            docBuildFactory.setValidating(false);
            DocumentBuilder docBuild = docBuildFactory.newDocumentBuilder();
            InputStream inStream = ctx.getAssets().open(xmlPath);
            Document doc = docBuild.parse(inStream);
            tree = doc.getDocumentElement();
            inStream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // If parsing failed above, tree is still null, so the first getAttribute call throws a
        // NullPointerException out of this method.
        innerRect = new float[4];
        texPath = tree.getAttribute("src");

        // A non-numeric attribute value makes Float.parseFloat throw NumberFormatException,
        // leaving innerRect only partly filled.
        innerRect[0] = Float.parseFloat(tree.getAttribute("x0"));
        innerRect[1] = Float.parseFloat(tree.getAttribute("y0"));

        innerRect[2] = Float.parseFloat(tree.getAttribute("x1"));
        innerRect[3] = Float.parseFloat(tree.getAttribute("y1"));

    }
    /**
     * Uses an aspect ratio of 1, so border sizes depend on rx alone.
     */
    public FModel createButtonModel(float w, float h,float rx){
        return createButtonModel(w,h,rx,1.0f);

    }
    /**
     * The left border is rx/ar wide, and every other border scales by rx/x0 before dividing by ar,
     * so ar = 2 halves every border. If x0 is 0, that ratio is infinite or NaN, and so are the
     * vertex positions.
     */
    public FModel createButtonModel(float w, float h,float rx,float ar){
        /*
            corners numbered with respect to their relative positions in a 4x4 grid, eg
            Top left = 0,
            Bottom Right = 15
         */
        FModel mdl = new FModel(gl,ctx);
        mdl.transparent = true;
        mdl.setTexAsset(texPath);
        /*
            Uvs
         */
        float[] uvs = {
            0, 0,       innerRect[0], 0,     innerRect[2], 0,        1, 0,
            0, innerRect[1],innerRect[0], innerRect[1], innerRect[2],innerRect[1],  1 , innerRect[1],
            0, innerRect[3],innerRect[0], innerRect[3], innerRect[2],innerRect[3],  1 , innerRect[3],
            0, 1,       innerRect[0], 1,     innerRect[2], 1,        1, 1
        };
        /*
            IDX
         */
        short[] idx = new short[54];
        // Grid vertex n sits at row n/4, column n%4, so cell (r,c) uses vertices 4r+c, 4r+c+1,
        // 4r+c+4 and 4r+c+5 as two triangles. idx[0] keeps Java's default 0, which completes the
        // first triangle 0,1,4.
        idx[1] = 1;
        idx[2] = 4;
        idx[3] = 1;
        idx[4] = 4;
        idx[5] = 5;

        idx[6] = 1;
        idx[7] = 2;
        idx[8] = 5;
        idx[9] = 2;
        idx[10] = 5;
        idx[11] = 6;

        idx[12] = 2;
        idx[13] = 3;
        idx[14] = 6;
        idx[15] = 3;
        idx[16] = 6;
        idx[17] = 7;

        idx[18] = 4;
        idx[19] = 5;
        idx[20] = 8;
        idx[21] = 5;
        idx[22] = 8;
        idx[23] = 9;

        idx[24] = 5;
        idx[25] = 6;
        idx[26] = 9;
        idx[27] = 6;
        idx[28] = 9;
        idx[29] = 10;

        idx[30] = 6;
        idx[31] = 7;
        idx[32] = 10;
        idx[33] = 7;
        idx[34] = 10;
        idx[35] = 11;

        idx[36] = 8;
        idx[37] = 9;
        idx[38] = 12;
        idx[39] = 9;
        idx[40] = 12;
        idx[41] = 13;

        idx[42] = 9;
        idx[43] = 10;
        idx[44] = 13;
        idx[45] = 10;
        idx[46] = 13;
        idx[47] = 14;

        idx[48] = 10;
        idx[49] = 11;
        idx[50] = 14;
        idx[51] = 11;
        idx[52] = 14;
        idx[53] = 15;
        /*
        Scale the texture's inner rect to the requested corner width (depending on the aspect ratio)
         */
        float s = rx/innerRect[0];
        // Every border is divided by ar. With ar = 1, innerRect[0] = 0.25 and rx = 20, s = 80, so a
        // top border at y0 = 0.25 becomes 20 units tall, and x1 = 0.75 on w = 200 puts the right
        // inner edge at 200 - 0.25*80 = 180.
        float[] sRect = {
           rx/ar,
           innerRect[1]*s/ar ,
            w - (1.f - innerRect[2])*s/ar,
            h - (1.f - innerRect[3])*s/ar
        };
        //we are going to draw in a corner aligned ortho projection
        float[] vertices = {
            0, 0, 0,            sRect[0], 0, 0,  sRect[2], 0, 0,            w, 0, 0,
            0, sRect[1], 0,     sRect[0], sRect[1], 0, sRect[2], sRect[1], 0,           w, sRect[1], 0,
            0, sRect[3], 0,     sRect[0], sRect[3], 0, sRect[2], sRect[3], 0,           w, sRect[3], 0,
            0, h, 0,            sRect[0], h, 0, sRect[2], h, 0,            w, h, 0
        };
        // Vertices run row by row in the same order as the UVs, so vertex n pairs with UV n.
        // Columns are 0, the left inner edge, the right inner edge and w; rows are 0, the top
        // inner edge, the bottom inner edge and h.
        mdl.setVertices(vertices);
        // UV columns are 0, x0, x1 and 1, and rows are 0, y0, y1 and 1, so each corner cell maps
        // exactly onto its corner of the texture.
        mdl.setUVs(uvs);
        //flat normals
        mdl.setFlatNorms();

        mdl.setIdx(idx);

        return mdl;
    }

}
