/*
 * Checks the highscore table that onGameWon keeps in the localSettings preferences, which has
 * twenty slots per level under keys of the form highscore,level,index. It also checks the won page
 * URL that lists the times.
 */
package View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import net.soltenia.failball.FailBall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FActivityTest {
    @Test
    public void aWinKeepsTheTwentyBestTimesSorted() {
        FActivity activity = Robolectric.buildActivity(FailBall.class).setup().get();
        SharedPreferences settings = activity.getSharedPreferences("localSettings", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Slots 0 to 19 hold 20 down to 1.
        for (int i = 0; i < 20; i++) {
            editor.putFloat("highscore,a.xml," + i, 20 - i);
        }
        editor.commit();

        activity.onGameWon("a.xml", 7.5f);
        // The new 7.5 joins the twenty times, the list is sorted upward, and its smallest value,
        // 1, is dropped; the URL still shows all twenty-one.
        float[] expected = {2, 3, 4, 5, 6, 7, 7.5f, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        for (int i = 0; i < 20; i++) {
            assertEquals(expected[i], settings.getFloat("highscore,a.xml," + i, -1), 0.0f);
        }
        assertEquals("file:///android_asset/won.html?level=a.xml&time=7.5&highscores=[1.0, 2.0, 3.0, "
                + "4.0, 5.0, 6.0, 7.0, 7.5, 8.0, 9.0, 10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0, "
                + "18.0, 19.0, 20.0]", shadowOf(activity.menuWebViewWidget).getLastLoadedUrl());

        // a time below all twenty is the one dropped
        activity.onGameWon("a.xml", 0.5f);
        // 0.5 is the smallest of the twenty-one, so the stored slots stay as they were.
        for (int i = 0; i < 20; i++) {
            assertEquals(expected[i], settings.getFloat("highscore,a.xml," + i, -1), 0.0f);
        }
    }
}
