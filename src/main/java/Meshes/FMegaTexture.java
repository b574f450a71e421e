/*
 * Reads an XML atlas description from the app assets, uploads the image it names as one GL
 * texture, and builds quad meshes whose UVs point into grid cells of that atlas. The constructor
 * must run before anything else, because it fills the tree, padding, unit, textureID and byIndex
 * that the other methods read. makeModel turns a grid of cells into one flat quad per non-empty
 * cell. makeCubeModels splits its output in two: a body model with flat faces and cube side walls,
 * and a head model with cube tops. Every model built here is given the atlas texture ID, and a
 * cell whose value is 0 modulo 256 is treated as empty.
 */
package Meshes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FMegaTexture {
    /**
     * Keeps the value 1 until the constructor overwrites it, along with unit, from the root
     * element's attributes. Each atlas cell is unit+2*padding pixels wide.
     */
    int padding = 1;
    int unit = 1;
    String src = "";
    /**
     * One-element array because glGenTextures writes its result into an array. It is -1 until
     * generated, and its value is copied into every model built here.
     */
    int[] textureID = {-1};
    Context ctx;
   GL10 gl;

    Document tree;

    /**
     * Maps a texture element's "index" attribute to that element. Filled by the constructor and
     * read by both mesh builders with the full cell value, not the value modulo 256.
     */
    Element[] byIndex;
   
   /**
    * Order matters here: the XML is parsed first, then src, padding and unit are read from its
    * root, then the image is uploaded, then byIndex is filled. Parse and image errors are printed
    * and not rethrown.
    */
   public FMegaTexture(Context c, GL10 g, String atlasName) {
      ctx = c;
      gl = g;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
         factory.setValidating(false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         // The atlas name is an asset path. The document is parsed without validation.
         InputStream is = ctx.getAssets().open(atlasName);
         tree = builder.parse(is);
         is.close();
      } catch (Exception e) { 
        e.printStackTrace();
      }
      
      // get the source file
      src = tree.getDocumentElement().getAttribute("src");
      // Integer.parseInt throws NumberFormatException when the attribute is absent or not a
      // number, so the root must carry both padding and unit.
      padding = Integer.parseInt(tree.getDocumentElement().getAttribute("padding"));
      unit = Integer.parseInt(tree.getDocumentElement().getAttribute("unit"));
      
      try {
          // src is resolved as an asset path, the same way as the atlas file.
          InputStream ais = ctx.getAssets().open(src);
          BufferedInputStream bis = new BufferedInputStream( ais );
          Bitmap theImage = BitmapFactory.decodeStream( bis );
          bis.close();
          ais.close();

          // draw it to a texture
          this.gl.glGenTextures(1, textureID, 0);
          // The texture must be bound before texImage2D, because the upload and the parameter
          // calls below act on the currently bound 2D texture.
          this.gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);
          GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, theImage, 0);
          // texImage2D has copied the pixels into GL by this point, so the Bitmap's memory can be
          // released.
          theImage.recycle();
          // Linear filtering blends neighbouring texels. The UVs built below start padding pixels
          // inside each cell and end padding pixels before the next one.
          this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
          this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
          // Clamping on both axes keeps coordinates at the atlas border from wrapping to the
          // opposite side.
          this.gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
          this.gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

      } catch ( IOException e ) {
          e.printStackTrace();
      }
      
      // subtexture lookup by index
      byIndex = new Element[1024];
      // Every texture element in the tree is indexed here, including those nested anywhere below
      // the root.
      NodeList tex = tree.getElementsByTagName("texture");
      for (int j = 0; j < tex.getLength(); j++) {
          // The index attribute must lie in 0..1023. When two elements share an index, the later
          // one in document order wins.
          byIndex[Integer.parseInt(((Element)tex.item(j)).getAttribute("index"))] = 
                  (Element)tex.item(j); 
      }
   }
   
   /**
    * Replaces the model's UVs with one atlas cell looked up by its id attribute. As in makeModel a
    * cell takes unit+2*padding pixels, and the 1024 divisor treats the atlas as 1024 pixels
    * across. For example, unit=32, padding=1 and x=2 give u from 69/1024 to 101/1024.
    */
   public void setModelUvs(String id, FModel model) {
       // The element is looked up by its ID attribute, which is separate from the numeric index
       // used by byIndex.
       Element texture = tree.getElementById(id);
       // x and y are the cell's column and row in the atlas grid, not pixel positions.
       float x = Integer.parseInt(texture.getAttribute("x"));
       float y = Integer.parseInt(texture.getAttribute("y"));
       // Pixel positions are divided by 1024 to turn them into 0..1 texture coordinates.
       float srcSize = 1024.0f;

       // The four UV pairs follow the same corner order as the quads built in makeModel, so the
       // result can replace the UVs of such a quad.
       float uvs[] = {
             (x * (unit + padding * 2) + padding) / srcSize, ((y + 1) * (unit + padding * 2) - padding) / srcSize,
             (x * (unit + padding * 2) + padding) / srcSize, (y * (unit + padding * 2) + padding) / srcSize,
             ((x + 1) * (unit + padding * 2) - padding) / srcSize, (y * (unit + padding * 2) + padding) / srcSize,
             ((x + 1) * (unit + padding * 2) - padding) / srcSize, ((y + 1) * (unit + padding * 2) - padding) / srcSize
       };
       model.setUVs(uvs);
   }
   
   
   /**
    * Builds a single flat model from an x*y*z grid stored layer by layer. Cells are chosen by
    * textureIndexes when that array is non-empty, otherwise by the ids in textureIDs. Whichever
    * array is non-empty must hold at least x*y*z entries.
    */
   public FModel makeModel(String[] textureIDs, int[] textureIndexes, int x, int y, int z) {
       FModel newmodel = new FModel(gl, ctx);

       // The counting pass visits cells in plain index order. The fill loop below visits the same
       // cells through front, top and left, so both passes see the same set.
       int totalSquares = 0;
       // This counting pass must test exactly the same condition as the fill loop, because the
       // arrays are sized from totalSquares and filled one quad per match.
       for (int i = 0; i < x * y * z; i++) {
           // A cell counts when its index is not 0 modulo 256 or its id is not empty. For example,
           // an index of 256 is treated as empty, just like 0.
           if ((textureIndexes.length > 0 && textureIndexes[i] % 256 != 0) || (textureIDs.length > 0 && !textureIDs[i].equals(""))) {
              totalSquares += 1;
           }
       }

       // The model reuses the atlas texture rather than generating its own.
       newmodel.textureID[0] = textureID[0];
       newmodel.transparent = true;
       // Each quad has 4 vertices of 3 floats, 4 UV pairs and 6 indices for its two triangles.
       float[] verts = new float[totalSquares * 4 * 3];
       float[] norms = new float[totalSquares * 4 * 3];
       float[] uvs = new float[totalSquares * 4 * 2];
       short[] idx = new short[totalSquares * 6];

       float xattr, yattr;

       // for texture lookup
       Element texture;

       // b counts quads written so far, and it selects each quad's slice in every array.
       int b = 0;
       for (int front = 0; front < z; front++) {
           for (int top = 0; top < y; top++) {
               for (int left = 0; left < x; left++) {
                   // Cells are stored layer by layer, then row by row. For example, with x=4 and
                   // y=3, the cell at front=1, top=2, left=1 is index 12+8+1=21.
                   int curBlockIndex = front * (x * y) + top * x + left;
                   if ((textureIndexes.length > 0 && textureIndexes[curBlockIndex] % 256 != 0) || (textureIDs.length > 0 && !textureIDs[curBlockIndex].equals(""))) {
                       // get our texture ready
                       if (textureIndexes.length > 0) {
                           // When textureIndexes is non-empty, the lookup always goes through
                           // byIndex with the full index, even if an id is also present.
                           texture = byIndex[textureIndexes[curBlockIndex]];                            
                       } else {
                           // Used only when textureIndexes is empty, and then the cell's id must
                           // match an ID attribute in the atlas.
                           texture = tree.getElementById(textureIDs[curBlockIndex]);
                       }
                       xattr = Integer.parseInt(texture.getAttribute("x"));
                       yattr = Integer.parseInt(texture.getAttribute("y"));
                       // first up, don't care about occlusion yet
                       verts[b * 12 + 0] = left + 0.0f;
                       // Corners go (left,top+1), (left,top), (left+1,top), (left+1,top+1), so
                       // every cell is a unit square.
                       verts[b * 12 + 1] = top + 1.0f;
                       // Layers are pushed 0.1 apart on z. For example, layer 2 sits at z=0.2.
                       verts[b * 12 + 2] = front * 0.1f;
                       verts[b * 12 + 3] = left + 0.0f;
                       verts[b * 12 + 4] = top + 0.0f;
                       verts[b * 12 + 5] = front * 0.1f;
                       verts[b * 12 + 6] = left + 1.0f;
                       verts[b * 12 + 7] = top + 0.0f;
                       verts[b * 12 + 8] = front * 0.1f;
                       verts[b * 12 + 9] = left + 1.0f;
                       verts[b * 12 + 10] = top + 1.0f;
                       verts[b * 12 + 11] = front * 0.1f;

                       // Only the z component is written. The x and y components stay 0 because
                       // Java zero-fills new arrays, so each normal is +Z.
                       norms[b * 12 + 2] = 1.0f;
                       norms[b * 12 + 5] = 1.0f;
                       norms[b * 12 + 8] = 1.0f;
                       norms[b * 12 + 11] = 1.0f;

                       // With unit=32 and padding=1 a cell is 34 pixels. So yattr=0 gives v from
                       // 1/1024 at vertex 1 to 33/1024 at vertex 0.
                       uvs[b * 8 + 0] = ((xattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[b * 8 + 1] = (((1 + yattr) * (unit + padding * 2) - padding) / 1024.0f);
                       uvs[b * 8 + 2] = ((xattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[b * 8 + 3] = ((yattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[b * 8 + 4] = (((1 + xattr) * (unit + padding * 2) - padding) / 1024.0f);
                       uvs[b * 8 + 5] = ((yattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[b * 8 + 6] = (((1 + xattr) * (unit + padding * 2) - padding) / 1024.0f);
                       uvs[b * 8 + 7] = (((1 + yattr) * (unit + padding * 2) - padding) / 1024.0f);

                       // The triangles are corners 0,1,2 and 0,2,3. The short cast keeps vertex
                       // numbers exact only up to 32767, that is while b stays below 8192.
                       idx[b * 6 + 0] = (short) (b * 4 + 0);
                       idx[b * 6 + 1] = (short) (b * 4 + 1);
                       idx[b * 6 + 2] = (short) (b * 4 + 2);
                       idx[b * 6 + 3] = (short) (b * 4 + 0);
                       idx[b * 6 + 4] = (short) (b * 4 + 2);
                       idx[b * 6 + 5] = (short) (b * 4 + 3);
                       b++;
                   }
               }
           }
       }

       // The four arrays are handed over only after they are completely filled.
       newmodel.setVertices(verts);
       newmodel.setNorms(norms);
       newmodel.setUVs(uvs);
       newmodel.setIdx(idx);
       
       return newmodel;
   }
   
   /**
    * Cells whose index modulo 256 is at least baseturns are cubes when they sit in the first layer
    * (front 0). Every other non-empty cell becomes a flat face. textureIndexes needs at least
    * x*y*z entries.
    */
   public FModel[] makeCubeModels(int[] textureIndexes, int x, int y, int z, int baseturns) {
       // Index 0 holds the body (flat faces plus cube side walls), and index 1 holds the cube
       // tops.
       FModel[] newmodels = new FModel[2];
       newmodels[0] = new FModel(gl, ctx);
       newmodels[1] = new FModel(gl, ctx);
       newmodels[0].textureID[0] = textureID[0];
       newmodels[1].textureID[0] = textureID[0];
       newmodels[0].transparent = true;
       newmodels[1].transparent = true;

       // totalSquares sizes the body model and totalSquares2 sizes the head model. Both must match
       // exactly what the two fill passes write.
       int totalSquares = 0;
       int totalSquares2 = 0;
       int b = 0;
       // first layer: cube cells get a head quad plus one side face per exposed edge,
       // other non-empty cells get a single flat face
       for (int top = 0; top < y; top++) {
           for (int left = 0; left < x; left++) {
               // The cube test is applied only in this first-layer count, and the cube pass below
               // repeats it cell for cell.
               if (textureIndexes[b] % 256 >= baseturns) {
                  totalSquares2 += 1;
                  // A side is counted when the cell is on the grid edge or its neighbour is not a
                  // cube. The edge test comes first, so the neighbour is never read outside the
                  // row or grid. For example, two cubes side by side in a 2x1 grid give 2 heads
                  // and 6 sides.
                  if (left == 0 || textureIndexes[b - 1] % 256 < baseturns) { totalSquares += 1; }
                  if (left == x - 1 || textureIndexes[b + 1] % 256 < baseturns) { totalSquares += 1; }
                  if (top == 0 || textureIndexes[b - x] % 256 < baseturns) { totalSquares += 1; }
                  if (top == y - 1 || textureIndexes[b + x] % 256 < baseturns) { totalSquares += 1; }
               } else if (textureIndexes[b] % 256 != 0) {
                   // A non-cube, non-empty cell in the first layer still gets exactly one flat
                   // face, matching the flat pass's condition.
                   totalSquares += 1;
               }
               b++;
               
           }
       }

       // remaining layers: one flat face per non-empty cell
       for (; b < x * y * z; b++) {
           // b continues from x*y, so this loop covers only layers 1 and up, where every non-empty
           // cell is flat.
           if (textureIndexes[b] % 256 != 0) { totalSquares += 1; }
       }

       // Body and head arrays are sized separately, because the head model holds only one quad per
       // cube.
       float[] verts = new float[totalSquares * 4 * 3];
       float[] norms = new float[totalSquares * 4 * 3];
       float[] uvs = new float[totalSquares * 4 * 2];
       short[] idx = new short[totalSquares * 6];

       float[] verts2 = new float[totalSquares2 * 4 * 3];
       float[] norms2 = new float[totalSquares2 * 4 * 3];
       float[] uvs2 = new float[totalSquares2 * 4 * 2];
       short[] idx2 = new short[totalSquares2 * 6];


       float xattr, yattr;

       // output face counters for the body and head models
       int face = 0;
       // face indexes the body arrays across both fill passes, while b2 indexes the head arrays.
       int b2 = 0;

       // flat faces: every layer, except cube cells of the first layer
       b = 0;
       // The flat pass runs first and fills body slots 0 onward. The cube pass then continues from
       // the same face value.
       for (int front = 0; front < z; front++) {
           for (int top = 0; top < y; top++) {
               for (int left = 0; left < x; left++) {
                   // A cell is written here when it is non-empty and is either beyond the first
                   // layer or below the cube threshold. This mirrors the else-branch and
                   // remaining-layer counts above.
                   if (textureIndexes[b] % 256 != 0 && (front != 0 || textureIndexes[b] % 256 < baseturns)) {
                       // let's get texture information ready                               
                       Element texture = byIndex[textureIndexes[b]];
                       // Same cell-to-UV mapping as makeModel, with the full index used as the
                       // byIndex key.
                       xattr = Integer.parseInt(texture.getAttribute("x"));
                       yattr = Integer.parseInt(texture.getAttribute("y"));
                       // front face
                       verts[face * 12 + 0] = left + 0.0f;
                       verts[face * 12 + 1] = top + 1.0f;
                       // Layers sit at z=1.0, 0.99, 0.98 and so on, so layer 0 coincides with the
                       // far end of the cube side walls.
                       verts[face * 12 + 2] = 1.0f - front * 0.01f;
                       verts[face * 12 + 3] = left + 0.0f;
                       verts[face * 12 + 4] = top + 0.0f;
                       verts[face * 12 + 5] = 1.0f - front * 0.01f;
                       verts[face * 12 + 6] = left + 1.0f;
                       verts[face * 12 + 7] = top + 0.0f;
                       verts[face * 12 + 8] = 1.0f - front * 0.01f;
                       verts[face * 12 + 9] = left + 1.0f;
                       verts[face * 12 + 10] = top + 1.0f;
                       verts[face * 12 + 11] = 1.0f - front * 0.01f;

                       // Only the z components are set, so these normals are +Z, the same as in
                       // makeModel.
                       norms[face * 12 + 2] = 1.0f;
                       norms[face * 12 + 5] = 1.0f;
                       norms[face * 12 + 8] = 1.0f;
                       norms[face * 12 + 11] = 1.0f;

                       uvs[face * 8 + 0] = ((xattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[face * 8 + 1] = (((1 + yattr) * (unit + padding * 2) - padding) / 1024.0f);
                       uvs[face * 8 + 2] = ((xattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[face * 8 + 3] = ((yattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[face * 8 + 4] = (((1 + xattr) * (unit + padding * 2) - padding) / 1024.0f);
                       uvs[face * 8 + 5] = ((yattr * (unit + padding * 2) + padding) / 1024.0f);
                       uvs[face * 8 + 6] = (((1 + xattr) * (unit + padding * 2) - padding) / 1024.0f);
                       uvs[face * 8 + 7] = (((1 + yattr) * (unit + padding * 2) - padding) / 1024.0f);

                       // Same two-triangle pattern and short-range limit as in makeModel, based on
                       // face.
                       idx[face * 6 + 0] = (short) (face * 4 + 0);
                       idx[face * 6 + 1] = (short) (face * 4 + 1);
                       idx[face * 6 + 2] = (short) (face * 4 + 2);
                       idx[face * 6 + 3] = (short) (face * 4 + 0);
                       idx[face * 6 + 4] = (short) (face * 4 + 2);
                       idx[face * 6 + 5] = (short) (face * 4 + 3);
                       // face advances only when a quad is written, keeping the quads packed
                       // without gaps.
                       face++;
                   }
                   b++;
               }
           }
       }

       // cube cells of the first layer: head quad plus exposed side faces
       b = 0;
       // Walks the first layer again in the same order as the count. b restarts at 0, so it stays
       // equal to top*x+left.
       for (int top = 0; top < y; top++) {
           for (int left = 0; left < x; left++) {
               // A cube uses two atlas entries: its own index for the head and index+1 for its
               // sides. Both must be present in byIndex.
               if (textureIndexes[b] % 256 >= baseturns) {    // we've hit a cube, calculate faces
                  // let's get texture information ready                               
                  Element texture = byIndex[textureIndexes[b]];
                  xattr = Integer.parseInt(texture.getAttribute("x"));
                  yattr = Integer.parseInt(texture.getAttribute("y"));
                  // the next index holds the texture for the sides
                  Element texture2 = byIndex[textureIndexes[b] + 1];
                  // The side texture's cell column and row feed uvs3 below.
                  float xattr2 = Integer.parseInt(texture2.getAttribute("x"));
                  float yattr2 = Integer.parseInt(texture2.getAttribute("y"));
                  // head
                  verts2[b2 * 12 + 0] = left + 0.0f;
                  // Heads sit at z=0, the near end of the side walls, in their own model.
                  verts2[b2 * 12 + 1] = top + 1.0f;
                  verts2[b2 * 12 + 2] = 0.0f;
                  verts2[b2 * 12 + 3] = left + 0.0f;
                  verts2[b2 * 12 + 4] = top + 0.0f;
                  verts2[b2 * 12 + 5] = 0.0f;
                  verts2[b2 * 12 + 6] = left + 1.0f;
                  verts2[b2 * 12 + 7] = top + 0.0f;
                  verts2[b2 * 12 + 8] = 0.0f;
                  verts2[b2 * 12 + 9] = left + 1.0f;
                  verts2[b2 * 12 + 10] = top + 1.0f;
                  verts2[b2 * 12 + 11] = 0.0f;

                  // These set the z components, so head normals are +Z, like the flat faces.
                  norms2[b2 * 12 + 11] = 1.0f;
                  norms2[b2 * 12 + 8] = 1.0f;
                  norms2[b2 * 12 + 5] = 1.0f;
                  norms2[b2 * 12 + 2] = 1.0f;

                  // Head UVs come from the cube's own index entry.
                  uvs2[b2 * 8 + 0] = ((xattr * (unit + padding * 2) + padding) / 1024.0f);
                  uvs2[b2 * 8 + 1] = (((1 + yattr) * (unit + padding * 2) - padding) / 1024.0f);
                  uvs2[b2 * 8 + 2] = ((xattr * (unit + padding * 2) + padding) / 1024.0f);
                  uvs2[b2 * 8 + 3] = ((yattr * (unit + padding * 2) + padding) / 1024.0f);
                  uvs2[b2 * 8 + 4] = (((1 + xattr) * (unit + padding * 2) - padding) / 1024.0f);
                  uvs2[b2 * 8 + 5] = ((yattr * (unit + padding * 2) + padding) / 1024.0f);
                  uvs2[b2 * 8 + 6] = (((1 + xattr) * (unit + padding * 2) - padding) / 1024.0f);
                  uvs2[b2 * 8 + 7] = (((1 + yattr) * (unit + padding * 2) - padding) / 1024.0f);

                  // and different faces
                  float uvs3[] = new float[8];
                  // Computed once per cube and copied into each exposed side, so all four walls
                  // show the same atlas cell.
                  uvs3[0] = ((xattr2 * (unit + padding * 2) + padding) / 1024.0f); // top left
                  uvs3[1] = (((1 + yattr2) * (unit + padding * 2) - padding) / 1024.0f); // top
                  uvs3[2] = ((xattr2 * (unit + padding * 2) + padding) / 1024.0f); // bottom left
                  uvs3[3] = ((yattr2 * (unit + padding * 2) + padding) / 1024.0f); // bottom
                  uvs3[4] = (((1 + xattr2) * (unit + padding * 2) - padding) / 1024.0f); // bottom right
                  uvs3[5] = ((yattr2 * (unit + padding * 2) + padding) / 1024.0f); // bottom
                  uvs3[6] = (((1 + xattr2) * (unit + padding * 2) - padding) / 1024.0f); // top right
                  uvs3[7] = (((1 + yattr2) * (unit + padding * 2) - padding) / 1024.0f); // top

                  // and index
                  idx2[b2 * 6 + 0] = (short) (b2 * 4 + 0);
                  // The head's triangles use b2, so its vertex numbers count only head quads.
                  idx2[b2 * 6 + 1] = (short) (b2 * 4 + 1);
                  idx2[b2 * 6 + 2] = (short) (b2 * 4 + 2);
                  idx2[b2 * 6 + 3] = (short) (b2 * 4 + 0);
                  idx2[b2 * 6 + 4] = (short) (b2 * 4 + 2);
                  idx2[b2 * 6 + 5] = (short) (b2 * 4 + 3);

                  // b2 advances once per cube, which matches the single totalSquares2 increment
                  // per cube.
                  b2 += 1;
                  
                  // if it's on the edge of the cube, do the outside faces
                  if (left == 0 || textureIndexes[b - 1] % 256 < baseturns) {
                      // copy its UVs
                      uvs[face * 8 + 0] = (uvs3[0]);
                      // Each side's UVs are written in the same corner order as the head and flat
                      // quads.
                      uvs[face * 8 + 1] = (uvs3[1]);
                      uvs[face * 8 + 2] = (uvs3[2]);
                      uvs[face * 8 + 3] = (uvs3[3]);
                      uvs[face * 8 + 4] = (uvs3[4]);
                      uvs[face * 8 + 5] = (uvs3[5]);
                      uvs[face * 8 + 6] = (uvs3[6]);
                      uvs[face * 8 + 7] = (uvs3[7]);
                      
                      idx[face * 6 + 0] = (short) (face * 4 + 0);
                      idx[face * 6 + 1] = (short) (face * 4 + 1);
                      idx[face * 6 + 2] = (short) (face * 4 + 2);
                      idx[face * 6 + 3] = (short) (face * 4 + 0);
                      idx[face * 6 + 4] = (short) (face * 4 + 2);
                      idx[face * 6 + 5] = (short) (face * 4 + 3);
                      
                      // normal along -X
                      norms[face * 12 + 9] = -1.0f;
                      // Indices 0, 3, 6 and 9 are the x components of the four normals. The y and
                      // z components stay zero from allocation.
                      norms[face * 12 + 6] = -1.0f;
                      norms[face * 12 + 3] = -1.0f;
                      norms[face * 12 + 0] = -1.0f;

                      verts[face * 12 + 0] = left + 0.0f;
                      // The left wall lies in the plane x=left and spans z from 1 down to 0,
                      // joining layer 0 of the body to the head.
                      verts[face * 12 + 1] = top + 0.0f;
                      verts[face * 12 + 2] = 1.0f;
                      verts[face * 12 + 3] = left + 0.0f;
                      verts[face * 12 + 4] = top + 0.0f;
                      verts[face * 12 + 5] = 0.0f;
                      verts[face * 12 + 6] = left + 0.0f;
                      verts[face * 12 + 7] = top + 1.0f;
                      verts[face * 12 + 8] = 0.0f;
                      verts[face * 12 + 9] = left + 0.0f;
                      verts[face * 12 + 10] = top + 1.0f;
                      verts[face * 12 + 11] = 1.0f;
                      // Each of the four side checks must match its counterpart in the count, or
                      // face runs past or falls short of totalSquares.
                      face += 1;
                  }
                  // The right wall is written for the last column, or when the next cell in the
                  // row is not a cube.
                  if (left == x - 1 || textureIndexes[b + 1] % 256 < baseturns) {
                      // copy its UVs
                      uvs[face * 8 + 0] = (uvs3[0]);
                      uvs[face * 8 + 1] = (uvs3[1]);
                      uvs[face * 8 + 2] = (uvs3[2]);
                      uvs[face * 8 + 3] = (uvs3[3]);
                      uvs[face * 8 + 4] = (uvs3[4]);
                      uvs[face * 8 + 5] = (uvs3[5]);
                      uvs[face * 8 + 6] = (uvs3[6]);
                      uvs[face * 8 + 7] = (uvs3[7]);
                      
                      idx[face * 6 + 0] = (short) (face * 4 + 0);
                      idx[face * 6 + 1] = (short) (face * 4 + 1);
                      idx[face * 6 + 2] = (short) (face * 4 + 2);
                      idx[face * 6 + 3] = (short) (face * 4 + 0);
                      idx[face * 6 + 4] = (short) (face * 4 + 2);
                      idx[face * 6 + 5] = (short) (face * 4 + 3);
                      
                      // normal along +X
                      norms[face * 12 + 9] = 1.0f;
                      // The normal points +X for the right wall, again written only into the x
                      // components.
                      norms[face * 12 + 6] = 1.0f;
                      norms[face * 12 + 3] = 1.0f;
                      norms[face * 12 + 0] = 1.0f;

                      verts[face * 12 + 0] = left + 1.0f;
                      // This wall lies in the plane x=left+1. Its corners run from top+1 down to
                      // top, mirroring the left wall's order.
                      verts[face * 12 + 1] = top + 1.0f;
                      verts[face * 12 + 2] = 1.0f;
                      verts[face * 12 + 3] = left + 1.0f;
                      verts[face * 12 + 4] = top + 1.0f;
                      verts[face * 12 + 5] = 0.0f;
                      verts[face * 12 + 6] = left + 1.0f;
                      verts[face * 12 + 7] = top + 0.0f;
                      verts[face * 12 + 8] = 0.0f;
                      verts[face * 12 + 9] = left + 1.0f;
                      verts[face * 12 + 10] = top + 0.0f;
                      verts[face * 12 + 11] = 1.0f;
                      face += 1;
                  }
                  // The wall at y=top is written for the first row, or when the cell x positions
                  // earlier (one row up in the array) is not a cube.
                  if (top == 0 || textureIndexes[b - x] % 256 < baseturns) {
                      // copy its UVs
                      uvs[face * 8 + 0] = (uvs3[0]);
                      uvs[face * 8 + 1] = (uvs3[1]);
                      uvs[face * 8 + 2] = (uvs3[2]);
                      uvs[face * 8 + 3] = (uvs3[3]);
                      uvs[face * 8 + 4] = (uvs3[4]);
                      uvs[face * 8 + 5] = (uvs3[5]);
                      uvs[face * 8 + 6] = (uvs3[6]);
                      uvs[face * 8 + 7] = (uvs3[7]);
                      
                      idx[face * 6 + 0] = (short) (face * 4 + 0);
                      idx[face * 6 + 1] = (short) (face * 4 + 1);
                      idx[face * 6 + 2] = (short) (face * 4 + 2);
                      idx[face * 6 + 3] = (short) (face * 4 + 0);
                      idx[face * 6 + 4] = (short) (face * 4 + 2);
                      idx[face * 6 + 5] = (short) (face * 4 + 3);
                      
                      // normal along -Y
                      norms[face * 12 + 10] = -1.0f;
                      // Indices 1, 4, 7 and 10 are the y components, so these normals are -Y.
                      norms[face * 12 + 7] = -1.0f;
                      norms[face * 12 + 4] = -1.0f;
                      norms[face * 12 + 1] = -1.0f;

                      // All four corners keep y=top, and x runs from left+1 to left.
                      verts[face * 12 + 0] = left + 1.0f;
                      verts[face * 12 + 1] = top + 0.0f;
                      verts[face * 12 + 2] = 1.0f;
                      verts[face * 12 + 3] = left + 1.0f;
                      verts[face * 12 + 4] = top + 0.0f;
                      verts[face * 12 + 5] = 0.0f;
                      verts[face * 12 + 6] = left + 0.0f;
                      verts[face * 12 + 7] = top + 0.0f;
                      verts[face * 12 + 8] = 0.0f;
                      verts[face * 12 + 9] = left + 0.0f;
                      verts[face * 12 + 10] = top + 0.0f;
                      verts[face * 12 + 11] = 1.0f;
                      face += 1;
                  }
                  // The wall at y=top+1 is written for the last row, or when the cell one row
                  // later in the array is not a cube.
                  if (top == y - 1 || textureIndexes[b + x] % 256 < baseturns) {
                      // copy its UVs
                      uvs[face * 8 + 0] = (uvs3[0]);
                      uvs[face * 8 + 1] = (uvs3[1]);
                      uvs[face * 8 + 2] = (uvs3[2]);
                      uvs[face * 8 + 3] = (uvs3[3]);
                      uvs[face * 8 + 4] = (uvs3[4]);
                      uvs[face * 8 + 5] = (uvs3[5]);
                      uvs[face * 8 + 6] = (uvs3[6]);
                      uvs[face * 8 + 7] = (uvs3[7]);
                      
                      idx[face * 6 + 0] = (short) (face * 4 + 0);
                      idx[face * 6 + 1] = (short) (face * 4 + 1);
                      idx[face * 6 + 2] = (short) (face * 4 + 2);
                      idx[face * 6 + 3] = (short) (face * 4 + 0);
                      idx[face * 6 + 4] = (short) (face * 4 + 2);
                      idx[face * 6 + 5] = (short) (face * 4 + 3);
                      
                      // normal along +Y
                      norms[face * 12 + 10] = 1.0f;
                      // These normals are +Y, written only into the y components.
                      norms[face * 12 + 7] = 1.0f;
                      norms[face * 12 + 4] = 1.0f;
                      norms[face * 12 + 1] = 1.0f;

                      verts[face * 12 + 0] = left + 0.0f;
                      // All corners keep y=top+1, and x runs from left to left+1, the reverse of
                      // the -Y wall.
                      verts[face * 12 + 1] = top + 1.0f;
                      verts[face * 12 + 2] = 1.0f;
                      verts[face * 12 + 3] = left + 0.0f;
                      verts[face * 12 + 4] = top + 1.0f;
                      verts[face * 12 + 5] = 0.0f;
                      verts[face * 12 + 6] = left + 1.0f;
                      verts[face * 12 + 7] = top + 1.0f;
                      verts[face * 12 + 8] = 0.0f;
                      verts[face * 12 + 9] = left + 1.0f;
                      verts[face * 12 + 10] = top + 1.0f;
                      verts[face * 12 + 11] = 1.0f;
                      face += 1;
                  }
               }
               // b advances for every cell, cube or not, so the neighbour offsets b-1, b+1, b-x
               // and b+x keep pointing at the adjacent cells.
               b++;
           }
       }
       // The body model receives both passes' quads: the flat faces first, then the cube side
       // walls.
       newmodels[0].setVertices(verts);
       newmodels[0].setNorms(norms);
       newmodels[0].setUVs(uvs);
       newmodels[0].setIdx(idx);
       // The head model receives only the cube tops.
       newmodels[1].setVertices(verts2);
       newmodels[1].setNorms(norms2);
       newmodels[1].setUVs(uvs2);
       newmodels[1].setIdx(idx2);
       
       // Both models share the atlas texture ID and are marked transparent.
       return newmodels;
   }
}
