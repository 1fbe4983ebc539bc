/*
 * Registers a scroll listener that runs scrdown when scrolling down while the first visible
 * position isn't 0, and scrup when scrolling up. controlsVisible makes the two alternate, so each
 * runs once per change of direction. A switch in either direction waits until 500 ms have passed
 * since the previous one.
 */
package miveren.hlibs.android.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LazyScrollRecycleView {
    private boolean controlsVisible = true;
    long lastchange = System.currentTimeMillis();
    public void addScrollEvent(RecyclerView rcview, Runnable scrdown, Runnable scrup) {
        rcview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The layout manager must be a LinearLayoutManager or a subclass of it, or this
                // cast throws.
                LinearLayoutManager llm = (LinearLayoutManager)(recyclerView.getLayoutManager());
                int firstVisiblePosition = llm.findFirstVisibleItemPosition();
                if (dy > 0 && controlsVisible && firstVisiblePosition != 0 && System.currentTimeMillis() - lastchange > 500) {
                    lastchange = System.currentTimeMillis();
                    scrdown.run();
                    controlsVisible = false;
                } else if (dy < 0 && !controlsVisible && System.currentTimeMillis() - lastchange > 500) {
                    lastchange = System.currentTimeMillis();
                    scrup.run();
                    controlsVisible = true;
                }
            }
        });
    }
}
