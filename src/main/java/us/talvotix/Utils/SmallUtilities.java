/*
 * Static helpers: a readable device name built from Build, a circular crop of a bitmap drawn
 * through a Porter-Duff mask, and a fixed GridView height computed from its adapter so the grid
 * can sit unscrolled in a scrolling parent.
 */
package us.talvotix.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Locale;

/**
 * Small static helpers.
 */
public final class SmallUtilities {

    private SmallUtilities() {
    }

    /**
     * Manufacturer and model, capitalised; the model alone if it already names the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Lower-cased in Locale.US so the prefix test behaves the same on any device locale;
        // manufacturer "acme" with model "x1" gives "acme x1", then "Acme x1". An empty
        // manufacturer always matches, which leaves the model alone.
        String name = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))
                ? model : manufacturer + " " + model;
        name = name.trim();
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
    }

    /**
     * Centre square of src, scaled into a circle of the given radius. Returns null for a null src.
     */
    public static Bitmap getCircleMaskedBitmapUsingPorterDuff(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        int diameter = radius * 2;
        Bitmap out = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(radius, radius, radius, paint);
        // The opaque circle is drawn first; SRC_IN then keeps the bitmap's pixels only where that
        // circle has alpha, which clips the bitmap round.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int side = Math.min(src.getWidth(), src.getHeight());
        int left = (src.getWidth() - side) / 2;
        // For a 300x200 source, side is 200 and left is 50, so columns 50 to 250 are scaled onto
        // the full diameter.
        int top = (src.getHeight() - side) / 2;
        canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), new Rect(0, 0, diameter, diameter), paint);
        return out;
    }

    /**
     * Sets the grid's height to hold all rows (rows = ceil(count / columns)), so it does not scroll
     * inside a ScrollView.
     */
    public static void setViewHeightBasedOnChildren(GridView grid, ListAdapter adapter) {
        int count = adapter.getCount();
        if (count == 0) {
            return;
        }
        // At least one column, so the row count below never divides by zero.
        int columns = Math.max(1, grid.getNumColumns());
        int columnWidth = grid.getColumnWidth();
        // Only the first item is measured; every row is taken to share its height.
        View item = adapter.getView(0, null, grid);
        item.measure(columnWidth > 0
                        ? View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, with 2 vertical gaps
        // between them.
        int rows = (count + columns - 1) / columns;
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = rows * item.getMeasuredHeight() + (rows - 1) * grid.getVerticalSpacing()
                + grid.getPaddingTop() + grid.getPaddingBottom();
        grid.setLayoutParams(params);
    }
}
