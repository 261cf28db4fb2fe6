/*
 * Builds AspectRatioImageViews from attribute sets with a given aspectScale, aspectParent and
 * aspectWidthRatio, each holding a drawable of fixed intrinsic size. The test measures each view
 * and checks its size in four cases: both sides fitted, height from width, width from height, and
 * width capped by a named ancestor.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * flags goes into aspectScale and widthRatio into aspectWidthRatio. The parent is always the
     * view with id android.R.id.content.
     */
    private static AspectRatioImageView view(String flags, String widthRatio, int w, int h) {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView v = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, flags)
                .addAttribute(R.attr.aspectParent, "@android:id/content")
                .addAttribute(R.attr.aspectWidthRatio, widthRatio)
                .build());
        // A GradientDrawable given a size has that intrinsic size, so the view sees a w by h
        // drawable.
        GradientDrawable d = new GradientDrawable();
        d.setSize(w, h);
        v.setImageDrawable(d);
        return v;
    }

    private static void measure(AspectRatioImageView v, int w, int h) {
        // AT_MOST on both sides lets the view choose any size up to w by h.
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    }

    @Test
    public void measuresAsTheCommentsWorkOut() {
        // Both flags: a 200x100 drawable fits 400x400 as 400x200.
        AspectRatioImageView fit = view("height|width", "1", 200, 100);
        measure(fit, 400, 400);
        assertEquals(400, fit.getMeasuredWidth());
        assertEquals(200, fit.getMeasuredHeight());

        // Height from width: 300 px wide with a 400x200 drawable gives 150 high.
        AspectRatioImageView tall = view("height", "1", 400, 200);
        // An exact width of 300 with height at most 1000 gives 300 * 200 / 400 = 150.
        tall.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, tall.getMeasuredWidth());
        assertEquals(150, tall.getMeasuredHeight());

        // Width from height: the mirror case, 100 high with a 400x200 drawable gives 200 wide.
        AspectRatioImageView wide = view("width", "1", 400, 200);
        // An exact height of 100 gives 100 * 400 / 200 = 200 wide.
        wide.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, wide.getMeasuredWidth());
        assertEquals(100, wide.getMeasuredHeight());

        // The cap: an ancestor 1000 px wide, width ratio 0.5 and 20 px padding leave 480.
        AspectRatioImageView capped = view("height|width", "0.5", 200, 100);
        // 10 on each side makes 20 of horizontal padding.
        capped.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The ancestor carries the id that aspectParent names. The view is its grandchild, through
        // inner, not its direct child.
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out; only its layout params state 1000 px.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(inner);
        inner.addView(capped);
        measure(capped, 1000, 1000);
        // 1000 * 0.5 = 500, less 20 of padding, leaves 480 for the image. The measured width adds
        // the padding back, and the 2:1 image is 480 / 2 = 240 high.
        assertEquals(480 + 20, capped.getMeasuredWidth());
        assertEquals(240, capped.getMeasuredHeight());
    }
}
