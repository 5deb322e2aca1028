/*
 * Checks how AspectRatioImageView sizes itself around a 100x50 drawable for two adjust values,
 * with padding and with a width ratio taken from an ancestor. view builds the view from an
 * attribute set, adding the ancestor id and ratio only when given. measure sets the drawable and
 * padding, runs one measure pass and returns the size as width x height text, so each assertion is
 * one string.
 */
package com.GalviTra.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view showing a 100x50 drawable, measured within the limits; returns its width and height. */
    private static String measure(AspectRatioImageView view, int padding, int widthSpec, int heightSpec) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.setPadding(padding, padding, padding, padding);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AspectRatioImageView view(String adjust, String ancestor, String widthRatio) {
        // Attributes are given as strings, as in XML: adjust as a numeral, parentViewId as an id
        // reference, widthRatio as a decimal.
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (ancestor != null) {
            attributes.addAttribute(R.attr.parentViewId, ancestor).addAttribute(R.attr.widthRatio, widthRatio);
        }
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
    }

    @Test
    public void sizesFollowTheDrawableWithinTheLimits() {
        int limit = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // Padding 10 on each side: the width fills the 320 limit, leaving 300 of content, half of
        // that at the drawable's 2:1 shape is 150, and 20 of padding gives 170, within the 220
        // limit.
        assertEquals("320x170", measure(view("3", null, null), 10, MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(220, MeasureSpec.AT_MOST)));
        // An exact width of 300 with no padding gives a height of 150, well inside the 1000 limit.
        assertEquals("300x150", measure(view("1", null, null), 0, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), limit));

        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured, so the only width it carries is the 400 in its layout
        // params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, FrameLayout.LayoutParams.WRAP_CONTENT));
        AspectRatioImageView capped = view("3", "@android:id/content", "0.5");
        ancestor.addView(capped);
        // Ratio 0.5 of the ancestor's 400 caps the width at 200; less 20 of padding leaves 180,
        // half is 90, and 20 of padding makes 110.
        assertEquals("200x110", measure(capped, 10, limit, limit));

        // In a window, with no ancestor carrying the id, the spec's limits stand.
        AspectRatioImageView unmatched = view("3", "@android:id/button1", "0.5");
        // Setting it as an activity's content gives it a chain of window ancestors to search.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        // No padding and no cap: the width reaches the 1000 limit and the height is half, 500.
        assertEquals("1000x500", measure(unmatched, 0, limit, limit));
    }
}
