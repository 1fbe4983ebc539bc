/*
 * Shows the last recorded crash text, stored in the default shared preferences under
 * "st_lastcrash", and offers a menu to clear it or share it as plain text. onCreate loads the text
 * once into a field, and both menu actions use that field.
 */
package miveren.hlibs.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import miveren.hlibs.R;

@Deprecated
public class CrashViewerActivity extends HActivity {
    public static final String DEF_DATA = "miveren.crash.data";
    private TextView txtText;
    private String st_lastcrash;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a launching intent the screen closes before any layout is set.
        if (getIntent() == null){
            finish();
            return;
        }
        setContentView(R.layout.hn_activity_crash_viewer);
        // An unset key gives an empty string, so the view shows nothing rather than failing.
        st_lastcrash = PreferenceManager.getDefaultSharedPreferences(this).getString("st_lastcrash","");
        txtText = (TextView) findViewById(R.id.text);
        txtText.setText(st_lastcrash);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crash_report, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mn_clear){
            // Clearing writes an empty string instead of removing the key; apply saves
            // asynchronously while the screen finishes.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("st_lastcrash", "").apply();
            txtText.setText("");
            finish();
        } else if (id == R.id.mn_share){
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.submit_crash));
            // Shares the text as it was loaded in onCreate, through a chooser titled with the same
            // submit string.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, st_lastcrash);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.submit_crash)));
        }
        return super.onOptionsItemSelected(item);
    }
}
