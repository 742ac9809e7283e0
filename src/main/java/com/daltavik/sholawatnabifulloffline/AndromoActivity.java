/*
 * Base screen class that sets everything up in onCreate. It first builds the subclass's content,
 * then sets the support action bar to show an Up arrow or hides it, may tint the status bar, and
 * posts onDelayedAdLoad to run after the first frame. onPostCreate then reports the primary theme
 * colour through onToolbarSwatchReady. Pressing Up asks NavigationHelper for the first listed
 * parent class other than this screen, starts it with CLEAR_TOP and finishes this screen.
 * Subclasses supply the content, the analytics names and the ordered parent class names.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, runs the toolbar
 * (the action bar) with its title and Up navigation, and calls the other hooks where their names
 * say.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Finds the screen above this one among the class names the screen lists. */
    static class NavigationHelper {
        /**
         * Walks the names in their listed order and returns the first one that is not this
         * screen's own class and that loads. Names that fail to load are skipped, and null means
         * nothing qualified. For example, with the list [own class, X], the own class is skipped
         * and X is returned if it loads.
         */
        Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return null;
        }

        /** Only the material style navigates Up from the toolbar. */
        boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            // Also false when findParent finds no loadable parent, whatever the style.
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }
    }

    /**
     * Runs from onCreate right after super.onCreate and before the action bar is configured.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Read in order by NavigationHelper; the first loadable entry that is not this class becomes
     * the Up target.
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the first frame is laid out, so that ads do not hold up the screen. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar's colours are known; -1 leaves a colour to the theme. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows for detail screens or when isParentReachable() says so; both
                // return false in this class.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeHelper.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // Posting to the decor view runs onDelayedAdLoad on the main thread after the already
        // queued layout work, not during onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The text colour is passed as -1, so the theme decides it; only the background colour is
        // resolved here.
        onToolbarSwatchReady(ThemeHelper.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends menu creation: the menu shows when it has visible items, or always when asked. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean alwaysShow) {
        // For example, a menu whose items are all hidden gives false unless alwaysShow is true,
        // and then the menu does not show.
        return super.onCreateOptionsMenu(menu) && (alwaysShow || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP brings an existing instance of the parent forward and clears the screens
            // above it. A class that is not an Activity is never started.
            Class<?> parent = new NavigationHelper().findParent(this);
            if (parent != null && Activity.class.isAssignableFrom(parent)) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // This screen finishes even when no parent was found, so Up always leaves it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
