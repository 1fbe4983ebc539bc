/*
 * Checks a server for a newer beta build, then downloads and installs its APK from this screen.
 * betaCheck clears leftover downloads and, at most once a minute, fetches a beta manifest and
 * shows a toast when its "build" number is above the installed version code. getBeta opens this
 * screen with the APK URL. The update button downloads to a download_cache file, renames it to an
 * .apk and passes it to installApk, while cancel and skip set Net's static cancel flag.
 */
package miveren.hlibs.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import miveren.hlibs.R;
import miveren.hlibs.android.dialog.FixedDialog;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.java.JSON;
import miveren.hlibs.java.Net;

import java.io.File;
import java.lang.reflect.Method;

@Deprecated
public class GetUpdateActivity extends FixedDialog {
    public static final String DEF_EXTRA_UPDATE = "DEF_EXTRA_UPDATE";
    /**
     * Extra holding a version code; 0 hides the skip button, and any other value is saved when
     * skip is pressed.
     */
    private static final String DEF_EXTRA_VERSION = "DEF_EXTRA_VERSION";

    /**
     * Base server address, read from the hlibs.update.server system property with a built-in
     * default; it is public and not final, so changing it alters every URL built afterwards.
     */
    public static String HNSV = System.getProperty("hlibs.update.server", "https://apps.example/apps/");

    public static  void betaCheck(Context context){
        cleanUpCache(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long longLastUpdate = 0;
        // getLong throws ClassCastException when the key holds another type; the catch keeps 0, so
        // the check then runs.
        try {
            longLastUpdate = prefs.getLong("_last_beta_checkupdate", 0);
        } catch (Exception e){
            //
        }

        long longCurrent = System.currentTimeMillis();
        // 60,000 ms throttle: with the last check at 10,000 and now at 65,000 the difference is
        // 55,000, so nothing is fetched; at 71,000 the difference is 61,000 and the manifest is
        // requested.
        if (longCurrent - longLastUpdate > 1000 * 60){
            String url = HNSV + context.getPackageName() + "/manifest-beta.json";
            // The reply is handled on the UI thread so a toast can be shown; any exception from
            // parsing or from the package lookup is only printed.
            Net.getStringGET(url, (integer, s) -> Ui.postOnUi(() -> {
                try {
                    int versionCode = JSON.getInt(JSON.getJO(s),"build");
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                    if (versionCode > packageInfo.versionCode){
                        Ui.showUiToast(context, context.getString(R.string.new_beta) + " " + versionCode + " "
                                + pm.getApplicationLabel(context.getApplicationInfo())+ " "
                                + context.getString(R.string.update_avaiable), true);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }),null);
            // The timestamp is saved as soon as the request is started, not when it succeeds, so a
            // failed fetch still waits a full minute before the next try.
            prefs.edit().putLong("_last_beta_checkupdate", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Deletes the partial download and the finished APK from share storage and, before Android N
     * with path index 0, from the first SD path too; these are the names onCreate writes.
     */
    public static void cleanUpCache(Context context){
        ShareStorage ss = new ShareStorage(context);
        File file = new File(ss.getFiles("download_cache"));
        File apk = new File(ss.getFiles("download") + ".apk");

        if (file.exists())
            file.delete();

        if (apk.exists())
            apk.delete();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            if (StorageHelper.getPathIndex(context) == 0){
                String path = StorageHelper.getFirstSDPath(context);
                if (!"".equals(path)){
                    file = new File(path + "/download_cache");
                    apk = new File(path + "/download.apk");

                    if (file.exists())
                        file.delete();

                    if (apk.exists())
                        apk.delete();
                }
            }
        }

    }

    public static void getBeta(Context context){
        getBeta(context,0);
    }

    public static void getBeta(Context context, int code){
        Intent i = new Intent(context, GetUpdateActivity.class);
        i.putExtra(DEF_EXTRA_UPDATE, HNSV + context.getPackageName() + "/app-beta.apk");
        i.putExtra(DEF_EXTRA_VERSION, code);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_dialog_getupdate);

        String s = getIntent().getExtras().getString(DEF_EXTRA_UPDATE);
        final int skipt = getIntent().getExtras().getInt(DEF_EXTRA_VERSION);
        final GetUpdateActivity activity = this;
        setTitle(getString(R.string.update_beta));
        setResult(RESULT_OK, new Intent());
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            Net.iscancel_getfile = true;
            activity.finish();
        });
        if (skipt == 0){
            findViewById(R.id.btnSkipt).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnSkipt).setOnClickListener(v -> {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("_skipt_update_code", skipt).apply();
                Net.iscancel_getfile = true;
                activity.finish();
            });
        }

        findViewById(R.id.btnUpdate).setOnClickListener(v -> {
            // Hiding the button stops a second tap from starting another download; the failure
            // callback shows the button again as a resume button.
            activity.findViewById(R.id.btnUpdate).setVisibility(View.GONE);
            File findfile = new File(new ShareStorage(activity).getFiles("download.apk"));
            if (findfile.exists()){
                Ui.postOnUi(()->{
                    activity.installApk(findfile);
                });
            } else {
                ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
                AppCompatTextView textView = (AppCompatTextView) activity.findViewById(R.id.txtSize);
                progressBar.setVisibility(View.VISIBLE);
                String getfirstSDcard ="";
                // Before Android N with path index 0 the download must go to the first SD path; if
                // none is found the user is told and the screen closes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                        StorageHelper.getPathIndex(activity) == 0){
                    getfirstSDcard = StorageHelper.getFirstSDPath(activity);
                    if ("".equals(getfirstSDcard)){
                        Toast.makeText(activity, "With android 6.0 and oldest you need a " +
                                        "sdcard or intenal storage to download file!",
                                Toast.LENGTH_LONG).show();
                        activity.finish();
                        return;
                    }
                }
                // Picks the temporary target: with an SD path from above it becomes path +
                // "/download_cache"; otherwise getFirstSDPath is joined to "download_cache" with
                // no separator added.
                String tmp =getfirstSDcard;
                if ("".equals(tmp))
                    tmp = StorageHelper.getFirstSDPath(activity) + "download_cache";
                else tmp += "/download_cache";

                final String fileName = tmp;

                // Runs on the UI thread. In progress mode, percent 0 makes the bar determinate and
                // the percent is set. Outside progress mode, percent 0 makes the bar
                // indeterminate. A nonzero byte count is shown formatted.
                Net.getFile(s, fileName, (percent, downloaded, isProgressMode) -> activity.runOnUiThread(() -> {
                    if (isProgressMode){
                        if (percent == 0)
                            progressBar.setIndeterminate(false);
                        progressBar.setProgress(percent);
                    } else if (percent == 0)
                        progressBar.setIndeterminate(true);
                    if (downloaded !=0){
                        textView.setText(Storages.formatSize(downloaded));
                    }
                    // Percent 100 marks completion; the temporary file is renamed to an .apk whose
                    // location depends on the path index, matching the names cleanUpCache deletes.
                    if (percent == 100){
                        File downloadedFile = new File(fileName);
                        if (downloadedFile.exists()){
                            if (StorageHelper.getPathIndex(activity) == 0){
                                // create another file
                                File file = new File(StorageHelper.getFirstSDPath(activity) + "/download.apk");
                                // A failed rename is only logged; installApk is still called with
                                // the target path.
                                if (!downloadedFile.renameTo(file)){
                                    Log.w(activity.getPackageName(), "Move failed!");
                                }
                                Ui.postOnUi(() -> activity.installApk(file));
                            } else {
                                File file = new File(new ShareStorage(activity).getFiles("download") + ".apk");
                                if (!downloadedFile.renameTo(file)){
                                    Log.w(activity.getPackageName(), "Move failed!");
                                }
                                Ui.postOnUi(() -> activity.installApk(file));
                            }
                        }
                    }
                }), () -> activity.runOnUiThread(() -> {
                    Button btnUp = (Button) activity.findViewById(R.id.btnUpdate);
                    btnUp.setVisibility(View.VISIBLE);
                    btnUp.setText(R.string.hnresume);
                    Toast.makeText(activity, R.string.hn_download_failed,Toast.LENGTH_LONG).show();
                }));

            }

        });


    }

    void installApk(File file){
        Uri path = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, path);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Sets the APK MIME type together with the data; setType alone would clear the URI given
        // in the constructor.
        intent.setDataAndType(path, "application/vnd.android.package-archive");

        startActivity(intent);
        finish();
    }
}
