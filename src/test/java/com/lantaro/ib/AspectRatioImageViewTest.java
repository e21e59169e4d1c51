/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable, so every expected
 * size follows from a 2:1 ratio. The first tests check that the driven side is derived from the
 * given side. The last checks that a named ancestor together with widthRatio caps the height.
 */
package com.lantaro.ib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * parentId and widthRatio are added together or not at all. Every view gets the same 200x100
     * drawable.
     */
    private AspectRatioImageView view(String driven, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenDimension, driven);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable twoToOne = new GradientDrawable();
        twoToOne.setSize(200, 100);
        view.setImageDrawable(twoToOne);
        return view;
    }

    /**
     * A negative size is measured as UNSPECIFIED; anything else is EXACTLY that many pixels.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(width < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                height < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void widthDrivenViewTakesHalfItsWidthAsHeight() {
        AspectRatioImageView view = view("width", null, null);
        // 300 wide with the height left open: 300 / 2 = 150.
        measure(view, 300, -1);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightDrivenViewTakesTwiceItsHeightAsWidth() {
        AspectRatioImageView view = view("height", null, null);
        // 120 high with the width left open: 120 * 2 = 240.
        measure(view, -1, 120);
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorWithRatioLimitsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        // The ancestor is given layout params of 200x400 and carries the id the view names.
        AspectRatioImageView view = view("width", "@id/recycler", "0.5");
        ancestor.addView(view);
        measure(view, 300, -1);
        // The unconstrained 300-wide case gives 150, so 50 shows that the ancestor with ratio 0.5
        // shrank the view.
        assertEquals(50, view.getMeasuredHeight());

        // An id that no ancestor carries leaves the size alone, up to the window's root.
        AspectRatioImageView shown = view("width", "@id/recycler", "0.5");
        // setContentView puts the view under the window's root, where no ancestor has
        // R.id.recycler, so the plain 300 / 2 holds.
        activity.setContentView(shown);
        measure(shown, 300, -1);
        assertEquals(150, shown.getMeasuredHeight());
    }
}
