/*
 * Feeds a list with find_vlc_model entries, each row a fixed wifi icon with the entry's ip and
 * version text; inflated rows are reused through a ViewHolder kept in their tag.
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
import vsys.vremote.model.find_vlc_model;

public class find_vlc_adapter extends BaseAdapter {
    //--------variable-----------------------
    public ArrayList<find_vlc_model> list = new ArrayList<find_vlc_model>();
    //-----------Constructure--------------------------------
    public find_vlc_adapter() {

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
        TextView tvip;
        TextView tvversion;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        find_vlc_model tmp = list.get(position);
        ViewHolder viewHolder;
        final View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflates only when no row is offered for reuse; the holder then caches the three
            // child views.
            convertView = inflater.inflate(R.layout.find_new_vlc_listview_item, parent, false);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.tvip = (TextView) convertView.findViewById(R.id.tvip);
            viewHolder.tvversion = (TextView) convertView.findViewById(R.id.tvversion);
            convertView.setTag(viewHolder);
            result = convertView;
        } else {
            // A reused row gets its holder back from the tag set when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        //--- insert
        viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.wifi));
        // Both texts are set on every call, so a reused row never shows the entry it held before.
        viewHolder.tvip.setText(tmp.getIp());
        viewHolder.tvversion.setText(tmp.getVersion());
        return result;
    }
}
