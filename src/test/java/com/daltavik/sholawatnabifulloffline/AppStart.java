/*
 * Walks the app screen by screen, starting from the package's launcher intent. Each pass resolves
 * the current intent to an activity class and sets it up. It then lets the main looper run for 100
 * ms, prints the visible view tree and idles three more seconds. The next intent is whatever
 * activity the screen started, and the loop ends on a screen that starts none.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in Robolectric the way a launcher does and prints what each screen shows.
 * Not a test: the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Binding creates the real services, as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        // Limiting the intent to this package makes resolveActivity return the app's own entry
        // activity rather than another launcher entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // The class is loaded by name from the resolved ActivityInfo. setup() takes it through
            // create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Lets work the screen posted during startup run before its views are printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "");
            // Runs delayed work of up to three seconds, so a screen that starts the next one on a
            // timer has done so before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // A null intent here ends the walk.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own package (top byte 0x7f) are turned into entry names. Framework
        // ids and views without an id print as blank.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof ImageView ? (((ImageView) view).getDrawable() != null ? " [image]" : " [no image]") : "";
        // A view with neither an id nor shown content is not printed, but its children are still
        // walked.
        if (!id.isEmpty() || !shown.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + shown
                    + " " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
