/*
 * Runs the main notes screen with a side drawer: a NoteListFragment fills the content area, while
 * this activity owns the drawer's tag menu, the classify buttons over the list and the first-run
 * shake hint dialog. Tag lists load on worker threads through LoadTask. Each worker replaces
 * menuTags and userTags and posts a message to the handler, which pushes the lists into the
 * adapter and refreshes the drawer state on the main thread. Public methods such as setCurrentTag,
 * updateClassifySelection and setMenuListener let other code drive the screen. Drawer taps arrive
 * through onTagClicked and onClick. initViews must run before anything that touches the adapter or
 * the drawer views.
 */
package com.evrarel.notes.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrarel.frame.BaseActivity;
import com.evrarel.frame.device.DeviceInfo;
import com.evrarel.lib_protect.AdvanceProtectActivity;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.TagListAdapter;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.dorecorder.RecCallService;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.ui.ExitDialogManager;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the dismiss listener of the shake dialog, the click listener for the drawer, classify
 * and shake buttons, and the tag listener of the drawer adapter.
 */
public class MainActivity extends BaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener,
        TagListAdapter.OnTagClickListener {
    /**
     * Holds a copy of the isFirstIn preference, which is read again from preferences each time it
     * is needed rather than trusted from an earlier read.
     */
    private Boolean isFirstIn;
    private Dialog shakeDialog;
    private ImageButton stagButton;
    private ImageButton imgClassifyButton;
    private RecyclerView notesRecycler = null;
    private ImageButton eveImgClassifyButton;
    private ImageButton voiceClassifyButton;
    private ImageButton eveVoiceClassifyButton;
    private ImageButton todoClassifyButton;
    private ImageButton eveTodoClassifyButton;
    private ImageButton setButton;
    private ImageButton shareButton;
    private ImageButton rateButton;
    private ImageButton feedbackButton;
    private ImageButton helpButton;
    private ImageView newNoteBadge;
    private ConfirmDialog firstDialog;
    public ImageView[] classifyImages;
    public ImageView[] eveClassifyImages;
    private TagListAdapter noteMenuAdapter = null;
    /**
     * Receives the tag selections from onTagClicked; while it is null, drawer taps do nothing, and
     * the drawer does not even close.
     */
    private MainActivity.OnMenuItemSelectedListener menuListener;
    /**
     * Holds the combined drawer list, with user tags first and then the default entries. Each
     * LoadTask replaces the list as a whole rather than editing it in place.
     */
    private List<TagItem> menuTags;
    private List<TagItem> userTags;
    private NoteListFragment mainPresenter;
    private Toolbar toolbar;
    private LinearLayout toolbarContainer;
    private RelativeLayout allTagLayout;
    private RelativeLayout classifyLayout;
    private ImageButton moreButton;
    private ImageView shakeIcon;
    private Button shakeButton;
    /**
     * Built lazily on the first swing and reused for every later one.
     */
    private AnimatorSet rotateAnimatorSet;
    private String widgetInfo;
    private String widgetId;
    private ImageButton allClassifyButton;
    private ImageButton eveAllClassifyButton;

    /**
     * The handler switch tests the literals 1, 2, 4 and 5, which match the MSG_ constants set
     * here, so a code changed in one place must change in the other. currentTag starts at -1, the
     * all-notes entry.
     */
    public MainActivity() {
        this.MSG_REFRESH_LIST = 1;
        this.MSG_REFRESH_ADAPTER = 2;
        this.MSG_SHOW_SHAKE = 3;
        this.MSG_ROTATE_ICON = 4;
        this.MSG_CANCEL_ANIM = 5;
        this.currentTag = -1L;
        this.rotateCount = 0;
        // A Handler built with no arguments binds to the looper of the thread that constructs the
        // activity, which is the main thread. This is why LoadTask workers post here instead of
        // touching views themselves.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what) {
                    case 1:
                        // The allTag flag is true when the user has at least one tag. In that case
                        // the adapter gets mode 1 and the more arrow turns to 180 degrees;
                        // otherwise it gets mode 0 and the arrow goes back to 0.
                        if (msg.getData().getBoolean("allTag")) {
                            noteMenuAdapter.updateItems(1, menuTags, userTags);
                            moreButton.setRotation(180.0F);
                        } else {
                            noteMenuAdapter.updateItems(0, menuTags, userTags);
                            moreButton.setRotation(0.0F);
                        }

                        refreshTagState();
                        break;
                    case 2:
                        if (noteMenuAdapter != null) {
                            // Unlike case 1, the all-tags branch keeps the adapter's own data and
                            // only reloads it, and the selection is then put back on currentTag.
                            if (msg.getData().getBoolean("allTag")) {
                                noteMenuAdapter.reloadAll();
                                moreButton.setRotation(180.0F);
                            } else {
                                noteMenuAdapter.updateItems(0, menuTags, userTags);
                                moreButton.setRotation(0.0F);
                            }
                        }

                        refreshTagState();
                        noteMenuAdapter.setSelectedTagId(currentTag);
                        break;
                    // Sent 1000 ms after showShakeDialog opens the dialog.
                    case 4:
                        playRotateAnimation();
                        break;
                    // Sent by onDismiss; cancelling also fires onAnimationEnd, which then sees the
                    // dialog closed and stops looping.
                    case 5:
                        if (rotateAnimatorSet != null) {
                            rotateAnimatorSet.cancel();
                        }
                }

            }
        };
    }

    private final int MSG_REFRESH_LIST;
    private final int MSG_REFRESH_ADAPTER;
    private final int MSG_SHOW_SHAKE;
    private final int MSG_ROTATE_ICON;
    private final int MSG_CANCEL_ANIM;
    private Handler handler;
    /**
     * Starts at 0, so the first back press always falls outside the 2000 ms window and shows the
     * toast.
     */
    private long lastBackPressTime;
    /**
     * -1 selects all notes. Other negative ids belong to the fixed drawer entries handled in
     * onTagClicked.
     */
    private long currentTag;
    /**
     * Counts the swings; playRotateAnimation uses it modulo 4 to choose the start delay.
     */
    private int rotateCount;

    /**
     * Builds the set on the first call only and reuses it afterwards. The end listener calls this
     * method again while the shake dialog shows, so the swing repeats until the dialog is
     * dismissed and the set cancelled.
     */
    private void playRotateAnimation() {
        if(this.rotateAnimatorSet == null) {
            // Puts the pivot at 40% of the width and 66% of the height, so the icon rocks around a
            // point below and left of its centre.
            this.shakeIcon.setPivotX(this.shakeIcon.getWidth() * 0.4F);
            this.shakeIcon.setPivotY(this.shakeIcon.getHeight() * 0.66F);
            // One swing rotates from 0 to -15 degrees, then across to +15, then back to 0, played
            // one after another.
            ObjectAnimator rotateLeftAnimator = ObjectAnimator.ofFloat(this.shakeIcon, "rotation", new float[]{0.0F, -15.0F});
            ObjectAnimator rotateRightAnimator = ObjectAnimator.ofFloat(this.shakeIcon, "rotation", new float[]{-15.0F, 15.0F});
            ObjectAnimator rotateRevertAnimator = ObjectAnimator.ofFloat(this.shakeIcon, "rotation", new float[]{15.0F, 0.0F});
            this.rotateAnimatorSet = new AnimatorSet();
            this.rotateAnimatorSet.playSequentially(new Animator[]{rotateLeftAnimator, rotateRightAnimator, rotateRevertAnimator});
            this.rotateAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancel() ends the set too, after the dialog was dismissed.
                    if (MainActivity.this.shakeDialog.isShowing()) {
                        MainActivity.this.playRotateAnimation();
                    }
                }
            });
        }

        // Every fourth swing starts after a pause
        this.rotateAnimatorSet.setStartDelay((long)((this.rotateCount++) % 4 == 0?1000:0));
        // The set's duration applies to each child, so one swing takes 450 ms of motion, plus 1000
        // ms of delay when the count is a multiple of 4.
        this.rotateAnimatorSet.setDuration(150L).start();
    }

    /**
     * Returns 1 while the note list is locked and 0 otherwise; onCreate passes this value to the
     * editor it opens from a widget.
     */
    public int getStagState() {
        return this.mainPresenter.isLocked()?1:0;
    }

    /**
     * Needs userTags to be non-null, which initViews sets up. Visibility 8 is GONE and 0 is
     * VISIBLE, so the more button hides while there are no tags.
     */
    public void refreshTagState() {
        if(this.currentTag == -1L) {
            this.allTagLayout.setBackgroundResource(R.drawable.left_ripple_color_bg_true);
            this.allTagLayout.setSelected(true);
        } else {
            this.allTagLayout.setBackgroundResource(R.drawable.left_ripple_color_bg);
            this.allTagLayout.setSelected(false);
        }

        if(this.noteMenuAdapter.getPinnedCount() == 0) {
            this.moreButton.setVisibility(View.GONE);
        } else {
            this.moreButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts a worker running LoadTask type 3, which deletes orphan files and the temp directory
     * and posts nothing back.
     */
    public void loadNotesInBackground() {
        (new Thread(new MainActivity.LoadTask(3))).start();
    }

    /**
     * Runs LoadTask type 2, whose MSG_REFRESH_ADAPTER message reloads the adapter and puts the
     * selection back on currentTag.
     */
    public void reloadNotesInBackground() {
        (new Thread(new MainActivity.LoadTask(2))).start();
    }

    /**
     * Runtime permissions apply only above API 22. The request code 3 is the one
     * onRequestPermissionsResult checks before calling this method again.
     */
    public void exportWithPermission() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 3);
        } else {
            AppUtils.sendEmail(this, "");
        }
    }

    public void openWebsite() {
        AppUtils.openWebsite(this);
    }

    public ImageView getStagImage() {
        return this.stagButton;
    }

    public ImageView getEveAllImage() {
        return this.eveAllClassifyButton;
    }

    public void setBlackBackground() {
        drawerLayout.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.black, null));
    }

    public void setWhiteBackground() {
        drawerLayout.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.white, null));
    }

    /**
     * Shows the hint only while the isFirstIn preference is still true; it defaults to true when
     * the preference has never been set.
     */
    public void showShakeDialogIfFirst() {
        this.isFirstIn = AppUtils.getPrefBoolean(this, "isFirstIn", true);
        if(this.isFirstIn.booleanValue()) {
            this.showShakeDialog();
        }
    }

    /**
     * Clears the isFirstIn preference after closing the dialog, so showShakeDialogIfFirst will not
     * show it again. Dismissing also triggers onDismiss, which stops the animation.
     */
    public void dismissShakeDialog() {
        if(this.shakeDialog != null) {
            this.shakeDialog.dismiss();
        }

        this.isFirstIn = AppUtils.getPrefBoolean(this, "isFirstIn", true);
        if(this.isFirstIn.booleanValue()) {
            AppUtils.putPref(this, "isFirstIn", Boolean.valueOf(false));
        }

    }

    /**
     * Updates the all-tags highlight and the more button through refreshTagState before the
     * adapter exists. It only moves the adapter's selection once the adapter has been created.
     */
    public void setCurrentTag(long tagId) {
        this.currentTag = tagId;
        this.refreshTagState();
        if(this.noteMenuAdapter != null) {
            this.noteMenuAdapter.setSelectedTagId(this.currentTag);
        }

    }

    public void setMenuListener(MainActivity.OnMenuItemSelectedListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Ids -1 and -2 and any id that is not negative go to the listener as tag selections. The
     * other negative ids open a screen, a page, the website or the export flow directly.
     */
    @Override
    public void onTagClicked(String tagName, long id) {
        if(this.menuListener != null) {
            // Negative ids stand for the fixed drawer entries
            if(id == -1L) {
                // The all-notes entry is passed with a null name.
                this.menuListener.onItemSelected(null, -1L);
            } else if(id == -2L) {
                this.menuListener.onItemSelected(AppUtils.recoverMarker, -2L);
            } else if(id == -6L) {
                this.startActivity(AgentActivity.createFragmentIntent(this, 7));
            } else if(id == -8L) {
                if(AppUtils.shouldUseGooglePlus(this)) {
                    AppUtils.openUrl(this, this.getString(R.string.url_goole_plus));
                } else {
                    AppUtils.openFacebookPage(this);
                }
            } else if(id == -5L) {
                this.startActivity(AgentActivity.createFragmentIntent(this, 9));
            } else if(id == -4L) {
                this.openWebsite();
            } else if(id == -3L) {
                this.exportWithPermission();
            } else if(id == -7L) {
                this.startActivity(AgentActivity.createFragmentIntent(this, 6));
            } else {
                this.menuListener.onItemSelected(tagName, id);
            }

            // Puts the adapter's highlight back on currentTag, so entries that only open a screen
            // do not stay selected.
            if(this.noteMenuAdapter != null) {
                this.noteMenuAdapter.setSelectedTagId(this.currentTag);
            }

            this.drawerLayout.closeDrawers();
        }

    }

    public void setNewNoteVisible(boolean visible) {
        if(visible) {
            this.newNoteBadge.setVisibility(View.VISIBLE);
        } else {
            this.newNoteBadge.setVisibility(View.GONE);
        }

    }

    /**
     * For example, index 2 gives the voice button alpha 0.8 and lifts it by fab_elevation, while
     * the other three drop to alpha 0.2. Only the voice backdrop fades in, to 0.15. An index
     * outside 0 to 3 leaves every button dimmed.
     */
    public void updateClassifySelection(int index) {
        int classifyCount = this.classifyImages.length;

        for(int i = 0; i < classifyCount; ++i) {
            ViewCompat.setAlpha(this.classifyImages[i], index == i?0.8F:0.2F);
            ViewCompat.animate(this.classifyImages[i]).translationY((float)(index == i ? -(int) this.getResources().getDimension(R.dimen.fab_elevation):0)).setDuration(200L).start();
            ViewCompat.animate(this.eveClassifyImages[i]).alpha(index == i?0.15F:0.0F).setDuration(200L).start();
        }

        // The stag button rises together with the all button, and it swaps to its selected image
        // only for index 0.
        ViewCompat.animate(this.stagButton).translationY((float)(index == 0 ? -(int) this.getResources().getDimension(R.dimen.fab_elevation):0)).setDuration(200L).start();
        this.stagButton.setImageResource(index == 0?R.drawable.home_classify_stag_true:R.drawable.home_classify_stag_false);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops swipes from opening it.
     * LOCK_MODE_UNLOCKED restores the normal behaviour.
     */
    public void setDrawerLocked(boolean isLock) {
        if(isLock) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

    }

    /**
     * On Lollipop and later, the toolbar's background outline casts the elevation shadow. Older
     * devices hide the separate shadow view from the layout instead.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setupToolbarShadow() {
        super.setupToolbarShadow();
        if(DeviceInfo.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            if(this.toolbar != null) {
                this.toolbar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            }
        } else {
            View shadowView = this.findViewById(R.id.domo_activity_shadow);
            if(shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * When the adapter is in mode 1, it reloads all tags and turns the more arrow to 180 degrees
     * before the base class handles back.
     */
    @Override
    public boolean handleBack() {
        if(this.noteMenuAdapter.getMode() == 1) {
            ViewCompat.animate(this.moreButton).rotation(180.0F);
            this.noteMenuAdapter.reloadAll();
        }

        return super.handleBack();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Sets the highlight directly instead of calling refreshTagState, then asks the
            // fragment to show all notes again.
            case R.id.allTagClick:
                this.drawerLayout.closeDrawers();
                this.currentTag = -1L;
                this.allTagLayout.setBackgroundResource(R.drawable.left_ripple_color_bg_true);
                this.mainPresenter.resetToAllNotes();
                break;
            case R.id.home_classify_all:
            case R.id.home_classify_img:
            case R.id.home_classify_todo:
            case R.id.home_classify_voice:
                this.mainPresenter.onClassifyClick(v);
                break;
            // The stag button acts as the all classify button.
            case R.id.home_classify_stag:
                this.mainPresenter.onClassifyClick(this.allClassifyButton);
                break;
            // In mode 0, the pinned tags are inserted and the list scrolls to the top, but only
            // when there are pinned tags; with none, the tap does nothing. In any other mode, all
            // tags are loaded and the arrow turns back to 0.
            case R.id.left_more_btn:
                if(this.noteMenuAdapter.getMode() == 0) {
                    if(this.noteMenuAdapter.getPinnedCount() > 0) {
                        ViewCompat.animate(this.moreButton).rotation(180.0F).setDuration(200L);
                        this.noteMenuAdapter.insertPinnedTags();
                        this.notesRecycler.scrollToPosition(0);
                    }
                } else {
                    ViewCompat.animate(this.moreButton).rotation(0.0F).setDuration(200L);
                    this.noteMenuAdapter.loadAllTags();
                }
                break;
            case R.id.left_set_btn:
                this.drawerLayout.closeDrawer(Gravity.LEFT);
                this.startActivity(AgentActivity.createFragmentIntent(this, 8));
                break;
            case R.id.home_left_share:
                this.exportWithPermission();
                break;
            case R.id.home_left_rate:
                this.openWebsite();
                break;
            case R.id.home_left_feedback:
                AppUtils.sendEmail(this, "");
                break;
            case R.id.home_left_help:
                this.startActivity(AgentActivity.createFragmentIntent(this, 7));
                break;
            // The shake dialog cannot be cancelled, so this button is its only way to close.
            case R.id.shake_button:
                this.dismissShakeDialog();
        }

    }

    /**
     * Order matters here: the layout and the fragment must exist before getStagState and initViews
     * use them, and the recorder service is started on every create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        MyApplication.getInstance().addActivity(this);
        this.mainPresenter = new NoteListFragment();
        this.setContentFragment(this.mainPresenter);
        Intent recIntent = new Intent(this, RecCallService.class);
        recIntent.setAction("com.evrarel.notes.recorder.START_SERVICE");
        this.startService(recIntent);
        Intent intent = this.getIntent();
        this.widgetInfo = intent.getStringExtra("widget_info");
        this.widgetId = intent.getStringExtra("widget_id");
        // A widget that carries info opens its note in the editor, with the id parsed from
        // widget_id and the current lock state. The info extra is then removed, so later reads of
        // getIntent do not open the note again.
        if(!TextUtils.isEmpty(this.widgetInfo)) {
            this.startActivity(AgentActivity.createEditIntentWithLock(this, 1, Integer.parseInt(this.widgetId), this.getStagState(), 0));
            this.widgetInfo = null;
            this.getIntent().removeExtra("widget_info");
        } else if(intent.getIntExtra("widget_id", 0) == -1) {
            this.startActivity(AgentActivity.createEditIntent(this, 1, -1));
        }

        this.initViews();
        this.initShareViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels the swing through the handler, so the cancel runs on the main thread.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        this.handler.sendEmptyMessage(this.MSG_CANCEL_ANIM);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // keyCode 4 is BACK, and held-key repeats are ignored. Recording stops first, then
        // selection mode, then the app closes on a second press within 2000 ms. For example, a
        // press at 0 ms shows the toast, 1500 ms finishes, and 2500 ms would toast again.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(this.mainPresenter.getRecordState() == 1) {
                this.mainPresenter.stopRecordingFromUi();
            } else if(this.mainPresenter.getSelectionState() == 1) {
                this.mainPresenter.finishActionMode();
            } else if(System.currentTimeMillis() - this.lastBackPressTime > 2000L) {
                AppUtils.showToast(this, R.string.back_toast);
                this.lastBackPressTime = System.currentTimeMillis();
            } else {
                this.finish();
            }

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Consumes the matching key release, so the base class never reacts to back after onKeyDown
     * has handled it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0?true:super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 3) {
            // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE in the
            // request array. 0 is PERMISSION_GRANTED; an empty array counts as denied.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Runs the permission check again, which sends the email once the permission is in
                // place.
                this.exportWithPermission();
            } else {
                ExitDialogManager.getInstance().showDialog(this, this.getString(R.string.permission_error, new Object[]{this.getString(R.string.permission_storage)}), false);
            }
        }

    }

    @Override
    public boolean hasDrawer() {
        return true;
    }

    /**
     * Finds the drawer views, creates the adapter over the still empty menuTags list, then starts
     * the tag load and the cleanup workers. The adapter shows nothing until MSG_REFRESH_LIST
     * arrives.
     */
    public void initViews() {
        this.toolbarContainer = (LinearLayout)this.findViewById(R.id.toolbarContainer);
        this.toolbar = (Toolbar)this.findViewById(R.id.action_toolbar);
        this.setSupportActionBar(this.toolbar);
        this.moreButton = (ImageButton)this.findViewById(R.id.left_more_btn);
        this.setButton = (ImageButton)this.findViewById(R.id.left_set_btn);
        this.allTagLayout = (RelativeLayout)this.findViewById(R.id.allTagClick);
        this.classifyLayout = (RelativeLayout)this.findViewById(R.id.home_classify_layout);
        this.initClassifyViews();
        // initClassifyViews must run first, because these arrays hold the buttons it looks up.
        this.classifyImages = new ImageView[]{this.allClassifyButton, this.todoClassifyButton, this.voiceClassifyButton, this.imgClassifyButton};
        this.eveClassifyImages = new ImageView[]{this.eveAllClassifyButton, this.eveTodoClassifyButton, this.eveVoiceClassifyButton, this.eveImgClassifyButton};
        this.notesRecycler = (RecyclerView)this.findViewById(R.id.menuRecyclerView);
        this.notesRecycler.setHasFixedSize(true);
        this.notesRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.menuTags = new ArrayList();
        this.userTags = new ArrayList();
        this.noteMenuAdapter = new TagListAdapter(this, this, this.menuTags);
        this.notesRecycler.setAdapter(this.noteMenuAdapter);
        (new Thread(new MainActivity.LoadTask(1))).start();
        (new Thread(new MainActivity.LoadTask(3))).start();
        this.noteMenuAdapter.setListener(this);
        this.setButton.setOnClickListener(this);
        this.allTagLayout.setOnClickListener(this);
        this.moreButton.setOnClickListener(this);
    }

    /**
     * Looks up the classify buttons, the new-note badge and the backdrop images. The backdrop
     * images get no click listener and only follow the selection.
     */
    public void initClassifyViews() {
        this.allClassifyButton = (ImageButton)this.findViewById(R.id.home_classify_all);
        this.stagButton = (ImageButton)this.findViewById(R.id.home_classify_stag);
        this.imgClassifyButton = (ImageButton)this.findViewById(R.id.home_classify_img);
        this.voiceClassifyButton = (ImageButton)this.findViewById(R.id.home_classify_voice);
        this.todoClassifyButton = (ImageButton)this.findViewById(R.id.home_classify_todo);
        this.newNoteBadge = (ImageView)this.findViewById(R.id.classify_allNote_new);
        this.eveAllClassifyButton = (ImageButton)this.findViewById(R.id.eve_home_classify_all);
        this.eveImgClassifyButton = (ImageButton)this.findViewById(R.id.eve_home_classify_img);
        this.eveTodoClassifyButton = (ImageButton)this.findViewById(R.id.eve_home_classify_todo);
        this.eveVoiceClassifyButton = (ImageButton)this.findViewById(R.id.eve_home_classify_voice);
        this.allClassifyButton.setOnClickListener(this);
        this.imgClassifyButton.setOnClickListener(this);
        this.voiceClassifyButton.setOnClickListener(this);
        this.todoClassifyButton.setOnClickListener(this);
        this.stagButton.setOnClickListener(this);
    }

    /**
     * Wires the drawer's share, rate, feedback and help buttons to onClick.
     */
    public void initShareViews() {
        this.shareButton = (ImageButton)this.findViewById(R.id.home_left_share);
        this.rateButton = (ImageButton)this.findViewById(R.id.home_left_rate);
        this.feedbackButton = (ImageButton)this.findViewById(R.id.home_left_feedback);
        this.helpButton = (ImageButton)this.findViewById(R.id.home_left_help);
        this.shareButton.setOnClickListener(this);
        this.rateButton.setOnClickListener(this);
        this.feedbackButton.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);
    }

    /**
     * Reuses the dialog after the first call. Each show queues the first swing 1000 ms later, and
     * the swing then repeats until the dialog is dismissed.
     */
    public void showShakeDialog() {
        if(this.shakeDialog != null) {
            this.handler.sendEmptyMessageDelayed(this.MSG_ROTATE_ICON, 1000L);
            this.shakeDialog.show();
        } else {
            this.shakeDialog = new Dialog(this, R.style.mic_dialog);
            Window dialogWindow = this.shakeDialog.getWindow();
            dialogWindow.setWindowAnimations(R.style.rec_style);
            View shakeView = this.getLayoutInflater().inflate(R.layout.shake_dialog_layout, null);
            this.shakeIcon = (ImageView)shakeView.findViewById(R.id.shake_icon);
            this.shakeButton = (Button)shakeView.findViewById(R.id.shake_button);
            dialogWindow.setContentView(shakeView);
            WindowManager manager = this.getWindowManager();
            android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The width is 90% of the screen, capped at mic_dialog_max_width. For example, a 1080
            // px screen gives 972 px, and with a 600 px cap the dialog is 600 px wide.
            lp.width = (int)((double)AppUtils.getScreenSize(manager).x * 0.9D);
            if(lp.width > (int)this.getResources().getDimension(R.dimen.mic_dialog_max_width)) {
                lp.width = (int)this.getResources().getDimension(R.dimen.mic_dialog_max_width);
            }

            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
            // Back presses and outside touches cannot close it; only the shake button can.
            this.shakeDialog.setCancelable(false);
            this.shakeDialog.setCanceledOnTouchOutside(false);
            this.handler.sendEmptyMessageDelayed(this.MSG_ROTATE_ICON, 1000L);
            this.shakeDialog.setOnDismissListener(this);
            this.shakeButton.setOnClickListener(this);
            this.shakeDialog.show();
        }
    }

    /**
     * Builds the dialog on the first call and shows the same instance later. Yes opens
     * AdvanceProtectActivity, and no has no listener of its own.
     */
    public void showFirstDialog() {
        if(this.firstDialog != null) {
            this.firstDialog.show();
        } else {
            this.firstDialog = new ConfirmDialog(this);
            this.firstDialog.setTitle(R.string.first_dialog_title);
            this.firstDialog.setMessage(R.string.lock_type_message);
            this.firstDialog.setCancelable(true);
            this.firstDialog.setCanceledOnTouchOutside(true);
            this.firstDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, AdvanceProtectActivity.class));
                }
            });
            this.firstDialog.setNegativeButton(R.string.no, null);
            this.firstDialog.show();
        }

    }

    /**
     * Looks the view up on demand, so it works even before initViews has run.
     */
    public LinearLayout getToolbarContainer() {
        if(this.toolbarContainer == null) {
            this.toolbarContainer = (LinearLayout)this.findViewById(R.id.toolbarContainer);
        }

        return this.toolbarContainer;
    }

    // Type 1 loads the tag menu, 2 reloads it, 3 cleans up stale files
    class LoadTask implements Runnable {
        int taskType;

        public LoadTask(int type) {
            this.taskType = type;
        }

        /**
         * Lists are fetched here, off the main thread, and only the handler passes them to the
         * adapter.
         */
        @Override
        public void run() {
            Message msg;
            Bundle params;
            switch(this.taskType) {
                case 1:
                    // For example, with user tags [u1, u2] and default tags [a, b, c], menuTags
                    // becomes [u1, u2, a, b, c]. The user tags are fetched with the current lock
                    // state.
                    MainActivity.this.menuTags = NoteRepository.getDefaultTags();
                    params = new Bundle();
                    MainActivity.this.userTags = NoteRepository.getTags(1, MainActivity.this.mainPresenter.isLocked()?1:0);
                    if(MainActivity.this.userTags.size() == 0) {
                        params.putBoolean("allTag", false);
                    } else {
                        params.putBoolean("allTag", true);
                    }

                    msg = new Message();
                    msg.what = MainActivity.this.MSG_REFRESH_LIST;
                    msg.setData(params);
                    // The prepend happens before sendMessage, so the handler always sees the
                    // combined list.
                    MainActivity.this.menuTags.addAll(0, MainActivity.this.userTags);
                    MainActivity.this.handler.sendMessage(msg);
                    break;
                case 2:
                    MainActivity.this.menuTags = NoteRepository.getDefaultTags();
                    MainActivity.this.userTags = NoteRepository.getTags(1, MainActivity.this.mainPresenter.isLocked()?1:0);
                    params = new Bundle();
                    if(MainActivity.this.userTags.size() == 0) {
                        params.putBoolean("allTag", false);
                    } else {
                        params.putBoolean("allTag", true);
                    }

                    msg = new Message();
                    msg.what = MainActivity.this.MSG_REFRESH_ADAPTER;
                    msg.setData(params);
                    MainActivity.this.menuTags.addAll(0, MainActivity.this.userTags);
                    MainActivity.this.handler.sendMessage(msg);
                    break;
                case 3:
                    // Removes orphan files first, then the temp directory.
                    NoteRepository.deleteOrphanFiles(MainActivity.this);

                    try {
                        AppUtils.deleteDirectory(AppUtils.getTempFilePath(null));
                    } catch (Exception e) {
                        // Cleanup failures are ignored
                    }
            }

        }
    }

    /**
     * Receives tag selections from the drawer. The name is null for all notes (id -1), and
     * AppUtils.recoverMarker goes with id -2.
     */
    public interface OnMenuItemSelectedListener {
        void onItemSelected(String name, long id);
    }
}
