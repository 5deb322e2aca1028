/*
 * An ImageView that, when its adjust attribute asks for it, sizes itself from its Drawable's
 * intrinsic aspect ratio. The constructor reads the styled attributes once into final fields, and
 * onMeasure uses them on every pass. The available content box starts as the parent's measure spec
 * minus padding and may be capped by a fraction of a named ancestor's size. It then derives the
 * height from the width, the width from the height, or both from one common scale, and passes
 * EXACTLY specs to ImageView.onMeasure.
 */
package com.GalviTra.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    /**
     * Fraction of the named ancestor's height used as a cap on the content height; widthRatio does
     * the same for width, and when both are 1.0 the ancestor is not looked up.
     */
    private final double heightRatio;

    private final boolean adjustWidth;
    private final double widthRatio;

    private final int parentViewId;

    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int  defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once all values are read, which is done at the end of
        // this constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the adjust attribute turns on height adjustment and bit 2 turns on width
        // adjustment, so a value of 3 turns on both. The default 0 turns on neither, and measuring
        // then falls through to ImageView.
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);

        // NO_ID means no ancestor is named, and the ancestor cap in onMeasure is skipped.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content box from the incoming spec sizes, with padding removed so the ratio math below
        // works on the image area alone.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Determine max width and height from an ancestor view IF its id is provided, and
        // some size adjustment is given.
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walks up the parent chain until a view with the given id is found or a parent is
            // reached that is not a View, such as the view root.
            View parentView = (getParent() instanceof View) ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A fixed positive layout width is preferred, otherwise the measured width
                        // is used, which may be from an earlier pass. Example: ancestor 400 wide,
                        // widthRatio 0.5, horizontal padding 20 gives a cap of 180. A cap applies
                        // only when positive and tighter than the spec.
                        double parentMaxWidth = ((parentLayoutParams.width > 0) ? parentLayoutParams.width : parentView.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double parentMaxHeight = ((parentLayoutParams.height > 0) ? parentLayoutParams.height : parentView.getMeasuredHeight()) * heightRatio - verticalPadding;
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
                parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (adjustHeight && adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // We make both width and height bigger or smaller by the same scale,
                    // to preserve the original aspect ratio of the Drawable.
                    double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Example:
                    // intrinsic 200x100 inside a 300x300 box gives scale min(1.5, 3) = 1.5, so
                    // 300x150 plus padding.
                    widthSize = (int) (intrinsicWidth * scale + 0.5) + horizontalPadding;
                    heightSize = (int) (intrinsicHeight * scale + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report a non-positive value and get
                    // default ImageView measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height follows the content width and the Drawable's ratio while the width
                    // spec passes through unchanged. Example: width 300, intrinsic 200x100 gives
                    // 150 plus vertical padding.
                    heightSize = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the height case: width follows the content height. Example: height
                    // 150, intrinsic 200x100 gives 300 plus horizontal padding.
                    widthSize = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a Drawable, fall back to the default measurement
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
