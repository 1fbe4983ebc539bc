/*
 * Feeds a list with dev_item_model entries, each row showing the item's name beside a colored
 * circle and an icon picked from the start of the item's data string. Inflated rows are reused:
 * each keeps a ViewHolder in its tag, so a recycled row only has its contents reset.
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
import vsys.vremote.model.dev_item_model;

public class dev_item_adapter extends BaseAdapter {
    //--------variable-----------------------
    public ArrayList<dev_item_model> list = new ArrayList<dev_item_model>();
    //-----------Constructure--------------------------------
    public dev_item_adapter() {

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
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * Caches a row's child views once per inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tvname;
        TextView circle;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        dev_item_model tmp = list.get(position);
        ViewHolder viewHolder;
        final View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Passing false for attachToRoot lets the parent supply layout params without adding
            // the row to it here.
            convertView = inflater.inflate(R.layout.dev_item_layout, parent, false);
            viewHolder.tvname = (TextView) convertView.findViewById(R.id.tvname);
            viewHolder.circle = (TextView) convertView.findViewById(R.id.circle);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);
            result = convertView;
        } else {
            // Relies on every recycled view having been tagged with its holder in the branch
            // above.
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        //--- insert
        viewHolder.tvname.setText(tmp.getName());
        // Prefixes are tested in order and every branch sets both circle and icon, so no recycled
        // row keeps stale drawables; data "D2x" gives the turn-off pair, while "D4", "X" or an
        // empty string fall through to the wait pair.
        if (tmp.getData().startsWith("I")) {
            viewHolder.circle.setBackgroundResource(R.drawable.circle_threshold_bg);
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.actionthreshold));
        } else if (tmp.getData().startsWith("O")) {
            viewHolder.circle.setBackgroundResource(R.drawable.circle_output_bg);
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.output));
        } else if (tmp.getData().startsWith("N")) {
            viewHolder.circle.setBackgroundResource(R.drawable.circle_program_bg);
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.actionprogram));
        } else if (tmp.getData().startsWith("D1")) {
            viewHolder.circle.setBackgroundResource(R.drawable.circle_turn_on_bg);
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.actionon));
        } else if (tmp.getData().startsWith("D2")) {
            viewHolder.circle.setBackgroundResource(R.drawable.circle_turn_off_bg);
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.actionoff));
        } else if (tmp.getData().startsWith("D3")) {
            viewHolder.circle.setBackgroundResource(R.drawable.circle_switch_bg);
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.actionswitch));
        } else {
            viewHolder.circle.setBackgroundResource(R.drawable.circle_wait_bg);
            viewHolder.icon.setImageDrawable(parent.getResources().getDrawable(R.drawable.actionwait));
        }
        return result;
    }
}
