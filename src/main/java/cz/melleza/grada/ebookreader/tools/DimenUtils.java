package cz.melleza.grada.ebookreader.tools;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen measurements for placing the reader's bars and menus around the system bars.
 */
public class DimenUtils {

    /**
     * True when the navigation bar takes width from the screen, i.e. sits at its right edge.
     */
    public static boolean isNavigationBarOnRight(Context ctx) {
        Point usable = getAppUsableScreenSize(ctx);
        Point real = getRealScreenSize(ctx);
        return usable.x < real.x;
    }

    /**
     * A Point whose y is the height of a navigation bar at the bottom of the screen, otherwise 0.
     */
    public static Point getNavigationBarSizeIfExistAtTheBottom(Context ctx) {
        Point usable = getAppUsableScreenSize(ctx);
        Point real = getRealScreenSize(ctx);
        if (usable.y < real.y) {
            return new Point(real.x, real.y - usable.y);
        }
        return new Point();
    }

    /**
     * Height of the status bar in pixels, 0 when the system does not tell it.
     */
    public static int getStatusBarHeight(Context ctx) {
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? ctx.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static float dipToPixels(Context ctx, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics());
    }

    private static Point getAppUsableScreenSize(Context ctx) {
        Point size = new Point();
        getDisplay(ctx).getSize(size);
        return size;
    }

    private static Point getRealScreenSize(Context ctx) {
        Point size = new Point();
        getDisplay(ctx).getRealSize(size);
        return size;
    }

    private static Display getDisplay(Context ctx) {
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
