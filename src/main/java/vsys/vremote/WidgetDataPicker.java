/*
 * Lets the user pick one stored item for a home-screen widget. onCreate takes the widget id from
 * the launching intent, sets up the toolbar and starts loadVLCItem, which reads the items from the
 * remote database on a background thread into a new g_item_adapter and binds it to the list when
 * done. Tapping a row saves that item's key, name, status and vid under config names prefixed with
 * the widget id, asks MyWidgetProvider to redraw that widget, and closes the screen. The tap
 * handler reads gi_adapter, so it relies on the load having bound the list first.
 */
package vsys.vremote;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import miveren.hlibs.android.activity.HActivity;

import java.util.ArrayList;

import vsys.vremote.adapter.g_item_adapter;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.g_item_model;
import vsys.vremote.widget.MyWidgetProvider;

public class WidgetDataPicker extends HActivity {

    // ############### Variable ##################
    ProgressDialog pDialog;
    private Toolbar toolbar;
    remote db = new remote(this);
    g_item_adapter gi_adapter;
    private ListView lvitem;
    /**
     * Widget id from the intent extras; it stays 0 when no extras are passed, and Bundle.getInt
     * also gives 0 when the key is missing.
     */
    int wid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_data_picker);
        //--- toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            wid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(getString(R.string.widget_data_selection));
        toolbar.setNavigationIcon(R.drawable.back);
        // The back arrow only finishes the activity, so no item is saved.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //--- binding
        lvitem = (ListView) findViewById(R.id.lvitem);
        // ---- init
        new loadVLCItem().execute();
        //---- event
        lvitem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    try {
                        // Each config name is the widget id followed by a fixed suffix, so widget
                        // 7 stores its choice under 7widget-item-key, 7widget-item-name and so on,
                        // which keeps several widgets apart.
                        Log.d("wid", wid + "widget-item-key");
                        //--- save key
                        Common.saveConfig(WidgetDataPicker.this, wid + "widget-item-key", gi_adapter.list.get(position).getKey());
                        Common.saveConfig(WidgetDataPicker.this, wid + "widget-item-name", gi_adapter.list.get(position).getName());
                        Common.saveConfig(WidgetDataPicker.this, wid + "widget-item-status", gi_adapter.list.get(position).getStatus());
                        Common.saveConfig(WidgetDataPicker.this, wid + "widget-item-vid", gi_adapter.list.get(position).getVid());
                        // The widget is redrawn here with the chosen name and status.
                        new MyWidgetProvider().onUpdate(getApplicationContext(), AppWidgetManager.getInstance(WidgetDataPicker.this), new int[]{wid});
                        //--- finish
                        finish();
                    } catch (Exception e) {
                        // A failure while saving or redrawing is only logged; finish is skipped,
                        // so the picker stays open for another try.
                        Common.log("save widget data", e.toString());
                    }
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }
        });
    }

    /**
     * Runs the database read off the UI thread between showing and dismissing a progress dialog;
     * its String type parameters carry nothing and the result is always null.
     */
    class loadVLCItem extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(WidgetDataPicker.this);
            pDialog.setMessage(getResources().getString(R.string.async_load_vlc_message));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                //--- init
                db.Open();
                // A fresh adapter is built on each run and becomes visible only when onPostExecute
                // binds it.
                gi_adapter = new g_item_adapter(WidgetDataPicker.this);
                ArrayList<g_item_model> tmp = db.getAllVLCItem();
                for (int i = 0; i < tmp.size(); i++) {
                    // Adds a new g_item_model built from each fetched item's ten fields, in the
                    // order the database returned them.
                    gi_adapter.list.add(new g_item_model(tmp.get(i).getId(), tmp.get(i).getGid(), tmp.get(i).getItemid(), tmp.get(i).getVid(), tmp.get(i).getName(), tmp.get(i).getKey(), tmp.get(i).getStatus(), tmp.get(i).getData(), tmp.get(i).getIcon(), tmp.get(i).getIndex()));
                }
            } catch (Exception e) {
                // A failure is only logged, and onPostExecute still binds the list with whatever
                // was loaded before it.
                Common.log("load vlc", e.toString());
            } finally {
                // Closing in finally releases the database whether the read succeeded or not.
                db.Close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            lvitem.setAdapter(gi_adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
