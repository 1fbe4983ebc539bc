/*
 * Base activity that applies a chosen language. setLang stores a static Locale shared by every
 * instance and makes it the JVM default. attachBaseContext then wraps the context of each activity
 * created afterwards with that Locale.
 */
package miveren.hlibs.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import miveren.hlibs.android.helper.ContextWrapper;

import java.util.Locale;

public class HLoading extends AppCompatActivity {
    public static Locale mLocale;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (mLocale != null){
            super.attachBaseContext(ContextWrapper.wrap(newBase, mLocale));
        } else super.attachBaseContext(newBase);
    }

    public void setLang(String lang){
        // Empty or "_system" leaves any previous choice in place rather than resetting it.
        if ("".equals(lang) || "_system".equals(lang)){
            return;
        }
        mLocale = new Locale(lang);
        Locale.setDefault(mLocale);
    }
}
