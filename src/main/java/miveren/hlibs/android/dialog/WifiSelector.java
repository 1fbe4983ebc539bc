/*
 * Lists the Wi-Fi scan results the system already holds and returns the network the user taps to
 * the calling activity. onCreate inflates the list layout and builds a lazy card adapter over the
 * scan results. Each card shows the SSID and BSSID, and its click listener packs them into an
 * Intent under "_ssid" and "_bssid", sets RESULT_OK and finishes.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import miveren.hlibs.R;
import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.list.LazyCardViewAdapter;

import java.util.List;

public class WifiSelector extends HActivity {

    /**
     * Starts null, and the check in onCreate means the adapter and its scan list are built at most
     * once per activity instance.
     */
    LazyCardViewAdapter<ScanResult> scanResultLazyCardViewAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WifiSelector selector = this;
        setContentView(R.layout.hn_wifi_list);
        RecyclerView recyclerView = findViewById(R.id.hn_rcvListWifi);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (scanResultLazyCardViewAdapter == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // getScanResults returns the results of the last completed scan; no new scan is
            // started here, so the list can be empty or stale.
            List<ScanResult> scanResultList = wifiManager.getScanResults();
            scanResultLazyCardViewAdapter = new LazyCardViewAdapter<>(scanResultList, R.layout.hn_lazy_cardview, (holder, index, item) -> {
                ((AppCompatTextView) holder.itemView.findViewById(R.id.textView)).setText(item.SSID);
                ((AppCompatTextView) holder.itemView.findViewById(R.id.textView1)).setText(item.BSSID);
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent();
                    // The values are read back from the clicked card's text views rather than from
                    // the ScanResult, so both extras are stored as CharSequence.
                    intent.putExtra("_ssid", ((AppCompatTextView) view.findViewById(R.id.textView)).getText());
                    intent.putExtra("_bssid", ((AppCompatTextView) view.findViewById(R.id.textView1)).getText());
                    selector.setResult(Activity.RESULT_OK, intent);
                    finish();
                });
            });
        }
        recyclerView.setAdapter(scanResultLazyCardViewAdapter);
    }
}
