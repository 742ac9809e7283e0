/*
 * Static helpers that resolve theme attributes into resource ids and ARGB colours. getActiveTint
 * builds on the colour that getDefaultTint returns: it keeps that colour's RGB and swaps in the
 * theme's disabled alpha.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from themes, for tinting controls to match the toolbar. */
final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it has none. */
    static int getThemeAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its target. An attribute the theme
        // lacks makes resolveAttribute return false, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // Returns a new wrapper on every call. Nothing is cached.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int resolveColor(Context context, int attr) {
        // Reads the attribute from the context's theme, and an unresolved attribute gives 0. The
        // array is recycled right after the read and must not be used afterwards.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The theme's primary text colour. */
    static int getDefaultTint(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The default tint at the theme's disabled alpha, for indicators that are off. */
    static int getActiveTint(Context themedContext, int defaultTint) {
        TypedArray array = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme has no disabledAlpha.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // Puts the alpha in the top byte and keeps the tint's RGB. For alpha 0.5:
        // Math.round(127.5f) = 128 = 0x80, so a tint of 0xFF202020 becomes 0x80202020.
        return (Math.round(alpha * 255) << 24) | (defaultTint & 0x00FFFFFF);
    }
}
