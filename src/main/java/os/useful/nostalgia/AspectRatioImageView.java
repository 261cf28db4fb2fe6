/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * bit flags, an optional ancestor id and two ratios from XML attributes into final fields, and
 * onMeasure uses them on each pass. It takes the space offered minus padding, optionally caps it
 * by a fraction of a named ancestor's size, then derives one or both dimensions from the drawable
 * and passes EXACTLY specs to ImageView's own measuring. With no drawable, no flags or no usable
 * intrinsic size, it passes on the specs it received.
 */
package os.useful.nostalgia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Used when inflated from XML; passes a default style of 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The styled attributes must be released with recycle once every value is read, which
        // happens after the last read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectScale is a bit set. 0x1 derives the height from the width, 0x2 derives the width
        // from the height, and both together fit the drawable inside the available box.
        scaleHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x1) == 0x1;
        scaleWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x2) == 0x2;
        // NO_ID means no ancestor cap. Both ratios default to 1, and the cap is applied only when
        // at least one ratio differs from 1.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
        array.recycle();
    }

    /**
     * Set from bit 0x1 of aspectScale; on its own, height follows width.
     */
    private final boolean scaleHeight;
    private final boolean scaleWidth;
    /**
     * Resource id of the ancestor whose size caps the available space.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height allowed as the cap, for example 0.5 allows
     * half.
     */
    private final double widthRatio;
    private final double heightRatio;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // Space offered by the parent minus padding, kept as a double so the ratio math keeps
        // fractions until the final rounding.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parent chain and stops at the first view whose id matches, ignoring any
            // higher match.
            View p = (View)getParent();
            while (p != null) {
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams l = p.getLayoutParams();
                    if (l != null) {
                        // A positive layout width or height is a fixed size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead.
                        int w = l.width > 0 ? l.width : p.getMeasuredWidth();
                        int h = l.height > 0 ? l.height : p.getMeasuredHeight();
                        // For an ancestor 1000 px wide, widthRatio 0.5 and 20 px padding, maxWidth
                        // is 480, so an offered 600 shrinks to 480 while 400 stays. A cap of zero
                        // or less, as from an ancestor not yet measured, is ignored.
                        double maxWidth = w * widthRatio - paddingX;
                        double maxHeight = h * heightRatio - paddingY;
                        if (maxWidth > 0 && parentWidth > maxWidth)
                            parentWidth = maxWidth;
                        if (maxHeight > 0 && parentHeight > maxHeight)
                            parentHeight = maxHeight;
                    }
                    break;
                }
                p = (View)p.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (scaleHeight && scaleWidth) {
                int dw = d.getIntrinsicWidth();
                int dh = d.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // Fits the drawable in the box by taking the smaller factor: a 200x100
                    // drawable in 300x400 gives scaleX 1.5, scaleY 4 and scale 1.5, so 300x150
                    // plus padding. Math.abs turns a negative available size, when padding exceeds
                    // the offered size, into its magnitude, and adding 0.5 before the int cast
                    // rounds to nearest.
                    double scaleX = Math.abs(parentWidth / dw);
                    double scaleY = Math.abs(parentHeight / dh);
                    double scale = Math.min(scaleX, scaleY);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(dw * scale + 0.5) + paddingX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(dh * scale + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so ratio sizing is skipped.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleHeight) {
                int dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            (int)(parentWidth * d.getIntrinsicHeight() / dw + 0.5) + paddingY,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleWidth) {
                int dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(parentHeight * d.getIntrinsicWidth() / dh + 0.5) + paddingX,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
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
