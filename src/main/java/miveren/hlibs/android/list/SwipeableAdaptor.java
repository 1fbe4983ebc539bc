/*
 * Serves a RecyclerView from a list and removes items when they are swiped, with an optional delay
 * that allows an undo. setSwipeable attaches the adapter and passes two lambdas to
 * ItemTouch.registerTouch; a swipe calls pendingRemoval. With undoOn false, pendingRemoval removes
 * the item at once. Otherwise it marks the item pending, rebinds its row and schedules its removal
 * for three seconds later on handler. remove deletes an item only when it is pending or undo is
 * off. It reports the item to onItemRemove and onSwipeLeft, then drops it from data and notifies
 * the view.
 */
package miveren.hlibs.android.list;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miveren.hlibs.android.touch.ItemTouch;
import miveren.hlibs.java.A;
import miveren.hlibs.java.A1;
import miveren.hlibs.java.A2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwipeableAdaptor<T> extends RecyclerView.Adapter<SwipeableAdaptor.ViewHolder> {
    private A1<ViewHolder, T> onCreateItem ;
    private A2<ViewHolder, List<T>, Integer> onBindViewHolder;
    private A<T> onSwipeLeft;
    private A<T> onItemRemove;
    private int layout;
    public List<T> data;
    private Context context;
    private static final long PENDING_REMOVAL_TIMEOUT = 3000; // 3sec

    /**
     * undoOn defaults to false, so until setUndoOn(true) is called, every swipe removes its item
     * immediately.
     */
    boolean undoOn; // is undo on
    public SwipeableAdaptor(Context context, List<T> data, int layout, A1<ViewHolder, T> onCreateItem, A<T> onSwipeLeft) {
        this.context = context;
        this.data = data;
        this.layout = layout;
        this.onCreateItem = onCreateItem;
        this.onSwipeLeft = onSwipeLeft;
    }
    public SwipeableAdaptor(Context context, List<T> data, int layout, A2<ViewHolder, List<T>, Integer> onBindViewHolder, A<T> onItemRemove) {
        this.context = context;
        this.data = data;
        this.layout = layout;
        this.onBindViewHolder = onBindViewHolder;
        this.onItemRemove = onItemRemove;
    }
    public SwipeableAdaptor(Context context, int layout, A1<ViewHolder, T> onCreateItem, A<T> onSwipeLeft) {
        this(context,new ArrayList<>(), layout, onCreateItem, onSwipeLeft);
    }
    @Override
    public SwipeableAdaptor.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(this.layout, parent, false);
        return new SwipeableAdaptor.ViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(data.size()<position) return;
        if(this.onBindViewHolder != null) onBindViewHolder.a(holder, this.data, position);
        if (this.onCreateItem != null) this.onCreateItem.a(holder, data.get(position));
    }
    public void cancelRemove(T item) {
        // The scheduled removal is taken back too, so a later swipe of the item starts afresh.
        itemsPendingRemoval.remove(item);
        handler.removeCallbacks(pendingRunnables.remove(item));
    }
    /**
     * The item is looked up by position, so pos must still be its current index.
     */
    public void cancelRemove(Integer pos) {
        itemsPendingRemoval.remove(this.data.get(pos));
        handler.removeCallbacks(pendingRunnables.remove(this.data.get(pos)));
    }
    public void pendingRemoval(int position, ViewHolder holder, Integer direction) {
        if(!this.undoOn) {
            this.remove(position);
            return;
        }
        final T item = data.get(position);
        // This contains check stops a second swipe on an item that is already pending from
        // scheduling a second removal.
        if(!itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.add(item);
            // Rebinding the row lets onBindViewHolder or onCreateItem show the pending state,
            // which they can read through isPendingRemoval.
            notifyItemChanged(position);
            // The index is looked up when the delay ends, because earlier removals may have
            // shifted the item or taken it out of the list.
            Runnable pendingRemovalRunnable = () -> { if (data.contains(item)) remove(data.indexOf(item)); };

            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            // The runnable is stored under its item so that cancelRemove can find it and unpost
            // it; because the lookup uses a HashMap, T needs consistent equals and hashCode.
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }
    public void remove(int position) {
        T item = this.data.get(position);
        // With undo off, any item is removed; with undo on, only an item already marked pending is
        // removed, and its mark is cleared here.
        boolean shouldRemove = !this.undoOn;
        if(itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.remove(item);
            shouldRemove = true;
        }
        if(shouldRemove && this.data.contains(item)) {
            if (this.onItemRemove != null) this.onItemRemove.a(item);
            if (this.onSwipeLeft != null) this.onSwipeLeft.a(this.data.get(position));

            if (this.data.size() > position)
                this.data.remove(position);
            notifyItemRemoved(position);
        }
    }
    public  boolean isPendingRemoval(int position) {
        T item = this.data.get(position);
        return itemsPendingRemoval.contains(item);
    }
    public void setUndoOn(boolean undoOn) {
        this.undoOn = undoOn;
    }

    public boolean isUndoOn() {
        return undoOn;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Pending state is keyed by item rather than position, so it stays correct as other rows are
     * removed and indexes shift.
     */
    List<T> itemsPendingRemoval = new ArrayList<>();
    /**
     * Handler() binds to the Looper of the thread that creates it, so the adapter must be built on
     * a looper thread such as the main thread, which is where delayed removals then run.
     */
    private Handler handler = new Handler(); // handler for running delayed runnables
    HashMap<T, Runnable> pendingRunnables = new HashMap<>(); // map of items to pending runnables

    public void setSwipeable(RecyclerView recyclerView){
        recyclerView.setAdapter(this);
        ItemTouch.registerTouch(recyclerView, this.context, (view, viewHolder) -> {
            int swipedPosition = viewHolder.getAdapterPosition();
            // The first lambda yields 0 for a row already pending removal while undo is on, and 1
            // for any other row.
            if (this.isUndoOn() && this.isPendingRemoval(swipedPosition)) {
                return 0;
            } else {
                return 1;
            }
        }, (viewHolder, direction)  -> {
            // The adapter position is read when the swipe happens, so it reflects removals made
            // since the row was bound.
            this.pendingRemoval(viewHolder.getAdapterPosition(), (SwipeableAdaptor.ViewHolder) viewHolder, direction);
        });

    }
}
