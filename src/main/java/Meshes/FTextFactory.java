/*
 * Loads a bitmap-font description from an XML asset and turns text into textured quads with it.
 * loadFontAsset must run first: it fills a 128-entry table of glyph rectangles in texture
 * coordinates, a line record whose width serves as letter spacing and whose height as line height,
 * and one reusable quad, charMdl. createTextModel then bakes a whole string into a single FModel,
 * while drawText draws glyph by glyph through charMdl, moving the GL modelview matrix along the
 * text.
 */
package Meshes;

import android.content.Context;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FTextFactory {

	public String path = "";
	
	public int texW = 0;
	public int texH = 0;
	
	/**
	 * Same layout as a glyph: line[2] is the gap added between glyphs and line[3] the line height,
	 * as fractions of the texture size.
	 */
	public float[] line;
	/**
	 * Indexed by code point, each {x, y, w, h} as fractions of texture width or height; a glyph
	 * whose w and h are both zero counts as absent and advances like a space. Code points of 128
	 * or more fall outside the table.
	 */
	public float[][] chars;
	
	public FModel charMdl = null;
	
	/**
	 * Four xyz corners and their UVs, rewritten by drawText for each glyph.
	 */
	public float[] charVerts = null;
	public float[] charUvs = null;
	
	private GL10 gl;
	private Context ctx;
	
	public FTextFactory(GL10 aGl, Context aCtx)
	{
		gl = aGl;
		ctx = aCtx;
	}
	
	/**
	 * Reads the font tag by tag: r names the texture asset, rw and rh give its pixel size, and n,
	 * s and l choose which record later x, y, w and h go into. Those values are pixels divided by
	 * the texture size, so rw and rh must come first; with a size still 0 the division yields
	 * infinity or NaN.
	 */
	public void loadFontAsset(String assetPath) throws Exception
	{
        InputStream inp = ctx.getAssets().open(assetPath);
        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        xmlFactory.setNamespaceAware(false);
        XmlPullParser myParser = xmlFactory.newPullParser();
        myParser.setInput(inp, "utf-8");
        chars = new float[128][4];
        line = new float[4];
        // Values read before any selector land in chars[0].
        float[] currentChar = chars[0];
        
        int event = myParser.getEventType();
        String activeTag = "";
        while (event != XmlPullParser.END_DOCUMENT) 
        {
	        if(event == XmlPullParser.START_TAG)
	        {
	        	activeTag = myParser.getName();
	        }
	        else if (event == XmlPullParser.END_TAG)
	        {
	        	activeTag = "";
	        }
	        else if (event == XmlPullParser.TEXT)
	        {
	        	String activeValue = myParser.getText();
	        	if (activeTag.equals("r"))
	        	{
	        		path = activeValue;
	        	}
	        	else if (activeTag.equals("rw"))
	        	{
	        		texW = Integer.parseInt(activeValue);
	        	}
	        	else if (activeTag.equals("rh"))
	        	{
	        		texH = Integer.parseInt(activeValue);
	        	}
	        	else if (activeTag.equals("n"))
	        	{
	        		// Picks the record by the first code point of the element's text, so "A"
	        		// selects chars[65].
	        		currentChar = chars[activeValue.codePointAt(0)];
	        	}
	        	else if (activeTag.equals("s"))
	        	{
	        		currentChar = chars[32];
	        	}
	        	else if (activeTag.equals("l"))
	        	{
	        		currentChar = line;
	        	}
	        	else if (activeTag.equals("x"))
	        	{
	        		currentChar[0] = (float)Integer.parseInt(activeValue) / texW;
	        	}
	        	else if (activeTag.equals("y"))
	        	{
	        		currentChar[1] = (float)Integer.parseInt(activeValue) / texH;
	        	}
	        	else if (activeTag.equals("w"))
	        	{
	        		currentChar[2] = (float)Integer.parseInt(activeValue) / texW;
	        	}
	        	else if (activeTag.equals("h"))
	        	{
	        		currentChar[3] = (float)Integer.parseInt(activeValue) / texH;
	        	}
	        }
	        event = myParser.next();
        }
        inp.close();
        // ar turns a height fraction into width-fraction units and sc makes one line height one
        // unit. Example: a 512x256 texture with a 32-pixel line gives line[3] = 0.125, ar = 0.5
        // and sc = 16, so a glyph 16 pixels wide (w = 0.03125) becomes 0.5 units wide.
        float ar = (float)texH/(float)texW;
        float sc = 1f / (line[3] * ar);
        charMdl = new FModel(gl, ctx);
        charMdl.transparent = true;
        charMdl.setTexAsset(path);
        charMdl.makeQuad();
        // The quad from makeQuad is replaced by corners (0,0), (w,0), (0,h), (w,h) sized from the
        // space glyph with z left at 0; indices 0-1-2 and 1-2-3 cover that corner order.
        charVerts = new float[4*3];
        charUvs = new float[4*2];
        short[] charIdx = new short[] {0,1,2, 1,2,3};
        charVerts[0] = 0;
        charVerts[1] = 0;
        charVerts[3] = chars[32][2] * sc;
        charVerts[4] = 0;
        charVerts[6] = 0;
        charVerts[7] = chars[32][3] * ar * sc;
        charVerts[9] = chars[32][2] * sc;
        charVerts[10] = chars[32][3] * ar * sc;
        charUvs[0] = chars[32][0];
        charUvs[1] = chars[32][1];
        charUvs[2] = chars[32][0] + chars[32][2];
        charUvs[3] = chars[32][1];
        charUvs[4] = chars[32][0];
        charUvs[5] = chars[32][1] + chars[32][3];
        charUvs[6] = chars[32][0] + chars[32][2];
        charUvs[7] = chars[32][1] + chars[32][3];
        charMdl.setVertices(charVerts);
        charMdl.setUVs(charUvs);
        charMdl.setIdx(charIdx);
        // Follows setVertices because it sizes the normals from the vertex count.
        charMdl.setFlatNorms();
        
	}
	
	/**
	 * Works in two passes: the first measures the text and counts drawable glyphs to size the
	 * arrays, the second writes four corners, four UV pairs and six indices per glyph. With
	 * normalize the widest line spans one unit, otherwise one line height is one unit. Each call
	 * generates its own texture from path.
	 */
	public FModel createTextModel(String text, Boolean normalize)
	{
		FModel mdl = new FModel(gl, ctx);
		mdl.transparent = true;
		mdl.setTexAsset(path);
		int tlen = text.length(), polyLen = 0;
		float ar = (float)texH/(float)texW;
		// Find rect size
		// Norm size
		// Assemble poly mesh
		// Set it to FModel
		float w = 0, h = 0, x = -line[2], y = line[3] * ar;
		int i;
		for (i=0; i<tlen; i++)
		{
			int c = text.codePointAt(i);
			// A newline (10) starts a new line; a space or a glyph with no rectangle advances by
			// the space width without adding a quad.
			if (c == 10) {x = -line[2]; y += line[3] * ar;}
			else if (!(chars[c][2] == 0&&chars[c][3] == 0) && !(c == 32)) {x += line[2] + chars[c][2]; polyLen++;}
			else x += line[2] + chars[32][2];
			if (x > w) w = x;
			if (y > h) h = y;
		}
		float[] vertices = new float[polyLen*4*3];
		float[] uvs = new float[polyLen*4*2];
		short[] idx = new short[polyLen*2*3];
		int  fi = 0;
		x = 0; y = 0;
		float sc;
		// Example: glyphs of width 0.03 and 0.02 with a 0.01 gap measure w = 0.06, so sc is about
		// 16.67; the second pass places the first from 0 to 0.5 and the second from 0.667 to 1.0.
		if (normalize) sc = 1 / w;
		else sc = 1 / (line[3] * ar);
		for (i=0; i<tlen; i++)
		{
			int c = text.codePointAt(i);
			if (c == 10) {x = 0; y += line[3] * ar * sc;}
			else if (!(chars[c][2] == 0&&chars[c][3] == 0) && !(c == 32))
			{
				vertices[fi*4*3+0] = x;
				vertices[fi*4*3+1] = y;
				vertices[fi*4*3+3] = chars[c][2] * sc + x;
				vertices[fi*4*3+4] = y;
				vertices[fi*4*3+6] = x;
				vertices[fi*4*3+7] = chars[c][3] * ar * sc + y;
				vertices[fi*4*3+9] = chars[c][2] * sc + x;
				vertices[fi*4*3+10] = chars[c][3] * ar * sc + y;
				uvs[fi*4*2+0] = chars[c][0];
				uvs[fi*4*2+1] = chars[c][1];
				uvs[fi*4*2+2] = chars[c][0] + chars[c][2];
				uvs[fi*4*2+3] = chars[c][1];
				uvs[fi*4*2+4] = chars[c][0];
				uvs[fi*4*2+5] = chars[c][1] + chars[c][3];
				uvs[fi*4*2+6] = chars[c][0] + chars[c][2];
				uvs[fi*4*2+7] = chars[c][1] + chars[c][3];
				// Triangles 0-1-2 and 1-2-3 of this glyph's four vertices, offset by four per
				// glyph, matching charMdl's corner order.
				idx[fi*2*3+0] = (short) (fi*4);
				idx[fi*2*3+1] = (short) (fi*4+1);
				idx[fi*2*3+2] = (short) (fi*4+2);
				idx[fi*2*3+3] = (short) (fi*4+1);
				idx[fi*2*3+4] = (short) (fi*4+2);
				idx[fi*2*3+5] = (short) (fi*4+3);
				x += (chars[c][2] + line[2]) * sc;
				fi++;
			}
			else x += (chars[32][2] + line[2]) * sc;
		}
		mdl.setVertices(vertices);
		mdl.setUVs(uvs);
		mdl.setIdx(idx);
		mdl.setFlatNorms();
		return mdl;
	}
	
	/**
	 * Draws each glyph with the shared charMdl after rewriting its x coordinates and UVs, then
	 * translates the modelview by the glyph's advance; x holds the advance within the line so a
	 * newline can translate back to its start. The matrix is left moved by the whole text, so
	 * callers needing it unchanged must save it. With alignRight the text is walked from its end
	 * and every advance is negated, so it grows leftward from the origin and newlines step y the
	 * opposite way.
	 */
	public void drawText(String text, Boolean alignRight)
	{
		int tlen = text.length();
		float ar = (float)texH/(float)texW;
		float x = 0, y = 0;
		float sc = 1 / (line[3] * ar);
		for (int i=0; i<tlen; i++)
		{
			int c = text.codePointAt(alignRight ? (tlen-i-1) : i);
			float w, h;
			if (c == 10)
			{
				h = line[3] * ar * sc * (alignRight ? -1 : 1);
				gl.glTranslatef(-x, h, 0);
				x = 0;
				y += h;
			}
			else if (!(chars[c][2] == 0&&chars[c][3] == 0) && !(c == 32))
			{
				// Only the right-hand x of the quad changes; every glyph keeps the height set from
				// the space record in loadFontAsset, while its UVs use the glyph's own rectangle.
				charVerts[9] = charVerts[3] = chars[c][2] * sc * (alignRight ? -1 : 1);
				if (alignRight)
				{
					// Negating the width mirrors the quad, so the u edges are swapped to keep the
					// glyph the right way round.
					charUvs[6] = charUvs[2] = chars[c][0];
					charUvs[3] = charUvs[1] = chars[c][1];
					charUvs[4] = charUvs[0] = chars[c][0] + chars[c][2];
					charUvs[7] = charUvs[5] = chars[c][1] + chars[c][3];
				}
				else
				{
					charUvs[4] = charUvs[0] = chars[c][0];
					charUvs[3] = charUvs[1] = chars[c][1];
					charUvs[6] = charUvs[2] = chars[c][0] + chars[c][2];
					charUvs[7] = charUvs[5] = chars[c][1] + chars[c][3];
				}
				charMdl.setVertices(charVerts);
				charMdl.setUVs(charUvs);
		        charMdl.draw();
				w = (chars[c][2] + line[2]) * sc * (alignRight ? -1 : 1);
				x += w;
				gl.glTranslatef(w, 0, 0);
			}
			else
			{
				// Spaces and missing glyphs only move the matrix, by the space width plus the gap.
				w = (chars[32][2] + line[2]) * sc * (alignRight ? -1 : 1);
				x += w;
				gl.glTranslatef(w, 0, 0);
			}
		}
	}
	
}
