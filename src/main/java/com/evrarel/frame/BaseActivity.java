/*
 * Hosts one BaseFragment under a toolbar and, when a subclass asks for one, a left drawer with a
 * toggle icon. Every setContentView call runs bindViews, which looks up the toolbar and drawer
 * again, installs the toolbar as the support action bar and builds the toggle, so these fields
 * always match the current layout. Subclasses shape the screen through overridable hooks such as
 * hasDrawer, isSwipeEnabled, isHomeEnabled and isMenuEnabled. The back key and the home button
 * both go first through handleBack, which closes an open drawer, and only otherwise leave the
 * screen.
 */
package com.evrarel.frame;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;

/**
 * Activity with a toolbar (R.id.action_toolbar), an optional left drawer (R.id.drawer_layout) and
 * one BaseFragment in R.id.content_frame. Its own layout is domo_activity; a subclass may give
 * another one through getContentView() or setContentView(), holding the same ids.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Null when the current layout has no R.id.action_toolbar; bindViews sets it again for each
     * layout.
     */
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * Non-null only when hasDrawer() is true and both the toolbar and the drawer exist;
     * refreshToolbar and the home button test it to tell drawer mode from up mode.
     */
    public ActionBarDrawerToggle drawerToggle;
    /**
     * The fragment last passed to showFragment; refreshViews reads its isToolBarFloat.
     */
    private BaseFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWindow runs before any layout is set, while window flags and features are still
        // accepted.
        initWindow();
        // A view from the subclass is used first, and a null falls back to domo_activity; both
        // paths go through the overridden setContentView and so bind the views.
        View contentView = getContentView();
        if (contentView != null) {
            setContentView(contentView);
        } else {
            setContentView(R.layout.domo_activity);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding after each layout keeps toolbar, drawerLayout and drawerToggle pointing at views
        // of the current layout.
        bindViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindViews();
    }

    /** Picks up the toolbar and drawer of the layout just set. */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Cleared first so a toggle from an earlier layout never outlives it; refreshToolbar
        // relies on null meaning that no drawer toggle exists.
        drawerToggle = null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (drawerLayout != null) {
            // The toggle needs the toolbar as its anchor, so a drawer without a toolbar gets no
            // toggle, and the home button then acts as up.
            if (hasDrawer() && toolbar != null) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
                // syncState makes the toggle icon match the drawer's current open or closed state.
                drawerToggle.syncState();
            }
            // Runs even when hasDrawer() is false, so that drawer is locked closed and cannot be
            // swiped open.
            unlockDrawer();
        }
        // The title and the menu are refreshed against the action bar that was just installed.
        refreshToolbar();
        setupToolbarShadow();
    }

    private void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(hasDrawer() && isSwipeEnabled()
                    ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /** Shows the fragment in R.id.content_frame, in place of the one shown before. */
    public void showFragment(BaseFragment fragment) {
        // Stored first, so refreshViews below reads the new fragment's isToolBarFloat.
        contentFragment = fragment;
        onStartFragment();
        // commit() is asynchronous, so the fragment's views may not exist yet when refreshViews
        // runs; refreshViews touches only the container's margin and the toolbar.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        refreshViews();
    }

    public void setContentFragment(BaseFragment fragment) {
        showFragment(fragment);
    }

    /** Called before a fragment is shown. */
    public void onStartFragment() {
    }

    /** A layout of the subclass's own, or null for domo_activity. */
    public View getContentView() {
        return null;
    }

    /** Called in onCreate before the layout is set. */
    public void initWindow() {
    }

    /** Called once the layout is bound; subclasses give the toolbar its shadow. */
    public void setupToolbarShadow() {
    }

    /** Whether the left drawer, with its toggle, is used. */
    public boolean hasDrawer() {
        return false;
    }

    /** Whether the drawer opens by a swipe from the edge. */
    public boolean isSwipeEnabled() {
        return true;
    }

    /** Whether the toolbar shows the home (up) button. */
    public boolean isHomeEnabled() {
        return true;
    }

    /** Whether the activity wants the options menu shown when no fragment adds items. */
    public boolean isMenuEnabled() {
        return true;
    }

    public void refreshToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is only ever enabled here, never disabled; when a drawer toggle exists, the
        // toggle's own icon stays.
        if (actionBar != null && drawerToggle == null && isHomeEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Makes the framework rebuild the options menu, which runs onCreateOptionsMenu and the
        // fragment's items again.
        invalidateOptionsMenu();
    }

    /**
     * Puts the content under the toolbar, unless the fragment wants the toolbar to float over it.
     * A top margin rather than a rule, so that the layout measures the content at one height.
     */
    public void refreshViews() {
        View content = findViewById(R.id.content_frame);
        // Applies only when content_frame and the toolbar are siblings in a RelativeLayout; other
        // layouts are left as they are.
        if (content != null && toolbar != null && content.getParent() == toolbar.getParent()
                && content.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) content.getLayoutParams();
            if (contentFragment != null && contentFragment.isToolBarFloat()) {
                lp.topMargin = 0;
            } else {
                // Example: an action bar height of 56 dp gives the content a 56 dp top margin, so
                // it starts right below the toolbar.
                lp.topMargin = AppUtils.getActionBarHeight(this);
            }
            content.setLayoutParams(lp);
        }
        // After the margin change the toolbar and the menu are refreshed for the new fragment.
        refreshToolbar();
    }

    public void onFragmentResumed() {
        refreshToolbar();
    }

    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // The action bar is used once the toolbar is installed; the toolbar is set directly only
        // when no action bar exists.
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setTitleText(String title) {
        setToolbarTitle(title);
    }

    public void setTitleResource(int resId) {
        setToolbarTitle(resId);
    }

    public void hideTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public void showTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /** The fragment's action mode covers the toolbar and keeps the drawer shut. */
    public void onActionModeStarted() {
        if (toolbar != null) {
            // INVISIBLE keeps the toolbar's space, so content set under its top margin does not
            // jump while the action mode covers it.
            toolbar.setVisibility(View.INVISIBLE);
        }
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void onActionModeFinished() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
        // Restores the lock mode from hasDrawer and isSwipeEnabled rather than always unlocking.
        unlockDrawer();
    }

    /** First step of back and home: true when it was handled here (an open drawer is closed). */
    public boolean handleBack() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    /** Back once nothing is left to close: leaves the screen. */
    public void handleBackPressed() {
        // Calls the framework back handling directly, skipping this class's onBackPressed so
        // handleBack does not run again.
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // handleBack() is back's first step, before the activity's own key handling: a press
        // that it handles goes no further.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0 && handleBack()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Reached by back presses that handleBack did not take and by the home button; an open
        // drawer is closed instead of leaving.
        if (!handleBack()) {
            handleBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment adds its items through BaseFragment.onCreateOptionsMenu.
        super.onCreateOptionsMenu(menu);
        // Returning false keeps the menu from being shown.
        return isMenuEnabled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With a drawer, the toggle opens or closes it; without one, or when the toggle does
            // not take the press, home acts as back.
            if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
                onBackPressed();
            }
            // Home is always consumed here, so it goes no further to other item handlers.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
