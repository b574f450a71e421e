/*
 * Captures touch positions on the UI thread and copies them into the renderer fields that FGame
 * reads each frame. -1 means no touch. Pausing finishes the activity, and resuming installs a new
 * renderer. The constructor that takes attributes sets no renderer, so touches are not forwarded
 * until onResume installs one.
 */
package Renderer;

import View.FActivity;

import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FWidget extends GLSurfaceView {
    public FRenderer renderer = null;
    public float touchX=-1, touchY=-1;
    public int touchPressed = 0;
    FActivity activity;
    public FWidget(FActivity fActivity) {
        super(fActivity);
        activity = fActivity;
        setRenderer(renderer = new FRenderer(this, this.activity));
    }
    public FWidget(FActivity context, AttributeSet attrs) {
        super(context, attrs);
        activity = context;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                touchPressed = 1; break;
            case MotionEvent.ACTION_UP:
                touchPressed = 0; break;
        }
        // Move events leave touchPressed unchanged, so a drag keeps updating the position until
        // ACTION_UP.
        if(touchPressed == 1){
            touchX = event.getX();
            touchY = event.getY();
        }else{
            // -1 tells FGame there is no touch. It then gives zero steering and skips the
            // top-quarter test.
            touchX=-1;
            touchY=-1;
        }
        if(renderer != null){
            renderer.touchX = touchX;
            renderer.touchY = touchY;
        }
        // throttle the rate of incoming touch events
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    public void onPause(){
        super.onPause();
        this.activity.finish();
    }
    
    public void onResume(){
        super.onResume();
        // Touch input then goes to the new renderer, whose surface callbacks build a fresh game.
        setRenderer(renderer = new FRenderer(this, this.activity));
    }
    
}
