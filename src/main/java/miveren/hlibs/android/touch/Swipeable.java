/*
 * RecyclerView adapter over a list whose rows are removed by swiping, with an optional undo
 * window; removals change the list it was given. setSwipeable attaches the adapter and an
 * ItemTouch, and a swipe calls pendingRemoval, which removes at once when undo is off, or marks
 * the item and posts a removal after 3 seconds that cancelRemove can withdraw. Items are tracked
 * by value, so equal entries share one pending state.
 */
package miveren.hlibs.android.touch;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miveren.hlibs.java.A;
import miveren.hlibs.java.A2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Swipeable<T> extends RecyclerView.Adapter<Swipeable.ViewHolder> {
	public List<T> data;
	List<T> itemsPendingRemoval = new ArrayList<>();
	boolean undoOn;
	private Handler handler = new Handler();
	/**
	 * Keyed by item so cancelRemove can find and unpost that item's timer; equal items map to one
	 * entry.
	 */
	HashMap<T, Runnable> pendingRunnables = new HashMap<>();
	private static final long PENDING_REMOVAL_TIMEOUT = 3000;
	private A2<ViewHolder, List<T>, Integer> onBindViewHolder;
	private Context context;
	private A<T> onItemRemove;
	private int layout;

	public Swipeable(Context context, List<T> data, int layout, A2<ViewHolder, List<T>, Integer> onBindViewHolder, A<T> onItemRemove) {
		this.context = context;
		this.data = data;
		this.layout = layout;
		this.onBindViewHolder = onBindViewHolder;
		this.onItemRemove = onItemRemove;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (onBindViewHolder != null) onBindViewHolder.a(holder, data, position);
	}

	public void cancelRemove(T item) {
		itemsPendingRemoval.remove(item);
		handler.removeCallbacks(pendingRunnables.remove(item));
	}

	public void cancelRemove(Integer position) {
		itemsPendingRemoval.remove(data.get(position));
		handler.removeCallbacks(pendingRunnables.remove(data.get(position)));
	}

	public void pendingRemoval(int position, ViewHolder holder, Integer direction) {
		if (!undoOn) {
			remove(position);
			return;
		}
		final T item = data.get(position);
		// A second swipe on an item already pending posts no further timer.
		if (!itemsPendingRemoval.contains(item)) {
			itemsPendingRemoval.add(item);
			// this will redraw row in "undo" state
			notifyItemChanged(position);
			// let's create, store and post a runnable to remove the item
			Runnable pendingRemovalRunnable = () -> { if (data.contains(item)) remove(data.indexOf(item)); };
			handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
			pendingRunnables.put(item, pendingRemovalRunnable);
		}
	}

	public void remove(int position) {
		T item = data.get(position);
		// With undo off any remove goes ahead; with undo on only items marked pending are removed,
		// and their mark is cleared first.
		boolean shouldRemove = !undoOn;
		if (itemsPendingRemoval.contains(item)) {
			shouldRemove = true;
			itemsPendingRemoval.remove(item);
		}
		if (shouldRemove && data.contains(item)) {
			data.remove(position);
			notifyItemRemoved(position);
			if (onItemRemove != null) onItemRemove.a(item);
		}
	}

	public boolean isPendingRemoval(int position) {
		// Pending state is per item value, so two equal entries both read as pending.
		T item = data.get(position);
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
		return data.size();
	}

	public void setSwipeable(RecyclerView recyclerView) {
		recyclerView.setAdapter(this);

		ItemTouch.registerTouch(recyclerView, context,
			(recyclerView1, viewHolder) -> {
				int swipedPosition = viewHolder.getAdapterPosition();
				// items waiting for undo cannot be swiped again
				if (isUndoOn() && isPendingRemoval(swipedPosition)) {
					return 0;
				}
				// Any non-zero value lets ItemTouch use its own directions (left by default), so 1
				// is not a direction flag.
				return 1;
			}, (viewHolder, dirs) -> pendingRemoval(viewHolder.getAdapterPosition(), (Swipeable.ViewHolder) viewHolder, dirs));
	}


	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View view) {
			super(view);
		}
	}
}
