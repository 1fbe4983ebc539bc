package vsys.vremote.filepicker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.dialog.FileSelector;

import vsys.vremote.R;

/**
 * Asks for an audio type, picks such a file from the Music folder through the library's
 * FileSelector and returns its path as "file_path".
 */
public class AudioPicker extends HActivity {
    private static final String[] SUFFIXES = {".mp3", ".wav", ".ogg"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.audio_picker_type)
                .setItems(SUFFIXES, (dialog, which) -> FileSelector.startFileSelector(this, SUFFIXES[which],
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()))
                .setOnCancelListener(dialog -> finish())
                .show();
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
