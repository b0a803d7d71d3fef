/*
 * Checks TimeFormatter's minutes-and-seconds label and that BlinkTimer keeps ticking on the main
 * looper until it is stopped; ticks counts how many times the timer ran its Runnable.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagePartsTest {

    private int ticks;

    @Test
    public void timeLabelShowsMinutesAndTwoDigitSecondsOfThePosition() {
        // 7999 ms gives "0:07", so the fraction of a second is dropped, not rounded; 725000 ms
        // gives "12:05".
        assertEquals("0:07", TimeFormatter.format(7999));
        assertEquals("12:05", TimeFormatter.format((12 * 60 + 5) * 1000));
    }

    @Test
    public void blinkingTicksUntilStoppedAndARestartDoesNotDoubleIt() {
        BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        blinker.start();
        // A second start must not add a second chain of ticks: the count after one simulated
        // second stays at 3.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks);
        blinker.stop();
        // Five more seconds after stop add no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, ticks);
    }
}
