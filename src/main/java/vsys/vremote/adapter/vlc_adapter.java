/*
 * Binds a list of vlc_model entries to list rows, reusing inflated rows through a ViewHolder kept
 * in each row view's tag. For each row, getView sets the name and a mode label and picks the
 * connection text by mode. In auto mode it starts a findMode background probe, which later writes
 * the first reachable address into that row's connection text.
 */
package vsys.vremote.adapter;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vsys.vremote.R;
import vsys.vremote.common.Common;
import vsys.vremote.model.vlc_model;

public class vlc_adapter extends BaseAdapter {
    /**
     * Public and read directly by getCount, getItem and getView, so callers fill it and positions
     * index into it; a position outside its size throws IndexOutOfBoundsException.
     */
    public ArrayList<vlc_model> list = new ArrayList<>();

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
        // Ids must be decimal strings; a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(list.get(position).getId());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        vlc_model vlc = list.get(position);
        // Only a new row inflates the layout and looks up its views; a recycled row takes the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.vlc_item_layout, parent, false);
            holder.tvname = (TextView) convertView.findViewById(R.id.tvname);
            holder.tvmode = (TextView) convertView.findViewById(R.id.tvmode);
            holder.tvconnection = (TextView) convertView.findViewById(R.id.tvconnection);
            holder.imgcover = (ImageView) convertView.findViewById(R.id.imgcover);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvname.setText(vlc.getName());
        // A recycled row's earlier probe finds a different item here and leaves the row alone.
        holder.tvconnection.setTag(vlc);
        // Mode strings "0" to "3" each get a branch; any other value leaves the mode and
        // connection text from the item the row showed before.
        if (vlc.getMode().equals("0")) {
            holder.tvmode.setText(parent.getResources().getString(R.string.mode_auto));
            holder.tvconnection.setText("");
            // The connection text stays empty until this probe finishes.
            new findMode(holder.tvconnection, vlc.getIp(), vlc.getDomain(), vlc.getPhone()).execute();
        }
        if (vlc.getMode().equals("1")) {
            holder.tvmode.setText(parent.getResources().getString(R.string.mode_lan));
            holder.tvconnection.setText(vlc.getIp());

        }
        if (vlc.getMode().equals("2")) {
            holder.tvmode.setText(parent.getResources().getString(R.string.mode_internet));
            holder.tvconnection.setText("");
        }
        if (vlc.getMode().equals("3")) {
            holder.tvmode.setText(parent.getResources().getString(R.string.mode_sms));
            holder.tvconnection.setText(vlc.getPhone());
        }
        holder.imgcover.setImageResource(R.drawable.ic_launcher);
        new loadIcon(vlc.getCover(), holder.imgcover).execute();
        return convertView;
    }

    static class ViewHolder {
        TextView tvname, tvmode, tvconnection;
        ImageView imgcover;
    }

    class findMode extends AsyncTask<String, String, String> {
        String ip, domain, phone;
        TextView tvconnection;
        boolean ipOn = false, domainOn = false, phoneOn = false;
        Object row;

        public findMode(TextView tvconnection, String ip, String domain, String phone) {
            this.tvconnection = tvconnection;
            // Captures the item tag that getView sets just before creating this task, so the task
            // remembers which item it was started for.
            this.row = tvconnection.getTag();
            this.ip = ip;
            this.domain = domain;
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {
            // Probes the ip first and tries the domain only if the ip fails; when both fail, phone
            // is chosen without any probe. For example, a closed ip with an open domain shows the
            // domain.
            if (Common.portIsOpen(ip)) {
                ipOn = true;
            } else {
                if (Common.portIsOpen(domain)) {
                    domainOn = true;
                } else {
                    phoneOn = true;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Compares by identity: if the row was rebound to another item during the probe, the
            // result is dropped.
            if (tvconnection.getTag() != row) return;
            if (ipOn) {
                tvconnection.setText(ip);
            } else {
                if (domainOn) {
                    tvconnection.setText(domain);
                } else {
                    tvconnection.setText(phone);
                }
            }

        }
    }
}
