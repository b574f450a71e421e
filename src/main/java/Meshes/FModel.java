/*
 * Holds one mesh as direct, native-order NIO buffers of positions, triangle indices, texture
 * coordinates and normals, and draws it through the fixed-function GL10 client arrays with
 * glDrawElements. The buffers come from the set* methods, from makeQuad's shared unit square, or
 * from modelFromAsset, which reads counts and values out of an XML asset. setTexAsset uploads a
 * bitmap asset as the model's texture. draw() enables the arrays and states it needs and switches
 * them off afterwards, while quickDrawStart, quickDrawDo and quickDrawEnd split that into set-up,
 * repeated draws and tear-down. quadFactory and quadFactoryFromAsset build one textured quad per
 * material path.
 */
package Meshes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FModel {
	public FloatBuffer vertBuf = null;
	/**
	 * Counts floats, not vertices: a value of 12 means four xyz positions. setFlatNorms sizes its
	 * normal array from it.
	 */
	public int vertBufLength;
	private ShortBuffer idxBuf = null;
	/**
	 * Number of indices handed to glDrawElements, three per triangle.
	 */
	private int idxBufLength;
	private FloatBuffer uvBuf = null;
	private FloatBuffer normBuf = null;
	
	/**
	 * One-element array so it can be passed straight to glGenTextures/glDeleteTextures; -1 means
	 * no texture and draw() then draws untextured.
	 */
	public int[] textureID = new int[] {-1};
	/**
	 * When true, draw() turns blending on for its own call and off again afterwards.
	 */
	public boolean transparent = false;
	
	
	/**
	 * Every GL and asset call goes through these, so they must be set by the constructor or
	 * setContextAndRenderer before loading or drawing.
	 */
	private GL10 gl;
	private Context ctx;
	
	// Convenience buffers for model generation
	public static float[] quadVertices = new float[] {-0.5f,0.5f,0, -0.5f,-0.5f,0, 0.5f,-0.5f,0, 0.5f,0.5f, 0};
	/**
	 * Two counter-clockwise triangles, 0-1-2 and 0-2-3, over the unit square centred on the
	 * origin; the UVs map its top-left corner to (0,1).
	 */
	public static short[] quadIndices = new short[] {0,1,2, 0,2,3};
	public static float[] quadUvs = new float[] {0,1, 0,0, 1,0, 1,1}; 
	public static float[] quadNormals = new float[] {0,0,1, 0,0,1, 0,0,1, 0,0,1};
	
	public FModel(GL10 aGl, Context aCtx)
	{
		gl = aGl;
		ctx = aCtx;
	}
	/**
	 * Later texture uploads and draws use the new pair; buffers already built are kept.
	 */
	public void setContextAndRenderer(GL10 aGl, Context aCtx)
	{
		gl = aGl;
		ctx = aCtx;
	}
	
	public void setVertices(float[] vertices)
	{
		// Four bytes per float, in a direct buffer with native byte order as the GL10 pointer
		// calls need. Example: the quad's 12 floats take 48 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
		vbb.order(ByteOrder.nativeOrder());
		vertBuf = vbb.asFloatBuffer();
		vertBuf.put(vertices);
		// put leaves the position at the end and GL reads from the current position, so the buffer
		// is rewound; the same holds for the other setters.
		vertBuf.position(0);
		vertBufLength = vertices.length;
	}
	/**
	 * Gives each vertex the normal (0,0,1): the array has vertBufLength floats and every third
	 * one, the z, is set to 1. setVertices must run first, or the array is empty.
	 */
	public void setFlatNorms()
	{
		float[] buf = new float[vertBufLength];
		for (int i=0; i<buf.length; i+=3)
		{
			buf[i+2] = 1;
		}
		setNorms(buf);
	}
	public void setIdx(short[] indexes)
	{
		// Two bytes per short; indices are read back as GL_UNSIGNED_SHORT.
		ByteBuffer vbb = ByteBuffer.allocateDirect(indexes.length*2);
		vbb.order(ByteOrder.nativeOrder());
		idxBuf = vbb.asShortBuffer();
		idxBuf.put(indexes);
		idxBuf.position(0);
		idxBufLength = indexes.length;
	}
	public void setUVs(float[] uvs)
	{
		ByteBuffer vbb = ByteBuffer.allocateDirect(uvs.length*4);
		vbb.order(ByteOrder.nativeOrder());
		uvBuf = vbb.asFloatBuffer();
		uvBuf.put(uvs);
		uvBuf.position(0);
	}
	public void setNorms(float[] norms)
	{
		ByteBuffer vbb = ByteBuffer.allocateDirect(norms.length*4);
		vbb.order(ByteOrder.nativeOrder());
		normBuf = vbb.asFloatBuffer();
		normBuf.put(norms);
		normBuf.position(0);
	}
	/**
	 * Decodes an image asset, uploads it as level 0 of a newly generated texture named in
	 * textureID[0], and sets linear filtering with no mipmap levels, which keeps the texture
	 * complete with level 0 alone, plus edge clamping so border texels do not blend with the
	 * opposite edge. On an IOException the trace is printed and textureID keeps its value, so a
	 * model with no earlier texture draws untextured.
	 */
	public void setTexAsset(String imagePath)
	{
		try {
            InputStream inp = ctx.getAssets().open(imagePath);
             BufferedInputStream buf = new BufferedInputStream(inp);
            Bitmap img = BitmapFactory.decodeStream(buf);
            buf.close();
            inp.close();
            gl.glGenTextures(1, textureID, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, img, 0);
            // The pixels live in the texture once texImage2D returns, so the Bitmap's memory can
            // be released at once.
            img.recycle();
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR); 
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR); 
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			
        } catch (IOException e) {
           e.printStackTrace();
        }
	}

	/**
	 * Does nothing until both vertices and indices are set. Texture coordinates are bound only
	 * when a texture exists, normals only when set; after the draw all three client arrays and
	 * GL_TEXTURE_2D are switched off whether or not they were on, so the next model starts from a
	 * known state.
	 */
	public void draw()
	{
		if (vertBuf == null || idxBuf == null) return;
		if (transparent)
		{
			gl.glEnable(GL10.GL_BLEND);
			// Premultiplied-alpha blending: the source colour is added unscaled and the
			// destination is scaled by one minus source alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertBuf);
		
		if (textureID[0] >= 0)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);
			if (uvBuf != null)
			{
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuf);
			}
		}
		if (normBuf != null)
		{
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, normBuf);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, idxBufLength, GL10.GL_UNSIGNED_SHORT, idxBuf);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		if (transparent)
		{
			gl.glDisable(GL10.GL_BLEND);
		}
	}
	/**
	 * Binds this model's arrays and texture once so quickDrawDo can be repeated; it always enables
	 * blending, unlike draw(), which checks transparent. With vertices or indices missing it still
	 * enables blending but binds no arrays.
	 */
	public void quickDrawStart()
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		if (vertBuf != null && idxBuf != null)
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertBuf);
			
			if (textureID[0] >= 0)
			{
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);
				if (uvBuf != null)
				{
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuf);
				}
			}
			if (normBuf != null)
			{
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				gl.glNormalPointer(GL10.GL_FLOAT, 0, normBuf);
			}
		}
	}
	/**
	 * Issues only the draw call and relies on the arrays quickDrawStart left bound.
	 */
	public void quickDrawDo()
	{
		gl.glDrawElements(GL10.GL_TRIANGLES, idxBufLength, GL10.GL_UNSIGNED_SHORT, idxBuf);
	}
	/**
	 * Undoes quickDrawStart and also disables face culling, which quickDrawStart does not enable.
	 */
	public void quickDrawEnd()
	{
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_BLEND);
		
		gl.glDisable(GL10.GL_CULL_FACE);
	}
	
	
	
	/**
	 * Reads a mesh from an XML asset by tracking the tag whose text is being read: faceslength and
	 * verticeslength size the arrays, then each f, v, n and u element stores one value in the next
	 * slot of its array. The length tags must come before any values, or the arrays are still
	 * null. Parser and IO exceptions propagate to the caller.
	 */
	public void modelFromAsset(String assetPath) throws XmlPullParserException, IOException
	{
        InputStream inp = ctx.getAssets().open(assetPath);
        short f=0, n=0, v=0, u=0;
        short[] faces = null;
        float[] vertices = null;
        float[] normals = null;
        float[] uvs = null;
        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        xmlFactory.setNamespaceAware(false);
        XmlPullParser myParser = xmlFactory.newPullParser();
        myParser.setInput(inp, "utf-8");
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
	        	// Clearing the tag on each end tag stops whitespace between elements from being
	        	// parsed as a value of the element just closed.
	        	activeTag = "";
	        }
	        else if (event == XmlPullParser.TEXT)
	        {
	        	String activeValue = myParser.getText();
	        	if (activeTag.equals("faceslength"))
	        	{
	        		short l = (short) Integer.parseInt(activeValue);
	        		// A count of triangles, three indices each: 2 gives a six-entry index array.
	        		faces = new short[l*3];
	        	}
	        	else if (activeTag.equals("verticeslength"))
	        	{
	        		short l = (short) Integer.parseInt(activeValue);
	        		// One count sizes all three arrays: 4 vertices give 12 position floats, 12
	        		// normal floats and 8 UV floats.
	        		vertices = new float[l*3];
	        		normals = new float[l*3];
	        		uvs = new float[l*2];
	        	}
	        	else if (activeTag.equals("f"))
	        	{
	        		faces[f++] =  (short) Integer.parseInt(activeValue);
	        	}
	        	else if (activeTag.equals("v"))
	        	{
	        		vertices[v++] = Float.parseFloat(activeValue);
	        	}
	        	else if (activeTag.equals("n"))
	        	{
	        		normals[n++] = Float.parseFloat(activeValue);
	        	}
	        	else if (activeTag.equals("u"))
	        	{
	        		uvs[u++] = Float.parseFloat(activeValue);
	        	}
	        }
	        event = myParser.next();
        }
        // Each array becomes a fresh direct buffer, replacing any earlier mesh.
        setIdx(faces);
        setVertices(vertices);
        setNorms(normals);
        setUVs(uvs);
        inp.close();
	}
	
	/**
	 * Copies the shared static quad arrays into this model's own buffers.
	 */
	public void makeQuad()
	{
		setIdx(quadIndices);
		setVertices(quadVertices);
		setNorms(quadNormals);
		setUVs(quadUvs);
	}
	
	/**
	 * Releases the texture name in textureID through the stored GL when the object is finalized.
	 */
	@Override
    public void finalize() {
		
		gl.glDeleteTextures(1, textureID, 0);
    }

	/**
	 * Builds one textured quad per entry with the given transparency; an empty path leaves null at
	 * that index, so results keep the input's indices.
	 */
	public static FModel[] quadFactory(String[] materialPaths, GL10 gl, Context ctx, boolean transparent)
	{
		FModel[] r = new FModel[materialPaths.length];
		for (int i=0; i<materialPaths.length; i++)
		{
			if (!materialPaths[i].equals(""))
			{
				r[i] = new FModel(gl, ctx);
				r[i].transparent = transparent;
				r[i].makeQuad();
				r[i].setTexAsset(materialPaths[i]);
			}
		}
		return r;
	}
	
	/**
	 * Every step prints and swallows its own exception, and a parser failure ends the read, so a
	 * missing asset or a failure before "paths" surfaces later as a NullPointerException.
	 */
	public static FModel[] quadFactoryFromAsset(String assetPath, GL10 gl, Context ctx, boolean transparent)
	{
		InputStream inp = null;
		try {
			inp = ctx.getAssets().open(assetPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        String[] materialPaths = null;
        short currentPathNum = 0;
        
        XmlPullParserFactory xmlFactory = null;
		try {
			xmlFactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
        xmlFactory.setNamespaceAware(false);
        XmlPullParser myParser = null;
		try {
			myParser = xmlFactory.newPullParser();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		try {
			myParser.setInput(inp, "utf-8");
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
        int event = 0;
        try {
			event = myParser.getEventType();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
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
	        	if (activeTag.equals("paths"))
	        	{
	        		short l = (short) Integer.parseInt(activeValue);
	        		// Every slot starts as an empty string, so quadFactory leaves slots with no
	        		// path null instead of failing on them.
	        		materialPaths = new String[l];
	        		for (int i=0; i<l; i++)
	        		{
	        			materialPaths[i] = "";
	        		}
	        	}
	        	else if (activeTag.equals("path"))
	        	{
	        		// A path fills the current slot and moves on by one, so consecutive paths fill
	        		// 0, 1, 2 unless an id sets the slot first.
	        		materialPaths[currentPathNum++] = activeValue;
	        		
	        	}
	        	else if (activeTag.equals("id"))
	        	{
	        		// Example: paths 3, then id 2 and path a.png, gives {"", "", "a.png"} and a
	        		// quad only at index 2.
	        		currentPathNum = (short) Integer.parseInt(activeValue);
	        	}
	        }
	        try {
				event = myParser.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				// Ending the loop on a parse or read error keeps whatever paths were read so far.
				event = XmlPullParser.END_DOCUMENT;
			} catch (IOException e) {
				e.printStackTrace();
				event = XmlPullParser.END_DOCUMENT;
			}
        }
		
		try {
			inp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return quadFactory(materialPaths, gl, ctx, transparent);
		
	}
	
}
