/*
 * Checks SplashScreenActivity's views after setup and the timing of its launch of Audio547281. The
 * paused main looper is advanced by hand through idleFor, so every delay is measured in looper
 * time. The second test calls scheduleSplash on an activity that has already been created to move
 * its pending launch.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsTheImageAndTintedCircleThenFinishesAfterItsDelay() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // idleFor(0) runs the tasks onCreate has already posted without moving the clock.
        idleFor(0);

        ImageView image = splash.findViewById(R.id.splash_view);
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_icon_holder).getVisibility());
        ProgressBar circle = splash.findViewById(R.id.splash_loading_circle);
        assertTrue(circle.getLayoutParams().width > 0);
        assertEquals(circle.getLayoutParams().width, circle.getLayoutParams().height);
        // The loading circle is tinted by a MULTIPLY filter on the current frame of its
        // indeterminate drawable.
        assertEquals(new PorterDuffColorFilter(0xFFFFC107, PorterDuff.Mode.MULTIPLY), circle.getIndeterminateDrawable().getCurrent().getColorFilter());

        // The launch is not done at 900 ms but is done by 2100 ms, so the delay lies between the
        // two; once finishing, the activity has started Audio547281.
        idleFor(900);
        assertFalse(splash.isFinishing());
        idleFor(1200);
        assertTrue(splash.isFinishing());
        assertEquals(Audio547281.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduleSplashMovesThePendingLaunch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Both arguments are 5000; the checks below only show that the launch now comes later than
        // 2100 ms and no later than 5100 ms.
        SplashScreenActivity.scheduleSplash(5000, 5000);

        // Past the first delay's 2000 ms at most; the new one counts from onCreate in real time.
        idleFor(2100);
        assertFalse(splash.isFinishing());
        idleFor(3000);
        assertTrue(splash.isFinishing());
    }
}
