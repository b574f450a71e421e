/*
 * Turns calls from page JavaScript into Android messages for FActivity's handler; FActivity
 * exposes this object to its WebView pages under the name FailBall. Each method builds a Message,
 * stores its arguments in a Bundle and puts an event identifier from FEventHandler in arg1 before
 * sending. FEventHandler then calls the matching FActivity method. Because FActivity builds the
 * handler on the main looper, that UI work runs on the main thread.
 */
package View;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

public class FEventDispatcher
{
	private Handler handler = null;
	
	public FEventDispatcher(Handler aHandler)
	{
		this.handler = aHandler;
	}
	
	@JavascriptInterface
	public void sendStartGame(String levelXMLPath)
	{
		Message msg = new Message();
		Bundle b = new Bundle();
		// The key must stay "level", since FEventHandler reads the level path under that key.
		b.putString("level", levelXMLPath);
		msg.setData(b);
		msg.setTarget(this.handler);
		// The event kind travels in arg1, not what, because FEventHandler switches on arg1.
		msg.arg1 = FEventHandler.EVENT_GAME_START;
	    this.handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void sendOpenMainMenu()
	{
		/* Send message to activity. */
		Message msg = new Message();
		msg.setTarget(this.handler);
		msg.arg1 = FEventHandler.EVENT_OPEN_MENU;
	    this.handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void sendRenderContextReady()
	{
		/* Send message to activity. */
		Message msg = new Message();
		msg.setTarget(this.handler);
		msg.arg1 = FEventHandler.EVENT_RENDER_CONTEXT_READY;
		this.handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void sendYouWon(float pTime, String pLevel)
	{
	    /* Send message to activity. */
		Message msg = new Message();
		Bundle b = new Bundle();
		// FEventHandler reads "time" and "level" back by key and passes them to
		// FActivity.onGameWon, which adds the time to the stored highscores.
		b.putFloat("time", pTime);
		b.putString("level", pLevel);
		msg.setData(b);
		msg.setTarget(this.handler);
		msg.arg1 = FEventHandler.EVENT_GAME_WON;
	    this.handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void sendYouLost(String pLevel)
	{
	    /* Send message to activity. */
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("level", pLevel);
		msg.setData(b);
		msg.setTarget(this.handler);
		msg.arg1 = FEventHandler.EVENT_GAME_LOST;
	    this.handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void sendSaveState(String pState)
	{
	    /* Send message to activity. */
		Message msg = new Message();
		Bundle b = new Bundle();
		// FActivity.saveState stores this string, and restoreState later loads the text before the
		// first "|" as the level path.
		b.putString("state", pState);
		msg.setData(b);
		msg.setTarget(this.handler);
		msg.arg1 = FEventHandler.EVENT_SAVE_STATE;
	    this.handler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void sendRestoreState()
	{
	    /* Send message to activity. */
		Message msg = new Message();
		msg.setTarget(this.handler);
		msg.arg1 = FEventHandler.EVENT_RESTORE_STATE;
	    this.handler.sendMessage(msg);
	}
}
