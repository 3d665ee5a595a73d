/*
 * Shows a three-lamp traffic light that cycles red, yellow, green, with each phase lasting a
 * number of seconds read from the default shared preferences whenever the activity starts. The
 * start button toggles a background loop that advances the phase counter and switches lamps. Every
 * visibility change is posted to the UI thread as a LightStateRunnable. The isStarted flag and
 * counter are shared between the button handler and that loop, and a menu item opens
 * SettingsActivity.
 */
package com.evmevio.trafficlights;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class MainActivity extends AppCompatActivity {

    private ImageView red, yellow, green;
    private Button start;
    private boolean isStarted = false;
    private int counter = 0;
    private int redTime, yellowTime, greenTime;
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        red = findViewById(R.id.red);
        yellow = findViewById(R.id.yellow);
        green = findViewById(R.id.green);
        start = findViewById(R.id.start);
        // With readAgain false, the XML defaults are written only if they were never set before,
        // so later user edits are kept; the fallbacks in onStart apply only when a key is absent.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Durations are reread on every start, so values changed in SettingsActivity take effect
        // on return; they are seconds, e.g. red 5 becomes a 5000 ms sleep.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        redTime = prefs.getInt("red", 5);
        yellowTime = prefs.getInt("yellow", 2);
        greenTime = prefs.getInt("green", 5);
        turnOffAll();
    }

    public void onClickStart(View view) {
        if (isStarted) {
            // The flag is cleared before the interrupt so the loop's catch block sees isStarted
            // false and does its own cleanup.
            isStarted = false;
            thread.interrupt();
            start.setText(R.string.start);
            turnOffAll();
            // Resetting to 0 makes the next start begin at red, since the loop increments before
            // switching.
            counter = 0;
        } else {
            isStarted = true;
            start.setText(R.string.stop);
            // The loop runs off the UI thread and posts every light change back to it. Stopping
            // clears isStarted and interrupts the thread: it turns its lights off and ends at once.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int delay;
                    while (isStarted) {
                        // counter cycles 1 (red), 2 (yellow), 3 (green), then resets
                        counter++;
                        turnOffAll();
                        switch (counter) {
                            case 1:
                                turnOn(red);
                                delay = redTime * 1000;
                                break;
                            case 2:
                                turnOn(yellow);
                                delay = yellowTime * 1000;
                                break;
                            case 3:
                                turnOn(green);
                                delay = greenTime * 1000;
                                counter = 0;
                                break;
                            // Case 3 resets counter to 0, so within the loop the counter only
                            // reaches 1 to 3; this branch just yields a zero sleep.
                            default:
                                delay = 0;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            // Any interrupt ends the thread; lamps are cleared and the counter
                            // reset only when the interrupt came with the flag already cleared.
                            if (!isStarted) {
                                turnOffAll();
                                counter = 0;
                            }
                            return;
                        }
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop checks this flag only after its current sleep, so it exits once the running
        // phase ends.
        isStarted = false;
    }

    private void turnOffAll() {
        turnOff(red);
        turnOff(yellow);
        turnOff(green);
    }

    private void turnOn(ImageView light) {
        // These helpers are called from the background loop, so they post to the UI thread rather
        // than touch the view directly.
        runOnUiThread(new LightStateRunnable(light, true));
    }

    private void turnOff(ImageView light) {
        runOnUiThread(new LightStateRunnable(light, false));
    }

    /**
     * Static, so it holds no reference to the activity, only the view and the target state.
     */
    public static class LightStateRunnable implements Runnable {

        private ImageView light;
        private boolean isOn;

        public LightStateRunnable(ImageView light, boolean isOn) {
            this.light = light;
            this.isOn = isOn;
        }

        @Override
        public void run() {
            // INVISIBLE keeps the lamp's layout space, so the other lamps do not shift.
            light.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
