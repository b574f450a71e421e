/*
 * Runs one level of a ball game on OpenGL ES 1.0. onSurfaceChanged must run first: it builds the
 * shared models and projection, and records the view size in world units on the renderer. loadMap
 * then reads a level from an XML asset into an FMap and FPhysics. Each onDrawFrame steers the
 * physics from the touch position, draws the tilted map around the ball and a countdown, and ends
 * the level on a win, a timeout or a touch near the top. Ending sets almostDestroyed, which stops
 * later frames and map loads. restoreState reads the pipe-separated string that
 * FRenderer.saveState writes.
 */
package Renderer;

import Meshes.FButtonFactory;
import Meshes.FMegaTexture;
import Meshes.FModel;
import Meshes.FTextFactory;

import Physics.FMap;
import Physics.FPhysics;

import View.FActivity;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FGame{
    public  FPhysics physics = null;
    FActivity activity;
    /**
     * Once true, loadMap and onDrawFrame return early, so the level is frozen until a new FGame is
     * built.
     */
    public boolean almostDestroyed = false;
    public FGame(FActivity aCtx){
        activity = aCtx;
    }
    
    FMegaTexture megaTex = null;
    FModel mdlBall;
    FModel mdlBg;
    FModel mdlTimeBg = null;
    FButtonFactory buttonFactory;
    FTextFactory textFactory;
    FModel[] mapMdl = null;
    FMap map;
    GL10 gl;
    String levelPath;

    public void onSurfaceChanged(GL10 aGl, FRenderer rnd) throws Exception {
        gl = aGl;
        // For example, 1920 by 1080 gives a ratio of about 1.78.
        float ratio = (float)rnd.pxWidth / rnd.pxHeight;
        gl.glViewport(0,0, rnd.pxWidth, rnd.pxHeight);
        megaTex = new FMegaTexture(activity, gl, "megatexture.xml");
        mdlBall = new FModel(gl, activity);
        mdlBall.makeQuad();
        mdlBall.transparent = true;
        mdlBall.setTexAsset("ball.png");
        mdlBg = new FModel(gl, activity);
        mdlBg.makeQuad();
        mdlBg.setTexAsset("bg.png");
        textFactory = new FTextFactory(gl, activity);
        buttonFactory = new FButtonFactory(gl, activity);
        textFactory.loadFontAsset("fontuv.xml");
        buttonFactory.loadButtonAsset("button-default.xml");
        mdlTimeBg = buttonFactory.createButtonModel(3.5f, 1.5f, 0.25f, ratio);
        gl.glClearColor(0.0f,0.0f,0.0f,1.0f);
        // The depth buffer is cleared to 0.
        gl.glClearDepthf(0.0f);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glFrontFace(GL10.GL_CW);
        gl.glCullFace(GL10.GL_BACK);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The shorter side always spans 8 units. Landscape at ratio 1.5 gives 12 by 8, and
        // portrait at 0.5 gives 8 by 16. Bottom and top are passed as 4 and -4, so screen y grows
        // downward.
        if (ratio > 1.0){
            gl.glOrthof(-4.0f * ratio, 4.0f * ratio, 4.0f, -4.0f, 0.0f, 20.0f);
            rnd.unitWidth  =  8.0f * ratio;
            rnd.unitHeight =  8.0f;
        }else{
            gl.glOrthof(-4.0f, 4.0f, 4.0f / ratio, -4.0f / ratio, 0.0f, 20.0f);
            rnd.unitWidth  =  8.0f;
            rnd.unitHeight =  8.0f / ratio;
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    public void loadMap(String xmlPath) throws Exception{
        if(almostDestroyed) return;
        InputStream inp = activity.getAssets().open(xmlPath);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(inp, "utf-8");
        String resPath = "";
        int w = 0, h = 0;
        float px=0, py=0, vx=0, vy=0, grav=0, hitf = 0, levelTime = 0;
        int eventType = parser.getEventType();
        // activeTag holds the name of the element whose text is being read, or "" between
        // elements.
        String activeTag = "";
        // Only the text between a start tag and its end tag is used, so an unknown or empty tag
        // leaves the fields at 0 and "".
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                activeTag = parser.getName();
            }else if (eventType == XmlPullParser.END_TAG) {
                activeTag = "";
            }else if (eventType == XmlPullParser.TEXT) {
                String activeValue = parser.getText();
                if(activeTag.equals("res")){
                    resPath = activeValue;
                }else if(activeTag.equals("w")){
                    w = Integer.parseInt(activeValue);
                }else if(activeTag.equals("h")){
                    h = Integer.parseInt(activeValue);
                }else if(activeTag.equals("sx")){
                    px = Float.parseFloat(activeValue);
                }else if(activeTag.equals("sy")){
                    py = Float.parseFloat(activeValue);
                }else if(activeTag.equals("vx")){
                    vx = Float.parseFloat(activeValue);
                }else if(activeTag.equals("vy")){
                    vy = Float.parseFloat(activeValue);
                }else if(activeTag.equals("gravity")){
                    grav = Float.parseFloat(activeValue);
                }else if(activeTag.equals("hitspeed")){
                    hitf =  Float.parseFloat(activeValue);
                }else if(activeTag.equals("leveltime")){
                    levelTime =  Float.parseFloat(activeValue);
                }
            }
            eventType = parser.next();
        }
        map = new FMap(activity, resPath, w, h);
        // The same 64, 64, 2 are passed to makeCubeModels, so the index array and the cube models
        // agree in size.
        int[] mapIdx = map.extractMegaTextureMap(0, 0, 0, 64, 64, 2);
        physics = new FPhysics(px, py, vx, vy, map);
        mapMdl = megaTex.makeCubeModels(mapIdx, 64, 64, 2, physics.minSolidBlock);
        // These values are set after FPhysics is built.
        physics.gravity = grav;
        physics.hitSlowdown = hitf;
        physics.levelTime = levelTime;
        physics.time = System.nanoTime();
        // startTime is set 10000 ns before time, so the elapsed time starts just above zero.
        physics.startTime = physics.time - 10000;
        this.levelPath = xmlPath;
        inp.close();
    }

    public void onDrawFrame(FRenderer rnd){
        
        // Nothing is drawn until a level is loaded, and nothing more once the level has ended.
        if(this.almostDestroyed || map == null || mapMdl == null) return;
        
        // An idle touch is -1, so its ratio is negative and never matches. A touch at y 100 on a
        // 1080 px screen gives 0.09, which ends the level and saves its state.
        if(rnd.touchY/rnd.pxHeight >= 0.0f && rnd.touchY/rnd.pxHeight < 0.25f){
            this.almostDestroyed = true;
            rnd.saveState();
        }
        // Remaining seconds. For example, levelTime 60 with 12.5e9 ns elapsed gives 47.5.
        float t = physics.levelTime - (physics.time - physics.startTime)/1000000000.0f;
        
        // A cell value of 2 under the ball's current map position wins. Each row is read at three
        // entries per column.
        if(map.rows[(int)physics.offset[1]][(int)physics.offset[0]*3] == 2){
            this.almostDestroyed = true;
            activity.activityEventDispatcher.sendYouWon(t, this.levelPath);
        }

        // The steering value runs from -0.5 at the left edge to +0.5 at the right. For example,
        // touchX 810 of 1080 gives 0.25. With no touch, x is -1 and the steering is 0.
        physics.step(
            rnd.touchX/rnd.pxWidth < 0.0 ? 0.0 : rnd.touchX/rnd.pxWidth - 0.5
        );
        gl.glLoadIdentity();
        mdlBall.draw();
        // The unit quad is stretched to fill the whole view.
        gl.glScalef(rnd.unitWidth, rnd.unitHeight, 1.0f);
        mdlBg.draw();
        // Culling is on only while the cube models are drawn.
        gl.glEnable(GL10.GL_CULL_FACE);
        if(mapMdl != null){
            gl.glLoadIdentity();
            // The camera pushes the map back 10 units, tilts it 40 degrees about x and flips z. It
            // then turns the map by the physics rotation and shifts it so the ball's position sits
            // at the origin.
            gl.glTranslatef(0.0f, 0.0f, -10.0f);
            gl.glRotatef(40.0f, 1.0f, 0.0f, 0.0f);
            gl.glScalef(1.0f,1.0f,-1.0f);
            gl.glRotatef((float)physics.rotation, 0.0f, 0.0f, 1.0f);
            gl.glTranslatef((float)-physics.offset[0], (float)-physics.offset[1], 0.0f);
            mapMdl[0].draw();
            // The ball is drawn without the map transform, so it stays fixed near the centre while
            // the map moves under it.
            gl.glLoadIdentity();
            gl.glTranslatef(0.0f, 0.18f, 0.0f);
            mdlBall.draw(); 
            // glLoadIdentity cleared the map transform for the ball, so it is rebuilt here for the
            // second map layer.
            gl.glLoadIdentity();
            gl.glTranslatef(0.0f, 0.0f, -10.0f);
            gl.glRotatef(40.0f, 1.0f, 0.0f, 0.0f);
            gl.glScalef(1.0f,1.0f,-1.0f);
            gl.glRotatef((float)physics.rotation, 0.0f, 0.0f, 1.0f);
            gl.glTranslatef((float)-physics.offset[0], (float)-physics.offset[1], 0.0f); 
            mapMdl[1].draw();
        }
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glLoadIdentity();
        gl.glTranslatef(-rnd.unitWidth/2.0f+0.1f, -rnd.unitHeight/2.0f+0.1f, 0.0f);
        gl.glScalef(0.666f,0.666f,1.0f);
        gl.glLoadIdentity();
        // Bottom-left in world units is the top-left corner on screen, because y grows downward.
        // At ratio 1.5 this is (-5.9, -3.9).
        gl.glTranslatef(-rnd.unitWidth/2.0f+0.1f, -rnd.unitHeight/2.0f+0.1f, 0.0f);
        mdlTimeBg.draw();
        // Moves from the button's corner to where the digits sit inside it.
        gl.glTranslatef(3.0f, 0.22f, 0.0f);
        // The cast truncates toward zero, so -0.5 still shows "0".
        textFactory.drawText(Integer.toString((int)t), true);
        // The frame that runs out of time is still drawn in full before the loss is reported.
        if(t < 0.0){
            this.almostDestroyed = true;
            activity.activityEventDispatcher.sendYouLost(this.levelPath);
        }
        gl.glLoadIdentity();
    }

    /**
     * Field 0, the level path, is not read, so loadMap must already have built physics. Field 6 is
     * the elapsed time in microseconds. Times 1000, it becomes nanoseconds, and startTime is set
     * back so the countdown resumes. For example, 12500000 resumes at 12.5 s elapsed.
     */
    public void restoreState(String state){
        String[] v = state.split("\\|");
        physics.offset[0] = Float.parseFloat(v[1]);
        physics.offset[1] = Float.parseFloat(v[2]);
        physics.velocity[0] = Float.parseFloat(v[3]);
        physics.velocity[1] = Float.parseFloat(v[4]);
        physics.rotation = Float.parseFloat(v[5]);
        long now = System.nanoTime();
        long safeTime = Long.parseLong(v[6])*1000;
        physics.startTime = now - safeTime;
        physics.time = now;
        
    }


}
