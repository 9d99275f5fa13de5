package com.garvadex.aghanilait.dev.app;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the resource id that the theme's attribute names, or 0 when the theme lacks it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * A dimmer form of the active colour, so that a mode that is off looks unlike one that is on.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        return Color.argb(Color.alpha(activeColor) / 3, Color.red(activeColor), Color.green(activeColor),
                Color.blue(activeColor));
    }

    /**
     * The colour that the theme's attribute gives, directly or through a colour state list.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return value.data;
    }
}
