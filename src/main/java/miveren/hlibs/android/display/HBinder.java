/*
 * Keeps a BottomNavigationView and a ViewPager on the same page, with ids[i] the menu item for
 * page i, and can remember the index in SharedPreferences. Menu selection finds the item's index
 * by linear search and moves the pager. Page changes, delivered through LazyPageChange, select the
 * matching menu item. The second variant shifts pages by one, so page 0 has no menu item.
 * RecycleViewRotate picks a grid or a list layout from the current orientation.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import miveren.hlibs.android.simple.LazyPageChange;

public class HBinder {

    /**
     * Passes null preferences, so no page index is restored or saved.
     */
    public static void BindViewPagerWithBottomNavigationView(final BottomNavigationView bottomNavigationView, final ViewPager viewPager, final int[] ids){
        BindViewPagerWithBottomNavigationView(null, bottomNavigationView, viewPager, ids);
    }

    /**
     * Landscape gets a vertical grid with landscapeColumns columns. Portrait gets a single-column
     * vertical list.
     */
    public static void RecycleViewRotate(Context context, RecyclerView recyclerView, int landscapeColumns){

        RecyclerView.LayoutManager layoutManager;

        if (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) {
            layoutManager = new GridLayoutManager(context, landscapeColumns, LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false);
        }

        recyclerView.setLayoutManager(layoutManager);

    }

    /**
     * Uses 4 columns in landscape.
     */
    public static void RecycleViewRotate(Context context, RecyclerView recyclerView){

        RecycleViewRotate(context,recyclerView,4);
    }

    public static void BindViewPagerWithBottomNavigationView(SharedPreferences preferences, final BottomNavigationView bottomNavigationView, final ViewPager viewPager, final int[] ids){

        /* init old state */
        if(preferences != null){
            // The saved index defaults to 0; it is restored before the listeners below are
            // attached, so restoring does not write the index back.
            int oldIndex = preferences.getInt("hn.BindViewPagerWithBottomNavigationView.index",0);
            // A saved index outside ids, for example 3 when ids has three entries, throws and is
            // ignored, leaving the default page.
            try {
                bottomNavigationView.setSelectedItemId(ids[oldIndex]);
                viewPager.setCurrentItem(oldIndex);
            }catch (Exception exp){}
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int index = 0;
            // If no id matches, index ends at ids.length, for example 3 for three ids, and that
            // position is passed to the pager.
            while (index < ids.length){
                if(ids[index] == item.getItemId())
                    break;
                index++;
            }
            viewPager.setCurrentItem(index);
            if(preferences != null)
                preferences.edit().putInt("hn.BindViewPagerWithBottomNavigationView.index", index).apply();
            return true;
        });

        viewPager.addOnPageChangeListener(new LazyPageChange(position -> {
            if(preferences != null)
                preferences.edit().putInt("hn.BindViewPagerWithBottomNavigationView.index", position).apply();
            // ids needs an entry for every page position, or this lookup throws.
            bottomNavigationView.setSelectedItemId(ids[position]);
        }));
    }

    public static void BindViewPagerWithBottomNavigationView2(final BottomNavigationView bottomNavigationView, final ViewPager viewPager, final int[] ids){

        bottomNavigationView.setSelectedItemId(0);
        // Starts on page 1, the first page that has a menu item (ids[0]).
        viewPager.setCurrentItem(1);

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int index = 0;
            while (index < ids.length){
                if(ids[index] == item.getItemId())
                    break;
                index++;
            }
            // Menu item i maps to page i + 1, for example ids[0] to page 1.
            viewPager.setCurrentItem(index + 1);
            return true;
        });

        viewPager.addOnPageChangeListener(new LazyPageChange(position -> {
            // Page 0 has no menu item, so the selection is left as it is.
            if(position < 1)
                return;
            bottomNavigationView.setSelectedItemId(ids[position - 1]);
        }));
    }
}
