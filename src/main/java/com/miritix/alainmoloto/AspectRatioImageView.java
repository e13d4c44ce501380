/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, with an optional cap
 * at a fraction of a chosen ancestor's size. The constructor reads the flags, the ancestor id and
 * the fractions from XML attributes once, into final fields. onMeasure first narrows the space the
 * specs offer to that ancestor fraction. It then turns the flags into exact width and/or height
 * specs for ImageView's own measuring.
 */
package com.miritix.alainmoloto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Resource id of the ancestor that caps this view, or -1 when the relativeTo attribute is
     * absent.
     */
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectRatioFlags is a bit set. Bit 1 makes height follow width, bit 2 makes width follow
        // height, and both bits together fit the drawable inside both bounds.
        widthRatioEnabled = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        heightRatioEnabled = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        // Both fractions default to 1, which leaves the ancestor's full size available.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content space offered by the parent, which is the spec size minus padding; it can go
        // negative when padding is larger than the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The cap applies only when relativeTo is set and at least one fraction differs from 1;
        // with both fractions at 1 the ancestor walk is skipped.
        if (parentViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available size to a fraction of the ancestor with the configured id
            // The walk ends at the root, whose parent in a window is not a View.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View view = (View) parent;
                // Only the nearest ancestor with a matching id counts, and the break stops the
                // walk there even when that ancestor has no layout params.
                if (view.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();

                    if (params != null) {
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the ancestor's last measured width,
                        // which is 0 before its first measure.
                        double parentWidth = params.width > 0 ? params.width : view.getMeasuredWidth();
                        // Example: ancestor width 1000, widthRatio 0.5 and padding 20 give 480, so
                        // an offered 700 drops to 480 while an offered 400 stays.
                        double restrictedWidth = parentWidth * this.widthRatio - horizontalPadding;

                        double parentHeight = params.height > 0 ? params.height : view.getMeasuredHeight();
                        double restrictedHeight = parentHeight * this.heightRatio - verticalPadding;

                        // The cap can only shrink the space, and a non-positive result, such as
                        // one from an unmeasured ancestor, is ignored.
                        if (restrictedWidth > 0 && maxWidth > restrictedWidth) {
                            maxWidth = restrictedWidth;
                        }

                        if (restrictedHeight > 0 && maxHeight > restrictedHeight) {
                            maxHeight = restrictedHeight;
                        }
                    }

                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.widthRatioEnabled && this.heightRatioEnabled) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they keep the incoming specs.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthRatio = Math.abs(maxWidth / intrinsicWidth);
                    double heightRatio = Math.abs(maxHeight / intrinsicHeight);
                    // The smaller factor fits both bounds. Example: bounds 400x300 and a 200x100
                    // drawable give factors 2 and 3, so 2 wins and the content is 400x200.
                    double ratio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // values, and the padding is added back after scaling.
                    int w = (int) (intrinsicWidth * ratio + 0.5) + horizontalPadding;
                    int h = (int) (intrinsicHeight * ratio + 0.5) + verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;
            }

            if (this.widthRatioEnabled) {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Height follows width. Example: maxWidth 300 with a 600x300 drawable gives
                    // 150, plus vertical padding.
                    int h = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;
            }

            if (this.heightRatioEnabled) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Width follows height. Example: maxHeight 200 with a 600x300 drawable gives
                    // 400, plus horizontal padding.
                    int w = (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + horizontalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);

                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;
            }
        }

        // Reached when there is no drawable or neither flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
