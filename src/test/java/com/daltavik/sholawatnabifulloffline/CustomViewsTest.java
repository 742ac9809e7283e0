/*
 * Checks two custom image views by building them from hand-made attribute sets. measure puts an
 * AspectRatioImageView holding a 200x100 drawable inside a FrameLayout, makes that the activity's
 * content, measures the view with exact specs and returns the resulting size, which size formats
 * as "WxH". The tint test switches the view's states and reads back the colour filter after each
 * change.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * One activity per test instance; each measure call replaces its content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // A 200x100 drawable measured in a width x height space, inside an ancestor 400 wide in the window.
    private int[] measure(String fit, String widthRatio, int width, int height, int ancestorId) {
        // parentId always names splash_root, and the ancestorId argument decides whether such an
        // ancestor exists; that is how the last case tests a missing one.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.parentId, "@id/splash_root")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(ancestorId);
        ancestor.addView(view);
        // The 400 width given here is the ancestor width that the 0.5 ratio case multiplies.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsItsDrawablesRatio() {
        // Fitting width in 300x300 gives 300 wide and 300*100/200 = 150 high. Fitting height in
        // 500x150 gives 150 high and 150*2 = 300 wide. Fitting both in 300x300 keeps the smaller
        // result, 300x150.
        assertEquals("300x150", size(measure("width", "1.0", 300, 300, R.id.splash_root)));
        assertEquals("300x150", size(measure("height", "1.0", 500, 150, R.id.splash_root)));
        assertEquals("300x150", size(measure("width|height", "1.0", 300, 300, R.id.splash_root)));
        // The ancestor's 400 px times 0.5 limits the width.
        assertEquals("200x100", size(measure("width|height", "0.5", 300, 300, R.id.splash_root)));
        // Without an ancestor of that id the search ends at the window's root and the space stays.
        assertEquals("300x150", size(measure("width|height", "0.5", 300, 300, R.id.recycler)));
    }

    /**
     * Joining both sides into one string makes a failure show the width and height together.
     */
    private static String size(int[] measured) {
        return measured[0] + "x" + measured[1];
    }

    @Test
    public void tintableImageViewTintFollowsItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/state_icon_tint")
                .build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(new ShapeDrawable());
        // The filter uses SRC_IN, so only the drawable's own shape takes the colour picked from
        // the state list for the default state.
        assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setActivated(true);
        assertEquals(new PorterDuffColorFilter(0xFF2E7D32, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Activated is cleared before selecting, so the selected colour is checked on its own
        // rather than for a state that has both.
        view.setActivated(false);
        view.setSelected(true);
        assertEquals(new PorterDuffColorFilter(0xFFF9A825, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }
}
