/*
 * Carries one user signal and its value, and when run hands them to the renderer's onUserEvent.
 * Any exception is printed rather than thrown to the caller.
 */
package Renderer;

public class FEventRunnable implements Runnable{
    int sig;
    Object val;
    FRenderer renderer;
    public static final int LOAD_LEVEL = 212;
    public static final int TOUCH_SET  = 213;
    public static final int SAVE_STATE = 214;
    public static final int RESTORE_STATE = 215;
    public FEventRunnable(FRenderer aRnd, int aSig, Object aVal){
        this.renderer = aRnd;
        this.sig = aSig;
        this.val = aVal;
    }
    public void run(){
        try {
            // Signals that onUserEvent has no case for are ignored there.
            this.renderer.onUserEvent(sig, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
