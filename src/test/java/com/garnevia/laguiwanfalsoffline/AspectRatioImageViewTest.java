/*
 * Measures AspectRatioImageView in each aspect mode against a 200x100 drawable, a 2:1 ratio, so
 * every expected size can be worked from that ratio. Each test builds the view from attributes
 * through view(), calls measure() with explicit specs and compares the measured size. One mode
 * takes the height from the width, one takes the width from the height, and both together fit the
 * drawable inside the bounds. The parentId cases check that a matching ancestor narrows the width
 * bound, and that a missing ancestor leaves the spec bound.
 */
package com.garnevia.laguiwanfalsoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The view built from its layout attributes, with a 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * An AT_MOST spec leaves the free dimension to follow the ratio, and 1000 is large enough
     * never to clip it.
     */
    private static final int UP_TO_1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachModeSizesFromTheDrawable() {
        // Width 300 at 2:1 gives height 150.
        assertSize(300, 150, measure(view("heightFromWidth"), exactly(300), UP_TO_1000));
        // Height 300 at 2:1 gives width 600, which is still under the 1000 cap.
        assertSize(600, 300, measure(view("widthFromHeight"), UP_TO_1000, exactly(300)));
        // Both fit the drawable inside the bounds: 300x300 gives 300x150.
        assertSize(300, 150, measure(view("heightFromWidth|widthFromHeight"), exactly(300), exactly(300)));
    }

    @Test
    public void aSizedAncestorCapsTheBounds() {
        // lp.width 400, widthRatio 0.5 and 20 padding leave 180 for the drawable, two levels up.
        AspectRatioImageView image = view("heightFromWidth|widthFromHeight", Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(android.R.attr.paddingLeft, "10px").addAttribute(android.R.attr.paddingRight, "10px"));
        // The view sits two levels below this ancestor, with an unnamed FrameLayout between them.
        FrameLayout ancestor = new FrameLayout(context);
        // This id matches the parentId attribute, so the lookup stops at this view and not at the
        // direct parent.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new LayoutParams(400, LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(image);
        // 180 of drawable width gives 90 of height, and the 20 of horizontal padding brings the
        // width back up to 200.
        assertSize(200, 90, measure(image, exactly(500), exactly(500)));

        // With no ancestor of that id, only the measure spec bounds it.
        ancestor.setId(android.R.id.empty);
        // 500 less 20 of padding leaves 480 for the drawable, and half of that is 240; no vertical
        // padding is set.
        assertSize(500, 240, measure(image, exactly(500), exactly(500)));
    }

    @Test
    public void anAncestorIdMissingFromTheWindowLeavesTheSpecBounds() {
        // Only heightFromWidth is set here, so with no ancestor found the result should match the
        // first test's 300x150.
        AspectRatioImageView image = view("heightFromWidth", Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@android:id/empty").addAttribute(R.attr.widthRatio, "0.5"));
        // Attaching the view as an activity's content gives it a real window to search, and no
        // ancestor in that window carries android:id/empty.
        Robolectric.setupActivity(Activity.class).setContentView(image);
        assertSize(300, 150, measure(image, exactly(300), UP_TO_1000));
    }

    private AspectRatioImageView view(String mode) {
        return view(mode, Robolectric.buildAttributeSet());
    }

    private AspectRatioImageView view(String mode, AttributeSetBuilder attrs) {
        // The mode goes on last, so callers can pass a builder that already holds other
        // attributes.
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.addAttribute(R.attr.aspectMode, mode).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static AspectRatioImageView measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        // Comparing "WxH" strings makes a failure report both dimensions at once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
