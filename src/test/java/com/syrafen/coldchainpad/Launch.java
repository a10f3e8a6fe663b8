package com.syrafen.coldchainpad;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start here (not a test: surefire's default pattern leaves it out; stubs/run.sh runs it):
 * builds MainActivity, idles the main looper in real time for -Dlaunch.seconds (default 60) and
 * prints each channel's text when it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] ids = {R.id.serial0, R.id.serial1, R.id.serial2, R.id.serial3};
        String[] shown = new String[ids.length];
        // The property is in seconds, so -Dlaunch.seconds=5 runs for 5000 ms.
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            // Real sleep lets the serial and network threads deliver their work. idleFor then runs
            // what they posted and moves the looper clock 100 ms, so delayed posts come due.
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < ids.length; i++) {
                String text = ((TextView) activity.findViewById(ids[i])).getText().toString();
                // Printing only on change shows each state once rather than every 100 ms.
                if (!text.equals(shown[i])) {
                    shown[i] = text;
                    System.out.println("== channel " + i + " ==\n" + text);
                }
            }
        }
    }
}
