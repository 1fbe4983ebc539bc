package miveren.hlibs.android.list;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import miveren.hlibs.java.A;
import miveren.hlibs.java.A1;

/**
 * Asks for the next page once the last visible position comes within visibleThreshold of the item
 * count, then waits for the count to grow before asking again. Because loading starts true,
 * nothing is requested until the first data arrives.
 */
public class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    RecyclerView.LayoutManager mLayoutManager;

    private int scrollD = 0;
    private A1<Integer, Integer> loadmore;
    private A<Boolean> action;

    /**
     * With a span count of 3 the threshold becomes 5 * 3 = 15 items, that is, five rows.
     */
    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager, A1<Integer, Integer> loadmore) {
        mLayoutManager = layoutManager;
        this.loadmore = loadmore;
        // Based on mLayoutManager gridview we multiply the groups of rows by the number of visible columns
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, A1<Integer, Integer> loadmore) {
        mLayoutManager = layoutManager;
        this.loadmore = loadmore;
    }
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, A<Boolean> action, A1<Integer, Integer> loadmore) {
        mLayoutManager = layoutManager;
        this.action = action;
        this.loadmore = loadmore;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager, A1<Integer, Integer> loadmore) {
        mLayoutManager = layoutManager;
        this.loadmore = loadmore;
        // Based on mLayoutManager gridview we multiply the groups of rows by the number of visible columns
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest of the per-span last positions, or 0 for an empty array.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();
        // scrollD is the net dy since the listener was attached. The callback gets true on every
        // event at 500 or more and false at 450 or less. From 451 to 499 neither fires, so it does
        // not flicker near one edge.
        if (this.action != null) {
            scrollD += dy;
            if(scrollD >= 500) {
                this.action.a(true);
            }
            if(scrollD <= 450) {
                this.action.a(false);
            }
        }
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        // If the total item count has shrunk, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // An emptied list waits for fresh data, so a refill counts as a finished load rather
            // than triggering an extra request.
            if (totalItemCount == 0) { this.loading = true; }
        }
        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we call loadmore to fetch the data.
        // threshold should reflect how many total columns there are too
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            // currentPage is raised before the call, so the first request passes startingPageIndex
            // + 1.
            loadmore.a(currentPage, totalItemCount);
            loading = true;
        }
    }
}
