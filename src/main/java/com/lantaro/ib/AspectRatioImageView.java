package com.lantaro.ib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 *  The AspectRatioImageView sizes itself so that the drawable it is displaying
 *  keeps its aspect ratio.
 * <p/>
 *  With no driven dimension set, it measures as an ordinary ImageView does.
 *  When width driven, the height is derived from the width; when height
 *  driven, the width is derived from the height; when both are set, the
 *  drawable is fitted into the available width and height.
 * <p/>
 *  The available space can further be limited to a fraction (width ratio and
 *  height ratio, default 1.0) of the size of an ancestor view, found by its id.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit value 1 of drivenDimension sets widthDriven and bit value 2 sets heightDriven, so
     * a value of 3 sets both and fits the drawable inside the available space.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;

    /** the resource id of the ancestor used to constrain the height or width */
    private final int parentId;

    /** the fraction of the parent dimension used to constrain the width */
    private final double widthRatio;

    /** the fraction of the parent dimension used to constrain the height */
    private final double heightRatio;

    /**
     * Constructors are as per View class (@see android.widget.ImageView#ImageView)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @see #AspectRatioImageView(android.content.Context, android.util.AttributeSet)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read XML attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        widthDriven = ( array.getInt(R.styleable.AspectRatioImageView_drivenDimension, 0) & 1 ) == 1;
        heightDriven = (array.getInt(R.styleable.AspectRatioImageView_drivenDimension, 0) & 2 ) == 2;

        // View.NO_ID means no ancestor is named, which skips the constraint pass in onMeasure.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        // Both ratios default to 1.0, and
        // when both are 1.0 the constraint pass is skipped.
        widthRatio  = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycle only after every read; the TypedArray must not be touched afterwards.
        array.recycle();
    }

    /**
     *  Method called at various points in the View creation lifecycle.
     * <p/>
     *  We override here so we can specify width and height based on
     *  dimensions of the drawable and the aspect ratio
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();

        // Get the available width and height, without the padding.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        // Subtracting the padding can make these negative when the spec size is smaller than the
        // padding.
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // See if the dimensions of the available space are to be constrained.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Traverse the parent hierarchy looking for a View with an ID which
            // matches the parent ID specified in the XML.
            ViewParent parent = getParent();
            // Walks up to the first ancestor with a matching id and stops there, even if its
            // layout params are null.
            while (parent instanceof View) {
                View parentView = (View)parent;
                if (parentView.getId() == parentId) {

                    // We found the parent layout.  Get the view params and apply the
                    // width and height ratios.
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {

                        double constrainedWidth;
                        double constrainedHeight;

                        // If the width and height of the parent dimension aren't
                        // explicitly set, use the current measured dimensions
                        int parentWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        int parentHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();

                        // A fixed layout size is used as is; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the last measured size is used, which is 0 before the
                        // ancestor's first measure. Example: parent 1000 wide, ratio 0.5, padding
                        // 20 gives 480.
                        constrainedWidth = (parentWidth * widthRatio) - paddingW;
                        constrainedHeight = (parentHeight * heightRatio) - paddingH;

                        // Shrink the available width and height to the
                        // constrained values where those are smaller.

                        if (constrainedWidth > 0.0) {
                            // Non-positive constrained values are ignored, so the ancestor can
                            // only shrink the available space, never enlarge it.
                            if (availableWidth > constrainedWidth) {
                                availableWidth = constrainedWidth;
                            }
                        }

                        if (constrainedHeight > 0.0) {
                            if (availableHeight> constrainedHeight) {
                                availableHeight = constrainedHeight;
                            }
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (widthDriven && heightDriven) {
                // Get the intrinsic width and height of the drawable so that
                // we can compare its aspect ratio to the available height and
                // width
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                // Both intrinsic sizes must be positive; drawables without an intrinsic size, such
                // as plain colors, report -1.
                if (dw > 0.0 && dh > 0.0) {
                    // The smaller scale makes the drawable fit both ways. Example: a 200x100
                    // drawable in 400x400 gives min(2, 4) = 2, so 400x200 plus padding.
                    double ratio = Math.min(Math.abs(availableWidth / dw), Math.abs(availableHeight / dh));

                    // Adding .5 before the int cast rounds to the nearest pixel. EXACTLY makes
                    // ImageView take these sizes as given.
                    int desiredWidth = ((int) ((dw * ratio) + .5) + paddingW);
                    int desiredHeight = (((int) ( (dh * ratio) + .5) + paddingH));

                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));

                } else {
                    // If the drawable does not have intrinsic dimensions, then we
                    // can't scale it, so use the specified dimensions.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDriven) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0.0f) {
                    // The width spec passes through and the height follows the drawable's ratio.
                    // Example: 300 available, 100x50 drawable gives 150 plus the vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (.5 + availableWidth * d.getIntrinsicHeight() / dw) + paddingH), MeasureSpec.EXACTLY));
                } else {
                    // If the drawable does not have intrinsic dimensions, then we
                    // can't scale it, so use the specified dimensions.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0.0) {
                    // Mirror of the width-driven case: the height spec passes through and the
                    // width follows the drawable's ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (.5 + availableHeight * d.getIntrinsicWidth() / dh) + paddingW), MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // If the drawable does not have intrinsic dimensions, then we
                    // can't scale it, so use the specified dimensions.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // If none of the dimensions are driven, just call the superclass
                // implementations.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // If there is no drawable, then just call the superclass implementations.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
