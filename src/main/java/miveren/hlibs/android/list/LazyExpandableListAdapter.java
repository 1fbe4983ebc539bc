/*
 * Backs an ExpandableListView with a list of header strings and a map from each header to its
 * child items. Group i is _listDataHeader[i], and its children are the map entry stored under that
 * string, so duplicate header strings share one child list. A row view is inflated from the group
 * or child layout only when no recycled view is passed in. The view is then handed, with its text
 * and positions, to the matching F4 or F3 handler's f method, and whatever that returns becomes
 * the row. With a null handler, the bare inflated view is used.
 */
package miveren.hlibs.android.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import miveren.hlibs.java.F3;
import miveren.hlibs.java.F4;

import java.util.HashMap;
import java.util.List;

public class LazyExpandableListAdapter<T> extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _listDataHeader;// header titles
    // child data in format of header title, child items
    private HashMap<String, List<T>> _listDataChild;
    private int layout_group;
    private Integer layout_child;
    private final F4<View, String, View, Integer, Integer> whenGetChildView;
    private final F3<View, String, View, Integer> whenGetGroupView;

    public LazyExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<T>> listChildData, Integer layout_group, Integer layout_child, F4<View, String, View, Integer, Integer> whenGetChildView, F3<View, String, View, Integer> whenGetGroupView) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.layout_group = layout_group;
        this.layout_child = layout_child;
        this.whenGetChildView = whenGetChildView;
        this.whenGetGroupView = whenGetGroupView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which agrees with hasStableIds returning false; the first child
        // of every group gets the same id, 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each child is reduced to its toString text before it reaches the handler, so T's
        // toString decides what the row receives.
        final String childText = getChild(groupPosition, childPosition).toString();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent returns the layout's root view itself, not attached to
            // any parent.
            convertView = inflater.inflate(this.layout_child, null);
        }
        if (whenGetChildView != null) return whenGetChildView.f(childText, convertView, groupPosition, childPosition);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no list in the map reports zero children.
        if (groupPosition >= this._listDataHeader.size()) return 0;
        List<T> children = this._listDataChild.get(this._listDataHeader.get(groupPosition));
        return children != null ? children.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // This cast holds because getGroup returns elements of the String header list.
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this.layout_group, null);
        }
        if (whenGetGroupView != null) return whenGetGroupView.f(headerTitle, convertView, groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
