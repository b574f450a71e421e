/*
 * Drives the whole game through FailBallStart as a player would. Each test launches the activity,
 * presses page buttons by calling the bridge that the shown WebView holds, and runs frames until a
 * condition holds or time runs out. Results are read from the shown page's URL, the play view's
 * physics, the recorded GL calls and the localSettings preferences, where saveState and the
 * highscore slots live.
 */
package Renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.webkit.WebView;

import net.soltenia.failball.FailBallStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job of the game, run from the launch as a user would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final String PAGES = "file:///android_asset/";
    final FailBallStart app = new FailBallStart();

    SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("localSettings", 0);
    }

    /**
     * This returns null while a page, rather than the play view, is shown.
     */
    FGame game() {
        return app.shown instanceof FWidget ? ((FWidget) app.shown).renderer.game : null;
    }

    boolean loaded(String level) {
        return game() != null && level.equals(game().levelPath);
    }

    boolean on(String page) {
        return app.screen().startsWith(PAGES + page);
    }

    /**
     * Waits up to 10 s of frames for the play view to hold the named level, and fails the test
     * otherwise.
     */
    void start(String level) throws Exception {
        app.bridge().sendStartGame(level);
        assertTrue(app.play(10000, () -> loaded(level)));
    }

    /** Continues a game saved with that many microseconds on its clock. */
    void continueAt(String level, float x, float y, long micros) throws Exception {
        // saveState holds level, x, y, the two velocities, rotation and elapsed microseconds,
        // joined by '|'; commit writes it before the bridge reads it back.
        settings().edit().putString("saveState", level + "|" + x + "|" + y + "|0.0|0.0|0.0|" + micros).commit();
        app.bridge().sendRestoreState();
        assertTrue(app.play(10000, () -> loaded(level)));
    }

    @Test
    public void launchShowsTheMenuWithTheBridge() throws Exception {
        app.launch();
        assertEquals(PAGES + "menu.html", app.screen());
        // The page's FailBall interface is the activity's own dispatcher, so bridge calls reach
        // the activity.
        assertSame(app.activity.activityEventDispatcher, app.bridge());
        assertTrue(((WebView) app.shown).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void startingALevelLoadsItInThePlayView() throws Exception {
        app.launch();
        start("level1.xml");
        assertEquals(32.5, game().physics.offset[0], 0.0);
        assertEquals(30.0f, game().physics.levelTime, 0.0f);
        assertTrue(game().mapMdl[1].vertBufLength > 0);
        // This counts glGenTextures calls made on this app's recording GL, not the texture names
        // handed out.
        assertEquals(5, app.gpu.count("glGenTextures"));
    }

    @Test
    public void playFallsDrawsAndAFingerTurnsTheMaze() throws Exception {
        app.launch();
        start("level2.xml");
        double y = game().physics.offset[1];
        int draws = app.gpu.count("glDrawElements");
        app.frame();
        // ball, background, map, ball, cube heads, time background, and at least one digit
        assertTrue(app.gpu.count("glDrawElements") - draws >= 7);
        // A supplier that never answers true makes play run its full 300 ms of frames.
        app.play(300, () -> false);
        assertTrue(game().physics.offset[1] > y);
        // Without a turn the ball falls along y only, so x stays where the level put it.
        assertEquals(21.5, game().physics.offset[0], 0.0);
        // A finger held at three quarters of the view's width turns the maze. After it lifts, the
        // rotation holds and the ball drifts to larger x.
        app.touch(MotionEvent.ACTION_DOWN, 0.75f, 0.5f);
        app.play(300, () -> false);
        app.touch(MotionEvent.ACTION_UP, 0, 0);
        double rotation = game().physics.rotation;
        assertTrue(rotation > 0);
        app.play(300, () -> false);
        assertEquals(rotation, game().physics.rotation, 0.0);
        assertTrue(game().physics.offset[0] > 21.5);
    }

    @Test
    public void reachingTheGoalStoresTheTimeAndShowsTheHighscores() throws Exception {
        app.launch();
        start("level1.xml");
        // All twenty slots start at zero. The win adds the time to make twenty-one values sorted
        // upward and drops the smallest, so the time lands in slot 19 and slot 18 holds a stored 0
        // rather than the -1 default. The URL lists all twenty-one.
        assertTrue(app.play(15000, () -> on("won.html")));
        float time = settings().getFloat("highscore,level1.xml,19", 0);
        assertTrue(time > 20 && time < 30);
        assertEquals(0.0f, settings().getFloat("highscore,level1.xml,18", -1), 0.0f);
        assertEquals(PAGES + "won.html?level=level1.xml&time=" + time + "&highscores=[0.0, "
                + "0.0, ".repeat(19) + time + "]", app.screen());
    }

    @Test
    public void runningOutOfTimeShowsTheLostPage() throws Exception {
        app.launch();
        // 11500000 microseconds put 11.5 s on the clock before play resumes.
        continueAt("level2.xml", 21.5f, 21.5f, 11500000);
        assertTrue(app.play(5000, () -> on("lost.html")));
        assertEquals(PAGES + "lost.html?level=level2.xml", app.screen());
    }

    @Test
    public void aTouchInTheTopQuarterSavesAndQuits() throws Exception {
        app.launch();
        start("level1.xml");
        // y 0.1 lies inside the top quarter of the view.
        app.touch(MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
        assertTrue(app.play(5000, () -> on("menu.html")));
        String[] saved = settings().getString("saveState", "").split("\\|");
        assertEquals("level1.xml", saved[0]);
        assertEquals(7, saved.length);
    }

    @Test
    public void continueResumesTheSavedGame() throws Exception {
        app.launch();
        continueAt("level2.xml", 25.5f, 22.5f, 2000000);
        assertEquals(25.5, game().physics.offset[0], 0.1);
        assertEquals(22.5, game().physics.offset[1], 0.1);
        long elapsed = game().physics.time - game().physics.startTime;
        // The 2000000 saved microseconds are 2e9 ns, and the frames run while loading add less
        // than a second.
        assertTrue(elapsed >= 2000000000L && elapsed < 3000000000L);
    }

    @Test
    public void continueWithNothingSavedStaysOnTheMenu() throws Exception {
        app.launch();
        app.bridge().sendRestoreState();
        app.play(200, () -> false);
        assertEquals(PAGES + "menu.html", app.screen());
    }

    @Test
    public void aResultPageLeadsToTheMenuOrToTheSameLevel() throws Exception {
        app.launch();
        continueAt("level2.xml", 21.5f, 21.5f, 11500000);
        assertTrue(app.play(5000, () -> on("lost.html")));
        app.bridge().sendOpenMainMenu();
        assertTrue(app.play(1000, () -> on("menu.html")));
        continueAt("level2.xml", 21.5f, 21.5f, 11500000);
        assertTrue(app.play(5000, () -> on("lost.html")));
        // The lost page's bridge starts the level again with a fresh clock that is under a second
        // old.
        start("level2.xml");
        assertTrue(game().physics.time - game().physics.startTime < 1000000000L);
    }

    @Test
    public void pausingSavesTheGameAndFinishes() throws Exception {
        app.launch();
        start("level1.xml");
        app.controller.pause();
        // One frame runs before the preferences are checked, so work queued by pause gets its
        // turn.
        app.frame();
        assertTrue(settings().getString("saveState", "").startsWith("level1.xml|"));
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void rotatingSavesTheGameAndShowsTheMenu() throws Exception {
        app.launch();
        start("level1.xml");
        Configuration turned = new Configuration(app.activity.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        app.controller.configurationChange(turned);
        app.frame();
        // The controller still holds the same activity, so the change was handled without
        // recreating it.
        assertSame(app.activity, app.controller.get());
        assertEquals(PAGES + "menu.html", app.screen());
        assertTrue(settings().getString("saveState", "").startsWith("level1.xml|"));
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void theSavedStateReadsBackIntoTheGame() throws Exception {
        app.launch();
        start("level2.xml");
        FGame game = game();
        game.physics.offset = new double[] {24.25, 23.75};
        game.physics.velocity = new double[] {0.125, -0.25};
        game.physics.rotation = 15.5;
        // Three seconds of elapsed time are saved as 3000000 microseconds and restored as exactly
        // 3000000000 ns.
        game.physics.startTime = game.physics.time - 3000000000L;
        ((FWidget) app.shown).renderer.saveState();
        app.frame();
        String saved = settings().getString("saveState", "");
        assertEquals("level2.xml|24.25|23.75|0.125|-0.25|15.5|3000000", saved);
        game.physics.offset = new double[] {0, 0};
        game.physics.velocity = new double[] {0, 0};
        game.physics.rotation = 0;
        game.restoreState(saved);
        assertEquals(24.25, game.physics.offset[0], 0.0);
        assertEquals(23.75, game.physics.offset[1], 0.0);
        assertEquals(0.125, game.physics.velocity[0], 0.0);
        assertEquals(-0.25, game.physics.velocity[1], 0.0);
        assertEquals(15.5, game.physics.rotation, 0.0);
        assertEquals(3000000000L, game.physics.time - game.physics.startTime);
    }
}
