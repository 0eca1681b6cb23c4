/*
 * Sizes an image view from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads XML attributes once into final fields: which dimensions to match, an optional
 * ancestor id and two ratios. onMeasure takes the offered space minus padding and may cap it at a
 * fraction of the named ancestor's size. It then derives the missing dimension, or fits both, from
 * the drawable and hands EXACTLY specs to ImageView. With no drawable, no usable intrinsic size or
 * no match flag, ImageView measures as usual.
 */
package com.fendanor.ghostsoundsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can size itself to the aspect ratio of its drawable.
 * Only one ancestor view can currently be used to determine the max size.
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * Set from bits of the attribute at index 0: bit value 1 sets matchWidth and 2 sets
     * matchHeight, so 3 sets both and 0 neither.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    
    /**
     * Id of the ancestor whose size bounds this view; -1, the default when the attribute is
     * absent, turns the bound off.
     */
    private final int ratioViewId;
    /**
     * Fractions of that ancestor's width and height used as the bound; both default to 1.0, and
     * when both are 1.0 the ancestor is not looked up.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int matchSourceDimensions = attributes.getInt(0, 0);
        matchWidth = ((matchSourceDimensions & 1) == 1);
        matchHeight = ((matchSourceDimensions & 2) == 2);
        ratioViewId = attributes.getResourceId(2, -1);
        widthRatio = attributes.getFloat(3, 1.0f);
        heightRatio = attributes.getFloat(1, 1.0f);
        // Every value is copied into a field before the TypedArray goes back to the framework.
        attributes.recycle();
    }
    

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Useful variables
        final int padHoriz = getPaddingLeft() + getPaddingRight();
        final int padVert = getPaddingTop() + getPaddingBottom();
        double widthFactor = MeasureSpec.getSize(widthMeasureSpec) - padHoriz;
        double heightFactor = MeasureSpec.getSize(heightMeasureSpec) - padVert;
        
        // NOTE: we don't take scale type into account.

        // Check for relative parent size
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent start = getParent();
            View parent = start instanceof View ? (View) start : null;
            // Walks up the parent chain and stops at the first view with the matching id; if none
            // matches, the factors stay as offered. Example: ancestor width 1000, widthRatio 0.5
            // and padding 20 give a cap of 480.
            while (parent != null) {
                if (parent.getId() == ratioViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is an explicit pixel size; otherwise the
                        // ancestor's last measured width is used, which may be 0 before it has
                        // been measured.
                        final double xMaxTmp = ((params.width > 0 ?
                                params.width : parent.getMeasuredWidth())
                                * widthRatio) - padHoriz;
                        final double yMaxTmp = ((params.height > 0 ?
                                params.height : parent.getMeasuredHeight())
                                * heightRatio) - padVert;
                        // The cap only ever shrinks a factor, and a cap of 0 or less is ignored.
                        if (xMaxTmp > 0 && widthFactor > xMaxTmp) {
                            widthFactor = xMaxTmp;
                        }
                        if (yMaxTmp > 0 && heightFactor > yMaxTmp) {
                            heightFactor = yMaxTmp;
                        }
                    }
                    break;
                } else {
                    ViewParent next = parent.getParent();
                    parent = next instanceof View ? (View) next : null;
                }
            }
        }
        
        // Compute widthFactor and heightFactor
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                final double dw = drawable.getIntrinsicWidth();
                final double dh = drawable.getIntrinsicHeight();
                double scale = 1.0;
                // Takes the smaller of the two scales so the drawable fits inside both bounds.
                // Example: 280x190 available and a 200x100 drawable give scales 1.4 and 1.9, so
                // 280x140, and then padding is added back.
                if (dw > 0.0 && dh > 0.0) {
                    double scaleWidth = Math.abs(widthFactor / dw);
                    double scaleHeight = Math.abs(heightFactor / dh);
                    scale = Math.min(scaleWidth, scaleHeight);
                    // Round up/down
                    widthFactor = ((int) (0.5 + scale * dw)) + padHoriz;
                    heightFactor = ((int) (0.5 + scale * dh)) + padVert;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) widthFactor, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) heightFactor, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports a non-positive value, so no
                    // ratio can be formed.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                final double dw = drawable.getIntrinsicWidth();
                if (dw > 0.0) {
                    final double dh = drawable.getIntrinsicHeight();
                    // Example: widthFactor 280, a 200x100 drawable and vertical padding 10 give
                    // (int)(140 + 0.5) + 10 = 150 as an exact height; the width spec passes
                    // through unchanged.
                    heightFactor = ((int) (((double) widthFactor * dh / dw) + 0.5)) + padVert;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) heightFactor, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                final double dh = drawable.getIntrinsicHeight();
                if (dh > 0.0) {
                    final double dw = drawable.getIntrinsicWidth();
                    widthFactor = ((int) (((double) heightFactor * dw / dh) + 0.5)) + padHoriz;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthFactor, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
}
