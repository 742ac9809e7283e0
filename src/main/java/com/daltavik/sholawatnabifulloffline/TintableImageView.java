/*
 * Extends ImageView with a tint read from a styleable attribute or given to setTint. The tint is
 * applied as a color filter for the current drawable state and reapplied when that state changes,
 * so a stateful ColorStateList follows states such as pressed.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint = null;
    /**
     * Blend mode used for a tint read from XML; setTint replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tint != null)
            setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int resId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id goes through AppCompatResources so that color state list resources
                // resolve. Otherwise the attribute's inline value is used.
                this.tint = resId != 0 ? AppCompatResources.getColorStateList(context, resId) : attributes.getColorStateList(R.styleable.TintableImageView_tint);
                attributes.recycle();
                applyTint();
            }
            catch (Resources.NotFoundException ignored) {
            }
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list needs reapplying, because a plain color does not change with state.
        if ((this.tint != null) && (this.tint.isStateful()))
            applyTint();
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;
        if (this.tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        // A null tint clears any existing filter.
        super.clearColorFilter();
    }
}
