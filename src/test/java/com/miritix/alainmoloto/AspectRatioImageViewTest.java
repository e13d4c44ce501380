/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each case builds the view from an
 * attribute set, gives it a 2:1 drawable inside a FrameLayout and measures it exactly at 300x200.
 * It then checks the measured size for each aspectRatioFlags value, for a width cap taken from an
 * ancestor found by id, and for no flags.
 */
package com.miritix.alainmoloto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is built but not started, because the view only needs a Context and measuring
     * here needs no window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    // Measures a view holding a 600x300 drawable in an exact 300x200 space.
    private AspectRatioImageView measure(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(300);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        // The parent carries R.id.recycler so a relativeTo attribute has an ancestor to find. Its
        // 400x400 layout params are the size the cap is taken from.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        return view;
    }

    private static Robolectric.AttributeSetBuilder flags(String flags) {
        // Flag names are written as in XML and combined with |.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, flags);
    }

    @Test
    public void sizesItselfFromItsDrawableInEachRatioMode() {
        // Height follows width: 300 wide gives 150 high.
        AspectRatioImageView view = measure(flags("widthRatio").build());
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Width follows height: 200 high gives 400 wide.
        view = measure(flags("heightRatio").build());
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // Both: the drawable fits inside 300x200.
        view = measure(flags("widthRatio|heightRatio").build());
        // Fitting to the width gives 300x150 and fitting to the height gives 400x200. Only 300x150
        // fits inside 300x200, so setting both flags picks it.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Half the 400-wide ancestor caps the width at 200, so the height is 100.
        view = measure(flags("widthRatio").addAttribute(R.attr.relativeTo, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        assertEquals(100, view.getMeasuredHeight());

        // Without flags it measures as a plain ImageView.
        view = measure(Robolectric.buildAttributeSet().build());
        // 200 is the exact height spec, unchanged.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anIdAboveNoAncestorInAWindowCapsNothing() {
        // The walk up from a view in a window ends at the window's root.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing in this hierarchy has the seekbar id, so the lookup finds no ancestor and
        // widthRatio alone gives a height of 150 from a width of 300.
        AspectRatioImageView view = measure(flags("widthRatio").addAttribute(R.attr.relativeTo, "@id/seekbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Putting the parent into the activity's window gives the upward walk a root above the
        // FrameLayout to stop at.
        shown.setContentView((View) view.getParent());
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(150, view.getMeasuredHeight());
    }
}
