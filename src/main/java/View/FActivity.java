package View;

import Renderer.FEventRunnable;
import Renderer.FWidget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Activity that switches between a WebView for HTML screens and the native FWidget renderer,
 * driven by messages handled on the main looper.
 */
public class FActivity extends Activity { 
	
	/* Widgets */
	WebView menuWebViewWidget;
	FWidget menuRenderWidget = null;
	
	/* Messaging */
	Handler activityEventHandler;
	public FEventDispatcher activityEventDispatcher;
	
	/* State stuff */
	public int orientation = Configuration.ORIENTATION_UNDEFINED;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The starting orientation is recorded so onConfigurationChanged can tell a real rotation
		// from other configuration changes.
		this.orientation = this.getResources().getConfiguration().orientation;
		super.onCreate(savedInstanceState);
		
        // Must run before any setContentView call, which showMenu makes below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /* Set up message handlers */
        activityEventHandler = new Handler(getMainLooper(), new FEventHandler(this));
        activityEventDispatcher = new FEventDispatcher(activityEventHandler);

        this.showMenu();
	}
	
	public void startLevel(String xmlPath)
	{
		/* Create NDK renderer widget. */
		menuRenderWidget = new FWidget(this);

		/* Start the level when the context is ready. */
		menuRenderWidget.queueEvent(new FEventRunnable(menuRenderWidget.renderer, 
				FEventRunnable.LOAD_LEVEL, xmlPath));
		
		/* Switch to OpenGL view. */
		setContentView(menuRenderWidget);
	}
	
	/**
	 * Dereferences menuRenderWidget, so it must only arrive after startLevel or restoreState has
	 * created the widget.
	 */
	public void onRenderContextReady()
	{
		/* Check if a level is queued. */
		if (!(menuRenderWidget.renderer.queuedLevel.equals("")))
		{
			menuWebViewWidget = null;
			menuRenderWidget.queueEvent(new FEventRunnable(menuRenderWidget.renderer, 
					FEventRunnable.LOAD_LEVEL, menuRenderWidget.renderer.queuedLevel));
		}

		/* Check if a state should and can be restored. */
		if (!(menuRenderWidget.renderer.queuedState.equals("")))
		{
			menuWebViewWidget = null;
			menuRenderWidget.queueEvent(new FEventRunnable(menuRenderWidget.renderer, 
				FEventRunnable.RESTORE_STATE, menuRenderWidget.renderer.queuedState));
		}
	}

	public void showHTML(String htmlPath)
	{
		menuWebViewWidget = new WebView(this);

		/* Bind the Java Event Dispatcher class to the native app
		 * via JavaScript. This will make the functions available in 
		 * the FailBall namespace in the JavaScript code.
		 */
		menuWebViewWidget.getSettings().setJavaScriptEnabled(true);
		menuWebViewWidget.addJavascriptInterface(activityEventDispatcher, "FailBall");
		menuWebViewWidget.setBackgroundColor(Color.TRANSPARENT);
		
		try {
			InputStream inp = getAssets().open("frontend-bg.png");
			menuWebViewWidget.setBackgroundDrawable(Drawable.createFromStream(inp, null));
			inp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		/* Switch to the WebView. */
		this.setContentView(menuWebViewWidget);
		menuWebViewWidget.loadUrl("file:///android_asset/" + htmlPath);
	}

	public void showMenu()
	{
		this.showHTML("menu.html");
	}
	
	public void onGameWon(String level, float time)
	{
		/* Retreive highscore */ 
		SharedPreferences.Editor editor = this.getSharedPreferences("localSettings", 0).edit();

		// One slot more than the twenty stored scores, so the new time can be sorted in with them.
		float[] highscores = new float[21];
		
		for (int i = 0; i < 20; i++)
		{
			// Missing entries read as 0.0, so unused slots sort to the front.
			highscores[i] = this.getSharedPreferences("localSettings", 0).getFloat("highscore," + level + "," + i, 0.0f);
		}

		highscores[20] = time;
		
		// Ascending sort; the smallest of the 21 values lands at index 0 and is dropped by the i +
		// 1 offset when writing back. With 20 stored zeros and a time of 12.5, slot 19 becomes
		// 12.5 and slots 0 to 18 stay 0.0.
		Arrays.sort(highscores);

		for (int i = 0; i < 20; i++)
		{
			editor.putFloat("highscore," + level + "," + i, highscores[i + 1]);
		}
		editor.commit();

		// The page receives all 21 sorted values, including the one that was not stored.
		this.showHTML("won.html" + "?level=" + level + "&time=" + time + "&highscores=" + Arrays.toString(highscores));
	}
	
	public void onGameLost(String level)
	{
		this.showHTML("lost.html" + "?level=" + level);
	}
	
	@Override
	public void onPause() {

		/* Kill NDK thread and pause view. */
		if (menuRenderWidget != null)
		{
			menuRenderWidget.queueEvent(new FEventRunnable(menuRenderWidget.renderer, 
				FEventRunnable.SAVE_STATE, null));
			menuRenderWidget.onPause();
		}

		// Replaces the current view so the WebView or GL widget is detached while paused.
		setContentView(new View(this));
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		/* Resume view. */
		if (menuRenderWidget != null)
		{
			menuRenderWidget.onResume();
		}

		// Resuming always lands on the menu, whatever view was shown before the pause.
		this.showMenu();
		
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only a change of orientation stops the renderer and returns to the menu; other changes
		// just reach the superclass.
		if (newConfig.orientation != this.orientation)
		{
			/* Kill NDK thread. */
			if (menuRenderWidget != null)
			{
				menuRenderWidget.queueEvent(new FEventRunnable(menuRenderWidget.renderer, 
					FEventRunnable.SAVE_STATE, null));
			}
			
			/* Return to main menu. */
			this.showMenu();
			
			this.orientation = newConfig.orientation;
			
			super.onConfigurationChanged(newConfig);
		} else {
			super.onConfigurationChanged(newConfig);
		}
	}
	
	public void restoreState()
	{
		/* Retreive state. */ 
		String state = this.getSharedPreferences("localSettings", 0).getString("saveState", "");
		
		// An empty string means nothing was saved, and no renderer is created.
		if (state.length() != 0)
		{
			/* Create NDK renderer widget. */
			menuRenderWidget = new FWidget(this);

			/* Start the level when the context is ready. */
			menuRenderWidget.queueEvent(new FEventRunnable(menuRenderWidget.renderer, 
					FEventRunnable.LOAD_LEVEL, state.split("\\|")[0]));
			menuRenderWidget.queueEvent(new FEventRunnable(menuRenderWidget.renderer, 
					FEventRunnable.RESTORE_STATE, state));
			
			/* Switch to OpenGL view. */
			setContentView(menuRenderWidget);
		}

	}

	public void saveState(String state)
	{
		/* Store state. */ 
		SharedPreferences.Editor editor = this.getSharedPreferences("localSettings", 0).edit();

		editor.putString("saveState", state);
		editor.commit();

		// Saving ends the game view and returns to the menu.
		this.showMenu();
	}
}
