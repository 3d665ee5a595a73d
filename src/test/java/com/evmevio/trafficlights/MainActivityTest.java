/*
 * Drives MainActivity under Robolectric and checks its three lights by view visibility and its
 * button by text. JUnit makes a new instance for each test, so the field initialisers build,
 * create and resume a fresh activity every time. waitFor polls onlyOn while draining the main
 * looper and times each change of light, so that the durations set in preferences can be checked.
 */
package com.evmevio.trafficlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final Button start = activity.findViewById(R.id.start);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    /** Whether only this light is on; 0 for none. */
    private boolean onlyOn(int lit) {
        for (int id : new int[] {R.id.red, R.id.yellow, R.id.green}) {
            // A light fails the check if it is visible but not the lit one, or is the lit one but
            // hidden; with 0 no id matches, so all three must be hidden.
            if ((activity.findViewById(id).getVisibility() == View.VISIBLE) != (id == lit)) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper until only this light is on; returns the ms it took. */
    private long waitFor(int lit) throws InterruptedException {
        long begin = System.currentTimeMillis();
        while (!onlyOn(lit)) {
            // Fails the test after 4 s rather than looping forever if the light never comes.
            assertTrue(System.currentTimeMillis() - begin < 4000);
            // The sleep lets wall-clock time pass, and idle then runs whatever the main looper was
            // given meanwhile.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return System.currentTimeMillis() - begin;
    }

    @Test
    public void lightsCycleStopStartAtRedAndEndOnDestroy() throws Exception {
        assertTrue(onlyOn(0));
        assertEquals("Start", start.getText().toString());
        // As on the way back from Settings.
        controller.pause().stop();
        // commit, not apply, so the values are written before restart and resume.
        prefs.edit().putInt("red", 1).putInt("green", 1).commit();
        controller.restart().resume();

        start.performClick();
        assertEquals("Stop", start.getText().toString());
        waitFor(R.id.red);
        assertTrue(waitFor(R.id.yellow) < 2000);
        start.performClick();
        assertEquals("Start", start.getText().toString());
        assertTrue(onlyOn(0));

        start.performClick();
        waitFor(R.id.red);
        // Red was set to 1 s, so yellow comes about a second after red, with 100 ms slack; yellow
        // keeps its 2 s default, hence 1900 below.
        assertTrue(waitFor(R.id.yellow) >= 900);
        assertTrue(waitFor(R.id.green) >= 1900);
        controller.pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Green lasts 1 s, so after 1.5 s it would have moved on unless destroy stopped the cycle.
        assertTrue(onlyOn(R.id.green));
    }

    @Test
    public void settingsMenuOpensTheThreeTimes() {
        assertEquals(5, prefs.getInt("red", 0));
        assertEquals(2, prefs.getInt("yellow", 0));
        assertEquals(5, prefs.getInt("green", 0));

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) Robolectric
                .setupActivity(SettingsActivity.class).getSupportFragmentManager().getFragments().get(0);
        assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
    }
}
