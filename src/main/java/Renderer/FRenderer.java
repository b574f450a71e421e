/*
 * Bridges GLSurfaceView callbacks to FGame and holds the touch position and the view size for it.
 * Each surface change builds a new FGame and marks the surface ready. Level and state requests
 * that arrive before then are stored in queuedLevel and queuedState instead of being applied.
 * onUserEvent routes signals to loading, saving and restoring. saveState writes the game state as
 * a pipe-separated string for the activity.
 */
package Renderer;

import View.FActivity;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FRenderer
    implements GLSurfaceView.Renderer
{
    /**
     * Replaced on each surface change, so any loaded level is lost with it.
     */
    FGame game = null;
    public float unitWidth = 1.0f, unitHeight = 1.0f;
    public int pxWidth = 1, pxHeight = 1;
    public float touchX = -1.0f;
    public boolean surfaceReady = false;
    public float touchY = -1.0f;
    public String queuedLevel = "";
    public String queuedState = "";
    public FWidget myView;
    public FActivity activity;
    public FRenderer(FWidget v, FActivity act){
        this.myView = v;
        this.activity = act;
    }

    public void onDrawFrame(GL10 unused) {
        
        if(surfaceReady && game != null){
           game.onDrawFrame(this);
        }
        
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        pxWidth = width; pxHeight = height;
        game = new FGame(activity);
        try{
            game.onSurfaceChanged(gl, this);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Set even if game setup threw, so later frames may run on a partly built game.
        surfaceReady = true;
        activity.activityEventDispatcher.sendRenderContextReady();
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {}

    public void loadLevel(String lvl) throws Exception{
        if(surfaceReady){
            queuedLevel = "";
            game.loadMap(lvl);
        }else{
            queuedLevel = lvl;
        }
    }

    public void restoreState(String state) throws Exception{
        if(surfaceReady){
            queuedState = "";
            game.restoreState(state);
        }else{
            queuedState = state;
        }
    }

    public void saveState(){
        // The format is path|x|y|vx|vy|rotation|elapsed µs. Its field order must match the indices
        // in FGame.restoreState. The nanosecond elapsed time is divided by 1000 here.
        String state = game.levelPath+"|"+
            game.physics.offset[0]+"|"+
            game.physics.offset[1]+"|"+
            game.physics.velocity[0]+"|"+
            game.physics.velocity[1]+"|"+
            game.physics.rotation+"|"+
            (game.physics.time - game.physics.startTime)/1000;
        activity.activityEventDispatcher.sendSaveState(state);
    }

    public void onUserEvent(int sig, Object val) throws Exception{
        switch(sig){
            case FEventRunnable.LOAD_LEVEL:
                loadLevel((String)val); break;
            case FEventRunnable.SAVE_STATE:
                saveState(); break;
            case FEventRunnable.RESTORE_STATE:
                // A null or empty state string is ignored.
                if(val != null && ((String)val).length() != 0){
                    restoreState((String)val);
                }break;
        }

    }
}
