/*
 * Lets the user pick one file from a single folder and returns its path to the calling activity.
 * startFileSelector passes the folder and a name suffix as extras and starts this activity for a
 * result with request code DEF_FILE_SELECTOR. onCreate lists only the folder's top level, keeps
 * plain files whose names end with the suffix, and shows them in a RecyclerView. A tapped row sets
 * RESULT_OK with its path under "_select_path" and closes the activity.
 */
package miveren.hlibs.android.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.list.LazyCardViewAdapter;
import miveren.hlibs.android.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File Selector
 */

public class FileSelector extends FixedDialog {
    public static final int DEF_FILE_SELECTOR = 1009;

    private Location mLastLocation;
    private LocationServices tracker;
    private boolean iscancelrequest;
    private ProgressDialog progress;
    private View btnloadloc;

    /**
     * Start file selector and return path of file
     * @param context context
     * @param pattern file pattern
     * @param default_path default path to get files
     */
    public static void startFileSelector(Context context, String pattern, String default_path) {
        // The context must be an AppCompatActivity, because of the cast below; the chosen path
        // arrives in that activity's onActivityResult.
        Intent m = new Intent(context, FileSelector.class);
        m.putExtra("_pattem", pattern);
        m.putExtra("_def_path", default_path);
        ((AppCompatActivity) context).startActivityForResult(m, DEF_FILE_SELECTOR);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_file_selector);
        Intent m = getIntent();
        String pattern = m.getStringExtra("_pattem");
        String default_path = m.getStringExtra("_def_path");
        // default_path must be non-null, since the File constructor rejects null.
        File default_folder = new File(default_path);
        File[] files = default_folder.listFiles();
        if (files == null) {
            // path missing or not a directory
            files = new File[0];
        }
        RecyclerView rcListFiles = (RecyclerView) findViewById(R.id.rcListFiles);
        rcListFiles.setLayoutManager(new LinearLayoutManager(this));
        List<File> fls = new ArrayList<>();
        for (File file : files) {
            if (!file.isDirectory()) {
                // An empty pattern accepts every plain file. Otherwise it is a name suffix: ".txt"
                // keeps "notes.txt" and drops "notes.md". A null pattern fails at endsWith.
                if ("".equals(pattern)) {
                    fls.add(file);
                } else if (file.getName().endsWith(pattern)) {
                    {
                        fls.add(file);}}}}
        rcListFiles.setAdapter(new LazyCardViewAdapter<>(fls, R.layout.hn_lazy_item_list, (holder, pos, file) -> {
            TextView text = (TextView) holder.itemView.findViewById(R.id.textView);
            text.setText(file.getName());
            holder.itemView.setOnClickListener(view -> {
                Intent result = new Intent();
                result.putExtra("_select_path", file.getPath());
                setResult(RESULT_OK, result);
                finish();
            });
        }));
    }
}
