/*
 * Finds the app's title: the label resource id comes from the application info, and the text is
 * loaded from it, or from the package manager's label when no id is given.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;

/** The app's title, as the manifest's application label names it. */
final class AppTitleHelper {
    private AppTitleHelper() {
    }

    static int getAppTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppTitle(Context context, int resId) {
        // A resId of 0 (no label resource) falls back to loadLabel on the application info.
        return resId > 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
