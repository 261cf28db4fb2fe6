/*
 * Two resolvers read a theme attribute, one as a resource id and one as a colour.
 * getThemeTextColor reads the primary text colour of an overlay theme. activeColor and
 * inactiveColor keep that colour's RGB and replace only its alpha byte.
 */
package os.useful.nostalgia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme, and derives the active and inactive colours of controls
 * from a theme's text colour.
 */
public final class ThemeUtils {

    /**
     * Opacity of active controls: 0xDF, about 87%.
     */
    private static final int ACTIVE_ALPHA = 0xDF;
    /**
     * Opacity of inactive controls, in percent of the active opacity.
     */
    private static final int INACTIVE_PERCENT = 38;

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at (a style, colour, ...), or 0 when the theme
     * does not set it or sets a plain value.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true makes resolveAttribute follow references to their final value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // resourceId is 0 when the final value is a literal, such as an inline colour.
        return value.resourceId;
    }

    /**
     * The colour the theme attribute gives, following references; 0 (transparent) when the
     * theme does not set it.
     */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A literal colour in any of the #RGB to #AARRGGBB forms comes straight from data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // Otherwise a colour resource is looked up; for a colour state list, ContextCompat returns
        // its default colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * The primary text colour (android:textColorPrimary) of the given theme, such as the
     * toolbar's theme overlay, applied over the context's theme.
     */
    public static int getThemeTextColor(Context context, int themeRes) {
        // The wrapper lays themeRes over the context's theme without changing the context itself.
        ContextThemeWrapper themed = new ContextThemeWrapper(context, themeRes);
        TypedArray a = themed.obtainStyledAttributes(new int[]{ android.R.attr.textColorPrimary });
        try {
            // White is the fallback when the attribute is missing.
            return a.getColor(0, Color.WHITE);
        } finally {
            // The finally recycles the TypedArray after the colour is read, even on the return
            // path.
            a.recycle();
        }
    }

    /**
     * The text colour at the active opacity.
     */
    public static int activeColor(int textColor) {
        // 0xFF212121 becomes 0xDF212121: the RGB bits stay and only the alpha byte is replaced.
        return (textColor & 0x00FFFFFF) | (ACTIVE_ALPHA << 24);
    }

    /**
     * The text colour at a fraction of the active colour's opacity, so an inactive control is
     * dimmer than an active one.
     */
    public static int inactiveColor(int textColor, int activeColor) {
        // For an active alpha of 0xDF (223), 223 * 38 / 100 gives 84 after integer division, so
        // inactive text gets alpha 0x54.
        int alpha = Color.alpha(activeColor) * INACTIVE_PERCENT / 100;
        return (textColor & 0x00FFFFFF) | (alpha << 24);
    }
}
