/*
 * Measures AspectRatioImageView under AT_MOST limits with a 2:1 drawable, checking which side
 * follows the other for each fitDrawable value. A last case adds a ratioView id that no ancestor
 * of the view has.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 drawable. */
    private static Drawable wide() {
        // A plain colour drawable reports no intrinsic size, so these overrides give the view a
        // 200 by 100 ratio to keep.
        return new ColorDrawable(0xff336699) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
    }

    /**
     * Both limits are AT_MOST, so the side that follows may come out well under its limit.
     */
    private static AspectRatioImageView measure(String fit, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitDrawable, fit).build());
        view.setImageDrawable(wide());
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsTheWidth() {
        // Width stays 400; height is 400 × 100 / 200 = 200, far under the 1000 limit.
        assertEquals(200, measure("width", 400, 1000).getMeasuredHeight());
    }

    @Test
    public void widthFollowsTheHeight() {
        // Height stays 300; width is 300 × 200 / 100 = 600, within the 1000 limit.
        assertEquals(600, measure("height", 1000, 300).getMeasuredWidth());
    }

    @Test
    public void bothFitsTheDrawableInside() {
        // In a 300 by 300 box, fitting the width gives 300 by 150, which fits, while fitting the
        // height would need 600 wide.
        AspectRatioImageView view = measure("width|height", 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aRatioViewMissingFromTheAncestorsLeavesTheBoundsOnAShownScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected height of 200 for 400 wide is that of plain width fitting, so the absent
        // recycler and its 0.5 ratio change nothing.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitDrawable, "width").addAttribute(R.attr.ratioView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(wide());
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredHeight());
    }
}
