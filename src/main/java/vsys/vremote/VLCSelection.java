/*
 * Lists the saved remotes from the local database and is the hub for adding, deleting, backing up,
 * restoring and configuring them. A background loadVLC task refills the list on every resume and
 * after changes, and the long-press menu, backup and cover change all index into the adapter that
 * task installs. Picker and scanner screens are started with request codes, and their results meet
 * in onActivityResult, which saves audio paths, cover images, restored XML backups or a scanned
 * remote. Backups are XML written by collectData and read back by restoreData, so the two must
 * keep the same tag layout. On create it can jump straight to a remote saved as the start page.
 */
package vsys.vremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import miveren.fabs.Fabs;
import miveren.fabs.HFab;
import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.java.S;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vsys.vremote.Activities.AppSettings;
import vsys.vremote.adapter.vlc_adapter;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.filepicker.AudioPicker;
import vsys.vremote.filepicker.FolderPicker;
import vsys.vremote.model.g_item_model;
import vsys.vremote.model.group_model;
import vsys.vremote.model.vlc_model;

public class VLCSelection extends HActivity {

    ProgressDialog pDialog;
    ProgressDialog rDialog;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ListView lvitem;

    Fabs fabMenu;
    HFab fabAdd;
    HFab fabFile;
    HFab fabQRCODE;
    private HFab fabScanQr;
    EditText et_fail, et_off_ok, et_ok, et_on_fail, et_send_sms, et_off_fail;
    /**
     * Shared database helper; each caller brackets its queries with Open and Close.
     */
    remote db = new remote(this);
    vlc_adapter v_adapter;
    /**
     * Id of the remote whose cover is being changed, set by the long-press menu before the image
     * chooser opens and read when PICK_IMAGE returns.
     */
    String vid_selected;
    /**
     * Adapter row of the remote chosen for backup, set before the folder picker opens and read by
     * collectData once a file name is given; being static, it is kept even if this activity
     * instance is recreated meanwhile.
     */
    private static int backup_vlc_index;

    MediaPlayer mp;
    /* request code */
    private static final int REQUEST_PICK_FILE = 1;
    /**
     * Request codes let onActivityResult tell the file, folder and audio pickers apart; PICK_IMAGE
     * marks the system image chooser.
     */
    private static final int REQUEST_PICK_FOLDER = 2;
    private static final int REQUEST_PICK_AUDIO_FILE = 3;

    private static final int PICK_IMAGE = 4444;

    /**
     * Config key of the sound button last tapped in the drawer; both chooseAudio and the audio
     * picker result write under this key, so it must be set before either runs.
     */
    private String currentAudioSelected = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcselection);
        setDrawerLayout(R.id.drawer);
        findViewById(R.id.btnSetting).setOnClickListener(this::showSettings);
        // Each sound button in the drawer carries the config key VoiceControl reads as its tag.
        for (final String key : new String[]{"audio_ok", "audio_on_ok", "audio_off_ok", "audio_send_sms", "audio_fail"}) {
            findViewById(R.id.drawer_panel).findViewWithTag(key).setOnClickListener(v -> {
                currentAudioSelected = key;
                chooseAudio();
            });
        }

        fabMenu = (Fabs) findViewById(R.id.fabMenu);

        fabScanQr = (HFab) findViewById(R.id.fabScanQr);
        fabFile = (HFab) findViewById(R.id.fabFile);
        fabFile.setOnClickListener(v -> {
            try {
                // The chosen backup file comes back under REQUEST_PICK_FILE and is restored in
                // onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), FileConfig.class), REQUEST_PICK_FILE);
            } catch (Exception e) {
                Common.log("fab file", e.toString());
            }
        });
        fabAdd = (HFab) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(v -> startActivity(new Intent(VLCSelection.this, FindNewVLC.class)));
        fabScanQr.setOnClickListener(v -> {
            IntentIntegrator integrator = new IntentIntegrator(VLCSelection.this);
            // Lets the scanner screen follow device rotation; the scan result arrives through
            // onActivityResult.
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        });

        lvitem = (ListView) findViewById(R.id.lvitem);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshlayout);
        // Pulling down the list reloads it from the database.
        mSwipeRefreshLayout.setOnRefreshListener(() -> reloadList());

        lvitem.setOnItemClickListener((parent, view, position, id) -> {
            try {
                Intent i = new Intent(getApplicationContext(), VLCItem.class);
                // Receivers read the remote's fields by position, in the order getVLCInfo builds
                // them.
                i.putStringArrayListExtra("vlc", getVLCInfo(position));
                startActivity(i);
            } catch (Exception e) {
                Common.log("view item", e.toString());
            }
        });
        lvitem.setOnItemLongClickListener((parent, view, position, id) -> {
            // Uses the adapter installed by loadVLC, so positions match the rows on screen.
            vlcMenu(v_adapter.list.get(position).getId(), position);
            return true;
        });
        /* view start page */
        try {
            db.Open();
            // A start page of the form vid=<id>,gid=<id> opens that remote directly; for example
            // vid=3,gid=7 yields vid 3 and gid 7. A value with no comma makes the second split
            // index throw, which the outer catch logs before finally closes the database.
            final String startPage = Common.getConfig(this, "startpage");
            if (startPage.startsWith("vid=")) {
                String vid = startPage.split(",")[0].replace("vid=", "");
                String gid = startPage.split(",")[1].replace("gid=", "");
                ArrayList<vlc_model> list = db.getVLC();
                // Scans the whole list, so if several rows share the id the last one wins; -1
                // means the saved remote is gone and the normal list stays.
                int vlcIndex = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getId().equals(vid)) {
                        vlcIndex = i;
                    }
                }
                if (vlcIndex > -1) {
                    /* can open vlc */
                    try {
                        Intent i = new Intent(getApplicationContext(), VLCItem.class);
                        // Built from the database rows in the same ten-field order as getVLCInfo,
                        // because the adapter is only filled after onResume runs loadVLC.
                        final ArrayList<String> vlcInfo = new ArrayList<String>();
                        vlcInfo.add(list.get(vlcIndex).getId());
                        vlcInfo.add(list.get(vlcIndex).getName());
                        vlcInfo.add(list.get(vlcIndex).getPhone());
                        vlcInfo.add(list.get(vlcIndex).getIp());
                        vlcInfo.add(list.get(vlcIndex).getDomain());
                        vlcInfo.add(list.get(vlcIndex).getMode());
                        vlcInfo.add(list.get(vlcIndex).getKey());
                        vlcInfo.add(list.get(vlcIndex).getVersion());
                        vlcInfo.add(list.get(vlcIndex).getCover());
                        vlcInfo.add(list.get(vlcIndex).getIndex());
                        i.putStringArrayListExtra("vlc", vlcInfo);
                        i.putExtra("gid", gid);
                        startActivity(i);
                    } catch (Exception e) {
                        Common.log("view item", e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Common.log("start page", e.toString());
        } finally {
            db.Close();
        }
    }

    private void reloadList() {
        // The task reads the database off the UI thread and swaps in the adapter when done; the
        // refresh spinner is cleared right away rather than when the task finishes.
        new loadVLC().execute();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Offers two choices for the sound under currentAudioSelected: the first stores an empty path
     * for that key, the second opens AudioPicker, whose result is saved under the same key in
     * onActivityResult.
     */
    private void chooseAudio() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView lv = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.add(this.getResources().getString(R.string.audio_menu_default));
        adapter.add(this.getResources().getString(R.string.audio_menu_choose_file));
        lv.setAdapter(adapter);
        builder.setView(lv);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        final AdapterView.OnItemClickListener adapterListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog wraps a bare ListView, so it does not close by itself; each handler
                // cancels it first.
                dialog.cancel();
                if (position == 0) {
                    Common.saveConfig(VLCSelection.this, currentAudioSelected, "");
                }
                if (position == 1) {
                    Intent intent = new Intent(getApplicationContext(), AudioPicker.class);
                    VLCSelection.this.startActivityForResult(intent, REQUEST_PICK_AUDIO_FILE);
                }
            }
        };
        lv.setOnItemClickListener(adapterListener);

    }

    /**
     * Long-press menu for one remote, where vid is its database id and pos its adapter row; items
     * map by position: 0 delete, 1 backup, 2 change cover, 3 settings.
     */
    private void vlcMenu(final String vid, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView lv = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.add(this.getResources().getString(R.string.vlc_selection_menu_delete));
        adapter.add(this.getResources().getString(R.string.vlc_selection_menu_backup));
        adapter.add(this.getResources().getString(R.string.vlc_selection_menu_change_cover));
        adapter.add(this.getResources().getString(R.string.vlc_selection_menu_property));
        lv.setAdapter(adapter);
        builder.setView(lv);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        final AdapterView.OnItemClickListener adapterListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.cancel();
                if (position == 0) {
                    confirmDeleteVLC(vid);
                }
                if (position == 1) {
                    // The folder picker returns to onActivityResult, which calls backupData;
                    // collectData later reads this row.
                    VLCSelection.backup_vlc_index = pos;
                    Intent intent = new Intent(getApplicationContext(), FolderPicker.class);
                    startActivityForResult(intent, REQUEST_PICK_FOLDER);
                }
                if (position == 2) {
                    // Kept in a field because the chooser's result carries only the image, not
                    // which remote it belongs to.
                    vid_selected = vid;
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                }
                if (position == 3) {
                    Intent i = new Intent(getApplicationContext(), VLCSettings.class);
                    i.putStringArrayListExtra("vlc", getVLCInfo(pos));
                    startActivity(i);
                }
            }
        };
        lv.setOnItemClickListener(adapterListener);
    }

    /**
     * Asks before deleting a remote and, on confirm, removes it together with its groups, group
     * items and items.
     */
    private void confirmDeleteVLC(final String vid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.alert_dialog, null);
        TextView tv_msg = (TextView) view.findViewById(R.id.tvmessage);
        tv_msg.setText(getResources().getString(R.string.delete_vlc_confirm_dialog_msg));
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.delete_vlc_confirm_dialog_btn_ok), null);
        builder.setNegativeButton(getResources().getString(R.string.delete_vlc_confirm_dialog_btn_cancel), (dialog, which) -> dialog.cancel());
        final AlertDialog dialog1 = builder.create();
        dialog1.show();
        // Replacing the positive button's listener after show() stops the automatic dismiss, so
        // the dialog closes only on success and stays up after a failure toast.
        dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                db.Open();
                db.removeVLC(vid);
                // Group items are removed per group while the group rows still exist, since
                // getGroup(vid) is how their group ids are found; deleting groups first would
                // leave them unreachable.
                for (group_model g : db.getGroup(vid)) {
                    db.deleteGroupItemByGroupId(g.getId());
                }
                db.deleteGroupByVid(vid);
                db.deleteAllVLCItem(vid);
                Common.TOAST(VLCSelection.this, getResources().getString(R.string.delete_vlc_ok));
                dialog1.cancel();
            } catch (Exception e) {
                Common.TOAST(VLCSelection.this, getResources().getString(R.string.delete_vlc_fail));
            } finally {
                db.Close();
            }
            // Runs whether or not deletion succeeded, so the list reflects the database either
            // way.
            new loadVLC().execute();
        });

    }

    /**
     * Flattens one adapter row into ten strings in a fixed order: id, name, phone, ip, domain,
     * mode, key, version, cover, index; activities given the vlc extra read them by that position.
     */
    private ArrayList<String> getVLCInfo(int pos) {
        ArrayList<String> vlcInfo = new ArrayList<String>();
        vlcInfo.add(v_adapter.list.get(pos).getId());
        vlcInfo.add(v_adapter.list.get(pos).getName());
        vlcInfo.add(v_adapter.list.get(pos).getPhone());
        vlcInfo.add(v_adapter.list.get(pos).getIp());
        vlcInfo.add(v_adapter.list.get(pos).getDomain());
        vlcInfo.add(v_adapter.list.get(pos).getMode());
        vlcInfo.add(v_adapter.list.get(pos).getKey());
        vlcInfo.add(v_adapter.list.get(pos).getVersion());
        vlcInfo.add(v_adapter.list.get(pos).getCover());
        vlcInfo.add(v_adapter.list.get(pos).getIndex());
        return vlcInfo;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Collapses the floating action menu so it is not left open when the user returns.
            fabMenu.collapse();
        } catch (Exception e) {
            Log.d("close fab menu", e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each return to this screen, so remotes added or edited in screens opened from
        // here show up.
        new loadVLC().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vlcselection, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // An empty start page counts the same as this screen, so the action to make this the start
        // page is hidden in both cases.
        final String startPage = Common.getConfig(this, "startpage");
        if (startPage.equals("vlcselection") || startPage.equals("")) {
            menu.findItem(R.id.action_startpage).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_startpage) {
            // Overwrites any vid=...,gid=... start page with this screen.
            Common.saveConfig(this, "startpage", "vlcselection");
            Common.TOAST(this, getString(R.string.set_start_page_success));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Picker results go through the switch and the image chooser through the else branch;
        // every result then reaches the scanner check below.
        if (requestCode != PICK_IMAGE) {
            switch (requestCode) {
                case REQUEST_PICK_FILE:
                    if (resultCode == Activity.RESULT_OK
                            && intent.hasExtra("file_path") && intent.hasExtra("file_path")) {

                        File file = new File(intent.getStringExtra("file_path"));
                        try {
                            // Reads the whole file as text and hands it to restoreData, which
                            // inserts it as a new remote; errors from reading or parsing are only
                            // printed.
                            restoreData(getStringFromFile(file.getPath()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_PICK_FOLDER:
                    if (resultCode == Activity.RESULT_OK && intent.hasExtra("file_path")) {
                        // Here file_path is the chosen folder; backupData asks for a file name
                        // before writing.
                        backupData(intent.getStringExtra("file_path"));
                    }
                    break;
                case REQUEST_PICK_AUDIO_FILE:
                    if (resultCode == Activity.RESULT_OK
                            && intent.hasExtra("file_path")) {
                        final String selectedFilePath = intent.getStringExtra("file_path");
                        // Stores the chosen path under the key picked in the drawer before
                        // chooseAudio ran.
                        Common.saveConfig(this, currentAudioSelected, selectedFilePath);
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE && intent != null && intent.getData() != null) {
            // Converts the content Uri to a file path and saves it as the cover of the remote
            // chosen in vlcMenu.
            final String selectedImagePath = Common.getPath(VLCSelection.this, intent.getData());
            try {
                db.Open();
                db.updateVLCCover(vid_selected, selectedImagePath);
                Common.TOAST(this, getString(R.string.vlc_selection_change_cover_ok));
            } catch (Exception e) {
                Common.log("change cover", e.toString());
            } finally {
                db.Close();
            }
        }
        // parseActivityResult returns null for request codes that are not the scanner's, so picker
        // results stop here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result == null) return;
        String scanResult = result.getContents();
        if (scanResult != null) {
            if (scanResult.startsWith("VLCLG:") && scanResult.contains(",")) {
                String s = scanResult.substring(6);
                String as[] = S.split(s, ",");
                db.Open();
                db.newVLC(as[0], "", as[0], "http://" + as[0], "", as[1], "", "", "");
                // Starts loadVLC so the new remote appears in the list.
                reloadList();
            }
        }
    }

    /**
     * Inserts a backup as a brand-new remote: each info element creates a remote row and vlcId
     * keeps the last new id, so all items and groups attach to that row; a file from collectData
     * holds one info element.
     */
    private boolean restoreData(String data) {
        /* restore */
        db.Open();
        Document doc = Common.getDomElement(data);
        NodeList infoList = doc.getElementsByTagName("info");
        NodeList groupList = doc.getElementsByTagName("group");
        NodeList itemList = doc.getElementsByTagName("item");
        long vlcId = 0;
        for (int i = 0; i < infoList.getLength(); i++) {
            Element e = (Element) infoList.item(i);
            vlcId = db.newVLC(
                    Common.getValue(e, "name"),
                    Common.getValue(e, "phone"),
                    Common.getValue(e, "ip"),
                    Common.getValue(e, "domain"),
                    Common.getValue(e, "mode"),
                    Common.getValue(e, "key"),
                    Common.getValue(e, "version"),
                    Common.getValue(e, "cover"),
                    Common.getValue(e, "index"));
        }
        /* add all vlc item */
        for (int i = 0; i < itemList.getLength(); i++) {
            Element e = (Element) itemList.item(i);
            db.newVLCItem(String.valueOf(vlcId),
                    Common.getValue(e, "name"),
                    Common.getValue(e, "key"),
                    Common.getValue(e, "status"),
                    Common.getValue(e, "data"),
                    Common.getValue(e, "icon"),
                    Common.getValue(e, "index"));

        }
        // Groups come after items because each gitem stores only an item key, which
        // getVLCItemIdByKey resolves against the items just inserted for vlcId; for example a
        // gitem with key b links to the new id of the item whose key is b.
        for (int i = 0; i < groupList.getLength(); i++) {
            /* insert group now */
            Element ee = (Element) groupList.item(i);
            // newGroup returns the new group's id, which becomes the parent of its gitem rows.
            long gid = db.newGroup(String.valueOf(vlcId),
                    Common.getValue(ee, "name"),
                    Common.getValue(ee, "type"),
                    Common.getValue(ee, "icon"),
                    Common.getValue(ee, "index"));
            /* insert group item based on gid value */
            NodeList gitemList = ee.getElementsByTagName("gitem");
            for (int j = 0; j < gitemList.getLength(); j++) {
                Element gitem = (Element) gitemList.item(j);
                db.newGroupItem(String.valueOf(gid),
                        db.getVLCItemIdByKey(String.valueOf(vlcId), Common.getValue(gitem, "key")),
                        Common.getValue(gitem, "index"));
            }
        }
        return true;
    }

    /**
     * Reloads all remotes into a new adapter on a background thread and installs it on the UI
     * thread, replacing the activity's adapter that clicks, the long-press menu and collectData
     * index by position.
     */
    class loadVLC extends AsyncTask<String, String, String> {
        ArrayList<vlc_model> list;
        // Filled in the background and handed to the screen only when done.
        vlc_adapter v_adapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                db.Open();
                list = db.getVLC();
                v_adapter = new vlc_adapter();
                for (int i = 0; i < list.size(); i++) {
                    v_adapter.list.add(new vlc_model(
                            list.get(i).getId(),
                            list.get(i).getName(),
                            list.get(i).getPhone(),
                            list.get(i).getIp(),
                            list.get(i).getDomain(),
                            list.get(i).getMode(),
                            list.get(i).getKey(),
                            list.get(i).getVersion(),
                            list.get(i).getCover(),
                            list.get(i).getIndex()));
                }
            } catch (Exception e) {
                Common.log("load vlc", e.toString());
            } finally {
                db.Close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Assigns the outer field and attaches it to the list in one step, so later positions
            // refer to this new list.
            lvitem.setAdapter(VLCSelection.this.v_adapter = v_adapter);
        }

    }

    /**
     * Shows a non-cancelable progress dialog around its background step; rDialog is a field so
     * onPostExecute dismisses the same dialog onPreExecute showed.
     */
    class restoreData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rDialog = new ProgressDialog(VLCSelection.this);
            rDialog.setMessage(getResources().getString(R.string.async_restore_vlc));
            rDialog.setIndeterminate(false);
            rDialog.setCancelable(false);
            rDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            rDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }
    }

    /**
     * Reads line by line and appends \n after each, so line endings become \n and the result ends
     * with a newline even if the input did not; an empty stream gives an empty string. Closing the
     * reader also closes is.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Loads a whole file as text through convertStreamToString; a missing file throws
     * FileNotFoundException to the caller.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Asks for a backup file name in the picked folder; the folder field is shown with input type
     * TYPE_NULL so the keyboard does not edit it.
     */
    private void backupData(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.backup_data_layout, null);
        final EditText et_filename = (EditText) view.findViewById(R.id.etfilename);
        final EditText et_filepath = (EditText) view.findViewById(R.id.etfilepath);
        et_filepath.setInputType(InputType.TYPE_NULL);
        et_filepath.setText(path);
        builder.setTitle(this.getResources().getString(R.string.backup_data_title));
        builder.setView(view);
        builder.setPositiveButton(this.getResources().getString(R.string.backup_data_btn_ok), (dialog, which) -> {
        });
        builder.setNegativeButton(this.getResources().getString(R.string.backup_data_btn_cancel), (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Set after show() so an invalid name keeps the dialog open; it closes only once the file
        // is written.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String filename = et_filename.getText().toString();
            String[] invalidChar = {"|", "\\", "?", "*", "<", "\"", ":", ">"};
            if (filename.equals("")) {
                Common.TOAST(VLCSelection.this, getResources().getString(R.string.backup_file_name_null));
            } else {
                // Any of the eight listed characters rejects the name, for example home:1 is
                // refused while home_1 is accepted.
                if (filename.contains("|") || filename.contains("\\") || filename.contains("?") || filename.contains("*")
                        || filename.contains("<") || filename.contains("\"") || filename.contains(":") || filename.contains(">")) {
                    Common.TOAST(VLCSelection.this, getResources().getString(R.string.backup_file_name_contain_invalid_char));
                } else {
                    /* write to file */
                    String data = collectData();
                    if (writeToFile(data, filename, path)) {
                        dialog.cancel();
                        Common.showAlert(VLCSelection.this, getResources().getString(R.string.backup_file_success));
                    } else {
                        Common.showAlert(VLCSelection.this, getResources().getString(R.string.backup_file_fail));
                    }
                }
            }
        });

    }

    /**
     * Writes data to <path>/<filename>.vrm, replacing an existing file; for example folder Backup
     * and name home give Backup/home.vrm. On any exception it toasts the message and returns
     * false.
     */
    private boolean writeToFile(String data, String filename, String path) {
        try {
            File root = Environment.getExternalStorageDirectory();
            String filePath = path + "/" + filename + ".vrm";
            FileOutputStream stream = new FileOutputStream(new File(filePath), false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            return true;
        } catch (Exception e) {
            Common.TOAST(this, e.toString());
            return false;
        }
    }

    /**
     * Serializes the remote at backup_vlc_index as XML for restoreData: info with the remote's
     * fields, groups with each group and its gitems, then items; TextUtils.htmlEncode escapes
     * ampersands, angle brackets and quotes so field values cannot break the markup.
     */
    private String collectData() {
        /* collect vlc data */
        vlc_model vlc_mdl = v_adapter.list.get(backup_vlc_index);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xml += "<remote>";
        xml += "<info>";
        xml += "<name>" + TextUtils.htmlEncode(vlc_mdl.getName()) + "</name>";
        xml += "<phone>" + TextUtils.htmlEncode(vlc_mdl.getPhone()) + "</phone>";
        xml += "<ip>" + TextUtils.htmlEncode(vlc_mdl.getIp()) + "</ip>";
        xml += "<domain>" + TextUtils.htmlEncode(vlc_mdl.getDomain()) + "</domain>";
        xml += "<mode>" + TextUtils.htmlEncode(vlc_mdl.getMode()) + "</mode>";
        xml += "<key>" + TextUtils.htmlEncode(vlc_mdl.getKey()) + "</key>";
        xml += "<version>" + TextUtils.htmlEncode(vlc_mdl.getVersion()) + "</version>";
        xml += "<cover>" + TextUtils.htmlEncode(vlc_mdl.getCover()) + "</cover>";
        xml += "<index>" + TextUtils.htmlEncode(vlc_mdl.getIndex()) + "</index>";
        xml += "</info>";

        xml += "<groups>";
        // Groups and items use separate Open/Close blocks, so if one section fails its closing tag
        // is still appended and the other section is still written.
        try {
            db.Open();
            /* collect vlc group & group item */
            ArrayList<group_model> glist = db.getGroup(vlc_mdl.getId()); // get group list of this vlc
            for (group_model g : glist) {
                xml += "<group>";
                xml += "<name>" + TextUtils.htmlEncode(g.getName()) + "</name>";
                xml += "<type>" + TextUtils.htmlEncode(g.getType()) + "</type>";
                xml += "<icon>" + TextUtils.htmlEncode(g.getIcon()) + "</icon>";
                xml += "<index>" + TextUtils.htmlEncode(g.getIndex()) + "</index>";
                xml += "<gitems>";
                ArrayList<g_item_model> glist_item = db.getGroupItem(g.getId()); // get item list of this group
                for (g_item_model i : glist_item) {
                    xml += "<gitem>";
                    // A gitem stores the item key, not its id, because restoreData inserts items
                    // as new rows and looks each key up again.
                    xml += "<key>" + TextUtils.htmlEncode(i.getKey()) + "</key>";
                    xml += "<index>" + TextUtils.htmlEncode(i.getIndex()) + "</index>";
                    xml += "</gitem>";
                }
                xml += "</gitems>";
                xml += "</group>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.Close();
        }
        xml += "</groups>";
        /* store vlc item data */
        xml += "<items>";
        try {
            db.Open();
            ArrayList<g_item_model> iList = db.getVLCItemByVLCId(vlc_mdl.getId());
            for (g_item_model i : iList) {
                xml += "<item>";
                xml += "<key>" + TextUtils.htmlEncode(i.getKey()) + "</key>";
                xml += "<name>" + TextUtils.htmlEncode(i.getName()) + "</name>";
                xml += "<data>" + TextUtils.htmlEncode(i.getData()) + "</data>";
                xml += "<status>" + TextUtils.htmlEncode(i.getStatus()) + "</status>";
                xml += "<icon>" + TextUtils.htmlEncode(i.getIcon()) + "</icon>";
                xml += "<index>" + TextUtils.htmlEncode(i.getIndex()) + "</index>";
                xml += "</item>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.Close();
        }
        xml += "</items>";
        xml += "</remote>";
        return xml;
    }

    /**
     * Bound to btnSetting in onCreate by method reference, which is why it takes a View.
     */
    public void showSettings(View v) {
        startActivity(new Intent(VLCSelection.this, AppSettings.class));
    }
}
