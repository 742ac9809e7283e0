package com.daltavik.sholawatnabifulloffline;

/**
 * The attribute arrays that the custom views read, each in the order of its view's reads.
 */
final class AppAttributes {
    static final class Styleable {
        // fit flags, height ratio, parent id, width ratio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
