/*
 * Lists the storages StorageHelper reports, marks the current default with a radio button, and on
 * a pick checks that the new storage can hold the current data. onCreate turns the path array into
 * row objects with path, display name and index, and binds them through LazyCardViewAdapter.
 * saveStorage compares the size of the old folder with the free space on the new one. When there
 * is room, it saves the new default and returns the new and previous paths and indexes, otherwise
 * it shows a warning and stays open.
 */
package miveren.hlibs.android.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Path;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.android.list.LazyCardViewAdapter;
import miveren.hlibs.java.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link FixedDialog} dialog to pick the default storage among the available ones
 */

public class StoragePicker extends FixedDialog {
    public static final int DEF_STORAGE_PICKER_CODE = 109;

    /**
     * Storage paths. A path's position in this array is the "_path_index" that is saved and
     * returned.
     */
    JSONArray _arr_storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_storage_picker);
        String selectedPath = StorageHelper.getDefaultSDPath(StoragePicker.this);
        _arr_storage = StorageHelper.getListSDPath(StoragePicker.this);
        List<JSONObject> storages = new ArrayList<>();
        for (int i = 0; i < _arr_storage.length(); i++) {
            JSONObject storage = new JSONObject();
            JSON.put(storage, "path", JSON.getStringJA(_arr_storage, i));
            // Index 0 is named as internal storage and the others by position: index 2 becomes the
            // hn_storage string followed by " 2".
            if (i == 0) {
                JSON.put(storage, "name", getString(R.string.hn_intenal_storage));
            } else {
                JSON.put(storage, "name", getString(R.string.hn_storage) + " " + i);
            }
            JSON.put(storage, "_path_index", i);
            storages.add(storage);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.hn_rv_list_storages);
        recyclerView.setLayoutManager(new LinearLayoutManager(StoragePicker.this));
        recyclerView.setAdapter(new LazyCardViewAdapter<>(storages, R.layout.hn_item_list_storage, (holder, pos, json) -> {
            String path = JSON.getString(json, "path");
            AppCompatRadioButton radioButton = ((AppCompatRadioButton) holder.itemView.findViewById(R.id.hn_rd_picked));
            // Exactly the row whose path equals the current default is checked. Both states are
            // set because a row can be bound more than once.
            if (selectedPath.equals(path)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    saveStorage(json);
                }
            });
            ((TextView) holder.itemView.findViewById(R.id.hn_tv_title)).setText(JSON.getString(json, "name"));
            ((TextView) holder.itemView.findViewById(R.id.hn_tv_path)).setText(path);
            // A tap anywhere on the row saves, the same as checking its radio button.
            holder.itemView.setOnClickListener(a -> {
                saveStorage(json);
            });
        }));


    }

    void saveStorage(JSONObject json) {
        String path = JSON.getString(json, "path");
        String oldPath = StorageHelper.getDefaultSDPath(StoragePicker.this);
        // No storage picked yet: the data is in the files folder, internal storage's own path.
        if ("".equals(oldPath)) oldPath = getFilesDir().getPath();
        int oldPathindex = StorageHelper.getPathIndex(StoragePicker.this);
        if (!"".equals(path)) {
            // String.replace removes every "files/" in the directory path, so a path ending
            // ".../app/files/" becomes ".../app/" and the size covers the folder that holds files.
            File oldDir = new File(Path.ensureDirectoryPath(oldPath).replace("files/", ""));
            long oldSize = Storages.getDirectorySize(oldDir);

            File newDir = new File(Path.ensureDirectoryPath(path).replace("files/", ""));
            long freeBytes = Storages.getAvailableSize(newDir);
            // The new storage needs the old data's size plus a 500000-byte margin. With old data
            // of 2,000,000 bytes, 2,500,000 free bytes pass and 2,499,999 show the warning and
            // keep the picker open.
            if (freeBytes < oldSize + 500000l) {
                new AlertDialog.Builder(StoragePicker.this).setIcon(android.R.drawable.ic_popup_disk_full).setTitle("Not enough free memory")
                        .setMessage("You need " + Storages.formatSize(oldSize) + " free size on this storage")
                        .setOnCancelListener(m -> {
                        })
                        .setNegativeButton("OK", (a, b) -> {
                        }).show();
            } else {
                // The default is saved before the result is sent, so the stored setting already
                // matches the new path when the caller reacts.
                StorageHelper.setDefaultSDPath(StoragePicker.this, path, JSON.getInt(json, "_path_index"));
                Intent m = new Intent();
                // Returns both the new and the previous path with their indexes. The previous
                // index is the value read before the save.
                m.putExtra("_data", path);
                m.putExtra("_data_pre", oldPath);
                m.putExtra("_data_index", JSON.getInt(json, "_path_index"));
                m.putExtra("_data_pre_index", oldPathindex);
                setResult(RESULT_OK, m);
                finish();
            }
        } else {
            // An empty path saves nothing and leaves the picker open.
            Toast.makeText(StoragePicker.this, "Path is empty!", Toast.LENGTH_LONG).show();
        }
    }
}
