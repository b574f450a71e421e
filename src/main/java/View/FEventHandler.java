/*
 * Routes each message from FEventDispatcher to one FActivity method. The case is chosen by the
 * event identifier in arg1, and any arguments are read from the message Bundle by key.
 */
package View;

import android.os.Handler;
import android.os.Message;

public class FEventHandler implements Handler.Callback
{
	/* Event identifiers */
	final static int EVENT_GAME_START = 212;
	/**
	 * Each identifier must be distinct and must match what FEventDispatcher writes into arg1.
	 */
	final static int EVENT_OPEN_MENU = 213;
	final static int EVENT_RENDER_CONTEXT_READY = 214;
	final static int EVENT_GAME_WON = 215;
	final static int EVENT_GAME_LOST = 216;
	final static int EVENT_SAVE_STATE = 217;
	final static int EVENT_RESTORE_STATE = 218;
	
	/**
	 * Every case calls back into the activity that created the handler.
	 */
	FActivity activity;
	
	public FEventHandler(FActivity fActivity)
	{
		this.activity = fActivity;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		/* Event handling code for UI thread. */
		switch (msg.arg1)
		{
			case EVENT_GAME_START: /* Gamestart. */
				this.activity.startLevel(msg.getData().getString("level"));
				break;
			case EVENT_GAME_WON: /* Gamewon. */
	    		this.activity.onGameWon(msg.getData().getString("level"), msg.getData().getFloat("time"));
				break; 
			case EVENT_OPEN_MENU: /* Go back to menu. */
				this.activity.showMenu();
				break; 
			case EVENT_RENDER_CONTEXT_READY: /* Renderer can handle messages. */
				this.activity.onRenderContextReady();
	    		break; 
	    	case EVENT_GAME_LOST: /* Gamelost. */
	    		this.activity.onGameLost(msg.getData().getString("level"));
	    		break; 
	    	case EVENT_SAVE_STATE: /* Save game. */
	    		this.activity.saveState(msg.getData().getString("state"));
	    		break; 
	    	case EVENT_RESTORE_STATE: /* Restore game. */
	    		this.activity.restoreState();
	    		break; 
	    	// Unknown identifiers are ignored.
	    	default:
	    		break;
		}	
		
		// Returning false lets the Handler run its own handleMessage after this callback.
		return false;
	}
}
