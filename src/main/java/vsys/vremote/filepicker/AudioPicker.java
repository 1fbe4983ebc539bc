package vsys.vremote.filepicker;

import android.app.AlertDialog;
import android.os.Environment;

import miveren.hlibs.android.dialog.FileSelector;

import vsys.vremote.FileConfig;
import vsys.vremote.R;

/**
 * Asks for an audio type, picks such a file from the Music folder through the library's
 * FileSelector and returns its path as "file_path".
 */
public class AudioPicker extends FileConfig {
    private static final String[] SUFFIXES = {".mp3", ".wav", ".ogg"};

    @Override
    protected void pick() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.audio_picker_type)
                .setItems(SUFFIXES, (dialog, which) -> FileSelector.startFileSelector(this, SUFFIXES[which],
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()))
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
