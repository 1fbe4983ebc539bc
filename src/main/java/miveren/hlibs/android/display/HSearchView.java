/*
 * SearchView that remembers the menu item hosting it, so it can expand or collapse that item and
 * report its state changes. Create fetches the item's action view, links it to the item and
 * returns it. onExpand and onStatusChange each install an expand listener on the item, so
 * whichever is called later replaces the other.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.MenuItem;

import miveren.hlibs.java.A;
import miveren.hlibs.java.F1;

public class HSearchView extends SearchView {

    /**
     * Null until setMenuItem or Create runs; expand and collapse pass it through unchanged, while
     * onExpand and onStatusChange do nothing while it is null.
     */
    private MenuItem item;

    public void setMenuItem(MenuItem menuItem){
           this.item = menuItem;
    }

    public HSearchView(Context context) {
        super(context);
    }

    public HSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static HSearchView Create(MenuItem item){

        // The item's action view must be an HSearchView, or this cast throws ClassCastException.
        HSearchView hsv = (HSearchView) MenuItemCompat.getActionView(item);
        hsv.setMenuItem(item);
        return hsv;
    }

    public void expand(){
        MenuItemCompat.expandActionView(item);
    }

    public void collapse(){
        MenuItemCompat.collapseActionView(item);
    }

    public void onExpand(final A<Boolean> callback){

        if(item != null){

            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    if (callback != null)
                        callback.a(true);

                    // Always returning true lets the expand or collapse go ahead; the callback is
                    // only informed.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    if (callback != null)
                        callback.a(false);

                    return true;
                }
            });
        }
    }

    public void onStatusChange(final F1<Boolean, Boolean> callback){

        if(item != null){
                   MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

                       @Override
                       public boolean onMenuItemActionExpand(MenuItem item) {

                           // The callback's result decides whether the item may expand; with no
                           // callback, false vetoes the change.
                           if(callback != null)
                               return callback.f(true);
                           return false;
                       }

                       @Override
                       public boolean onMenuItemActionCollapse(MenuItem item) {
                           // The same rule applies on collapse: the callback's result allows or
                           // blocks it, and no callback blocks it.
                           if(callback != null)
                               return callback.f(false);

                           return false;
                       }
                   });
        }

    }
}
