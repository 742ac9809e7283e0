/*
 * Holds runnables per activity until that activity reports its start, then runs them in queued
 * order on the reporting thread; once it has started, new work runs at once. In the shared map a
 * list means created, null means started, and no entry (never created, destroyed or
 * garbage-collected) means the work is dropped.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks the activities that report their lifecycle here, so that work can wait until its
 * activity has started. Work for an activity that is destroyed first is dropped.
 */
final class LifecycleHelper {
    // Work waiting for each created activity; null once the activity has started.
    private static final Map<Activity, List<Runnable>> waiting = new WeakHashMap<>();

    static void onActivityCreate(Activity activity) {
        waiting.put(activity, new ArrayList<Runnable>());
    }

    static void onActivityStart(Activity activity) {
        // put returns the old list and leaves null, so a second start finds null and runs nothing
        // twice.
        List<Runnable> work = waiting.put(activity, null);
        if (work != null) {
            for (Runnable runnable : work) {
                runnable.run();
            }
        }
    }

    static void onActivityDestroy(Activity activity) {
        waiting.remove(activity);
    }

    static void runWhenReady(Activity activity, Runnable runnable) {
        if (!waiting.containsKey(activity)) {
            return;
        }
        List<Runnable> work = waiting.get(activity);
        if (work == null) {
            runnable.run();
        } else {
            work.add(runnable);
        }
    }
}
