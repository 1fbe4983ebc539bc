/*
 * Builds a RecyclerView adapter in which every item inflates the same layout and binding is handed
 * to whichever handler the constructor supplied. onCreateViewHolder only inflates that layout into
 * a plain holder. onBindViewHolder then calls each non-null handler with one of three argument
 * sets: the holder and position; the holder, position and list element; or just the item view and
 * element. The item count is the size of mDataset, which is public so callers can fill or replace
 * it, after which a RecyclerView notify call is needed. The constructors that take no list start
 * from an empty ArrayList.
 */
package miveren.hlibs.android.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miveren.hlibs.java.A1;
import miveren.hlibs.java.A2;

import java.util.ArrayList;
import java.util.List;

public class LazyCardViewAdapter<T> extends RecyclerView.Adapter<LazyCardViewAdapter.ViewHolder> {
    private final int mLayoutId;
    private A2<ViewHolder, Integer, T> onBindViewHolder;
    private A1<View, T> onBindViewHolder2;
    private A1<ViewHolder, Integer> onBindViewHolder1;
    public List<T> mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Deprecated
    public LazyCardViewAdapter(List<T> myDataset, int layoutId, A1<ViewHolder, Integer> onBindViewHolder) {
        mDataset = myDataset;
        mLayoutId = layoutId;
        onBindViewHolder1 = onBindViewHolder;
    }

    public LazyCardViewAdapter(List<T> myDataset, int layoutId, A2<LazyCardViewAdapter.ViewHolder, Integer, T> onBindViewHolder) {
        mDataset = myDataset;
        mLayoutId = layoutId;
        this.onBindViewHolder = onBindViewHolder;
    }

    public LazyCardViewAdapter(int layoutId, A2<LazyCardViewAdapter.ViewHolder, Integer, T> onBindViewHolder) {
        mDataset = new ArrayList<>();
        mLayoutId = layoutId;
        this.onBindViewHolder = onBindViewHolder;
    }
    public LazyCardViewAdapter(int layoutId, A1<View, T> onBindViewHolder2) {
        mDataset = new ArrayList<>();
        mLayoutId = layoutId;
        this.onBindViewHolder2 = onBindViewHolder2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the layout's params resolve against the
        // RecyclerView, which attaches the view itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (onBindViewHolder1 != null) onBindViewHolder1.a(holder,position);
        if (onBindViewHolder != null) onBindViewHolder.a(holder, position, mDataset.get(position));
        if (onBindViewHolder2 != null) onBindViewHolder2.a(holder.itemView, mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return this.mDataset.size();
    }
}
