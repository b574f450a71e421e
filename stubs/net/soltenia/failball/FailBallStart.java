package net.soltenia.failball;

import static org.robolectric.Shadows.shadowOf;

import Renderer.FRenderer;
import Renderer.FWidget;
import View.FEventDispatcher;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the real FailBall under Robolectric, which stands in for Android, the way a
 * device does. RecordingGL stands in for the GPU, and a page's button is pressed by making its
 * own FailBall.* call on the bridge object that the WebView holds, as no JavaScript runs here.
 * While the play view is shown, its GL thread gets onSurfaceCreated, onSurfaceChanged and then
 * onDrawFrame about every 16 ms through FWidget.queueEvent, and the main looper idles between
 * frames. Input by system properties:
 * tap: the menu's call, a level file for sendStartGame or "continue" for sendRestoreState;
 * touch: x,y,seconds, a finger put down at those fractions of the view when play starts and
 * lifted after that many seconds (optional);
 * seconds: how long to play before pausing the activity as the home key does (default: until the
 * play view is left, 60 s at most).
 * A device keeps the localSettings preferences between launches, so they are kept in a file under
 * target/ from one run to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class FailBallStart {
    static final File SETTINGS = new File("target/localSettings.properties");

    public final RecordingGL gpu = new RecordingGL();
    public ActivityController<FailBall> controller;
    public FailBall activity;
    public Object shown;
    private FWidget surface;

    @Test
    public void run() throws Exception {
        SharedPreferences settings = load();
        launch();
        String tap = System.getProperty("tap", "");
        if (tap.equals("continue")) {
            bridge().sendRestoreState();
        } else if (!tap.isEmpty()) {
            bridge().sendStartGame(tap);
        }
        String seconds = System.getProperty("seconds");
        String[] touch = System.getProperty("touch", "").split(",");
        long end = millis() + (seconds == null ? 60000 : (long) (Float.parseFloat(seconds) * 1000));
        long lift = 0;
        frame();
        while (millis() < end && (seconds != null || shown instanceof FWidget)) {
            if (touch.length == 3 && surface != null && lift == 0) {
                lift = millis() + (long) (Float.parseFloat(touch[2]) * 1000);
                touch(MotionEvent.ACTION_DOWN, Float.parseFloat(touch[0]), Float.parseFloat(touch[1]));
            } else if (lift > 0 && millis() >= lift && shown instanceof FWidget) {
                lift = -1;
                touch(MotionEvent.ACTION_UP, 0, 0);
            }
            frame();
        }
        if (seconds != null) {
            System.out.println("pause (home key)");
            controller.pause();
            frame();
        }
        save(settings);
    }

    public void launch() throws Exception {
        controller = Robolectric.buildActivity(FailBall.class).setup();
        activity = controller.get();
        frame();
    }

    /** The object that the shown page's JavaScript calls as FailBall. */
    public FEventDispatcher bridge() {
        return (FEventDispatcher) shadowOf((WebView) shown).getJavascriptInterface("FailBall");
    }

    /** The page's URL, or "play view" while the game is shown. */
    public String screen() {
        return shown instanceof WebView ? shadowOf((WebView) shown).getLastLoadedUrl()
                : shown instanceof FWidget ? "play view" : String.valueOf(shown);
    }

    /**
     * One frame of about 16 ms: the main looper idles, and while the play view is shown its GL
     * thread draws; a new play view first gets its surface once it is laid out.
     */
    public void frame() throws Exception {
        long due = System.nanoTime() + 16000000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Object view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (view != shown) {
            shown = view;
            System.out.println("screen: " + screen());
        }
        if (view instanceof FWidget && ((FWidget) view).getWidth() > 0) {
            FWidget widget = (FWidget) view;
            if (widget != surface) {
                surface = widget;
                onGlThread(widget, renderer -> {
                    renderer.onSurfaceCreated(gpu.gl, null);
                    renderer.onSurfaceChanged(gpu.gl, widget.getWidth(), widget.getHeight());
                });
            }
            onGlThread(widget, renderer -> renderer.onDrawFrame(gpu.gl));
        }
        long left = due - System.nanoTime();
        if (left > 0) {
            Thread.sleep(left / 1000000L, (int) (left % 1000000L));
        }
    }

    /** Frames until done says so or ms have passed; tells whether done said so. */
    public boolean play(long ms, BooleanSupplier done) throws Exception {
        long end = millis() + ms;
        while (!done.getAsBoolean()) {
            if (millis() >= end) {
                return false;
            }
            frame();
        }
        return true;
    }

    /** A finger on the play view at fractions x, y of its size. */
    public void touch(int action, float x, float y) {
        FWidget widget = (FWidget) shown;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * widget.getWidth(), y * widget.getHeight(), 0);
        widget.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Real time, which the game's clock and physics run on. */
    static long millis() {
        return System.nanoTime() / 1000000L;
    }

    interface GlCall {
        void run(FRenderer renderer) throws Exception;
    }

    /** Runs a call on the widget's GL thread, in order with the game's own events, and waits for it. */
    static void onGlThread(FWidget widget, GlCall call) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = {null};
        widget.queueEvent(() -> {
            try {
                call.run(widget.renderer);
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the GL thread did not run the call");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private SharedPreferences load() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("localSettings", 0);
        Properties kept = new Properties();
        if (SETTINGS.exists()) {
            try (FileInputStream in = new FileInputStream(SETTINGS)) {
                kept.load(in);
            }
        }
        SharedPreferences.Editor editor = settings.edit();
        for (String key : kept.stringPropertyNames()) {
            String value = kept.getProperty(key);
            if (key.startsWith("highscore,")) {
                editor.putFloat(key, Float.parseFloat(value));
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();
        return settings;
    }

    private void save(SharedPreferences settings) throws Exception {
        Properties kept = new Properties();
        for (Map.Entry<String, ?> entry : new TreeMap<>(settings.getAll()).entrySet()) {
            System.out.println("localSettings: " + entry.getKey() + " = " + entry.getValue());
            kept.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        SETTINGS.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(SETTINGS)) {
            kept.store(out, "localSettings of the start's last run");
        }
    }
}
