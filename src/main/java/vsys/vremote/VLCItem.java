package vsys.vremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import miveren.fabs.Fabs;
import miveren.fabs.HFab;
import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.java.Callback;
import miveren.hlibs.java.F2;

import vsys.vremote.adapter.g_item_adapter;
import vsys.vremote.adapter.group_adapter;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.g_item_model;
import vsys.vremote.model.group_model;

/**
 * Items and groups of one controller. A tap runs an item through Shortcut, a long-press edits it;
 * the group list on top filters the items ("All", gid "", shows every item).
 */
public class VLCItem extends HActivity {

    GridView gvgroup;
    ListView lvitem;
    Fabs fabMenu;
    HFab fabAddItem;
    HFab fabAddProgram;
    HFab fabAddGroup;
    remote db = new remote(this);
    group_adapter g_adapter = new group_adapter();
    g_item_adapter i_adapter = new g_item_adapter(this);
    /** The "vlc" extra: id, name, phone, ip, domain, mode, key, version, cover, index. */
    ArrayList<String> vlc;
    String vid;
    String gid = "";
    /** Item or group id whose icon is being picked. */
    String id_selected;

    private static final int PICK_ITEM_ICON = 4444;
    private static final int PICK_GROUP_ICON = 4445;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcitem);
        vlc = getIntent().getStringArrayListExtra("vlc");
        vid = vlc.get(0);
        if (getIntent().getStringExtra("gid") != null) {
            gid = getIntent().getStringExtra("gid");
        }
        setTitle(vlc.get(1));

        fabMenu = (Fabs) findViewById(R.id.fabMenu);
        fabAddItem = (HFab) findViewById(R.id.fabAddItem);
        fabAddProgram = (HFab) findViewById(R.id.fabAddProgram);
        fabAddGroup = (HFab) findViewById(R.id.fabAddGroup);
        fabAddItem.setOnClickListener(v -> {
            fabMenu.collapse();
            addItem();
        });
        fabAddProgram.setOnClickListener(v -> {
            fabMenu.collapse();
            addProgram();
        });
        fabAddGroup.setOnClickListener(v -> {
            fabMenu.collapse();
            addGroup();
        });

        gvgroup = (GridView) findViewById(R.id.gvgroup);
        gvgroup.setOnItemClickListener((parent, view, position, id) -> {
            gid = g_adapter.list.get(position).getId();
            new loadData().execute();
        });
        gvgroup.setOnItemLongClickListener((parent, view, position, id) -> {
            // position 0 is "All", which has no menu
            if (position > 0) {
                groupMenu(g_adapter.list.get(position));
            }
            return true;
        });

        lvitem = (ListView) findViewById(R.id.lvitem);
        lvitem.setOnItemClickListener((parent, view, position, id) -> {
            Intent i = new Intent(getApplicationContext(), Shortcut.class);
            i.putExtra("vid", vid);
            i.putExtra("key", i_adapter.list.get(position).getKey());
            startActivity(i);
        });
        lvitem.setOnItemLongClickListener((parent, view, position, id) -> {
            itemMenu(position);
            return true;
        });
    }

    /** A list dialog built like VLCSelection's menus; onChoice gets the chosen position. */
    private void showMenu(ArrayList<String> entries, final Callback<Integer> onChoice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ListView lv = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.addAll(entries);
        lv.setAdapter(adapter);
        builder.setView(lv);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        lv.setOnItemClickListener((parent, view, position, id) -> {
            dialog.cancel();
            onChoice.call(position);
        });
    }

    /**
     * Asks for a name (and a key when withKey). The dialog stays open while onOk returns false,
     * as it does after a refusal.
     */
    private void inputDialog(String title, String name, boolean withKey, final F2<Boolean, String, String> onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.add_item_dialog_vlcitem, null);
        final EditText etname = (EditText) view.findViewById(R.id.etname);
        final EditText etkey = (EditText) view.findViewById(R.id.etkey);
        etname.setText(name);
        if (!withKey) {
            etkey.setVisibility(View.GONE);
        }
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.vlcitem_btn_ok), null);
        builder.setNegativeButton(getString(R.string.vlcitem_btn_cancel), (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            boolean done = false;
            try {
                db.Open();
                done = onOk.f(etname.getText().toString().trim(), etkey.getText().toString().trim().toUpperCase());
            } catch (Exception e) {
                Common.log("vlc item input", e.toString());
            } finally {
                db.Close();
            }
            if (done) {
                dialog.cancel();
                new loadData().execute();
            }
        });
    }

    private boolean refuse(int msg) {
        Common.TOAST(this, getString(msg));
        return false;
    }

    /** Runs a change with the database open, then reloads the lists. */
    private void dbDo(Runnable r) {
        try {
            db.Open();
            r.run();
        } catch (Exception e) {
            Common.log("vlc item", e.toString());
        } finally {
            db.Close();
        }
        new loadData().execute();
    }

    private void confirm(int msg, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
        TextView tv_msg = (TextView) view.findViewById(R.id.tvmessage);
        tv_msg.setText(getString(msg));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.vlcitem_btn_ok), (dialog, which) -> dbDo(onOk));
        builder.setNegativeButton(getString(R.string.vlcitem_btn_cancel), (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    private void pickImage(String id, int requestCode) {
        id_selected = id;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    private void addItem() {
        inputDialog(getString(R.string.vlcitem_add_item_title), "", true, (name, key) -> {
            if (name.equals("")) return refuse(R.string.vlcitem_invalid_name);
            if (!key.matches("[OIN][0-9]+")) return refuse(R.string.vlcitem_invalid_key);
            if (db.isVLCItemExist(vid, key)) return refuse(R.string.vlcitem_key_exists);
            if (db.isVLCItemNameExist(vid, name)) return refuse(R.string.vlcitem_name_exists);
            db.newVLCItem(vid, name, key, "UNKNOWN", "", "", String.valueOf(db.getVLCItemByVLCId(vid).size()));
            return true;
        });
    }

    /** Adds the next free "P" key as a new program item and opens it in CustomProgram. */
    private void addProgram() {
        inputDialog(getString(R.string.vlcitem_add_program_title), "", false, (name, k) -> {
            if (name.equals("")) return refuse(R.string.vlcitem_invalid_name);
            if (db.isVLCItemNameExist(vid, name)) return refuse(R.string.vlcitem_name_exists);
            int n = 1;
            while (db.isVLCItemExist(vid, "P" + n)) {
                n++;
            }
            long id = db.newVLCItem(vid, name, "P" + n, "READY", "", "", String.valueOf(db.getVLCItemByVLCId(vid).size()));
            editProgram(String.valueOf(id), "P" + n, "", name);
            return true;
        });
    }

    private void addGroup() {
        inputDialog(getString(R.string.vlcitem_add_group_title), "", false, (name, k) -> {
            if (name.equals("")) return refuse(R.string.vlcitem_invalid_name);
            if (db.isGroupExist(vid, name)) return refuse(R.string.vlcitem_group_exists);
            db.newGroup(vid, name, "", "", String.valueOf(db.getGroup(vid).size()));
            return true;
        });
    }

    private void editProgram(String id, String key, String pdata, String name) {
        Intent i = new Intent(getApplicationContext(), CustomProgram.class);
        i.putExtra("vid", vid);
        i.putExtra("id", id);
        i.putExtra("key", key);
        i.putExtra("pdata", pdata == null ? "" : pdata);
        i.putExtra("name", name);
        startActivity(i);
    }

    /**
     * Long-press menu for one item. Entries depend on the item's key and on whether a group is
     * shown, so the choice is matched by its label.
     */
    private void itemMenu(final int pos) {
        final g_item_model item = i_adapter.list.get(pos);
        final ArrayList<String> entries = new ArrayList<String>();
        entries.add(getString(R.string.vlcitem_menu_rename));
        entries.add(getString(R.string.vlcitem_menu_change_icon));
        entries.add(getString(R.string.vlcitem_menu_move_up));
        entries.add(getString(R.string.vlcitem_menu_move_down));
        entries.add(getString(R.string.vlcitem_menu_add_to_group));
        if (!gid.equals("")) {
            entries.add(getString(R.string.vlcitem_menu_remove_from_group));
        }
        entries.add(getString(R.string.vlcitem_menu_delete));
        if (item.getKey().startsWith("I")) {
            entries.add(getString(R.string.vlcitem_menu_threshold));
        }
        if (item.getKey().startsWith("P")) {
            entries.add(getString(R.string.vlcitem_menu_edit_program));
        }
        showMenu(entries, position -> {
            String c = entries.get(position);
            if (c.equals(getString(R.string.vlcitem_menu_rename))) {
                inputDialog(getString(R.string.vlcitem_rename_title), item.getName(), false, (name, k) -> {
                    if (name.equals("")) return refuse(R.string.vlcitem_invalid_name);
                    if (!name.equals(item.getName()) && db.isVLCItemNameExist(vid, name)) return refuse(R.string.vlcitem_name_exists);
                    db.updateVLCItemName(item.getItemid(), name);
                    return true;
                });
            } else if (c.equals(getString(R.string.vlcitem_menu_change_icon))) {
                pickImage(item.getItemid(), PICK_ITEM_ICON);
            } else if (c.equals(getString(R.string.vlcitem_menu_move_up))) {
                moveItem(pos, pos - 1);
            } else if (c.equals(getString(R.string.vlcitem_menu_move_down))) {
                moveItem(pos, pos + 1);
            } else if (c.equals(getString(R.string.vlcitem_menu_add_to_group))) {
                chooseGroup(item);
            } else if (c.equals(getString(R.string.vlcitem_menu_remove_from_group))) {
                dbDo(() -> db.deleteGroupItemByItemIdAndGid(gid, item.getItemid()));
            } else if (c.equals(getString(R.string.vlcitem_menu_delete))) {
                confirm(R.string.vlcitem_delete_item_confirm, () -> {
                    db.deleteVLCItem(item.getItemid());
                    db.deleteGroupItemByItemId(item.getItemid());
                });
            } else if (c.equals(getString(R.string.vlcitem_menu_threshold))) {
                Intent i = new Intent(getApplicationContext(), Threshold.class);
                i.putExtra("vid", vid);
                i.putExtra("key", item.getKey());
                i.putExtra("mode", vlc.get(5));
                i.putExtra("name", item.getName());
                startActivity(i);
            } else if (c.equals(getString(R.string.vlcitem_menu_edit_program))) {
                editProgram(item.getItemid(), item.getKey(), item.getData(), item.getName());
            }
        });
    }

    /** Swaps the item with its neighbour and renumbers the shown list (all items, or the group). */
    private void moveItem(int from, int to) {
        if (to < 0 || to >= i_adapter.list.size()) return;
        g_item_model m = i_adapter.list.get(from);
        i_adapter.remove(from);
        i_adapter.insert(to, m);
        dbDo(() -> {
            for (int i = 0; i < i_adapter.list.size(); i++) {
                g_item_model it = i_adapter.list.get(i);
                if (gid.equals("")) {
                    db.updateVLCItemIndex(vid, it.getKey(), String.valueOf(i));
                } else {
                    db.updateGroupItemIndex(gid, it.getItemid(), String.valueOf(i));
                }
            }
        });
    }

    private void chooseGroup(final g_item_model item) {
        final ArrayList<String> names = new ArrayList<String>();
        for (int i = 1; i < g_adapter.list.size(); i++) {
            names.add(g_adapter.list.get(i).getName());
        }
        if (names.isEmpty()) {
            refuse(R.string.vlcitem_no_group);
            return;
        }
        showMenu(names, position -> dbDo(() -> {
            String g = g_adapter.list.get(position + 1).getId();
            ArrayList<g_item_model> gitems = db.getGroupItem(g);
            for (g_item_model m : gitems) {
                if (m.getItemid().equals(item.getItemid())) {
                    refuse(R.string.vlcitem_already_in_group);
                    return;
                }
            }
            db.newGroupItem(g, item.getItemid(), String.valueOf(gitems.size()));
        }));
    }

    private void groupMenu(final group_model group) {
        final ArrayList<String> entries = new ArrayList<String>();
        entries.add(getString(R.string.vlcitem_menu_rename));
        entries.add(getString(R.string.vlcitem_menu_change_icon));
        entries.add(getString(R.string.vlcitem_menu_delete));
        showMenu(entries, position -> {
            if (position == 0) {
                inputDialog(getString(R.string.vlcitem_rename_title), group.getName(), false, (name, k) -> {
                    if (name.equals("")) return refuse(R.string.vlcitem_invalid_name);
                    if (!name.equals(group.getName()) && db.isGroupExist(vid, name)) return refuse(R.string.vlcitem_group_exists);
                    db.updateGroupName(group.getId(), name);
                    return true;
                });
            }
            if (position == 1) {
                pickImage(group.getId(), PICK_GROUP_ICON);
            }
            if (position == 2) {
                confirm(R.string.vlcitem_delete_group_confirm, () -> {
                    db.deleteGroupItemByGroupId(group.getId());
                    db.deleteGroup(group.getId());
                    if (gid.equals(group.getId())) {
                        gid = "";
                    }
                });
            }
        });
    }

    /** Modes in ManualConfig's order: auto "0", LAN "1", internet "2", SMS "3" only with a SIM. */
    private void changeMode() {
        final ArrayList<String> modes = new ArrayList<String>();
        modes.add(getString(R.string.mode_auto));
        modes.add(getString(R.string.mode_lan));
        modes.add(getString(R.string.mode_internet));
        if (Common.isSimExists(this)) {
            modes.add(getString(R.string.mode_sms));
        }
        showMenu(modes, position -> dbDo(() -> {
            db.updateMode(vid, String.valueOf(position));
            vlc.set(5, String.valueOf(position));
            Common.TOAST(this, getString(R.string.vlcitem_mode_ok));
        }));
    }

    /** Loads the groups (with "All" first) and the items of the chosen group, then shows both. */
    class loadData extends AsyncTask<String, String, String> {
        group_adapter groups = new group_adapter();
        g_item_adapter items = new g_item_adapter(VLCItem.this);
        String title = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                db.Open();
                groups.list.add(new group_model("", vid, getString(R.string.vlcitem_all), "", "", ""));
                groups.list.addAll(db.getGroup(vid));
                items.list.addAll(gid.equals("") ? db.getVLCItemByVLCId(vid) : db.getGroupItem(gid));
                for (group_model g : groups.list) {
                    if (g.getId().equals(gid)) title = g.getName();
                }
            } catch (Exception e) {
                Common.log("load item", e.toString());
            } finally {
                db.Close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            g_adapter = groups;
            i_adapter = items;
            gvgroup.setAdapter(g_adapter);
            lvitem.setAdapter(i_adapter);
            ActionBar bar = getSupportActionBar();
            if (bar != null) bar.setSubtitle(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new loadData().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            fabMenu.collapse();
        } catch (Exception e) {
            Log.d("close fab menu", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vlcitem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_startpage_vlcitem) {
            Common.saveConfig(this, "startpage", "vid=" + vid + ",gid=" + gid);
            Common.TOAST(this, getString(R.string.vlcitem_startpage_ok));
        }
        if (id == R.id.action_mode_vlcitem) {
            changeMode();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            final String path = Common.getPath(this, intent.getData());
            if (requestCode == PICK_ITEM_ICON) {
                dbDo(() -> db.updateVLCItemIcon(id_selected, path));
            }
            if (requestCode == PICK_GROUP_ICON) {
                dbDo(() -> db.updateGroupIcon(id_selected, path));
            }
        }
    }
}
