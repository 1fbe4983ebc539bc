/*
 * Lets nested preference screens open inside the same fragment, with a back stack.
 * onNavigateToScreen pushes the current screen and shows the new one, and Home in
 * onOptionsItemSelected pops and restores the previous one. Each screen supplies its own title,
 * falling back to the one given to setTitle. registerButton ties a preference click to starting an
 * activity or running a callback.
 */
package miveren.hlibs.android.activity;

import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import miveren.hlibs.java.A;

import java.util.Stack;

public abstract class HPreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Screens to return to, most recent on top; empty means the root screen is showing.
     */
    private Stack<PreferenceScreen> preScreen = new Stack<>();
    private String _title = "";
    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        super.onNavigateToScreen(preferenceScreen);
        // Pushed before switching so that Home can return here.
        preScreen.push(getPreferenceScreen());
        CharSequence sequence = preferenceScreen.getTitle();
        String title = sequence == null ? "" : sequence.toString();
        if ("".equals(title))
            getActivity().setTitle(_title);
        else
            getActivity().setTitle(title);
        setPreferenceScreen(preferenceScreen);
    }

    protected void setTitle(String title){
        _title = title;
        getActivity().setTitle(_title);
    }
    public void resgisterButton(String key, Class<?> push){
        registerButton(key,push);
    }
    public void registerButton(String key, Class<?> push){
        // The key must exist in the current screen; a missing key leaves preference null and the
        // next call throws.
        Preference preference = findPreference(key);
        preference.setOnPreferenceClickListener(preference1 -> {
            startActivity(new Intent(getActivity(), push));
            return true;
        });
    }

    public void resgisterButton(String key, A<Preference> callback){
        registerButton(key,callback);
    }
    public void registerButton(String key, A<Preference> callback){
        Preference preference = findPreference(key);
        preference.setOnPreferenceClickListener(preference1 -> {
            if (callback != null)
                callback.a(preference1);
            return true;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is treated as Home, so code can trigger back navigation directly.
        int id = item != null? item.getItemId(): android.R.id.home;

        if (id == android.R.id.home) {
            if (!preScreen.isEmpty()){
                PreferenceScreen preferenceScreen = preScreen.pop();
                CharSequence sequence = preferenceScreen.getTitle();
                String title = sequence == null ? "" : sequence.toString();
                if ("".equals(title))
                    getActivity().setTitle(_title);
                else
                    getActivity().setTitle(title);
                try {
                    setPreferenceScreen(preferenceScreen);
                } catch (Exception e){}
                // Returns false after a pop and true when the stack was empty, so the caller can
                // tell whether a screen was restored.
                return false;
            }
            return true;
        }
        return false;
    }
}
