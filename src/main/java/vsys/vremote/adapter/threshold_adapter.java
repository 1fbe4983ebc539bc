/*
 * Feeds a list with threshold_model entries, each row showing an arrow icon picked from the
 * value's last letter, the name, and the value text, which is hidden when empty. Inflated rows are
 * reused through a ViewHolder kept in their tag.
 */
package vsys.vremote.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vsys.vremote.R;
import vsys.vremote.model.threshold_model;

public class threshold_adapter extends BaseAdapter {
    //--------variable-----------------------
    public ArrayList<threshold_model> list = new ArrayList<threshold_model>();
    //-----------Constructure--------------------------------
    public threshold_adapter() {

    }
    //---------override-------------------------------------
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    static class ViewHolder {
        ImageView icon;
        TextView tvname;
        TextView tvvalue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        threshold_model tmp = list.get(position);
        ViewHolder viewHolder;
        final View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflates only when no row is offered for reuse; the holder then caches the three
            // child views.
            convertView = inflater.inflate(R.layout.threshold_listview_item, parent, false);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.tvname = (TextView) convertView.findViewById(R.id.tvname);
            viewHolder.tvvalue = (TextView) convertView.findViewById(R.id.tvvalue);
            convertView.setTag(viewHolder);
            result = convertView;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        //---------- insert
        if (tmp.getValue().endsWith("u")) {
            // Reached for values ending in "u", so "25u" shows thresholdup; "d" gets the down
            // arrow, and any other value, including an empty one, gets thresholdnull.
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.thresholdup));
        } else if (tmp.getValue().endsWith("d")) {
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.thresholddown));
        } else {
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.thresholdnull));
        }
        viewHolder.tvname.setText(tmp.getName());
        if (tmp.getValue().equals("")) {
            // GONE, unlike INVISIBLE, also frees the text's space in the row.
            viewHolder.tvvalue.setVisibility(View.GONE);
        } else {
            // a recycled row may have been hidden for an empty value
            viewHolder.tvvalue.setVisibility(View.VISIBLE);
            viewHolder.tvvalue.setText(tmp.getValue());
        }
        return result;
    }
}
