/*
 * Hosts one of several screens, picked by the integer "extra_fragment" extra, and routes back and
 * home presses to whichever fragment it hosts. The static builders put together intents for this
 * activity or for EditActivity. Each builder stores its arguments as extras, and onCreate passes
 * the whole extras bundle on to the hosted fragment. onCreate also decides the theme and creates
 * the fragment before the base class is set up. handleBackPressed and onOptionsItemSelected then
 * check the fragment's modes, so a press first leaves a mode such as selection or editing, and
 * only a later press closes the screen.
 */
package com.evrarel.notes.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.evrarel.frame.BaseActivity;
import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.global.MyApplication;

import java.util.ArrayList;

/**
 * Hosts the fragment chosen by the "extra_fragment" extra.
 */
public class AgentActivity extends BaseActivity {
    /**
     * Read from "extra_fragment" in onCreate, with -1 when the extra is missing. isHomeEnabled
     * turns the home button off for values 1, 8 and 9.
     */
    private int fragmentType;
    /**
     * The hosted fragment. It stays null when fragmentType matches no switch case, and onCreate
     * then finishes the activity.
     */
    BaseFragment fragment = null;

    /**
     * Carries only the screen type, so the fragment gets no ids among its arguments.
     */
    public static Intent createFragmentIntent(Context context, int type) {
        Intent intent = new Intent(context, AgentActivity.class);
        intent.putExtra("extra_fragment", type);
        return intent;
    }

    /**
     * Targets EditActivity, not this class, and puts in only "_id". The createEditIntentWith*
     * builders start from this intent and add their own extras on top.
     */
    public static Intent createEditIntent(Context context, int type, int id){
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("_id", id);
        return intent;
    }

    /**
     * The local note id goes under "_id" here. The local and cloud variant below uses separate
     * keys instead.
     */
    public static Intent createFragmentIntentWithIds(Context context, int type, int localId, int tagId){
        Intent intent = new Intent(context, AgentActivity.class);
        intent.putExtra("extra_fragment", type);
        intent.putExtra("_id", localId);
        intent.putExtra("_tag", tagId);
        return intent;
    }

    /**
     * All five extras reach the hosted fragment unchanged through setArguments in onCreate, so the
     * fragment must read these exact key strings.
     */
    public static Intent createFragmentIntentWithLocalAndCloudIds(Context context, int type, int localId, int cloudId, int tagId, boolean isCloud){
        Intent intent = new Intent(context, AgentActivity.class);
        intent.putExtra("extra_fragment", type);
        intent.putExtra("_local_id", localId);
        intent.putExtra("_could_id", cloudId);
        intent.putExtra("_tag", tagId);
        intent.putExtra("ctl",isCloud);
        return intent;
    }

    public static Intent createEditIntentWithTag(Context context, int type, int localId, long tagId){
        Intent intent = createEditIntent(context, type, localId);
        intent.putExtra("addTag", tagId);
        return intent;
    }

    public static Intent createEditIntentWithLock(Context context, int type, int id, long tagId, int value){
        Intent intent = createEditIntent(context, type, id);
        intent.putExtra("addTag", tagId);
        intent.putExtra("key_lock_notes", value);
        return intent;
    }

    public static Intent createEditIntentWithVoice(Context context, int type, int id, long tagId, String voicePath){
        Intent intent = createEditIntent(context, type, id);
        intent.putExtra("addTag", tagId);
        intent.putExtra("_voicePath", voicePath);
        return intent;
    }

    public static Intent createEditIntentWithImage(Context context, int type, int id, long tagId, String imagePath, String imageData){
        Intent intent = createEditIntent(context, type, id);
        // setFlags replaces any earlier flags rather than adding to them. FLAG_ACTIVITY_NEW_TASK
        // is what Android needs to start an activity from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("addTag", tagId);
        intent.putExtra("_image", imagePath);
        intent.putExtra("_imageData", imageData);
        return intent;
    }

    /**
     * Same as the single-image builder, but it passes a list of paths under "_images" and no image
     * data.
     */
    public static Intent createEditIntentWithImages(Context context, int type, int id, long tagId, ArrayList<String> imagePaths){
        Intent intent = createEditIntent(context, type, id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("addTag", tagId);
        intent.putStringArrayListExtra("_images", imagePaths);
        return intent;
    }

    public static Intent createEditIntentWithContent(Context context, int type, int id, String content){
        Intent intent = createEditIntent(context, type, id);
        intent.putExtra("_content", content);
        return intent;
    }

    /**
     * Unlike createEditIntentWithLock, this stores "key_lock_notes" as a boolean, so whoever reads
     * it must use the matching getter.
     */
    public static Intent createFragmentIntentWithLock(Context context, int type, boolean isLockNote){
        Intent intent = new Intent(context, AgentActivity.class);
        intent.putExtra("extra_fragment", type);
        intent.putExtra("key_lock_notes", isLockNote);
        return intent;
    }

    public static Intent createFragmentIntentWithId(Context context, int type, int id){
        Intent intent = new Intent(context, AgentActivity.class);
        intent.putExtra("extra_fragment", type);
        intent.putExtra("_id", id);
        return intent;
    }

    /**
     * Also sets FLAG_ACTIVITY_NEW_TASK, so it can be started from a Context that is not an
     * Activity.
     */
    public static Intent createEditIntentWithTagContent(Context context, int type, int id, long tagId, String content){
        Intent intent = createEditIntent(context, type, id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("addTag", tagId);
        intent.putExtra("_content", content);
        return intent;
    }

    /**
     * This targets EditActivity, not this class. The note id goes under "_id", next to the
     * "shearch" flag.
     */
    public static Intent createSearchIntent(Context context, int type, int noteId){
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("_id", noteId);
        intent.putExtra("shearch", true);
        return intent;
    }

    @Override
    public void onStartFragment() {
        super.onStartFragment();
    }

    @Override
    public boolean isHomeEnabled() {
        // 8 and 9 are the settings and about screens in onCreate's switch. Type 1 has no case
        // there, so an intent with type 1 finishes right after creation.
        if (fragmentType == 1 || fragmentType == 9 || fragmentType == 8) {
            return false;
        }
        return true;
    }

    /**
     * Each branch first leaves the fragment's current mode, if it has one, and only otherwise lets
     * the base class handle back. For example, TagManageFragment with edit state 1 only cancels
     * the tag edit, and the screen stays open.
     */
    @Override
    public void handleBackPressed() {
        if (fragment instanceof RecoverNoteFragment) {
            // Action state 1 only ends the action mode. Otherwise closeWithRefresh runs before the
            // default back handling.
            if (((RecoverNoteFragment) fragment).getActionState() == 1) {
                ((RecoverNoteFragment) fragment).finishActionMode();
            } else {
                ((RecoverNoteFragment) fragment).closeWithRefresh();
                super.handleBackPressed();
            }
        } else if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).exitSearch();
            super.handleBackPressed();
        } else if (fragment instanceof NoteEditFragment) {
            NoteEditFragment notefragment = (NoteEditFragment) fragment;
            // Photo state 1 is ended first, and the editor's own back logic runs only when no
            // photo is shown.
            if (notefragment.isPhotoShowing() == 1) {
                notefragment.finishActionMode();
            } else {
                notefragment.handleBack();
                super.handleBackPressed();
            }
        } else if (fragment instanceof TagManageFragment) {
            TagManageFragment fragment = (TagManageFragment) this.fragment;
            // Checked in order: editing a tag, then row mode 1, which is committed and reset to 0
            // with the selection cleared. When none of these holds and action state is 1, the
            // press is swallowed and nothing happens.
            if (fragment.getEditState() == 1) {
                fragment.cancelTagEdit();
            } else if (fragment.getAdapterMode() == 1) {
                fragment.commitRowEdit();
                fragment.setAdapterMode(0);
                fragment.clearSelection();
            } else if (fragment.getActionState() !=1){
                fragment.sendRefreshBroadcast();
                super.handleBackPressed();
            }
        } else if (fragment instanceof ViewTextFileFragment) {
            // Gets no special handling; it behaves like the default branch.
            super.handleBackPressed();
        } else if (fragment instanceof BrowseFragment) {
            BrowseFragment fragment = (BrowseFragment) this.fragment;
            // Action mode 1 is ended first, and a later press goes back.
            if (fragment.isActionMode() == 1) {
                fragment.finishActionMode();
            } else {
                super.handleBackPressed();
            }
        } else {
            super.handleBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each case below calls setTheme before super.onCreate, because Android applies a theme
        // only to views created after it is set. Case 5 keeps the default theme.
        fragmentType = getIntent().getIntExtra("extra_fragment", -1);
        Bundle extras = getIntent().getExtras();

        switch (fragmentType) {
            case 2:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_Home_white);
                fragment = new SearchFragment();
                break;
            case 3:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_Trash);
                fragment = new RecoverNoteFragment();
                break;
            case 4:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_Home_white);
                fragment = new BrowseFragment();
                break;
            case 5:
                fragment = new InfosCardDetailFragment();
                break;
            case 6:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_Trash);
                fragment = new TagManageFragment();
                break;
            case 7:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_Trash);
                fragment = new HelpFragment();
                break;
            case 8:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_Trash);
                fragment = new SettingsFragment();
                break;
            case 9:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_About);
                fragment = new AboutFragment();
                break;
            case 10:
                setTheme(R.style.Theme_Default_AppCompat_Light_NoActionBar_Overlay_Trash);
                fragment = new ConflictFragment();
                break;
            default:
                break;
        }

        // The switch must run before this call so that the chosen theme is in place.
        super.onCreate(savedInstanceState);

        MyApplication.getInstance().addActivity(this);

        // The fragment gets the whole extras bundle as its arguments, including the
        // "extra_fragment" key itself.
        if (fragment != null) {
            fragment.setArguments(extras);
            showFragment(fragment);
        } else {
            // An unknown or missing type leaves no fragment to show, so the activity closes at
            // once.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        // Home follows the back logic, with some differences: TagManageFragment does not check
        // action state, RecoverNoteFragment always finishes, and SearchFragment only exits search
        // without closing the activity.
        if (itemId == android.R.id.home) {
            if (fragment instanceof TagManageFragment) {
                TagManageFragment fragment = (TagManageFragment) this.fragment;
                if (fragment.getEditState() == 1) {
                    fragment.cancelTagEdit();
                } else if (fragment.getAdapterMode() == 1) {
                    fragment.commitRowEdit();
                    fragment.setAdapterMode(0);
                    fragment.clearSelection();
                } else {
                    fragment.sendRefreshBroadcast();
                    finish();
                }
            } else if (fragment instanceof RecoverNoteFragment) {
                ((RecoverNoteFragment) fragment).closeWithRefresh();
                finish();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).exitSearch();
            } else if (fragment instanceof BrowseFragment) {
                finish();
            } else {
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A null intent is dropped without any error, so the caller gets no result callback for
        // that request code.
        if(intent!=null){
            super.startActivityForResult(intent, requestCode);
        }
    }
}
