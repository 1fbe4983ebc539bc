package vsys.vremote;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import miveren.hlibs.android.activity.HActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import vsys.vremote.adapter.find_vlc_adapter;
import vsys.vremote.common.Common;
import vsys.vremote.model.find_vlc_model;

/**
 * Looks for controllers on the phone's own /24 Wi-Fi network: every host that answers ":A23" is
 * listed with its version. A tap, or the manual button without an ip, goes on to VLCSetup.
 */
public class FindNewVLC extends HActivity {
    /** Port the controllers listen on; tests point it at a stand-in. */
    static int port = 80;
    find_vlc_adapter adapter = new find_vlc_adapter();
    ListView lvitem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findnewvlc_pickers);
        lvitem = (ListView) findViewById(R.id.lvitem);
        lvitem.setAdapter(adapter);
        lvitem.setOnItemClickListener((parent, view, position, id) -> openSetup(adapter.list.get(position).getIp()));
        findViewById(R.id.btnmanual).setOnClickListener(v -> openSetup(null));
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        new scanVLC().execute(wifi.getConnectionInfo().getIpAddress());
    }

    private void openSetup(String ip) {
        Intent i = new Intent(this, VLCSetup.class);
        if (ip != null) i.putExtra("ip", ip);
        startActivity(i);
    }

    /** Asks every host of the /24 of the given (little-endian) address at once, 32 at a time. */
    class scanVLC extends AsyncTask<Integer, find_vlc_model, String> {
        @Override
        protected String doInBackground(Integer... args) {
            int a = args[0];
            if (a == 0) return null; // no Wi-Fi address
            String net = (a & 0xff) + "." + (a >> 8 & 0xff) + "." + (a >> 16 & 0xff) + ".";
            ExecutorService pool = Executors.newFixedThreadPool(32);
            for (int n = 1; n < 255; n++) {
                final String ip = net + n;
                pool.execute(() -> {
                    String res = Common.sendCommand(port == 80 ? ip : ip + ":" + port, ":A23", 1500);
                    if (res.startsWith("ER OK:")) {
                        publishProgress(new find_vlc_model(ip, res.substring(6).split(",")[0]));
                    }
                });
            }
            pool.shutdown();
            try {
                pool.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Common.log("scan vlc", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(find_vlc_model... values) {
            adapter.list.add(values[0]);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.pbscan).setVisibility(View.GONE);
        }
    }
}
