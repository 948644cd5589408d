package com.garnevia.laguiwanfalsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes one or both dimensions from the drawable's intrinsic aspect ratio. It
 * can also cap its bounds at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth; // measure height from width and the drawable's aspect ratio
    private final boolean widthFromHeight; // measure width from height and the drawable's aspect ratio
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId; // parent to use for bounds

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit set. Bit 1 sets heightFromWidth and bit 2 sets widthFromHeight. The
        // value 3 sets both, which fits the drawable inside the bounds.
        heightFromWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
        widthFromHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
        // NO_ID means no ancestor. Ancestor bounds apply only when an id is set and at least one
        // ratio differs from 1.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Bounds exclude padding, and padding is added back after scaling.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Possibly adjust measured sizes
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Find parent
            View parent = (getParent() instanceof View) ? (View)getParent() : null;
            // Walks up from the direct parent to the first ancestor with a matching id. If none
            // matches, parent ends null and no cap applies.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    break; // found
                }
                parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
            }
            if (parent != null) {
                final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                if (lp != null) {
                    final double availWidth;
                    // Only a positive layout size is taken as fixed. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's last measured size is used instead. With
                    // lp.width 400, widthRatio 0.5 and 20 padding, availWidth is 180.
                    if (lp.width > 0) {
                        availWidth = lp.width * widthRatio - horizontalPadding;
                    } else {
                        availWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                    }
                    final double availHeight;
                    if (lp.height > 0) {
                        availHeight = lp.height * heightRatio - verticalPadding;
                    } else {
                        availHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                    }
                    // The ancestor can only shrink the bounds. A non-positive result, such as from
                    // an unmeasured ancestor, is ignored.
                    if (availWidth > 0 && maxWidth > availWidth) {
                        maxWidth = availWidth;
                    }
                    if (availHeight > 0 && maxHeight > availHeight) {
                        maxHeight = availHeight;
                    }
                }
            }
        }

        // Get Drawable
        final Drawable d = getDrawable();
        if (d != null) {
            // With both flags, one uniform scale fits both bounds. For 300x300 bounds and a
            // 200x100 drawable, scaleX is 1.5 and scaleY is 3, so the view is 300x150 plus
            // padding.
            if (heightFromWidth && widthFromHeight) {
                // Get drawable measurements
                final double dWidth = d.getIntrinsicWidth();
                final double dHeight = d.getIntrinsicHeight();

                // Calculate maximum scale
                if (dWidth > 0 && dHeight > 0) {
                    final double scaleX = Math.abs(maxWidth / dWidth);
                    final double scaleY = Math.abs(maxHeight / dHeight);
                    final double scale = Math.min(scaleX, scaleY);

                    // Determine adjusted measurements
                    final int width = horizontalPadding + (int)(0.5 + scale * dWidth);
                    final int height = verticalPadding + (int)(0.5 + scale * dHeight);

                    // Perform standard measurements
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                // Get drawable measurements
                final double dWidth = d.getIntrinsicWidth();
                final double dHeight = d.getIntrinsicHeight();

                // Ensure that height of view is based on measured width
                if (dWidth > 0) {
                    // Determine adjusted measurements
                    final int height = verticalPadding + (int)(0.5 + maxWidth * dHeight / dWidth);

                    // Perform standard measurements
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                // Get drawable measurements
                final double dWidth = d.getIntrinsicWidth();
                final double dHeight = d.getIntrinsicHeight();

                // Ensure that width of view is based on measured height
                if (dHeight > 0) {
                    // Determine adjusted measurements
                    final int width = horizontalPadding + (int)(0.5 + maxHeight * dWidth / dHeight);

                    // Perform standard measurements
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No adjustments made
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No adjustments made
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
