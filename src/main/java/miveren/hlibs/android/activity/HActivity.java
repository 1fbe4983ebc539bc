package miveren.hlibs.android.activity;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import miveren.hlibs.android.daynight.DayNightConfig;

/**
 * Base screen of the library and its host apps: an AppCompat activity that takes the language
 * chosen through {@link HLoading#setLang} and can hook a drawer to the action bar's home button.
 */
public class HActivity extends HLoading {
    static {
        // Runs once, when the class is first loaded: the stored day/night mode holds from the first screen.
        DayNightConfig.getConfigMode();
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    protected void setDrawerLayout(int drawerLayoutId) {
        drawerLayout = findViewById(drawerLayoutId);
        if (drawerLayout == null) return;
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, android.R.string.ok, android.R.string.cancel);
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) return true;
        if (drawerToggle == null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }
}
