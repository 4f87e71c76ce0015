package us.talvotix.Utils.Scroll;

import android.view.View;
import android.widget.AbsListView;

/**
 * Asks for the next page when fewer than visibleThreshold rows are left below the visible ones,
 * and collapses hideView while scrolling down the list, expanding it again when scrolling back up.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private final int visibleThreshold;
    private final ScrollAnimation hideAnimation;
    /**
     * Pages loaded so far; onLoadMore is asked for currentPage + 1.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first rows that arrive count as page 1 before any load is asked for.
     */
    private boolean loading = true;
    private int lastFirstVisibleItem = 0;

    public EndlessScrollListener(View hideView, int visibleThreshold, int hideViewHeightPx) {
        this.visibleThreshold = visibleThreshold;
        this.hideAnimation = new ScrollAnimation(hideView, 300, hideViewHeightPx, true);
    }

    /**
     * @return true if more data is being loaded
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Hides when the first visible row moves down the list. Shows when it moves back up, or
        // whenever the list is at its top.
        if (firstVisibleItem > lastFirstVisibleItem) {
            hideAnimation.hideView();
        } else if (firstVisibleItem < lastFirstVisibleItem || firstVisibleItem == 0) {
            hideAnimation.visibleView();
        }
        lastFirstVisibleItem = firstVisibleItem;

        // The list was cleared or replaced: start counting pages again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An empty list waits for its first rows as page 1; a shorter non-empty list may ask
            // for page 1 on this same call.
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        // E.g. threshold 5, first visible 10, 6 visible, 20 in total: 10 + 6 + 5 = 21 >= 20, so
        // the next page is asked for.
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            // A false return leaves loading off, so the next scroll event asks again.
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
