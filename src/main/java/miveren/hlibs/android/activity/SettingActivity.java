/*
 * Shows a settings dialog with two theme switches and a button that opens a storage picker. When
 * the picker returns a location different from the current one, a background thread moves files
 * from the old location to the new one. It moves database files, then backup files, then top-level
 * data files, then cache files. Each file name appears on a progress dialog through runOnUiThread,
 * and afterwards the dialog is dismissed and the process ends with System.exit(0). The switch
 * listeners write a mode number through DayNightConfig and disable the other switch while theirs
 * is on.
 */
package miveren.hlibs.android.activity;

import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import miveren.hlibs.R;
import miveren.hlibs.android.daynight.DayNightConfig;
import miveren.hlibs.android.dialog.FixedDialog;
import miveren.hlibs.android.dialog.StoragePicker;
import miveren.hlibs.android.helper.Path;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.models.UserConfigs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings({"FieldCanBeLocal", "Convert2Lambda"})
public class SettingActivity extends FixedDialog
{
    // Writes mode 2 when checked and mode 1 when unchecked; it is disabled while the auto switch
    // is on.
    private SwitchCompat switchCompatDark;
    // Writes mode 3 when checked and mode 1 when unchecked; it is disabled while the dark switch
    // is on.
    private SwitchCompat switchCompatAuto;
    private ShareStorage shareStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_dialog_settings);
        setTitle(getString(R.string.more_setting));
        switchCompatDark = findViewById(R.id.sw_darktheme);
        switchCompatAuto = findViewById(R.id.sw_autotheme);
        findViewById(R.id.hn_btnChangeLocation).setOnClickListener(this::changeLocation);

        // Restores the switches from the stored mode: 2 checks dark and locks auto, and 3 checks
        // auto and locks dark. Any other value leaves both switches unchecked and enabled.
        int mode = DayNightConfig.getConfigMode();
        if (mode == 2)
        {
            switchCompatDark.setChecked(true);
            switchCompatAuto.setEnabled(false);
        }
        if (mode == 3)
        {
            switchCompatDark.setEnabled(false);
            switchCompatAuto.setChecked(true);
        }
        // The listeners are attached only after the state is restored, so the setChecked calls
        // above do not call setMode again with the value just read.
        switchCompatDark.setOnCheckedChangeListener((buttonView, isChecked) -> enableDarkTheme(buttonView, isChecked));
        switchCompatAuto.setOnCheckedChangeListener((buttonView, isChecked) -> enableAutoTheme(buttonView, isChecked));

        UserConfigs.getConfig(this);
        ((AppCompatTextView) findViewById(R.id.txtdefpath)).setText(StorageHelper.getDefaultSDPath(this));
    }

    // Turning this on writes mode 3 and disables the dark switch. Turning it off re-enables the
    // dark switch and writes mode 1.
    void enableAutoTheme(CompoundButton buttonView, Boolean isChecked)
    {
        if (isChecked)
        {
            DayNightConfig.setMode(3, SettingActivity.this);
            switchCompatDark.setEnabled(false);
        } else
        {
            switchCompatDark.setEnabled(true);
            DayNightConfig.setMode(1, SettingActivity.this);
        }
    }

    //region FIXED STORAGE
    public void changeLocation(View view)
    {
        // The same request code is matched in onActivityResult; results that carry any other code
        // are ignored there.
        startActivityForResult(new Intent(this, StoragePicker.class), StoragePicker.DEF_STORAGE_PICKER_CODE);
    }

    // Created on the UI thread in onActivityResult, then updated and dismissed from the worker
    // thread through runOnUiThread.
    ProgressDialog progress;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The resultCode is not consulted: any non-null result Intent with the picker's request
        // code starts the move.
        if (requestCode == StoragePicker.DEF_STORAGE_PICKER_CODE && data != null)
        {
            /**pre_index mode:
             * 0: internal storage, 1: sd card 1, 2: sd card 2...
             */
            String pre = data.getStringExtra("_data_pre");
            // The extras give the previous path (pre) and the chosen path (next), plus their
            // storage indexes.
            String next = data.getStringExtra("_data");
            // Both indexes default to 0 when the extra is missing, and 0 selects the app's own
            // internal directories.
            int pre_index = data.getIntExtra("_data_pre_index", 0);
            int index = data.getIntExtra("_data_index", 0);

            // Choosing the location that is already in use leaves everything in place and shows no
            // dialog.
            if (pre.equals(next)) return;

            // The final true makes the dialog indeterminate; only its message changes as files are
            // moved.
            progress = ProgressDialog.show(this, "Moving data", "Please wait", true);
            // The copying runs off the UI thread so the dialog can keep updating. The four passes
            // run in a fixed order: databases, backup, top-level files, cache.
            new Thread(() ->
            {
                /**
                 * Move db
                 */
                File db_root = pre_index == 0 ? new File(
                        Path.ensureDirectoryPath(getApplicationInfo().dataDir) +
                                "databases/") :
                        new File(Path.ensureDirectoryPath(pre + "/databases/"));

                // listFiles returns null when the directory is missing or is not a directory, so
                // the null check skips the whole pass. Subdirectories are skipped by isFile.
                File[] db_files = db_root.listFiles();

                if (db_files != null)
                    for (File file : db_files)
                    {
                        try
                        {
                            if (file.isFile())
                            {
                                final String name = file.getName();

                                // The name is held in a final local so the lambda can capture it.
                                // The message is posted to the UI thread because the dialog
                                // belongs to it.
                                runOnUiThread(() -> progress.setMessage(getString(R.string.hn_move_file) + name));

                                File src, dest;
                                src = file;
                                // Index 0 sends the file to the app's own database path for that
                                // name; any other index uses the path ShareStorage gives for it.
                                if (index == 0)
                                {
                                    dest = (new ContextWrapper(this)).getDatabasePath(name);
                                } else
                                {
                                    dest = new File(new ShareStorage(this).getDbPath((name)));
                                }
                                // An existing destination is never overwritten in this pass; the
                                // source is then left where it is.
                                if (!dest.exists())
                                {
                                    // Copies in 1024-byte chunks. read returns -1 at end of file,
                                    // which ends the loop.
                                    byte[] buf = new byte[1024];
                                    InputStream in;
                                    OutputStream out;
                                    try
                                    {
                                        in = new FileInputStream(src.getPath());
                                        out = new FileOutputStream(dest.getPath());

                                        int len;
                                        while ((len = in.read(buf)) > 0)
                                        {
                                            out.write(buf, 0, len);
                                        }
                                        out.close();
                                        out.flush();
                                        in.close();
                                        // The source is deleted only after the whole copy finished
                                        // without an IOException, so a failed copy keeps the
                                        // original.
                                        src.delete();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        catch (Exception ignored)
                        {

                        }
                    }
                // Backup source: the "backup/" folder under the internal files directory when
                // pre_index is 0, otherwise "backup/" under the previous path.
                File backup = pre_index == 0 ? new File(Path.ensureDirectoryPath((new ContextWrapper(this)).getFilesDir().getPath()) + "backup/") :
                        (new File(Path.ensureDirectoryPath(pre) + "backup/"));
                File[] backup_files = backup.listFiles();
                if (backup_files != null)
                    for (File file : backup_files)
                    {
                        try
                        {
                            if (file.isFile())
                            {
                                final String name = file.getName();

                                runOnUiThread(() -> progress.setMessage(getString(R.string.hn_move_file) + name));

                                File src, dest;
                                src = file;
                                // Destination folder: "backup/" under the internal files directory
                                // when index is 0, otherwise under the chosen path. It is ensured
                                // before every file is copied.
                                String backupFolder = Path.ensureDirectoryPath(index == 0 ? (new ContextWrapper(this)).getFilesDir().getPath() : next) + "backup/";
                                ShareStorage.ensureFolderExist(backupFolder);
                                dest = new File(backupFolder + name);
                                if (!dest.exists())
                                {
                                    byte[] buf = new byte[1024];
                                    InputStream in;
                                    OutputStream out;
                                    try
                                    {
                                        in = new FileInputStream(src.getPath());
                                        out = new FileOutputStream(dest.getPath());

                                        int len;
                                        while ((len = in.read(buf)) > 0)
                                        {
                                            out.write(buf, 0, len);
                                        }
                                        out.close();
                                        out.flush();
                                        in.close();
                                        src.delete();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                /**move local data file
                 *
                 */
                File src = pre_index == 0 ? new File(Path.ensureDirectoryPath((new ContextWrapper(this)).getFilesDir().getPath())) : new File(Path.ensureDirectoryPath(pre));
                // Top-level files of the old location. The backup folder is a directory, so isFile
                // skips it here after its contents were moved above.
                File[] src_files = src.listFiles();
                if (src_files != null)
                    for (File file : src_files)
                    {
                        try
                        {
                            if (file.isFile())
                            {
                                final String name = file.getName();

                                runOnUiThread(() -> progress.setMessage(getString(R.string.hn_move_file) + name));

                                File _src, dest;
                                _src = file;
                                // Index 0 places the file in the internal files directory; any
                                // other index places it directly under the chosen path.
                                if (index == 0)
                                {
                                    dest = new File(Path.ensureDirectoryPath(getFilesDir().getPath()) + name);
                                } else
                                {
                                    dest = new File(Path.ensureDirectoryPath(next) + name);
                                }
                                if (!dest.exists())
                                {
                                    byte[] buf = new byte[1024];
                                    InputStream in;
                                    OutputStream out;
                                    try
                                    {
                                        in = new FileInputStream(_src.getPath());
                                        out = new FileOutputStream(dest.getPath());

                                        int len;
                                        while ((len = in.read(buf)) > 0)
                                        {
                                            out.write(buf, 0, len);
                                        }
                                        out.close();
                                        out.flush();
                                        in.close();
                                        _src.delete();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                /**
                 * Move cache
                 */
                File src_cache;
                // Cache source: the internal cache when pre_index is 0, otherwise entry pre_index
                // - 1 of getExternalCacheDirs. For example, pre_index 1 reads element 0 and
                // pre_index 2 reads element 1.
                src_cache = pre_index == 0 ? new File(Path.ensureDirectoryPath((new ContextWrapper(this)).getCacheDir().getPath()))
                        : new File(Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(this)[pre_index - 1].getPath()));
                File[] cache_files = src_cache.listFiles();
                if (cache_files != null)
                    for (File file : cache_files)
                    {
                        try
                        {
                            if (file.isFile())
                            {
                                final String name = file.getName();

                                runOnUiThread(() -> progress.setMessage(getString(R.string.hn_move_file) + name));

                                File dest;
                                if (index == 0)
                                {
                                    dest = new File(Path.ensureDirectoryPath((new ContextWrapper(this)).getCacheDir().getPath()) + name);
                                } else
                                {
                                    // Uses the same index-minus-one mapping as the source: index 1
                                    // writes into the first external cache directory.
                                    dest = new File(Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(this)[index - 1].getPath()) + name);
                                }
                                // Unlike the other three passes, the cache pass overwrites: an
                                // existing destination is deleted before the copy.
                                if (dest.exists())
                                {
                                    dest.delete();
                                }
                                byte[] buf = new byte[1024];
                                InputStream in;
                                OutputStream out;
                                try
                                {
                                    in = new FileInputStream(file.getPath());
                                    out = new FileOutputStream(dest.getPath());

                                    int len;
                                    while ((len = in.read(buf)) > 0)
                                    {
                                        out.write(buf, 0, len);
                                    }
                                    out.close();
                                    out.flush();
                                    in.close();
                                    file.delete();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                // After all four passes, the dialog is closed on the UI thread and the process is
                // then terminated with status 0.
                runOnUiThread(() ->
                {
                    progress.dismiss();
                    System.exit(0);
                });
            }).start();
        }

    }
    //endregion

    void enableDarkTheme(CompoundButton buttonView, Boolean isChecked)
    {
        // Mirrors enableAutoTheme: turning this on writes mode 2 and disables the auto switch, and
        // turning it off re-enables the auto switch and writes mode 1.
        if (isChecked)
        {
            DayNightConfig.setMode(2, SettingActivity.this);
            switchCompatAuto.setEnabled(false);
        } else
        {
            switchCompatAuto.setEnabled(true);
            DayNightConfig.setMode(1, SettingActivity.this);
        }
    }
}
