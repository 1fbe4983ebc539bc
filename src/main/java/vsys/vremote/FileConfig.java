package vsys.vremote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.dialog.FileSelector;

/**
 * Picks a ".vrm" backup through the library's FileSelector and returns its path as "file_path".
 */
public class FileConfig extends HActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            pick();
        }
    }

    protected void pick() {
        FileSelector.startFileSelector(this, ".vrm", Environment.getExternalStorageDirectory().getPath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FileSelector.DEF_FILE_SELECTOR && resultCode == RESULT_OK && data != null) {
            Intent m = new Intent();
            m.putExtra("file_path", data.getStringExtra("_select_path"));
            setResult(RESULT_OK, m);
        }
        finish();
    }
}
