/*
 * Feeds a list with group_model entries, each row showing the group name and an icon loaded in the
 * background from the group's icon path. getView ignores convertView and inflates a new row every
 * call.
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
import vsys.vremote.model.group_model;

public class group_adapter extends BaseAdapter {
    //--------variable-----------------------
    public ArrayList<group_model> list=new ArrayList<group_model>();
    //-----------Constructure--------------------------------
    public group_adapter(){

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
        TextView tvgroup;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        group_model tmp=list.get(position);
        group_adapter.ViewHolder viewHolder=new group_adapter.ViewHolder();
        LayoutInflater inflater= LayoutInflater.from(parent.getContext());
        convertView=inflater.inflate(R.layout.group_item_layout,parent,false);
        viewHolder.tvgroup=(TextView)convertView.findViewById(R.id.tvgroup);
        viewHolder.icon=(ImageView)convertView.findViewById(R.id.icon);
        // The tag is set but not read back, since rows are not reused.
        convertView.setTag(viewHolder);
        //-------- insert--------------------------------
        viewHolder.tvgroup.setText(tmp.getName());
        // Every row starts an icon load, even for an empty path; loadIcon then skips the load and
        // the layout's own icon stays.
        new loadIcon(tmp.getIcon(),viewHolder.icon).execute();
        return convertView;
    }
}
