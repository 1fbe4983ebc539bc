/*
 * Feeds a list with g_item_model items, such as the widget picker's list. For each row, getView
 * picks a layout and icon from the key's first letter and a status color from the status text,
 * then may start a loadIcon task that swaps the icon for a bitmap from the item's icon path.
 * convertView is ignored and a new row is inflated every call, since rows with an "I" key use a
 * different layout. remove and insert change the list and notify the attached view; direct edits
 * of the public list do not notify.
 */
package vsys.vremote.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vsys.vremote.R;
import vsys.vremote.common.Common;
import vsys.vremote.model.g_item_model;

public class g_item_adapter extends BaseAdapter {
    //--------variable-----------------------
    public ArrayList<g_item_model> list;
    /**
     * Used to fetch the icon drawables through ContextCompat.
     */
    private Context context;
    //-----------Constructure--------------------------------
    public g_item_adapter(Context context) {
        this.context = context;
        list = new ArrayList<g_item_model>();
    }

    /**
     * Later items shift down by one; an index outside 0 to size-1 makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public void remove(int index) {
        list.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Accepts indexes 0 to size, where size appends at the end; later items shift up by one.
     */
    public void insert(int index, g_item_model item) {
        list.add(index, item);
        notifyDataSetChanged();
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
        return 0;
    }

    /**
     * Set as the row's tag but never read back here, since rows are not reused.
     */
    class ViewHolder {
        TextView tvname;
        TextView tvkey;
        TextView tvstatus;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        g_item_model tmp = list.get(position);
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (tmp.getKey().startsWith("I")) {
            convertView = inflater.inflate(R.layout.group_vlcitem_input_layout, parent, false);
        } else {
            convertView = inflater.inflate(R.layout.group_vlcitem_layout, parent, false);
        }
        viewHolder.tvname = (TextView) convertView.findViewById(R.id.tvname);
        viewHolder.tvkey = (TextView) convertView.findViewById(R.id.tvkey);
        viewHolder.tvstatus = (TextView) convertView.findViewById(R.id.tvstatus);
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
        convertView.setTag(viewHolder);
        //---------- insert
        viewHolder.tvname.setText(tmp.getName());
        viewHolder.tvkey.setText(tmp.getKey());
        viewHolder.tvstatus.setText(tmp.getStatus());
        //---- icon
        if (tmp.getKey().startsWith("O")) {
            // Keys starting with "O", "I" or "N" get their own icons; "P" and any other start
            // share the wifi icon, so key "O3" shows ic_output and "X1" shows ic_wifi.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_output);
            viewHolder.icon.setImageDrawable(drawable);
        } else if (tmp.getKey().startsWith("I")) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_input);
            viewHolder.icon.setImageDrawable(drawable);
        } else if (tmp.getKey().startsWith("N")) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_gear);
            viewHolder.icon.setImageDrawable(drawable);
        } else if (tmp.getKey().startsWith("P")) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_wifi);
            viewHolder.icon.setImageDrawable(drawable);
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_wifi);
            viewHolder.icon.setImageDrawable(drawable);
        }
        //----- background
        if (tmp.getStatus().equals("ON")) {
            // Status is matched exactly and case-sensitively, so "on" or an empty status gets
            // bg_unknown just like the final fallback.
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_on));
        } else if (tmp.getStatus().equals("OFF")) {
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_off));
        } else if (tmp.getStatus().equals("ERROR")) {
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_error));
        } else if (tmp.getStatus().equals("UNKNOWN")) {
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_unknown));
        } else if (tmp.getStatus().equals("READY")) {
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_ready));
        } else if (tmp.getStatus().equals("ENABLE")) {
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_enable));
        } else if (tmp.getStatus().equals("DISABLE")) {
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_disable));
        } else {
            viewHolder.tvstatus.setBackgroundColor(parent.getResources().getColor(R.color.bg_unknown));
        }
        //-----group out
        try {
            // Only an id of exactly "true" gets the multi selector; any exception here, including
            // one from a null id, is logged and the row keeps the layout's own background.
            if (tmp.getId().equals("true")) {
                convertView.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.vlc_multi_selector));
            } else {
                convertView.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.vlc_listview_selector));
            }
        } catch (Exception e) {
            Common.log("item bg", e.toString());
        }
        //--- load icon
        if (tmp.getIcon() != null) {
            // Runs only for a non-null icon path; otherwise the prefix icon set above stays.
            new loadIcon(tmp.getIcon(), viewHolder.icon).execute();
        }
        return convertView;
    }
}
