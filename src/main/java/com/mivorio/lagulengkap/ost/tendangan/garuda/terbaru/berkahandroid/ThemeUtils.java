/*
 * Static colour helpers for the screens. They resolve a theme attribute to a resource id or a
 * colour, read colorPrimary from a style, pick light or dark text by luminance, and average two
 * colours for inactive controls. An unset attribute comes back as 0, which as a colour is fully
 * transparent black.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours the screens take from the theme: the toolbar theme an attribute points at, its
 * colorPrimary, a colour that reads well on it, and a mix of the two for inactive controls.
 */
public final class ThemeUtils {
    /**
     * 87% opaque white and black, the text colours on dark and light backgrounds.
     */
    private static final int LIGHT_CONTRAST = 0xDFFFFFFF;
    private static final int DARK_CONTRAST = 0xDF000000;

    /**
     * The resource id the theme's attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the given style, or 0 when the style does not set it.
     */
    public static int getThemeColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{R.attr.colorPrimary});
        // The colour is read before recycle because the TypedArray must not be used once it is
        // returned to the pool.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Light text for a dark colour, dark text for a light one.
     */
    public static int getContrastColor(int color) {
        // A weighted sum of the channels scaled to 0..1, with alpha ignored: mid grey 0xFF808080
        // gives 128/255 ≈ 0.502, just enough to get dark text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? LIGHT_CONTRAST : DARK_CONTRAST;
    }

    /**
     * Half the toolbar colour and half the primary tint, so an inactive control stands apart from
     * an active one drawn in the primary tint.
     */
    public static int getSecondaryColor(int toolbarColor, int primaryTint) {
        // Each channel, alpha included, is the truncated integer mean: opaque black with
        // LIGHT_CONTRAST gives alpha (255+223)/2 = 239 and each colour channel 255/2 = 127.
        return Color.argb((Color.alpha(toolbarColor) + Color.alpha(primaryTint)) / 2,
                (Color.red(toolbarColor) + Color.red(primaryTint)) / 2,
                (Color.green(toolbarColor) + Color.green(primaryTint)) / 2,
                (Color.blue(toolbarColor) + Color.blue(primaryTint)) / 2);
    }

    /**
     * The colour the theme's attribute holds, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
