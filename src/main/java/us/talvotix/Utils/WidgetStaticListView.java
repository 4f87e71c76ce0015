package us.talvotix.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures all its rows at full height, so it can sit inside a ScrollView without
 * scrolling by itself.
 */
public class WidgetStaticListView extends ListView {

    public WidgetStaticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 stays clear of the spec's two mode bits. AT_MOST makes ListView
        // measure every row and take their full height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
