/*
 * Hosts a ViewTextFileFragment, handing it the launching intent's extras as arguments when the
 * intent has any, and registers itself with the application's activity list. The menu is turned
 * off for this screen.
 */
package com.evrarel.notes.activity;

import android.os.Bundle;

import com.evrarel.frame.BaseActivity;
import com.evrarel.notes.global.MyApplication;

public class ViewTextFileActivity extends BaseActivity {
    private ViewTextFileFragment textFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        textFragment = new ViewTextFileFragment();
        // With no extras setArguments is skipped, so the fragment is shown without arguments.
        if(getIntent().getExtras()!=null)
            textFragment.setArguments(getIntent().getExtras());
        showFragment(textFragment);
    }

    @Override
    public boolean isMenuEnabled() {
        return false;
    }

    @Override
    public void refreshToolbar() {
        super.refreshToolbar();
    }
}
