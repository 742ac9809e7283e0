/*
 * Collects intents sent through LocalBroadcastManager so tests can wait for them and inspect them.
 * The constructor registers the instance for the given actions. onReceive appends each intent to
 * received in arrival order, and await and take consume that list. A test must therefore create
 * the instance before it starts the code that broadcasts.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records local broadcasts as the app's receivers get them (category DEFAULT). */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Filled only when the main looper runs, which await does on every pass; take reads only what
     * has arrived so far.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category an intent carries must appear in the filter, so without this, broadcasts
        // sent with CATEGORY_DEFAULT would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives; drops it and those before. */
    Intent await(String action) {
        // Ten seconds of real time; each pass idles the looper and then sleeps 5 ms, so broadcasts
        // posted from worker threads in the meantime are picked up on the next pass.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < received.size(); i++) {
                if (action.equals(received.get(i).getAction())) {
                    Intent intent = received.get(i);
                    // Clearing up to and including the match makes a second await for the same
                    // action wait for a newer broadcast; for example, [A, B, A] after await(B)
                    // leaves [A].
                    received.subList(0, i + 1).clear();
                    return intent;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws an AssertionError, so this return is never reached.
        fail("no " + action);
        return null;
    }

    /** The extra of each broadcast of the action so far, in order; clears the record. */
    List<String> take(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                // String.valueOf turns a missing extra into "null" instead of skipping it, so the
                // list keeps one entry per matching broadcast.
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        received.clear();
        return values;
    }
}
