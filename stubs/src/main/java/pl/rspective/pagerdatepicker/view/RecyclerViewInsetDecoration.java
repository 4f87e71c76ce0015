/* Stand-in for pagerdatepicker's pl.rspective.pagerdatepicker.view.RecyclerViewInsetDecoration: 1dp on every side. */
package pl.rspective.pagerdatepicker.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewInsetDecoration extends RecyclerView.ItemDecoration {
    private final int insets;

    public RecyclerViewInsetDecoration(Context context) {
        insets = (int) (context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(insets, insets, insets, insets);
    }
}
