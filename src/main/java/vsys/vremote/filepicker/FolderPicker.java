/*
 * Keeps the folder on screen in current and its sub-folder names in names, the same list the
 * adapter displays; open is the only code that changes either. The first call opens the external
 * storage root. Row 0 is always the up entry, so a tap on row p>0 opens names.get(p) inside
 * current.
 */
package vsys.vremote.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import miveren.hlibs.android.activity.HActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import vsys.vremote.R;

/**
 * Browses folders from external storage: a tap enters a sub-folder, the first row goes up, and the
 * button returns the current folder as "file_path".
 */
public class FolderPicker extends HActivity {
    /**
     * Stays at the last folder that could be listed.
     */
    File current;
    ArrayList<String> names = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView tvpath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folderpicker_pickers);
        tvpath = (TextView) findViewById(R.id.tvpath);
        ListView lvitem = (ListView) findViewById(R.id.lvitem);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        lvitem.setAdapter(adapter);
        lvitem.setOnItemClickListener((parent, view, position, id) ->
                open(position == 0 ? current.getParentFile() : new File(current, names.get(position))));
        findViewById(R.id.btnselect).setOnClickListener(v -> {
            Intent m = new Intent();
            // Returns the folder being shown, not a tapped row.
            m.putExtra("file_path", current.getPath());
            setResult(RESULT_OK, m);
            finish();
        });
        open(Environment.getExternalStorageDirectory());
    }

    /** Shows the sub-folders of folder; a folder that cannot be listed is not entered. */
    private void open(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        // listFiles gives null for an unreadable folder or a non-folder, so the view stays where
        // it was.
        if (files == null) return;
        current = folder;
        tvpath.setText(folder.getPath());
        names.clear();
        for (File f : files) if (f.isDirectory()) names.add(f.getName());
        // Sorting before the up entry is inserted keeps that entry at row 0.
        Collections.sort(names);
        names.add(0, getString(R.string.folder_picker_up));
        // The adapter holds names itself, so it must be told that the list changed in place.
        adapter.notifyDataSetChanged();
    }
}
