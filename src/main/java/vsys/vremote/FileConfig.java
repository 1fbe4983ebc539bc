package vsys.vremote;

import android.content.Intent;
import android.os.Bundle;

import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.dialog.FileSelector;

import vsys.vremote.filepicker.FolderPicker;

/**
 * Picks the folder a backup went to with FolderPicker, then a ".vrm" backup in it through the
 * library's FileSelector, and returns its path as "file_path".
 */
public class FileConfig extends HActivity {
    private static final int PICK_FOLDER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            pick();
        }
    }

    protected void pick() {
        startActivityForResult(new Intent(this, FolderPicker.class), PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FOLDER && resultCode == RESULT_OK && data != null) {
            FileSelector.startFileSelector(this, ".vrm", data.getStringExtra("file_path"));
            return;
        }
        if (requestCode == FileSelector.DEF_FILE_SELECTOR && resultCode == RESULT_OK && data != null) {
            Intent m = new Intent();
            m.putExtra("file_path", data.getStringExtra("_select_path"));
            setResult(RESULT_OK, m);
        }
        finish();
    }
}
