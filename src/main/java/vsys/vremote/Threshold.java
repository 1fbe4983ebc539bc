/*
 * Lists up to four threshold slots read from a remote device, lets the user edit or erase each
 * one, and keeps a local display name per slot. onCreate reads vid, key and mode from the intent
 * extras, loads the device record from the local database into v_model, then starts
 * doGetThreshold, which sends one query and turns a "CST OK:" reply into threshold_model rows. A
 * tap opens editThreshold and a long press opens context_menu; both pass a 1-based slot number.
 * doSetThreshold and doEraseThreshold send a single-slot command and start a fresh doGetThreshold
 * in their finally block, so the list is re-read from the device after every change.
 */
package vsys.vremote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import miveren.fabs.HFab;
import miveren.hlibs.android.activity.HActivity;

import java.util.ArrayList;

import vsys.vremote.adapter.threshold_adapter;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.threshold_model;
import vsys.vremote.model.vlc_model;

public class Threshold extends HActivity {

    /**
     * Device rows returned by db.getVLCById(vid); each task uses only the first element's ip,
     * domain and key, so a null or empty list makes doInBackground throw, which is caught and
     * leaves res at its default.
     */
    ArrayList<vlc_model> v_model;
    remote db;
    /**
     * Replaced with a new adapter at the start of every doGetThreshold run; the click handlers
     * index its list by row position.
     */
    threshold_adapter t_adapter;
    ListView lvitem;
    /**
     * vid plus key plus the slot number form the config key for a slot's saved name; key is also
     * embedded in every command, and mode picks the route ("0" auto, "1" IP, "2" domain).
     */
    String vid, key, mode;
    /**
     * Each task's onPreExecute puts a new dialog here, and onPostExecute dismisses whatever dialog
     * the field holds at that moment.
     */
    ProgressDialog pDialog;
    HFab fabRefresh;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private Toolbar toolbar;
    /**
     * Indexed by cPos: 0 is the up image, matching the "u" suffix, and 1 is the down image,
     * matching "d".
     */
    int[] dr = {R.drawable.up, R.drawable.down};
    /**
     * Comparison direction of the open edit dialog: set from the value's suffix when the dialog
     * opens, flipped by btncompare, and read by the OK handler to choose "u" or "d".
     */
    int cPos = 0;

    /**
     * The database helper is created with the activity as its context; it is opened and closed
     * only around the single lookup in onCreate.
     */
    public Threshold() {
        db = new remote(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threshold);

        lvitem = (ListView) findViewById(R.id.lvitem);

        lvitem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the zero-based row, so adding 1 gives the slot number used in THR1..THR4
                // and the name keys; the third row edits slot 3.
                editThreshold(t_adapter.list.get(arg2).getValue(), arg2 + 1);
            }
        });

        lvitem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                // Same row-to-slot mapping as a tap, so row 0 maps to slot 1.
                context_menu(arg2 + 1, t_adapter.list.get(arg2).getValue());
                return true;
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the
        // layout to the
        // toolbar object
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // This runs outside the null check above, so the layout has to contain R.id.toolbar.
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without extras, vid, key and mode stay null; the later mode.equals call then throws
        // inside doInBackground, where it is caught.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            vid = extras.getString("vid");
            key = extras.getString("key");
            mode = extras.getString("mode");

            Log.d("name", extras.getString("name"));

            getSupportActionBar().setTitle(extras.getString("name"));
        }

        // Close sits in finally so the database is released even when Open or the lookup fails; a
        // failure leaves v_model null.
        try {
            db.Open();
            v_model = db.getVLCById(vid);
        } catch (Exception e) {
            Common.log("get vlc info", e.toString());
        } finally {
            db.Close();
        }

        // First load; the same task runs on pull to refresh, the refresh button, and after each
        // set or erase.
        new doGetThreshold().execute();

        // pull to refresh reloads the thresholds from the device
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshlayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                new doGetThreshold().execute();
                // The swipe spinner is cleared at once because the task's progress dialog shows
                // the loading state.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        fabRefresh = (HFab) findViewById(R.id.fabRefresh);

        fabRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new doGetThreshold().execute();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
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

    /**
     * Shows a plain list dialog with Edit at position 0 and Erase at position 1; Edit opens
     * editThreshold with the slot's current value, Erase sends the slot number as a string to
     * doEraseThreshold, and the dialog is cancelled in both cases.
     */
    private void context_menu(final int thresholdPos, String value) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ListView modeList = new ListView(this);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);

        modeAdapter.add(getResources().getString(R.string.threshold_context_menu_edit));
        modeAdapter.add(getResources().getString(R.string.threshold_context_menu_erase));

        modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        modeList.setAdapter(modeAdapter);
        builder.setView(modeList);
        final AlertDialog dialog = builder.create();

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                if (arg2 == 0) // edit
                {
                    editThreshold(value, thresholdPos);
                }
                if (arg2 == 1) // delete
                {
                    new doEraseThreshold().execute(String.valueOf(thresholdPos));
                }

                dialog.cancel();
            }
        });

        modeList.setAdapter(modeAdapter);
        dialog.show();
    }

    /**
     * Builds the edit dialog for one slot, prefilling the value without its direction suffix, the
     * direction button, and the saved name. Saving goes through doSetThreshold, which reloads the
     * list when it finishes.
     */
    private void editThreshold(String value, final int thresholdPos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.edit_threshold_title));

        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_threshold_dialog, null);

        final ImageButton btncompare = (ImageButton) dialogView.findViewById(R.id.btncompare);
        final EditText etvalue = (EditText) dialogView.findViewById(R.id.etvalue);
        final EditText etname = (EditText) dialogView.findViewById(R.id.etname);

        // With vid "7", key "2" and slot 3, the name is read from config key "723".
        etname.setText(Common.getConfig(this, vid + key + String.valueOf(thresholdPos)));

        try {
            // A value of "25u" gives cPos 0 (up) and shows "25"; "25d" or an unset "" gives cPos 1
            // (down). Any exception here is only printed, and the fields keep their defaults.
            if (value.endsWith("u")) {
                cPos = 0;
                btncompare.setImageDrawable(getResources().getDrawable(dr[cPos]));
            } else {
                cPos = 1;
                btncompare.setImageDrawable(getResources().getDrawable(dr[cPos]));
            }
            // Every "u" and "d" is removed, not only the trailing suffix.
            value = value.replace("u", "");
            value = value.replace("d", "");

            etvalue.setText(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btncompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cPos == 0) {
                    cPos = 1;
                    btncompare.setImageDrawable(getResources().getDrawable(dr[cPos]));
                } else {
                    cPos = 0;
                    btncompare.setImageDrawable(getResources().getDrawable(dr[cPos]));
                }
            }
        });

        builder.setView(dialogView);

        // The negative button carries the OK label and does the saving, while the positive button
        // carries the cancel label. These empty listeners only make the buttons exist; both are
        // replaced after show().
        builder.setNegativeButton(getResources().getString(R.string.edit_threshold_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.edit_threshold_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // replace the default listeners so an invalid value keeps the dialog open
        Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        b.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                String cmpmode;

                if (cPos == 0)
                    cmpmode = "u";
                else
                    cmpmode = "d";

                String value = etvalue.getText().toString();
                String name = etname.getText().toString();

                // Only the length is checked: "150" is accepted, while "" or "1500" shows a toast
                // and the dialog stays open.
                if (value.length() > 0 && value.length() < 4) {
                    // Arguments are slot, value and direction, in the order doSetThreshold reads
                    // them as args[0..2].
                    new doSetThreshold().execute(
                            String.valueOf(thresholdPos), value,
                            cmpmode);

                    // An empty name keeps any earlier saved name. The name is stored right away,
                    // before the device replies, so it stays saved even if the set fails.
                    if (!name.equals("")) {
                        Common.saveConfig(Threshold.this,
                                vid + key + String.valueOf(thresholdPos), name);
                    }

                    dialog.cancel();
                } else {

                    Common.TOAST(Threshold.this, getResources()
                            .getString(R.string.invalid_threshold));
                }
            }
        });

        b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Dismisses without sending anything, leaving cPos at the last toggled state until the
        // next dialog resets it.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Reads all four thresholds in a single command and fills a fresh adapter. The reply text is
     * kept in res and used in onPostExecute on the UI thread.
     */
    class doGetThreshold extends AsyncTask<String, String, String> {

        private String res = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Threshold.this);
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                // A new adapter is made before any network work, so a failed read leaves an empty
                // list once onPostExecute binds it.
                t_adapter = new threshold_adapter();

                if (mode.equals("0")) {
                    if (Common.portIsOpen(v_model.get(0).getIp()) == true) {
                        // In auto mode the IP is tried first and the domain second; "%22" is a
                        // URL-encoded double quote wrapped around each THR1..THR4 name, each
                        // preceded by key.
                        res = Common.sendCommand(v_model.get(0).getIp(), ":A24" + key + "%22THR1%22" + key + "%22THR2%22" + key + "%22THR3%22" + key + "%22THR4%22", 5000);
                    } else if (Common.portIsOpen(v_model.get(0).getDomain()) == true) {
                        // The domain route adds "@" and the device's stored key in front of the
                        // same query.
                        res = Common.sendCommand(v_model.get(0).getDomain(), "@" + v_model.get(0).getKey() + ":A24" + key + "%22THR1%22" + key + "%22THR2%22" + key + "%22THR3%22" + key + "%22THR4%22", 5000);
                    } else {
                        // This sentinel makes onPostExecute show an alert instead of the generic
                        // failure toast.
                        res = "modenotsupport";
                    }

                } else if (mode.equals("1")) // Local
                {
                    res = Common.sendCommand(v_model.get(0).getIp(), ":A24" + key + "%22THR1%22" + key + "%22THR2%22" + key + "%22THR3%22" + key + "%22THR4%22", 5000);

                } else if (mode.equals("2")) // Domain
                {
                    res = Common.sendCommand(v_model.get(0).getDomain(), "@" + v_model.get(0).getKey() + ":A24" + key + "%22THR1%22" + key + "%22THR2%22" + key + "%22THR3%22" + key + "%22THR4%22", 5000);
                } else {
                    res = "modenotsupport";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is passed through the res field, not the return value.
            return null;
        }

        protected void onPostExecute(String result) {
            pDialog.dismiss();

            try {
                if (res.startsWith("CST OK:")) {

                    res = res.replace("CST OK:", "");

                    // Each comma-separated item is read as name=value, and the text after the
                    // first "=" is the value; an item without "=" throws, is caught, and the rows
                    // added before it are kept.
                    String[] arr = res.split(",");

                    int i = 0;

                    String value, savedName, name;


                    for (String a : arr) {
                        value = (a.split("=", -1))[1];

                        // i counts items from 1, so an item's position in the reply sets its slot
                        // number and name key, not the label before "=".
                        ++i;

                        savedName = Common.getConfig(Threshold.this, vid + key + String.valueOf(i));

                        // An item valued "25u" is listed as "25" unless a name was saved for that
                        // slot, and it keeps "25u" as the row value for editing.
                        if (value.endsWith("u")) {
                            if (savedName.equals("")) {
                                name = value.replace("u", "");
                            } else {
                                name = savedName;
                            }

                            t_adapter.list.add(new threshold_model(name, value, key + "THR" + String.valueOf(i)));
                        } else if (value.endsWith("d")) {
                            if (savedName.equals("")) {
                                name = value.replace("d", "");
                            } else {
                                name = savedName;
                            }

                            t_adapter.list.add(new threshold_model(name, value, key + "THR" + String.valueOf(i)));
                        } else // not set
                        {
                            // Any value not ending in "u" or "d" becomes an unset row with an
                            // empty value, which editThreshold opens in the down direction.
                            t_adapter
                                    .list.add(new threshold_model(
                                    getResources().getString(R.string.unsigned_threshold), "", key + "THR" + String.valueOf(i)));
                        }
                    }

                    arr = res.split(",");

                    for (String a : arr) {
                    }

                } else {
                    // Both a non-OK reply and an empty res left by a caught exception end in the
                    // failure toast.
                    if (res.equals("modenotsupport")) {
                        Common.showAlert(Threshold.this, getResources().getString(R.string.mode_not_support));
                    } else {
                        Common.TOAST(Threshold.this,
                                getResources().getString(R.string.get_threshold_fail));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The adapter is bound in finally so the list always shows the rows parsed so far,
                // or none.
                lvitem.setAdapter(t_adapter);
            }
        }
    }

    /**
     * Sends one slot's new value; with slot 2, value 30 and direction "u", the command part is
     * "%22THR2=30u%22". Success is judged only by the "CST OK:" prefix.
     */
    class doSetThreshold extends AsyncTask<String, String, String> {

        private String res = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Threshold.this);
            pDialog.setMessage("Saving...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                if (mode.equals("0")) {
                    if (Common.portIsOpen(v_model.get(0).getIp()) == true) {
                        res = Common.sendCommand(v_model.get(0).getIp(), ":A24" + key + "%22THR" + args[0] + "=" + args[1] + args[2] + "%22", 5000);
                    } else if (Common.portIsOpen(v_model.get(0).getDomain()) == true) {
                        res = Common.sendCommand(v_model.get(0).getDomain(), "@" + v_model.get(0).getKey() + ":A24" + key + "%22THR" + args[0] + "=" + args[1] + args[2] + "%22", 5000);
                    } else {
                        res = "modenotsupport";
                    }

                } else if (mode.equals("1")) // Local
                {
                    res = Common.sendCommand(v_model.get(0).getIp(), ":A24" + key + "%22THR" + args[0] + "=" + args[1] + args[2] + "%22", 5000);

                } else if (mode.equals("2")) // Domain
                {
                    res = Common.sendCommand(v_model.get(0).getDomain(), "@" + v_model.get(0).getKey() + ":A24" + key + "%22THR" + args[0] + "=" + args[1] + args[2] + "%22", 5000);
                } else {
                    res = "modenotsupport";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            pDialog.dismiss();

            try {
                if (res.startsWith("CST OK:")) {
                    Common.TOAST(Threshold.this, getResources().getString(R.string.set_threshold_ok));
                } else {
                    Common.TOAST(Threshold.this,
                            getResources().getString(R.string.set_threshold_fail));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reloads from the device whether the set worked or not, so the list shows the
                // device's actual state.
                new doGetThreshold().execute();
            }
        }
    }

    /**
     * Clears one slot by sending an empty value after "=", for example "%22THR3=%22" for slot 3,
     * over the same routes as the other tasks.
     */
    class doEraseThreshold extends AsyncTask<String, String, String> {

        private String res = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Threshold.this);
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                if (mode.equals("0")) {
                    if (Common.portIsOpen(v_model.get(0).getIp()) == true) {
                        res = Common.sendCommand(v_model.get(0).getIp(), ":A24" + key + "%22THR" + args[0] + "=%22", 5000);
                    } else if (Common.portIsOpen(v_model.get(0).getDomain()) == true) {
                        res = Common.sendCommand(v_model.get(0).getDomain(), "@" + v_model.get(0).getKey() + ":A24" + key + "%22THR" + args[0] + "=%22", 5000);
                    } else {
                        res = "modenotsupport";
                    }

                } else if (mode.equals("1")) // Local
                {
                    res = Common.sendCommand(v_model.get(0).getIp(), ":A24" + key + "%22THR" + args[0] + "=%22", 5000);

                } else if (mode.equals("2")) // Domain
                {
                    res = Common.sendCommand(v_model.get(0).getDomain(), "@" + v_model.get(0).getKey() + ":A24" + key + "%22THR" + args[0] + "=%22", 5000);
                } else {
                    res = "modenotsupport";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            pDialog.dismiss();

            try {
                if (res.startsWith("CST OK:")) {
                    Common.TOAST(Threshold.this, getResources().getString(R.string.remove_threshold_ok));
                } else {
                    Common.TOAST(Threshold.this,
                            getResources().getString(R.string.remove_threshold_fail));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reloads after every erase attempt, so a cleared slot comes back as an unset row.
                new doGetThreshold().execute();
            }
        }
    }
}
