package com.evrarel.notes.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.frame.timer.IdleTimer;
import com.evrarel.lib_protect.FingerprintCallbacks;
import com.evrarel.lib_protect.FingerprintUtils;
import com.evrarel.unlock.UnlockHelper;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.ImagePagerAdapter;
import com.evrarel.notes.adapter.NoteListAdapter;
import com.evrarel.notes.adapter.NoteStaggeredAdapter;
import com.evrarel.notes.adapter.PhotoAdapter;
import com.evrarel.notes.adapter.TodoAdapter;
import com.evrarel.notes.adapter.VoiceAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.ImageRecord;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TodoItem;
import com.evrarel.notes.data.VoiceRecord;
import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.player.MicPlayDialog;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.ui.ExitDialogManager;
import com.evrarel.notes.ui.DoMoViewPager;
import com.evrarel.notes.ui.HomeViewPager;
import com.evrarel.notes.ui.NoteSwipeCallback;
import com.evrarel.notes.ui.PhotoPageTransformer;
import com.evrarel.notes.ui.RippleBackground;
import com.evrarel.notes.ui.ScrollHideListener;
import com.evrarel.notes.ui.ViewHolderCallback;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.AudioRecorder;
import com.evrarel.widget.ConfirmDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoteListFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ActionMode.Callback,
        Toolbar.OnMenuItemClickListener, MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, IdleTimer.OnTimeoutListener, FingerprintCallbacks.Listener, ImagePagerAdapter.ResetListener, PhotoAdapter.OnPhotoClickListener,
        MainActivity.OnMenuItemSelectedListener, MicPlayDialog.PlaybackListener, ViewHolderCallback {

    /**
     * Supplies the four page views to homePager in pageViews order. Its refreshPages only calls
     * notifyDataSetChanged.
     */
    private NotePagerAdapter pagerAdapter;
    private RecyclerView voiceRecycler, todoRecycler, allRecycler, imageRecycler;
    private HomeViewPager homePager;
    private View allPageView, todoPageView, voicePageView, imagePageView;
    /**
     * allNotes backs both all-notes adapters. tagNotes is filled only by loadAllForTag and
     * loadAllNotesFor, and ui's codeUnlockNotes prepends it to the shown list.
     */
    private List<NoteItem> allNotes, tagNotes;
    private List<ImageRecord> photoNotes;
    private List<VoiceRecord> voiceNotes;
    private List<TodoItem> todoItems;
    private RelativeLayout photoLayout;

    /**
     * Request code for startActivityForResult when the editor opens for a new note, from a tap or
     * a finished recording. onActivityResult reacts only to requestEditNote and
     * UnlockHelper.REQUEST_UNLOCK.
     */
    public final int requestCreateNote = 0x1001;
    public final int requestEditNote = 0x1002;

    /**
     * Time a finger must stay down on the create button before codeStartRecording fires. onTouch's
     * ACTION_UP removes that pending message, so a shorter press never records.
     */
    private final long longPressDelayMs = 800;
    /**
     * onTimeout toggles the lock at most once in this window. A second idle timeout within 5000 ms
     * of lastRefreshTime only shows the shake dialog.
     */
    private final long refreshIntervalMs = 5000;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes. The reset broadcast reschedules
     * codeAutoSync with this delay.
     */
    private final long autoSyncIntervalMs = 1000 * 60 * 30;

    private MainActivity mainActivity;
    /**
     * Started in onResume and stopped in onPause. Its timeouts arrive in onTimeout.
     */
    private IdleTimer idleTimer;
    private ArrayList<View> pageViews = new ArrayList<>();
    private DoMoViewPager contentPager;
    private ItemTouchHelper dragHelper;
    private NoteSwipeCallback dragCallback;
    /**
     * The page whose list the refresh helpers update. refreshAllList, refreshVoiceList,
     * refreshTodoList and refreshImageList only do work when it matches their own page.
     */
    private int viewMode = 0;
    /**
     * 1 while an action mode is open (photo viewer or multi-select), 0 otherwise. Together with
     * actionKind it tells the shared page listeners whether contentPager or homePager is moving.
     */
    private int inSelection = 0;
    /**
     * 1 when allRecycler shows gridAdapter in a two-column staggered grid, 0 when it shows
     * allNotesAdapter in a linear list. Deletes, lock results and removals go to the adapter this
     * value picks.
     */
    private int classifyStaggered = 0;

    private NoteListAdapter allNotesAdapter;
    private TodoAdapter todoAdapter;
    private NoteStaggeredAdapter gridAdapter;
    private VoiceAdapter voiceAdapter;
    private PhotoAdapter imageAdapter;
    private RelativeLayout allNoteNullLayout, todoNoteNullLayout, voiceNoteNullLayout, imageNoteNullLayout;// 无笔记界面

    /**
     * Set only in loadAdSettings, from remote values and stored times, and cleared when the ad
     * fails or closes. checkAdEligibility places the ad only while it is true.
     */
    private boolean adShouldShow;
    private boolean adLoaded;//记录是否自动加载过广告

    private NoteChangeReceiver noteReceiver;
    private ImageView createButton;
    private ActionMode actionMode;
    /**
     * Fingerprint dialog returned by FingerprintUtils when protection type 1 is used. onSuccess
     * dismisses it after 1000 ms and onError resets it.
     */
    private ConfirmDialog lockCheck;

    private View titleView;
    private TextView titleText;
    private ImageView classifyLabel;
    private ImageView classifyIcon;

    /**
     * Message codes shared by BackgroundTask.taskType and ui's msg.what. A background task posts
     * its own code when it finishes, so the same constant names both halves of one operation.
     */
    private final int codeFirstLoad = 1;
    private final int codeReload = 2;
    private final int codeLockNotes = 3;
    private final int codeLoadTag = 6;
    private final int codeUnlockNotes = 7;
    private final int codeRecordTick = 8;
    private final int codeStartRecording = 9;
    private final int codeFinishActionMode = 10;
    private final int codeDetachDrag = 11;
    private final int codeItemClick = 12;
    private final int codeLayoutAll = 14;
    private final int codeLayoutTodo = 15;
    private final int codeLayoutVoice = 16;
    private final int codeLayoutImage = 17;
    private final int codeHidePhotoLayout = 18;
    private final int codeRemoveNote = 19;
    private final int codeHideLockedNote = 20;
    private final int codeDismissShakeDialog = 21;
    private final int codeInsertNote = 22;
    private final int codeRemoveNoteAndDismiss = 23;
    private final int codeReloadOtherPages = 24;
    private final int codeShareImage = 25;
    private final int codeAutoSync = 26;

    /**
     * -1 while no classify-button page change is running. onClassifyClick stores the target page,
     * which stops onPageScrolled from fading the classify icons until the scroll goes idle and
     * resets it.
     */
    private int lastPage = -1;

    /**
     * The photo viewer's current note id, flag and path are kept here. onPhotoClick,
     * onPageSelected and refreshPhotoPager update them, and the share and open-note menu items
     * read them.
     */
    private String selectedNoteId = "";
    private int selectedNoteFlag;
    /**
     * codeRecordTick adds one second per tick and stops at this count, so a recording ends after
     * 1800 ticks, 30 minutes.
     */
    private final int maxRecordSeconds = 1800;
    private final int lockStateSet = 1;
    private final int lockStateNone = 0;
    private final int lockStateShort = 1;
    private final int lockStateLong = 2;

    /**
     * Set to 1 by startRecording once the recorder starts. stopRecording sets it to 2 and returns
     * it to 0 only when less than one second was recorded. codeStartRecording refuses to start
     * while it is 1.
     */
    private int recordState = 0;
    private String audioPath = null;
    private int recordSeconds = 0;
    /**
     * 0 for a plain press, 1 once the long press has begun recording, 2 once the finger has moved
     * beyond the button's size. ACTION_UP always puts it back to 0.
     */
    private int touchState = 0;
    /**
     * Set when the recorder reports it could not start, so the following ACTION_UP does not also
     * open the new-note editor. That ACTION_UP clears it.
     */
    private boolean skipNextClick = false;
    private MicPlayDialog voicePlayer;
    private String voicePath;
    /**
     * Index into voiceNotes of the clip loaded in voicePlayer. updateVoiceNavigation clamps it at
     * both ends.
     */
    private int voiceIndex;
    private String shareImagePath = null;
    private int selectedPosition = -1;
    /**
     * Size of photoNotes when the viewer last synced. refreshPhotoPager compares it with the new
     * size to move selectedPosition.
     */
    private int photoCount = 0;
    /**
     * 1 while the photo viewer is open. onPhotoClick ignores taps while it is nonzero, and
     * refreshPhotoPager only works while it is 1.
     */
    private int photoMode = 0;
    /**
     * Start values of the zoom: scaleX, scaleY, translationX, translationY. animateZoomIn saves
     * them and animateZoomOut animates back to them.
     */
    private float[] zoomScale = new float[]{0, 0, 0, 0};
    /**
     * Screen position of the tapped thumbnail, filled by getLocationOnScreen in onPhotoClick. It
     * is allocated in init before any tap can arrive.
     */
    private int[] zoomLocation = null;
    private View actionBarView = null;
    /**
     * 0 for the photo viewer, 1 for multi-select delete. It must be set before
     * startSupportActionMode, because onCreateActionMode picks the menu and colours from it.
     */
    private int actionKind = 0;
    private ImagePagerAdapter photoPagerAdapter;

    private Dialog audioDialog;
    private View audioDialogView;
    private RippleBackground audioRipple;
    private TextView audioTimeText;
    private AudioRecorder audioRecorder;

    private long lastRefreshTime = 0;// 上次刷新时间

    /**
     * Adapter position in the linear all-notes list below which the ad sits, or -1 for no ad.
     * adHeight is the extra gap left under that item.
     */
    private int adIndex = -1;
    private int adHeight = 0;
    /**
     * Ad container inflated once by showNativeAd and the ad view from createNativeAd. onDestroy
     * destroys getAd.
     */
    private View getAdLayout = null;
    private NativeExpressAdView getAd = null;

    private long tagId = -1;//笔记列表的tagId

    /**
     * The toolbar's window y, measured on the first zoom and reused. -1 means not yet measured.
     */
    private int statusBarOffset = -1;
    /**
     * When true, loads pass lock 1 and the list includes lock-1 notes. unlockNotes sets it, and
     * toggleLock clears it.
     */
    private boolean locked = false;
    /**
     * Height the list content is padded by and the toolbar can slide up by, computed once in
     * initAdapters.
     */
    private int toolbarHeight = 0;
    private int topInset = 0;
    /**
     * Slides the toolbar container with list scrolling. It is added to every list by
     * setListPadding and created in initAdapters.
     */
    private ScrollHideListener scrollToggleHelper;
    /**
     * Index that ui's codeRemoveNote removes from the shown all-notes adapter.
     */
    private int pendingScroll = -1;
    private boolean scrollToTopFlag = false;
    /**
     * Set by the receiver before a reload and read by ui's codeReload and codeInsertNote to choose
     * a scroll target. Both cases clear pendingReloadFlag, and the scrollTopAfter flags are
     * cleared once used.
     */
    private int pendingReloadFlag = 0;
    private boolean scrollTopAfterAdd = false;
    private boolean scrollTopAfterEdit = false;
    private boolean newNoteFlag = false;
    private boolean lockedEditFlag = false;
    private boolean showAllFlag = false;
    private long lastNoteId = 0;
    boolean refreshPending = false;

    /**
     * The ad overlay is shown only on page 0 with a linear list. A staggered grid is not a
     * LinearLayoutManager, so switching to the grid hides the ad.
     */
    private void toggleAllAdVisible() {
        int visibility = View.GONE;
        if (homePager.getCurrentItem() == 0 && (allRecycler.getLayoutManager() instanceof LinearLayoutManager)) {
            visibility = View.VISIBLE;
        }
        if (getAdLayout != null) {
            getAdLayout.setVisibility(visibility);
        }
    }

    /**
     * Ads need the remote can_show_ads value to be 1, more than trial_day days since the time
     * stored under "trial_day", and more than ad_interval_hours hours since the time stored under
     * "ad_interval_hours". If any test fails, adShouldShow keeps its previous value.
     */
    private void loadAdSettings() {
        MyApplication app = MyApplication.from(mActivity);
        if (app.getRemoteValue("can_show_ads").asLong() == 1) {
            long curTime = System.currentTimeMillis();
            long installTime = AppUtils.getPrefLong(mActivity, "trial_day", 0);
            long withInDays = app.getRemoteValue("trial_day").asLong();
            // 86400000 ms is one day. With trial_day = 3 the gap must exceed 259,200,000 ms.
            if (curTime - installTime > 86400000L * withInDays) {
                long lastIntervalTime = AppUtils.getPrefLong(mActivity, "ad_interval_hours", 0);
                long intervalHours = app.getRemoteValue("ad_interval_hours").asLong();
                // 3600000 ms is one hour. With an interval of 2 the last recorded ad view must be
                // more than 7,200,000 ms away. Math.abs also accepts a stored time later than now.
                adShouldShow = Math.abs(curTime - lastIntervalTime) > 3600000L * intervalHours;
            }
        }
    }

    /**
     * Runs on each change event of allNotesAdapter through the observer from initAdapters. Only
     * onChanged and onItemRangeChanged are overridden, so inserts and removals alone do not
     * recompute adIndex.
     */
    private void checkAdEligibility() {
        if (adShouldShow && allNotes.size() > 0) {
            // The ad goes after the fourth note, or after the last note when there are fewer. With
            // 2 notes adIndex is 1, and with 10 notes it is 3.
            adIndex = allNotes.size() <= 3 ? allNotes.size() - 1 : 3;
        } else {
            adIndex = -1;
        }
        if (adIndex >= 0) {
            showNativeAd(mActivity);
        }
    }

    /**
     * The getAdLayout == null test means the layout, the ad request and the decoration are created
     * only once. Later calls only reuse them, with adIndex read by the decoration on each layout
     * and draw.
     */
    private void showNativeAd(Context cxt) {
        if (adIndex >= 0 && getAdLayout == null) {
            adHeight = cxt.getResources().getDimensionPixelSize(R.dimen.native_ads_height);
            getAdLayout = LayoutInflater.from(mActivity).inflate(R.layout.home_native_ads, (ViewGroup) findViewById(R.id.homeNativeAdsParent));
            createNativeAd(mActivity, (ViewGroup) getAdLayout.findViewById(R.id.adView), true);
            // Leaves an adHeight gap under the item at adIndex and moves the ad overlay into it on
            // every draw. Both steps do nothing unless the list uses a linear layout.
            allRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (parent.getLayoutManager() instanceof LinearLayoutManager) {
                        if (adIndex >= 0 && parent.getChildAdapterPosition(view) == adIndex) {
                            outRect.bottom = adHeight;
                        }
                    }
                }

                @Override
                public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    // The overlay is not a list child, so each draw looks up the visible child at
                    // adIndex and moves the overlay to that child's bottom edge.
                    if (adIndex < 0) return;
                    if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) return;
                    boolean found = false;
                    int childCount = parent.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getChildAt(i);
                        int childPosition = parent.getChildAdapterPosition(child);
                        if (childPosition == adIndex) {
                            int y = child.getBottom();
                            getAdLayout.setTranslationY(y);
                            // When a loaded ad lies inside the visible height, the current time is
                            // stored as "ad_interval_hours". loadAdSettings reads that time on the
                            // next start to space out ads.
                            if (adLoaded && getAd != null && y > 0 && y < allRecycler.getHeight()) {
                                AppUtils.putPref(mActivity, "ad_interval_hours", System.currentTimeMillis());
                            }
                            found = true;
                            break;
                        }
                    }
                    // When the ad item is not on screen, the overlay is pushed to the list's full
                    // height so it sits below the visible area.
                    if (!found) {
                        getAdLayout.setTranslationY(allRecycler.getHeight());
                    }
                }
            });
        }
    }

    /**
     * Unlike setupPlainListLayout, page 0 here builds a new layout manager from classifyStaggered:
     * a staggered grid fed with allNotes, or a linear list. Both finish any open action mode first
     * and record mode in viewMode.
     */
    private void setupListLayout(int mode, RecyclerView listView) {
        viewMode = mode;
        finishActionMode();
        listView.setHasFixedSize(true);
        if (mode == 0) {
            // classifyStaggered 1 selects the two-column staggered grid with gridAdapter, and the
            // grid gets allNotes at once.
            if (classifyStaggered == 1) {
                listView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                listView.setAdapter(gridAdapter);
                gridAdapter.replaceItems(allNotes);
            } else {
                listView.setLayoutManager(new LinearLayoutManager(mDoMoActivity));
                refreshAllList(listView);
            }
            setLayoutVisibility(allNoteNullLayout, allNotes.size());
            mainActivity.setNewNoteVisible(false);
        } else if (mode == 2) {
            refreshVoiceList(listView);
        } else if (mode == 1) {
            refreshTodoList(listView);
        } else if (mode == 3) {
            refreshImageList(listView);
        }
    }

    /**
     * Used by onPageSelected. It leaves allRecycler's layout manager and adapter as they are and
     * only refreshes empty-state views for the chosen page.
     */
    private void setupPlainListLayout(int mode, RecyclerView listView) {
        viewMode = mode;
        finishActionMode();
        listView.setHasFixedSize(true);
        if (mode == 0) {
            refreshAllList(listView);
            setLayoutVisibility(allNoteNullLayout, allNotes.size());
            mainActivity.setNewNoteVisible(false);
        } else if (mode == 2) {
            refreshVoiceList(listView);
        } else if (mode == 1) {
            refreshTodoList(listView);
        } else if (mode == 3) {
            refreshImageList(listView);
        }
    }

    public long getTagId() {
        return tagId;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Fingerprint success. The dialog is kept for 1000 ms after the notes start loading.
     */
    @Override
    public void onSuccess() {
        unlockNotes();
        if (lockCheck != null) {
            lockCheck.dismissDelayed(1000);
        }
        showFirstShakeHint();
    }

    /**
     * Enters multi-select on the all-notes page. The pager stays locked until onDestroyActionMode
     * calls setNoScroll(false). mode 1 refreshes the linear adapter and any other value the grid
     * adapter, so both can redraw their check marks.
     */
    public void startSelectionMode(int mode) {
        homePager.setNoScroll(true);
        actionKind = 1;
        inSelection = 1;
        // The toolbar container is hidden below, so the top padding shrinks to topInset, the
        // action bar height.
        allRecycler.setPadding(allRecycler.getPaddingLeft(), topInset, allRecycler.getPaddingRight(), allRecycler.getPaddingBottom());
        actionMode = mDoMoActivity.startSupportActionMode(this);
        mainActivity.getToolbarContainer().setVisibility(View.GONE);
        mDoMoActivity.invalidateOptionsMenu();
        mainActivity.setDrawerLocked(true);
        if (mode == 1) {
            allNotesAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mode 0 gives a vertical linear list and any other mode a four-column grid. initAdapters uses
     * mode 1 only for the image page.
     */
    public void setLayoutManagerForMode(int mode, RecyclerView listView) {
        listView.setHasFixedSize(true);
        if (mode == 0) {
            listView.setLayoutManager(new LinearLayoutManager(mDoMoActivity));
        } else {
            listView.setLayoutManager(new GridLayoutManager(mDoMoActivity, 4));
        }
    }

    public void setListPadding(int mode, RecyclerView listView, int offset) {
        if (mode == 0) {
            listView.setPadding(listView.getPaddingLeft(), (int) mDoMoActivity.getResources().getDimension(R.dimen.todo_icon_top) + offset,
                    listView.getPaddingRight(), listView.getPaddingBottom());
        } else if (mode == 1) {
            listView.setPadding(
                    (int) mDoMoActivity.getResources().getDimension(R.dimen.fab_elevation),
                    (int) mDoMoActivity.getResources().getDimension(R.dimen.todo_icon_top) + offset,
                    (int) mDoMoActivity.getResources().getDimension(R.dimen.fab_elevation),
                    (int) mDoMoActivity.getResources().getDimension(R.dimen.home_img_padding));
        }
        // Each call adds the toolbar-hiding scroll listener again, whatever the mode.
        listView.addOnScrollListener(scrollToggleHelper);
    }

    @Override
    public void onError(int errCode, CharSequence errString) {
        if (lockCheck != null) {
            lockCheck.reset();
        }
        showFirstShakeHint();
    }

    /**
     * Shows the first-use dialog once. The "isFirstShake" preference is set after it is shown, so
     * later unlocks skip it.
     */
    public void showFirstShakeHint() {
        if (!AppUtils.getPrefBoolean(mDoMoActivity, "isFirstShake", false)) {
            mainActivity.showFirstDialog();
            AppUtils.putPref(mDoMoActivity, "isFirstShake", true);
        }
    }


    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    /**
     * todoItems follows the todo adapter's mode. Mode 0 uses getTodosByTag and other modes use the
     * sorted query. Before the adapter exists, mode 0's query is used.
     */
    public void loadNotesForTag(long id, int lock) {
        NoteRepository repo = NoteRepository.getInstance();
        allNotes = repo.getNotesByTagSorted(id, lock);
        voiceNotes = repo.getVoicesByTag(id, lock);
        todoItems = repo.getTodosByTag(id, lock);
        photoNotes = repo.getImagesByTag(id, lock);
        if (todoAdapter != null) {
            if (todoAdapter.getMode() == 0) {
                todoItems = repo.getTodosByTag(id, lock);
            } else {
                todoItems = repo.getTodosByTagSorted(id, lock);
            }
        } else {
            todoItems = repo.getTodosByTag(id, lock);
        }
    }

    @Override
    public void onViewHolderBound(RecyclerView.ViewHolder viewHolder) {
        scrollToggleHelper.onShown();
        dragHelper.startDrag(viewHolder);
    }

    /**
     * Only toggles the empty placeholder. The adapter's data is handed over separately by
     * refreshAllAdapters and the codeLockNotes, codeUnlockNotes and codeRemoveNote cases.
     */
    public void refreshAllList(RecyclerView listView) {
        if (allNotesAdapter != null && viewMode == 0) {
            setLayoutVisibility(allNoteNullLayout, allNotes.size());
        }
    }

    /**
     * Tapping "all" while already on page 0 flips between linear and staggered layouts and returns
     * before lastPage is touched. The other buttons switch pages, and lastPage is set so icon
     * fading pauses during that scroll.
     */
    public void onClassifyClick(View v) {
        showToolbar();
        switch (v.getId()) {
            case R.id.home_classify_all:
                if (viewMode == 0) {
                    toggleClassifyLayout();
                    return;
                }
                homePager.setCurrentItem(0);
                break;
            case R.id.home_classify_todo:
                homePager.setCurrentItem(1);
                break;
            case R.id.home_classify_img:
                homePager.setCurrentItem(3);
                break;
            case R.id.home_classify_voice:
                homePager.setCurrentItem(2);
                break;
            default:
                break;
        }
        lastPage = homePager.getCurrentItem();
        mainActivity.updateClassifySelection(lastPage);
    }

    /**
     * Opens the full-screen photo viewer. The thumbnail's screen position is recorded first
     * because animateZoomIn reads zoomLocation. photoCount is stored for refreshPhotoPager.
     */
    @Override
    public void onPhotoClick(View view, int position) {
        // A second tap while the viewer is open or closing is ignored.
        if (photoMode != 0) {
            return;
        }
        actionKind = 0;
        photoMode = 1;
        inSelection = 1;
        // getLocationOnScreen fills the preallocated zoomLocation array, x at index 0 and y at
        // index 1.
        view.getLocationOnScreen(zoomLocation);

        photoLayout.setVisibility(View.VISIBLE);
        createButton.setVisibility(View.GONE);

        animateZoomIn(view, contentPager);

        selectedPosition = position;
        selectedNoteId = photoNotes.get(position).noteId;
        selectedNoteFlag = photoNotes.get(position).flag;
        shareImagePath = photoNotes.get(position).path;

        updatePhotoAdapter();

        photoCount = photoNotes.size();
        contentPager.setAdapter(photoPagerAdapter);
        contentPager.setCurrentItem(selectedPosition);

        // actionKind is already 0, so onCreateActionMode builds the dark image bar and image menu.
        actionMode = mDoMoActivity.startSupportActionMode(this);

        actionMode.setTitle(photoNotes.get(position).title);

        mainActivity.getToolbarContainer().setVisibility(View.GONE);
        mainActivity.setBlackBackground();

        mDoMoActivity.invalidateOptionsMenu();
        mainActivity.setDrawerLocked(true);
    }

    /**
     * Starts the pager scaled down over the thumbnail and animates it to full size over 300 ms.
     * The start values are saved in zoomScale so animateZoomOut can return to them.
     */
    public void animateZoomIn(View img, View photo) {
        // The toolbar's window y is measured once and subtracted from the thumbnail's screen y to
        // give a position inside the content area.
        if (statusBarOffset == -1) {
            int[] statusToolbarLocation = new int[]{0, 0};
            mDoMoActivity.toolbar.getLocationInWindow(statusToolbarLocation);
            statusBarOffset = statusToolbarLocation[1];
        }
        // A 270-pixel-wide thumbnail over a 1080-pixel pager gives scaleX 0.25. Height is scaled
        // on its own, so the image can be stretched at the start.
        float scaleX = img.getWidth() * 1f / photo.getWidth();
        float scaleY = img.getHeight() * 1f / photo.getHeight();
        photo.setScaleX(scaleX);
        photo.setScaleY(scaleY);
        // Scaling happens around the pager's centre, so the translation is the thumbnail's left
        // edge minus the integer half-difference in widths. For 1080 and 270 that is x minus 405.
        photo.setTranslationX(zoomLocation[0] - (photo.getWidth() - img.getWidth()) / 2);
        photo.setTranslationY(zoomLocation[1] - statusBarOffset - (photo.getHeight() - img.getHeight()) / 2);//状态栏高度
        zoomScale[0] = scaleX;
        zoomScale[1] = scaleY;
        zoomScale[2] = photo.getTranslationX();
        zoomScale[3] = photo.getTranslationY();
        ViewCompat.animate(photo).setDuration(300).scaleX(1).scaleY(1).translationX(0).translationY(0).start();//移动动画
    }

    /**
     * The empty placeholder is visible only when count is exactly 0. Any other count hides it.
     */
    public void setLayoutVisibility(RelativeLayout layout, int count) {
        if (count == 0) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shares a bundled drawable. The path from index 11 on is looked up as a drawable name,
     * written to a PNG temp file named by the current seconds and two random letters, and handed
     * to the share sheet. PNG ignores the quality argument of 90. On an IOException nothing is
     * shared.
     */
    public void shareImageFromResource(String sourceImage) {
        Bitmap bm = BitmapFactory.decodeResource(mDoMoActivity.getResources(),
                mDoMoActivity.getResources().getIdentifier(sourceImage.substring(11, sourceImage.length()), "drawable", mDoMoActivity.getPackageName()));
        String targetImagePath = AppUtils.getTempFilePath(AppUtils.concat(AppUtils.currentTimeSeconds(), AppUtils.randomLetters(2), ".png"));
        File file = new File(targetImagePath);
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();
            AppUtils.shareImage(mActivity, mDoMoActivity.getString(R.string.share),
                    mDoMoActivity.getString(R.string.app_name), targetImagePath);
            if (bm != null) bm.recycle();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Opens the player on one clip and keeps its path and index so onControlClick can step through
     * voiceNotes. A missing file shows a toast and leaves the player alone. The player is created
     * once and reused.
     */
    public void playVoice(String path, int position) {
        if (AppUtils.fileExists(path)) {
            if (voicePlayer == null) {
                voicePlayer = new MicPlayDialog(mActivity, this);
            }
            voicePath = path;
            voiceIndex = position;
            updateVoiceNavigation(voiceIndex);
            voicePlayer.open(voicePath);
        } else {
            AppUtils.showToast(mDoMoActivity, R.string.voice_null);
        }
    }

    /**
     * Menu selection from the main activity. An empty title is ignored. The recover marker opens
     * agent fragment 3 with the lock state instead of filtering. Any other title becomes the tag
     * filter, loaded in codeLoadTag and applied by ui's codeReload.
     */
    @Override
    public void onItemSelected(String title, long tag) {
        scrollToggleHelper.onShown();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (AppUtils.recoverMarker.equals(title)) {
            mActivity.startActivity(AgentActivity.createFragmentIntentWithLock(mActivity, 3, locked));
            return;
        }
        titleText.setText(title);
        tagId = tag;
        mainActivity.setCurrentTag(tagId);
        new Thread(new BackgroundTask(codeLoadTag, tagId)).start();
    }

    public void setScrollListenerEnabled(boolean enabled) {
        if (enabled) {
            todoRecycler.addOnScrollListener(scrollToggleHelper);
        } else {
            todoRecycler.removeOnScrollListener(scrollToggleHelper);
        }
    }

    @Override
    public boolean onPlayCompleted(MicPlayDialog dialog) {
        return false;
    }

    /**
     * Control id 0 steps back and 1 steps forward. At the first or last clip nothing changes, so
     * with voiceIndex 0 an id of 0 does nothing. Navigation is updated before the path is read,
     * because updateVoiceNavigation may clamp voiceIndex.
     */
    @Override
    public boolean onControlClick(MicPlayDialog dialog, int id) {
        if (id == 0) {
            if (voiceIndex != 0) {
                --voiceIndex;
                updateVoiceNavigation(voiceIndex);
                voicePath = voiceNotes.get(voiceIndex).path;
                // With only one clip the player is not reset or reloaded.
                if (voiceNotes.size() > 1) {
                    voicePlayer.reset();
                    voicePlayer.loadSource(voicePath);
                }
            }
        } else if (id == 1 && voiceIndex != voiceNotes.size() - 1) {
            ++voiceIndex;
            updateVoiceNavigation(voiceIndex);
            if (voiceNotes.size() > 1) {
                voicePath = voiceNotes.get(voiceIndex).path;
                voicePlayer.reset();
                voicePlayer.loadSource(voicePath);
            }
        }
        return false;
    }

    /**
     * Idle timeout from IdleTimer. toggleLock(1) makes the lock task post its result 500 ms late,
     * because a nonzero taskPosition takes the delayed branch. A long press on the title passes 0
     * instead.
     */
    @Override
    public void onTimeout() {
        mainActivity.showShakeDialogIfFirst();
        long curTime = System.currentTimeMillis();
        // Example: a timeout 3000 ms after the previous toggle only shows the shake dialog. One at
        // 6000 ms toggles, vibrates for 300 ms and restarts the window.
        if (curTime - lastRefreshTime > refreshIntervalMs) {
            toggleLock(1);
            lastRefreshTime = curTime;
            AppUtils.vibrate(mDoMoActivity, 300L);
        }
    }

    @Override
    public void onFailed() {
    }

    /**
     * The count appears as the action mode title, such as "3". When no action mode was ever
     * started, nothing happens.
     */
    public void setTitleCount(int count) {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(count));
        }
    }

    /**
     * allNotes always uses lock 0 and tagNotes is unfiltered, while the other lists use lock.
     * codeUnlockNotes prepends tagNotes to what is shown.
     */
    public void loadAllForTag(long tag, int lock) {
        NoteRepository repo = NoteRepository.getInstance();
        allNotes = repo.getNotesByTagSorted(tag, 0);
        tagNotes = repo.getNotesByTag(tag);
        voiceNotes = repo.getVoicesByTag(tag, lock);
        todoItems = repo.getTodosByTag(tag, lock);
        photoNotes = repo.getImagesByTag(tag, lock);
        if (todoAdapter != null) {
            if (todoAdapter.getMode() == 0) {
                todoItems = repo.getTodosByTag(tag, lock);
            } else {
                todoItems = repo.getTodosByTagSorted(tag, lock);
            }
        } else {
            todoItems = repo.getTodosByTag(tag, lock);
        }
    }

    /**
     * Only toggles the voice page's empty placeholder, and only while the voice page is current.
     */
    public void refreshVoiceList(RecyclerView listView) {
        if (voiceAdapter != null && viewMode == 2) {
            setLayoutVisibility(voiceNoteNullLayout, voiceNotes.size());
        }
    }

    /**
     * Returns the pager to the thumbnail's place over 300 ms. onDestroyActionMode hides the layout
     * 300 ms later through codeHidePhotoLayout.
     */
    public void animateZoomOut(View photo) {
        ViewCompat.animate(photo).setDuration(300).scaleX(zoomScale[0])
                .scaleY(zoomScale[1]).translationX(zoomScale[2]).translationY(zoomScale[3]).start();//移动动画
    }

    /**
     * Above API 22, missing read-storage permission requests both storage permissions with code 9,
     * and the share does not run. onRequestPermissionsResult retries with shareImagePath when the
     * request is granted. The copy and share run on a BackgroundTask thread.
     */
    public void shareNote(String path) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 9);
        } else {
            new Thread(new BackgroundTask(codeShareImage, path)).start();
        }
    }

    public void setTagList(List<TodoItem> items) {
        todoItems = items;
    }

    public void setShowAllMode(boolean showAll) {
        showAllFlag = showAll;
    }

    @Override
    public boolean onDismissed(MicPlayDialog dialog) {
        return false;
    }

    @Override
    public void reset() {
        animateToolbarPeek();
    }

    /**
     * Sets the previous and next button images from the position and clamps voiceIndex at the
     * ends. With 3 clips and position 2, next points past the end, so the next button turns off
     * and voiceIndex becomes 2.
     */
    public void updateVoiceNavigation(int position) {
        int nextIndex = position + 1;
        int prevIndex = position - 1;
        if (prevIndex >= 0) {
            voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_play_dialog_befor_style);
        } else {
            voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_befor_null);
            voiceIndex = 0;
        }
        if (nextIndex <= voiceNotes.size() - 1) {
            voicePlayer.getAfterButton().setImageResource(R.drawable.mic_play_dialog_after_style);
        } else {
            voicePlayer.getAfterButton().setImageResource(R.drawable.mic_after_null);
            voiceIndex = voiceNotes.size() - 1;
        }
        // A single clip turns both buttons off.
        if (voiceIndex == 0 && voiceNotes.size() == 1) {
            voicePlayer.getAfterButton().setImageResource(R.drawable.mic_after_null);
            voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_befor_null);
        }
    }

    public void loadOtherPagesForTag(long tag, int lock) {
        NoteRepository repo = NoteRepository.getInstance();

        voiceNotes = repo.getVoicesByTag(tag, lock);
        todoItems = repo.getTodosByTag(tag, lock);
        photoNotes = repo.getImagesByTag(tag, lock);
        if (todoAdapter != null) {
            if (todoAdapter.getMode() == 0) {
                todoItems = repo.getTodosByTag(tag, lock);
            } else {
                todoItems = repo.getTodosByTagSorted(tag, lock);
            }
        } else {
            todoItems = repo.getTodosByTag(tag, lock);
        }
    }

    /**
     * Also sets the photo click listener again, so taps on thumbnails reach onPhotoClick.
     */
    public void refreshImageList(RecyclerView listView) {
        if (imageAdapter != null && viewMode == 3) {
            imageAdapter.setOnPhotoClickListener(this);
            setLayoutVisibility(imageNoteNullLayout, photoNotes.size());
            listView.setHasFixedSize(true);
        }
    }

    public void setScrollToTopFlag(boolean scrollToTop) {
        scrollToTopFlag = scrollToTop;
    }

    /**
     * Gives every list a non-null empty value. init calls it before initAdapters, which builds the
     * adapters on these lists.
     */
    public void resetData() {
        allNotes = new ArrayList<>();
        tagNotes = new ArrayList<>();
        photoNotes = new ArrayList<>();
        todoItems = new ArrayList<>();
        voiceNotes = new ArrayList<>();
    }

    public void refreshTodoList(RecyclerView listView) {
        if (todoAdapter != null && viewMode == 1) {
            if (todoItems.size() == 0) {
                todoNoteNullLayout.setVisibility(View.VISIBLE);
            } else {
                todoNoteNullLayout.setVisibility(View.GONE);
            }
        }
    }

    public void loadNotesForClassify(int lock) {
        NoteRepository repo = NoteRepository.getInstance();
        photoNotes = repo.getHomeImages(lock);
        todoItems = repo.getTodoList(lock);
        allNotes = repo.getNotes(lock);
        voiceNotes = repo.getHomeVoices(lock);
        if (todoAdapter != null) {
            if (todoAdapter.getMode() == 0) {
                todoItems = repo.getTodoList(lock);
            } else {
                todoItems = repo.getTodoListSorted(lock);
            }
        } else {
            todoItems = repo.getTodoList(lock);
        }
        // Each load here also asks the main activity to reload its own data in the background.
        mainActivity.reloadNotesInBackground();
    }

    /**
     * Builds the recording dialog once and reuses it. It can be cancelled by back or by a touch
     * outside, and codeRecordTick then finds it hidden and stops recording.
     */
    public void ensureAudioDialog() {
        if (audioDialog == null) {
            audioDialog = new Dialog(mDoMoActivity, R.style.mic_dialog);
            Window window = audioDialog.getWindow();
            window.setWindowAnimations(R.style.rec_style);
            audioDialog.setCancelable(true);
            audioDialog.setCanceledOnTouchOutside(true);
            audioDialogView = mDoMoActivity.getLayoutInflater().inflate(R.layout.home_audio_dialog, null);
            audioRipple = (RippleBackground) audioDialogView.findViewById(R.id.home_audio_layout);
            audioTimeText = (TextView) audioDialogView.findViewById(R.id.home_audio_time);
            window.setContentView(audioDialogView);
            WindowManager windowManager = mDoMoActivity.getWindowManager();
            WindowManager.LayoutParams lp = window.getAttributes();
            // 90% of the screen width, capped at mic_dialog_max_width. A 1080-pixel screen gives
            // 972, which is then cut to the cap when the dimension is smaller.
            lp.width = (int) (AppUtils.getScreenSize(windowManager).x * 0.9);
            int micWidth = (int) mDoMoActivity.getResources().getDimension(R.dimen.mic_dialog_max_width);
            if (lp.width > micWidth) {
                lp.width = (int) mDoMoActivity.getResources().getDimension(R.dimen.mic_dialog_max_width);
            }
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        }
    }

    public void loadAllNotesFor(int lock) {
        NoteRepository repo = NoteRepository.getInstance();
        photoNotes = repo.getHomeImages(lock);
        todoItems = repo.getTodoList(lock);
        allNotes = repo.getNotes(0);
        tagNotes = repo.getLockedNotes();
        voiceNotes = repo.getHomeVoices(lock);
        if (todoAdapter != null) {
            if (todoAdapter.getMode() == 0) {
                todoItems = repo.getTodoList(lock);
            } else {
                todoItems = repo.getTodoListSorted(lock);
            }
        } else {
            todoItems = repo.getTodoList(lock);
        }
        mainActivity.reloadNotesInBackground();
    }

    /**
     * Builds the four adapters, the toolbar-hiding scroll helper and the four pages. Each page
     * inflates the same layout, and its own recycler and placeholder are looked up within that
     * page view. It must run after resetData and before the first load reaches ui.
     */
    public void initAdapters() {
        topInset = AppUtils.getActionBarHeight(mDoMoActivity);
        final View toolbar = mainActivity.getToolbarContainer();
        // Example: a 168-pixel action bar, 0 container padding and a 120-pixel tag row give
        // toolbarHeight 288.
        toolbarHeight = topInset + toolbar.getPaddingTop() + toolbar.getPaddingBottom()
                + (int) mDoMoActivity.getResources().getDimension(R.dimen.tag_item_height);
        // Adapters start on the empty lists from resetData. refreshAllAdapters hands them the
        // loaded lists in ui's codeFirstLoad.
        allNotesAdapter = new NoteListAdapter(mDoMoActivity, this, allNotes);
        voiceAdapter = new VoiceAdapter(mDoMoActivity, this, voiceNotes);
        todoAdapter = new TodoAdapter(mDoMoActivity, this, this, todoItems);
        imageAdapter = new PhotoAdapter(mDoMoActivity, this, photoNotes);
        gridAdapter = new NoteStaggeredAdapter(mDoMoActivity, this, allNotes);
        // The toolbar slides with scrolling and is limited to between 0 and -toolbarHeight.
        // Animation durations are one millisecond per pixel left to travel.
        scrollToggleHelper = new ScrollHideListener(mDoMoActivity, toolbar, toolbarHeight) {
            @Override
            public void onShown() {
                // A toolbar hidden by 150 pixels comes back in 150 ms.
                long duration = (long) Math.abs(targetView.getTranslationY());
                targetView.animate().translationY(0.0F).setDuration(duration).start();
            }

            @Override
            public void onScrolledBy(int dy, int dx) {
                // Example with toolbarHeight 200: at -150, scrolling down by 80 gives -230, which
                // is clamped to -200. Scrolling up by 300 from -150 gives 150, which is clamped to
                // 0.
                int translation = (int) targetView.getTranslationY() - dy;
                if (translation > 0) {
                    translation = 0;
                } else if (Math.abs(translation) > NoteListFragment.this.toolbarHeight) {
                    translation = -NoteListFragment.this.toolbarHeight;
                }
                targetView.setTranslationY(translation);
            }

            @Override
            public void onHidden(RecyclerView recyclerView) {
                // From -50 with toolbarHeight 200, the rest of the hide takes 150 ms.
                long duration = NoteListFragment.this.toolbarHeight - (int) Math.abs(targetView.getTranslationY());
                targetView.animate().translationY(-NoteListFragment.this.toolbarHeight).setDuration(duration).start();
            }
        };
        // All four pages inflate the same layout, so the ids allRecyclerView and all_noteNull
        // repeat. Each lookup is made on its own page view.
        allPageView = getLayoutInflater().inflate(R.layout.home_all_recyclerview, null);
        allRecycler = (RecyclerView) allPageView.findViewById(R.id.allRecyclerView);
        todoPageView = getLayoutInflater().inflate(R.layout.home_all_recyclerview, null);
        todoRecycler = (RecyclerView) todoPageView.findViewById(R.id.allRecyclerView);
        voicePageView = getLayoutInflater().inflate(R.layout.home_all_recyclerview, null);
        voiceRecycler = (RecyclerView) voicePageView.findViewById(R.id.allRecyclerView);
        imagePageView = getLayoutInflater().inflate(R.layout.home_all_recyclerview, null);
        imageRecycler = (RecyclerView) imagePageView.findViewById(R.id.allRecyclerView);
        allNoteNullLayout = (RelativeLayout) allPageView.findViewById(R.id.all_noteNull);
        todoNoteNullLayout = (RelativeLayout) todoPageView.findViewById(R.id.all_noteNull);
        voiceNoteNullLayout = (RelativeLayout) voicePageView.findViewById(R.id.all_noteNull);
        imageNoteNullLayout = (RelativeLayout) imagePageView.findViewById(R.id.all_noteNull);
        setLayoutManagerForMode(0, allRecycler);
        setLayoutManagerForMode(0, todoRecycler);
        setLayoutManagerForMode(0, voiceRecycler);
        setLayoutManagerForMode(1, imageRecycler);
        // Drag reordering is wired to todoRecycler only. onViewHolderBound starts a drag, and ui
        // codeDetachDrag detaches the helper.
        dragCallback = new NoteSwipeCallback(todoAdapter);
        dragHelper = new ItemTouchHelper(dragCallback);
        dragHelper.attachToRecyclerView(todoRecycler);
        setListPadding(0, allRecycler, toolbarHeight);
        setListPadding(2, todoRecycler, toolbarHeight);
        setListPadding(0, voiceRecycler, toolbarHeight);
        setListPadding(1, imageRecycler, toolbarHeight);
        pageViews.add(allPageView);
        pageViews.add(todoPageView);
        pageViews.add(voicePageView);
        pageViews.add(imagePageView);
        allRecycler.setAdapter(allNotesAdapter);
        todoRecycler.setAdapter(todoAdapter);
        voiceRecycler.setAdapter(voiceAdapter);
        imageRecycler.setAdapter(imageAdapter);
        allRecycler.setOnTouchListener(this);
        // Recomputes the ad slot whenever the linear all-notes adapter reports a change.
        allNotesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                checkAdEligibility();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                checkAdEligibility();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                checkAdEligibility();
            }
        });
    }

    /**
     * Same as loadNotesForClassify without allNotes and without the main-activity reload.
     * reloadCurrentNotes uses it.
     */
    public void loadOtherPages(int lock) {
        NoteRepository repo = NoteRepository.getInstance();
        photoNotes = repo.getHomeImages(lock);
        todoItems = repo.getTodoList(lock);
        voiceNotes = repo.getHomeVoices(lock);
        if (todoAdapter != null) {
            if (todoAdapter.getMode() == 0) {
                todoItems = repo.getTodoList(lock);
            } else {
                todoItems = repo.getTodoListSorted(lock);
            }
        } else {
            todoItems = repo.getTodoList(lock);
        }
    }

    /**
     * A long press on the title view reaches onLongClick, which toggles the lock.
     */
    public void initTitleView() {
        titleView = getLayoutInflater().inflate(R.layout.home_title_layout, null);
        titleText = (TextView) titleView.findViewById(R.id.home_title_text);
        titleView.setOnLongClickListener(this);
    }

    /**
     * The busy flags are set when a reload starts (here on the all-notes page, or in unlockNotes)
     * and cleared in ui's codeLockNotes and codeUnlockNotes; other pages reload through codeReload. When locked is
     * true it is cleared and lists reload without lock 1 items. When false the configured
     * protection is asked for first.
     */
    public void toggleLock(int type) {
        if (!locked) {
            int lockSetting = FingerprintUtils.getProtectedType(mDoMoActivity);
            // Protection type 0 has no check. Type 1 answers later through
            // onSuccess/onError. Type 2 returns nonzero when it passes at once;
            // otherwise the result comes back through onActivityResult.
            if (lockSetting == 0) {
                unlockNotes();
                showFirstShakeHint();
            } else if (lockSetting == 1) {
                lockCheck = FingerprintUtils.showFingerprintDialog(mDoMoActivity, this);
            } else if (lockSetting == 2) {
                if (UnlockHelper.requestUnlock(mActivity, this, "key_lock_notes") != 0) {
                    unlockNotes();
                    showFirstShakeHint();
                }
            }
        } else {
            // Before the reload, the adapters are set busy on the all-notes page. ui's
            // codeLockNotes clears both flags once the reduced list is in place.
            if (viewMode == 0) {
                allNotesAdapter.setDelaying(true);
                gridAdapter.setSelectionMode(true);
            }
            locked = false;
            mainActivity.reloadNotesInBackground();
            new Thread(new BackgroundTask(codeLockNotes, type)).start();
            scrollToggleHelper.onShown();
            AppUtils.showToast(mActivity, R.string.note_lock);
        }
    }

    /**
     * Builds the viewer adapter on first use and afterwards only swaps its items. The listener
     * connects its reset callback to this fragment.
     */
    public void updatePhotoAdapter() {
        if (photoPagerAdapter != null) {
            photoPagerAdapter.setItems(photoNotes);
        } else {
            photoPagerAdapter = new ImagePagerAdapter(mDoMoActivity, photoNotes);
            photoPagerAdapter.setListener(this);
        }
    }

    public void unlockNotes() {
        // locked becomes true before the load thread starts, so codeUnlockNotes loads with lock 1.
        allNotesAdapter.setDelaying(true);
        gridAdapter.setSelectionMode(true);
        locked = true;
        new Thread(new BackgroundTask(codeUnlockNotes)).start();
        AppUtils.showToast(mActivity, R.string.note_unlock);
    }

    public void setPendingScroll(int scroll) {
        pendingScroll = scroll;
    }

    public int getToolbarOffset() {
        return toolbarHeight + (int) mDoMoActivity.getResources().getDimension(R.dimen.todo_icon_top);
    }

    public void showToolbar() {
        scrollToggleHelper.onShown();
    }

    /**
     * Order matters: resetData and initAdapters create non-null lists, adapters and views before
     * the codeFirstLoad thread starts, because ui's codeFirstLoad uses them. Listeners are
     * attached after the thread is started.
     */
    @Override
    public void init(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) mDoMoActivity;
        idleTimer = new IdleTimer(mDoMoActivity, 3500);
        rootView = inflater.inflate(R.layout.note_list_fragment, null);
        homePager = (HomeViewPager) findViewById(R.id.homeListViewPager);
        pagerAdapter = new NotePagerAdapter();
        createButton = (ImageView) rootView.findViewById(R.id.home_create_btn);
        photoLayout = (RelativeLayout) findViewById(R.id.note_photo_layout);
        contentPager = (DoMoViewPager) findViewById(R.id.homeViewPager);
        // Stored as the opposite of the saved layout on purpose. The first load (ui's codeFirstLoad)
        // calls toggleClassifyLayout once, which flips this back and applies the saved layout. A
        // saved true ends up staggered.
        if (!AppUtils.getPrefBoolean(mDoMoActivity, "CLASSIFY_IS_STAG", false)) {
            classifyStaggered = 1;
        } else {
            classifyStaggered = 0;
        }
        classifyLabel = mainActivity.getStagImage();
        classifyIcon = mainActivity.getEveAllImage();

        // Allocated before any photo tap, since onPhotoClick fills it in place.
        zoomLocation = new int[2];

        homePager.setAdapter(pagerAdapter);
        // A limit of 4 keeps every one of the four pages attached while switching.
        homePager.setOffscreenPageLimit(4);
        resetData();
        initAdapters();
        initTitleView();
        titleText.setText(R.string.app_name);
        new Thread(new BackgroundTask(codeFirstLoad)).start();

        createButton.setOnTouchListener(this);
        mDoMoActivity.toolbar.setOnMenuItemClickListener(this);
        contentPager.addOnPageChangeListener(this);
        homePager.addOnPageChangeListener(this);
        contentPager.setPageTransformer(true, new PhotoPageTransformer());

        idleTimer.setListener(this);
    }

    /**
     * Flips the all-notes page between linear and staggered, saves the choice in
     * "CLASSIFY_IS_STAG", and fades the label over 100 ms. Each layout sets its own background and
     * padding. Afterwards the empty placeholder and ad visibility are refreshed, and the ad shows
     * only in the linear layout.
     */
    public void toggleClassifyLayout() {
        if (classifyStaggered == 0) {
            Animation beginAnimation = new AlphaAnimation(1.0f, 0.0f);//至透明
            beginAnimation.setDuration(100);
            classifyLabel.setAnimation(beginAnimation);
            classifyLabel.setVisibility(View.GONE);
            classifyIcon.setImageResource(R.drawable.home_classify_all_eve);

            allRecycler.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.note_edit_bg, null));
            allRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            allRecycler.setAdapter(gridAdapter);

            gridAdapter.replaceItems(allNotes);
            classifyStaggered = 1;
            AppUtils.putPref(mDoMoActivity, "CLASSIFY_IS_STAG", true);
            // The staggered grid gets fab_elevation side padding. The linear layout below uses
            // none.
            int left = (int) mDoMoActivity.getResources().getDimension(R.dimen.fab_elevation);
            allRecycler.setPadding(left, toolbarHeight + (int) mDoMoActivity.getResources().getDimension(R.dimen.todo_icon_top),
                    left, allRecycler.getPaddingBottom());
        } else {
            Animation beginAnimation = new AlphaAnimation(0.0f, 1.0f);
            beginAnimation.setDuration(100);
            classifyLabel.setAnimation(beginAnimation);
            classifyLabel.setVisibility(View.VISIBLE);
            classifyIcon.setImageResource(R.drawable.home_classify_stag_eve);

            allRecycler.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.white, null));
            allRecycler.setLayoutManager(new LinearLayoutManager(mDoMoActivity));
            allRecycler.setAdapter(allNotesAdapter);
            classifyStaggered = 0;
            AppUtils.putPref(mDoMoActivity, "CLASSIFY_IS_STAG", false);
            allRecycler.setPadding(0, toolbarHeight + (int) mDoMoActivity.getResources().getDimension(R.dimen.todo_icon_top), 0, 0);
        }
        // Refreshed after either branch, because a new adapter was set on allRecycler.
        setLayoutVisibility(allNoteNullLayout, allNotes.size());
        toggleAllAdVisible();
    }

    public RelativeLayout getAllNoteNullLayout() {
        return allNoteNullLayout;
    }

    /**
     * Creates the native ad view sized to the screen width minus padding, uses the remote "ad_id"
     * unit and keeps it in getAd. Failure or close drops the ad for this session. loadAd false
     * pauses the view without a request.
     */
    public NativeExpressAdView createNativeAd(@NonNull Context cxt, @Nullable ViewGroup parent, boolean loadAd) {
        Resources res = cxt.getResources();
        MyApplication app = MyApplication.from(cxt);
        // Padding is counted once for each side.
        int inset = res.getDimensionPixelSize(R.dimen.native_ads_padding) * 2;
        // AdSize takes dp. A 1080-pixel screen with 24-pixel padding and density 3.0 gives (1080 -
        // 48) / 3 = 344 dp.
        float adWidth = (AppUtils.getScreenWidth(app) - inset) / res.getDisplayMetrics().density;
        NativeExpressAdView nativeAd = new NativeExpressAdView(app);
        String adId = app.getRemoteValue("ad_id").asString();
        nativeAd.setAdUnitId(adId);
        // The height is fixed at 85 dp whatever the width.
        nativeAd.setAdSize(new AdSize((int) adWidth, 85));
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            // Clearing adShouldShow and adHeight and removing the overlay takes the ad out of the
            // list. notifyDataSetChanged then makes the decoration lay out again with a zero gap.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adShouldShow = false;
                adHeight = 0;
                if (getAdLayout.getParent() != null) {
                    ((ViewGroup) getAdLayout.getParent()).removeView(getAdLayout);
                }
                allNotesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdClosed() {
                onAdFailedToLoad(-1);
            }
        });
        // The ad is requested with an empty AdRequest.
        if (loadAd) {
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest request = builder.build();
            nativeAd.loadAd(request);
        } else {
            nativeAd.pause();
        }
        if (parent != null) {
            parent.addView(nativeAd);
        }
        getAd = nativeAd;
        return nativeAd;
    }

    /**
     * onDestroyActionMode does the clean-up for whichever mode kind was open.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Toggles the action bar between visible and slid up by topInset over 300 ms. reset() from the
     * image pager adapter calls it.
     */
    public void animateToolbarPeek() {
        if (actionBarView != null) {
            int offset = 0;
            if (actionBarView.getTranslationY() == 0) {
                offset = -topInset;
            }
            ViewCompat.animate(actionBarView).translationY(offset).setStartDelay(0).setDuration(300).start();
        }
    }


    /**
     * Only acts after a long press started recording (touchState 1) and while recordState is 1.
     * Under one second the recording is discarded without opening the editor. Otherwise the editor
     * opens for a new note with the audio file and current tag.
     */
    public void stopRecording() {
        if (touchState != 1) {
            return;
        }
        if (recordState == 1) {
            recordState = 2;
            try {
                audioRecorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // recordSeconds is counted by codeRecordTick, which runs once as soon as recording
            // starts, so it is at least 1 once that first tick has run.
            if (recordSeconds < 1) {
                recordState = 0;
                touchState = 0;
            } else {
                touchState = 0;
                AppUtils.showToast(mDoMoActivity, R.string.record_succeed);
                Intent intent = AgentActivity.createEditIntentWithVoice(mActivity, 1, -1, tagId, audioPath);
                startActivityForResult(intent, requestCreateNote);
            }

            recordSeconds = 0;
            audioRipple.stop();
            audioDialog.dismiss();
            // Pending ticks and any queued start are removed so neither fires after the dialog is
            // gone.
            mHandler.removeMessages(codeRecordTick);
            mHandler.removeMessages(codeStartRecording);
        }
    }

    /**
     * Creates a silent-mode recorder named "MyAudio", a formatted timestamp and two random
     * letters, and keeps its file path for stopRecording. When start returns false, skipNextClick
     * stops the release from opening the editor. An IOException returns without any state change.
     */
    public void startRecording() {
        ensureAudioDialog();
        String fileName = AppUtils.concat("MyAudio", AppUtils.formatFileTimestamp(AppUtils.currentTimeSeconds()), AppUtils.randomLetters(2));
        audioRecorder = new AudioRecorder(mDoMoActivity, AudioRecorder.MODE_SILENT, fileName);
        audioPath = audioRecorder.filePath;
        boolean result;
        try {
            result = audioRecorder.startRecording();

            if (!result) {
                skipNextClick = true;
                return;
            }
        } catch (IOException e) {
            return;
        }

        recordState = 1;
        audioDialog.show();
        audioRipple.start();
        // The first tick runs right away, so the timer shows one second as soon as the dialog
        // appears, and later ticks follow every 1000 ms.
        mHandler.sendEmptyMessage(codeRecordTick);
    }

    /**
     * Delete removes the checked notes through whichever adapter is shown, then reloads other
     * pages in codeReloadOtherPages and starts a sync when "could_note_key" is set. Share and
     * open-note act on the note shown in the photo viewer. The mode stays open because true is
     * returned.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.home_delete_note) {
            // Linear mode deletes with recoverCheckedNotes. The grid uses deleteSelected. Counts
            // reset only when the delete reports true.
            if (classifyStaggered == 0) {
                if (allNotesAdapter.recoverCheckedNotes()) {
                    allNotesAdapter.resetCheckedCount();
                }
            } else {
                if (gridAdapter.deleteSelected()) {
                    gridAdapter.resetSelectedCount();
                }
            }
            mainActivity.setCurrentTag(tagId);
            mainActivity.reloadNotesInBackground();
            setTitleCount(0);

            new Thread(new BackgroundTask(codeReloadOtherPages)).start();

            if (AppUtils.getPrefBoolean(mDoMoActivity, "could_note_key", false)) {
                RestoreService.startSyncWithTag(mActivity, 1);
            }
        } else if (i == R.id.home_photo_menu_share) {
            shareNote(shareImagePath);
        } else if (i == R.id.home_photo_note) {
            // selectedNoteId is parsed as an integer. A note whose random id is duplicated opens
            // fragment 10 instead of the editor, and without a result.
            if (!NoteRepository.hasDuplicateRandomId(selectedNoteId)) {
                Intent intent = AgentActivity.createEditIntentWithLock(mActivity, 1, Integer.parseInt(selectedNoteId), getTagId(), selectedNoteFlag);
                startActivityForResult(intent, requestEditNote);
            } else {
                Intent intent = AgentActivity.createFragmentIntentWithId(mDoMoActivity, 10, Integer.parseInt(selectedNoteId));
                mDoMoActivity.startActivity(intent);
            }
        }
        return true;
    }

    /**
     * A passing type-2 protection check arrives here as UnlockHelper.REQUEST_UNLOCK and unlocks,
     * just like an immediate pass in toggleLock.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UnlockHelper.REQUEST_UNLOCK && UnlockHelper.checkResult(requestCode, resultCode, data)) {
            unlockNotes();
            showFirstShakeHint();
        } else if (requestCode == requestEditNote) {
            if (data == null) return;
            data.getBooleanExtra("<LOCK_MARK", false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a sync and registers NoteChangeReceiver for the six note and tag actions. onDestroy
     * unregisters it. loadAdSettings runs here, before any list is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDoMoActivity.setToolbarTitle("");
        ((MainActivity) mDoMoActivity).setMenuListener(this);

        loadAdSettings();

        RestoreService.startSyncWithTag(mActivity, 1);

        // Register broadcast
        noteReceiver = new NoteChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evrarel.notes.activity.tag.refresh");
        intentFilter.addAction("com.evrarel.notes.activity.all.refresh");
        intentFilter.addAction("create_note");
        intentFilter.addAction("update_note");
        intentFilter.addAction("del_note");
        intentFilter.addAction("com.evrarel.notes.ACTION_RESET_AUTO_SYNC_INTERVAL");

        mDoMoActivity.registerReceiver(noteReceiver, intentFilter);
    }

    /**
     * The photo viewer gets a dark bar that slides up by topInset over 500 ms after 1500 ms.
     * Multi-select gets the delete colour and menu and hides the create button.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionBarView = mActivity.findViewById(R.id.action_mode_bar);
        if (actionKind == 0) {
            actionBarView.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.watch_photo_title_bg, null));
            actionBarView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.animate(actionBarView).translationY(-topInset).setDuration(500).start();
                }
            }, 1500);
            mode.getMenuInflater().inflate(R.menu.home_img_actionbar, menu);
        } else {
            actionBarView.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.home_all_del_bg, null));
            mode.getMenuInflater().inflate(R.menu.home_del_actionbar, menu);
            createButton.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * The title view is removed before it is added again, so rebuilding the menu never leaves two
     * copies on the toolbar.
     */
    @Override
    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
        mDoMoActivity.drawerToggle.syncState();
        inflater.inflate(R.menu.main, menu);
        super.onCreateCustomOptionsMenus(menu, inflater);

        mDoMoActivity.toolbar.removeView(titleView);
        mDoMoActivity.toolbar.addView(titleView);

        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(lp);
    }

    /**
     * The ad view is destroyed and the receiver from onCreate is unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getAd != null) {
            getAd.destroy();
        }
        if (noteReceiver != null) {
            mDoMoActivity.unregisterReceiver(noteReceiver);
        }
    }

    /**
     * Closing the photo viewer zooms back to the thumbnail and hides the layout 300 ms later,
     * matching the animation. Closing multi-select restores padding, pager scrolling and checks,
     * and shows the toolbar and create button. Both unlock the drawer.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (actionKind == 0) {
            actionMode.setTitle("");
            animateZoomOut(contentPager);
            // The delay equals the zoom-out duration, so the layout is hidden after the animation
            // ends.
            mHandler.sendEmptyMessageDelayed(codeHidePhotoLayout, 300);
            ViewCompat.animate(actionBarView).translationY(0).setStartDelay(0).setDuration(300).start();
            mainActivity.setWhiteBackground();
            inSelection = 0;
            photoCount = 0;
            photoMode = 0;
        } else {
            // The top padding goes back to toolbarHeight plus the home_title_padding dimension.
            inSelection = 0;
            homePager.setNoScroll(false);
            allRecycler.setPadding(allRecycler.getPaddingLeft(), toolbarHeight + (int) mDoMoActivity.getResources().getDimension(R.dimen.home_title_padding),
                    allRecycler.getPaddingRight(), allRecycler.getPaddingBottom());
            if (classifyStaggered == 0) {
                allNotesAdapter.setAllChecked(false);
            } else {
                gridAdapter.selectAll(false);
            }
            mainActivity.getToolbarContainer().setVisibility(View.VISIBLE);
            setLayoutVisibility(allNoteNullLayout, allNotes.size());
            createButton.setVisibility(View.VISIBLE);
        }

        if (actionBarView != null) actionBarView.setAlpha(1);
        mainActivity.setDrawerLocked(false);
        scrollToggleHelper.onShown();
    }

    /**
     * Posts the click position as arg1 of codeItemClick after 200 ms.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message msg = mHandler.obtainMessage(codeItemClick, position, 0);
        mHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * A long press on the title toggles the lock with type 0, so the lock task posts its result at
     * once.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.home_title_layout) {
            toggleLock(0);
        }
        return false;
    }

    /**
     * Toolbar menu: search (with the lock state), export, store page, feedback mail and help
     * fragment 7. Every item is reported as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.tool_search) {
            mActivity.startActivity(AgentActivity.createFragmentIntentWithLock(mActivity, 2, locked));
        } else if (i == R.id.tool_main_share) {
            mainActivity.exportWithPermission();
        } else if (i == R.id.tool_main_like) {
            AppUtils.openAppStore(mDoMoActivity);
        } else if (i == R.id.tool_main_feedback) {
            AppUtils.sendEmail(mDoMoActivity, "");
        } else if (i == R.id.tool_main_help) {
            mActivity.startActivity(AgentActivity.createFragmentIntent(mActivity, 7));
        }
        return true;
    }

    /**
     * contentPager and homePager share this listener. During the photo viewer (inSelection 1 and
     * actionKind 0) the state comes from contentPager and lastPage is left alone.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (inSelection != 1 || actionKind != 0) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                lastPage = -1;
            }
        }
    }

    /**
     * Counts the run of leading notes whose locked field is true and stops at the first false.
     * [true, true, false, true] gives 2. The result is a scroll position and the split point
     * passed to replaceNotes and resetItems.
     */
    public int countPinnedNotes(List<NoteItem> notes) {
        int count = 0;
        int limit = notes.size();
        for (int i = 0; i < limit; i++) {
            NoteItem note = notes.get(i);
            if (note.locked) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Moves the ad overlay sideways with homePager and fades the two classify icons being swiped
     * between. Icon fading is skipped while lastPage is set by a button tap. Any exception from
     * the icon array is ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (inSelection == 1 && actionKind == 0) {
            return;
        }
        // The overlay is not inside the page, so it is shifted by the swipe's pixel offset by
        // hand.
        if (getAdLayout != null && getAdLayout.isShown()) {
            getAdLayout.setTranslationX(-positionOffsetPixels);
        }

        // At offset 0.5 both icons have alpha 0.5. Near offset 0 the current icon is 0.8 and the
        // next 0.2.
        if (lastPage < 0 && positionOffset != 0) {
            try {
                ImageView[] icons = mainActivity.classifyImages;
                ViewCompat.setAlpha(icons[position], 0.8f - positionOffset * 0.6f);
                ViewCompat.setAlpha(icons[position + 1], 0.2f + positionOffset * 0.6f);
            } catch (Exception e) {
            }
        }
    }

    /**
     * In the photo viewer a new page only updates the selected photo and the title. Otherwise the
     * list for the new home page is refreshed with its current layout, and viewMode, the classify
     * bar and the ad are updated.
     */
    @Override
    public void onPageSelected(int position) {
        if (inSelection == 1 && actionKind == 0) {
            selectedPosition = position;
            selectedNoteId = photoNotes.get(position).noteId;
            selectedNoteFlag = photoNotes.get(position).flag;
            shareImagePath = photoNotes.get(position).path;
            if (actionMode != null) {
                actionMode.setTitle(photoNotes.get(position).title);
            }
            return;
        }

        // The toolbar is shown again on every page change.
        showToolbar();
        switch (position) {
            case 0:
                setupPlainListLayout(0, allRecycler);
                break;
            case 1:
                setupPlainListLayout(1, todoRecycler);
                break;
            case 2:
                setupPlainListLayout(2, voiceRecycler);
                break;
            case 3:
                setupPlainListLayout(3, imageRecycler);
                break;
        }

        viewMode = position;
        mainActivity.updateClassifySelection(viewMode);

        toggleAllAdVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        idleTimer.stop();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }


    /**
     * Codes 2 (microphone), 3 (storage) and 5 (both) show an error dialog when refused and do
     * nothing more when granted. Code 9, from shareNote, retries the share when granted. Only the
     * first result is checked, and -1 stands for an empty result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int result = -1;
        if (grantResults != null && grantResults.length > 0)
            result = grantResults[0];
        if (requestCode == 2) {
            if (result == PackageManager.PERMISSION_GRANTED) {// 麦克风
            } else {
                ExitDialogManager.getInstance().showDialog(mDoMoActivity,
                        mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_mic)),
                        false);
            }
        } else {
            if (requestCode == 3) {
                if (result == PackageManager.PERMISSION_GRANTED) {// 读写权限
                } else {
                    ExitDialogManager.getInstance().showDialog(mDoMoActivity,
                            mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)),
                            false);
                }
            } else {
                if (requestCode == 5) {
                    if (result == PackageManager.PERMISSION_GRANTED) {// 麦克风+存储
                    } else {
                        ExitDialogManager.getInstance().showDialog(mDoMoActivity,
                                mDoMoActivity.getString(R.string.permission_error,
                                        AppUtils.concat(mDoMoActivity.getString(R.string.permission_mic), ",", mDoMoActivity.getString(R.string.permission_storage))),
                                false);
                    }
                } else {
                    if (requestCode == 9) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            if (!TextUtils.isEmpty(shareImagePath)) {
                                shareNote(shareImagePath);// 媒体文件 分享
                            }
                        } else {
                            ExitDialogManager.getInstance().showDialog(mDoMoActivity,
                                    mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage)),
                                    false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The toolbar is brought back on each resume. If starting the idle timer throws, the
     * application's locked flag is set to true.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (scrollToggleHelper != null) {
            scrollToggleHelper.onShown();
        }

        try {
            idleTimer.start();
        } catch (Exception e) {
            MyApplication app = MyApplication.from(mActivity);
            app.locked = true;
        }
    }

    /**
     * For the create button every event is consumed and pressing is turned into either a new-note
     * tap or a recording. For the all-notes list, touches are consumed only while showAllFlag is
     * true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.home_create_btn) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A hold of longPressDelayMs (800 ms) fires codeStartRecording, which starts voice
                    // recording. A shorter tap opens the new-note editor on ACTION_UP.
                    callDelayed(codeStartRecording, longPressDelayMs);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int[] location = new int[]{0, 0};
                    createButton.getLocationInWindow(location);
                    // Event coordinates are relative to the button, so leaving it by more than its
                    // own width or height turns the touch into touchState 2, after which the
                    // release neither records nor opens the editor. With a 150-pixel button, x =
                    // 160 crosses. Once recording (touchState 1), movement is ignored.
                    if (touchState == 0 && (Math.abs(event.getX()) > createButton.getWidth() || Math.abs(event.getY()) > createButton.getHeight())) {
                        touchState = 2;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mHandler.removeMessages(codeRecordTick);
                    mHandler.removeMessages(codeStartRecording);
                    // A release while recording stops it. A plain release opens the editor unless
                    // the recorder failed to start.
                    if (touchState == 1) {
                        stopRecording();
                    } else if (touchState == 0) {
                        if (!skipNextClick) {
                            Intent intent = AgentActivity.createEditIntentWithTag(mActivity, 1, -1, tagId);
                            startActivityForResult(intent, requestCreateNote);
                        }
                        skipNextClick = false;
                    }
                    touchState = 0;
                    break;
                default:
                    break;
            }
        } else if (v.getId() == R.id.allRecyclerView) {
            if (showAllFlag) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


    public int getViewMode() {
        return viewMode;
    }

    /**
     * Returns touchState, which is 1 while a long press is recording.
     */
    public int getRecordState() {
        return touchState;
    }

    public void stopRecordingFromUi() {
        stopRecording();
    }

    public int getSelectionState() {
        return inSelection;
    }


    public void sendUpdateDoNoteBroadcast() {
        Intent updateDoNoteIntent = new Intent("com.evrarel.notes.activity.action.UPDATE_DONOTE");
        mDoMoActivity.sendBroadcast(updateDoNoteIntent);
    }

    /**
     * Clears the tag filter and reloads through codeReload.
     */
    public void resetToAllNotes() {
        scrollToggleHelper.onShown();
        titleText.setText(R.string.app_name);
        tagId = -1;
        mainActivity.setCurrentTag(tagId);
        new Thread(new BackgroundTask(codeReload)).start();
    }

    public void reloadCurrentNotes() {
        if (locked) {
            if (tagId == -1) {
                loadOtherPages(1);
            } else {
                loadOtherPagesForTag(tagId, 1);
            }
        } else {
            if (tagId == -1) {
                loadOtherPages(0);
            } else {
                loadOtherPagesForTag(tagId, 0);
            }
        }
    }

    public void restoreIfNeeded() {
        if (AppUtils.getPrefBoolean(mDoMoActivity, "could_note_key", false)) {
            RestoreService.startSyncWithTag(mActivity, 1);
        }
    }

    /**
     * Keeps the open photo viewer on a valid photo after the list changed. A list smaller than
     * photoCount moves the selection back one, a larger one moves it forward one, and the result
     * is clamped. With 5 photos at index 4, a delete leaves 4 photos and index 3.
     */
    public void refreshPhotoPager() {
        if (photoMode == 1) {
            int photoSize = photoNotes.size();
            if (photoSize == 0) {
                finishActionMode();
            }
            if (photoCount > 0) {
                photoPagerAdapter.setItems(photoNotes);
                contentPager.setAdapter(photoPagerAdapter);
                if (photoCount > photoSize) {
                    selectedPosition--;
                } else if (photoCount < photoSize) {
                    selectedPosition++;
                }
                if (selectedPosition < 0) {
                    selectedPosition = 0;
                } else if (selectedPosition > photoSize - 1) {
                    selectedPosition = photoSize - 1;
                }
                ImageRecord note = photoNotes.get(selectedPosition);
                selectedNoteId = note.noteId;
                selectedNoteFlag = note.flag;
                shareImagePath = note.path;
                actionMode.setTitle(note.title);
                photoCount = photoNotes.size();
                contentPager.setCurrentItem(selectedPosition);
            }
        }
    }

    public void sendWidgetRefresh() {
        Intent widgetIntent = new Intent("com.evrarel.notes.widget.action.APPWIDGET_REFRESH");
        mDoMoActivity.sendBroadcast(widgetIntent);
    }

    /**
     * Hands every shown list to its adapter. The linear and grid adapters both receive allNotes.
     */
    public void refreshAllAdapters() {
        allNotesAdapter.setNotes(allNotes);
        gridAdapter.replaceItems(allNotes);
        voiceAdapter.setItems(voiceNotes);
        todoAdapter.setItems(todoItems, tagId);
        imageAdapter.setPhotos(photoNotes);
    }

    public void refreshOtherAdapters() {
        voiceAdapter.setItems(voiceNotes);
        todoAdapter.setItems(todoItems, tagId);
        imageAdapter.setPhotos(photoNotes);
    }

    /**
     * Handles each posted code. Most cases finish a BackgroundTask by passing the freshly loaded
     * lists to the adapters and placeholders. The rest are timers and delayed user interface
     * steps.
     */
    @Override
    public void ui(int code, Message msg) {
        switch (msg.what) {
            // Fills all adapters with the first load, shows page 0 and applies the saved layout.
            // Other components are then told to refresh through the do-note and widget broadcasts.
            case codeFirstLoad:
                viewMode = 0;
                refreshAllAdapters();
                setupListLayout(0, allRecycler);
                pagerAdapter.refreshPages();
                homePager.setCurrentItem(0);
                mainActivity.updateClassifySelection(0);
                toggleClassifyLayout();
                sendUpdateDoNoteBroadcast();
                sendWidgetRefresh();
                break;
            case codeReload:
                refreshAllAdapters();
                mainActivity.reloadNotesInBackground();
                mainActivity.setCurrentTag(tagId);
                if (viewMode == 0) {
                    setupListLayout(0, allRecycler);
                    // Scroll target after a reload while locked is true and an update is pending,
                    // unless an add or edit asked for its own target. A new note, or no
                    // scrollToTopFlag, goes to the first note after the leading locked run.
                    // scrollToTopFlag goes to the top.
                    if (locked && pendingReloadFlag == 1 && !scrollTopAfterAdd && !scrollTopAfterEdit) {
                        if (newNoteFlag) {
                            allRecycler.scrollToPosition(countPinnedNotes(allNotes));
                        } else {
                            if (scrollToTopFlag) {
                                allRecycler.scrollToPosition(0);
                            } else {
                                allRecycler.scrollToPosition(countPinnedNotes(allNotes));
                            }
                        }
                    } else {
                        // After an add with locked true the list goes to the top once. After an
                        // edit it goes to the end of the locked run when lockedEditFlag is set, or
                        // to the top otherwise.
                        if (locked && scrollTopAfterAdd) {
                            allRecycler.scrollToPosition(0);
                            scrollTopAfterAdd = false;
                        } else {
                            if (locked && pendingReloadFlag == 1) {
                                if (scrollTopAfterEdit) {
                                    if (lockedEditFlag) {
                                        allRecycler.scrollToPosition(countPinnedNotes(allNotes));
                                    } else {
                                        allRecycler.scrollToPosition(0);
                                    }
                                    scrollTopAfterEdit = false;
                                }
                            }
                        }
                    }
                    // The update flag is used by one reload only.
                    pendingReloadFlag = 0;
                } else if (viewMode == 2) {
                    refreshVoiceList(voiceRecycler);
                } else if (viewMode == 1) {
                    refreshTodoList(todoRecycler);
                } else if (viewMode == 3) {
                    refreshImageList(imageRecycler);
                }
                refreshPhotoPager();
                sendWidgetRefresh();
                break;
            // arg1 is the leading locked count and obj the list read with lock 0 from the
            // background task. The shown adapter swaps them in, and the busy flags set by
            // toggleLock are then cleared.
            case codeLockNotes:
                if (classifyStaggered == 0) {
                    allNotesAdapter.replaceNotes(msg.arg1, (List<NoteItem>) msg.obj);
                } else {
                    gridAdapter.resetItems(msg.arg1, (List<NoteItem>) msg.obj);
                }
                mainActivity.setCurrentTag(tagId);
                setLayoutVisibility(allNoteNullLayout, allNotes.size());
                refreshOtherAdapters();
                refreshPhotoPager();
                sendWidgetRefresh();
                allNotesAdapter.setDelaying(false);
                gridAdapter.setSelectionMode(false);
                break;
            case codeInsertNote:
                refreshAllAdapters();
                mainActivity.reloadNotesInBackground();
                mainActivity.setCurrentTag(tagId);
                if (viewMode == 0) {
                    setupListLayout(0, allRecycler);
                    // With locked true and no add-to-top request, the list goes to the end of the
                    // leading locked run. Otherwise an add request goes to the top once.
                    if (locked && pendingReloadFlag == 1 && !scrollTopAfterAdd) {
                        allRecycler.scrollToPosition(countPinnedNotes(allNotes));
                    } else {
                        if (scrollTopAfterAdd) {
                            allRecycler.scrollToPosition(0);
                            scrollTopAfterAdd = false;
                        }
                    }
                    pendingReloadFlag = 0;
                } else if (viewMode == 2) {
                    refreshVoiceList(voiceRecycler);
                } else if (viewMode == 1) {
                    refreshTodoList(todoRecycler);
                } else if (viewMode == 3) {
                    refreshImageList(imageRecycler);
                }
                refreshPhotoPager();
                // pendingScroll 0 is the index that codeRemoveNote passes to removeItem/removeAt
                // when the unlocked path chains through codeRemoveNoteAndDismiss.
                pendingScroll = 0;
                if (!locked) {
                    mHandler.sendEmptyMessage(codeRemoveNoteAndDismiss);
                } else {
                    allNotesAdapter.setDelaying(false);
                }
                break;
            // With locked true the notes in tagNotes are put in front of the shown list. Otherwise
            // the leading locked run is swapped out when there is one, or everything is refreshed.
            case codeUnlockNotes:
                mainActivity.reloadNotesInBackground();
                mainActivity.setCurrentTag(tagId);
                if (locked) {
                    if (classifyStaggered == 0) {
                        allNotesAdapter.addNotesToTop(tagNotes);
                    } else {
                        gridAdapter.prependItems(tagNotes);
                    }
                    refreshOtherAdapters();
                } else {
                    int pinCount = countPinnedNotes(allNotes);
                    if (pinCount > 0) {
                        if (classifyStaggered == 0) {
                            allNotesAdapter.replaceNotes(pinCount, allNotes);
                        } else {
                            gridAdapter.resetItems(pinCount, allNotes);
                        }
                        refreshOtherAdapters();
                    } else {
                        refreshAllAdapters();
                    }
                }
                // allNotes is set to the linear adapter's list, so the prepended notes count in
                // later size checks and countPinnedNotes calls.
                allNotes = allNotesAdapter.getNotes();
                if (viewMode == 0) {
                    setLayoutVisibility(allNoteNullLayout, allNotes.size());
                } else if (viewMode == 2) {
                    refreshVoiceList(voiceRecycler);
                } else if (viewMode == 1) {
                    refreshTodoList(todoRecycler);
                } else if (viewMode == 3) {
                    refreshImageList(imageRecycler);
                }
                // The list goes to the top after every unlock load.
                allRecycler.scrollToPosition(0);
                refreshPhotoPager();
                sendWidgetRefresh();
                scrollToggleHelper.onShown();
                allNotesAdapter.setDelaying(false);
                gridAdapter.setSelectionMode(false);
                break;
            // Counts one second per tick while the dialog is up and reschedules itself after 1000
            // ms. At 1800 seconds, or when the dialog has been closed, it stops recording instead.
            case codeRecordTick:
                if (audioDialog.isShowing()) {
                    recordSeconds = recordSeconds + 1;
                    audioTimeText.setText(AppUtils.formatDuration((long) (recordSeconds * 1000)));
                    if (recordSeconds >= maxRecordSeconds) {
                        stopRecording();
                    } else {
                        mHandler.sendEmptyMessageDelayed(codeRecordTick, 1000);
                    }
                } else {
                    stopRecording();
                }
                break;
            // Fired by a long press on the create button. touchState becomes 1 before permissions
            // are checked, so a release while a request is pending calls stopRecording, which does
            // nothing because recordState is not 1.
            case codeStartRecording:
                finishActionMode();
                mHandler.removeMessages(codeStartRecording);
                if (recordState == 1) {
                    return;
                }
                touchState = 1;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    startRecording();
                } else {
                    // Both permissions missing asks for microphone and storage with code 5. Only
                    // the microphone missing asks with code 2. Only storage missing asks with code
                    // 3. Recording starts when both are granted.
                    if (ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                    } else {
                        if (ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                        } else {
                            if (ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                            } else {
                                startRecording();
                            }
                        }
                    }
                }
                break;
            case codeFinishActionMode:
                finishActionMode();
                break;
            case codeDetachDrag:
                dragHelper.attachToRecyclerView(null);
                break;
            case codeLayoutAll:
                setupListLayout(0, allRecycler);
                break;
            case codeLayoutTodo:
                setupListLayout(1, todoRecycler);
                break;
            case codeLayoutVoice:
                setupListLayout(2, voiceRecycler);
                break;
            case codeLayoutImage:
                setupListLayout(3, imageRecycler);
                break;
            // Sent 300 ms after the photo viewer closes. It brings back the list's create button
            // and toolbar.
            case codeHidePhotoLayout:
                photoLayout.setVisibility(View.GONE);
                createButton.setVisibility(View.VISIBLE);
                mainActivity.getToolbarContainer().setVisibility(View.VISIBLE);
                break;
            // Removes the note at pendingScroll from the shown adapter, then refreshes the
            // placeholder, the other pages, the photo viewer and the widget.
            case codeRemoveNote:
                if (classifyStaggered == 0) {
                    allNotesAdapter.removeNote(pendingScroll);
                } else {
                    gridAdapter.removeAt(pendingScroll);
                }
                mainActivity.setCurrentTag(tagId);
                setLayoutVisibility(allNoteNullLayout, allNotes.size());
                refreshOtherAdapters();
                refreshPhotoPager();
                sendWidgetRefresh();
                break;
            // Marks the pressed note (linear) or the last lock icon (grid), queues its removal,
            // and closes the shake dialog after 500 ms.
            case codeHideLockedNote:
                if (classifyStaggered == 0) {
                    allNotesAdapter.lockPressedNote();
                } else {
                    gridAdapter.showLastLockIcon();
                }
                mHandler.sendEmptyMessage(codeRemoveNote);
                mHandler.sendEmptyMessageDelayed(codeDismissShakeDialog, 500);
                break;
            case codeDismissShakeDialog:
                mainActivity.dismissShakeDialog();
                break;
            // Same removal and 500 ms dialog close, reached from codeInsertNote when locked is
            // false.
            case codeRemoveNoteAndDismiss:
                mHandler.sendEmptyMessage(codeRemoveNote);
                mHandler.sendEmptyMessageDelayed(codeDismissShakeDialog, 500);
                break;
            case codeReloadOtherPages:
                refreshOtherAdapters();
                break;
            // Starts one sync. The receiver's reset action schedules this code again after
            // autoSyncIntervalMs.
            case codeAutoSync:
                RestoreService.startSyncWithTag(mActivity, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Runnable for the loading half of each code. The constructor used decides which field carries
     * the argument: an int for the lock task's delay choice, a long for a tag or note id, a String
     * for a share path.
     */
    class  BackgroundTask implements Runnable {

        int taskType;
        int taskPosition;
        long taskNoteId;
        String taskPath;


        public BackgroundTask(int type) {
            taskType = type;
        }

        public BackgroundTask(int type, int position) {
            taskType = type;
            taskPosition = position;
        }

        public BackgroundTask(int type, long id) {
            taskType = type;
            taskNoteId = id;
        }

        public BackgroundTask(int type, String path) {
            taskType = type;
            taskPath = path;
        }

        /**
         * Runs on the thread it was started on. It writes the shared list fields and then posts
         * its code so ui can apply them.
         */
        @Override
        public void run() {
            switch (taskType) {
                case codeFirstLoad:
                    // First run only: inserts a "Tag" row with a fixed random id and saves four
                    // help notes from raw resources under that tag. The fourth is saved with 1 in
                    // the argument where the others pass 0. "isFirstInApp" is stored after all
                    // four saves.
                    if (!AppUtils.getPrefBoolean(mDoMoActivity, "isFirstInApp", false)) {
                        long tagId;
                        ContentValues values = new ContentValues();
                        String tagName = mDoMoActivity.getString(R.string.first_dialog_title);
                        values.put("_tag", tagName);
                        values.put("_date", AppUtils.currentTimeSeconds());
                        values.put("_recover", 0);
                        String uuidTag = "563d2d1d-8b87-4413-ac6a-6eca1a003a4e";
                        values.put("_random_id", uuidTag);
                        android.database.sqlite.SQLiteDatabase dbHelper = DatabaseHelper.getDatabase();
                        tagId = dbHelper.insert("Tag", null, values);
                        List<String> tags = new ArrayList<>();
                        tags.add(String.valueOf(tagId));
                        String helpText = AppUtils.readRawResource(mDoMoActivity, R.raw.help1);
                        NoteRepository.saveNote(mDoMoActivity, helpText, tags, 0, AppUtils.appUuids[0]);
                        helpText = AppUtils.readRawResource(mDoMoActivity, R.raw.help2);
                        NoteRepository.saveNote(mDoMoActivity, helpText, tags, 0, AppUtils.appUuids[1]);
                        helpText = AppUtils.readRawResource(mDoMoActivity, R.raw.help3);
                        NoteRepository.saveNote(mDoMoActivity, helpText, tags, 0, AppUtils.appUuids[2]);
                        helpText = AppUtils.readRawResource(mDoMoActivity, R.raw.help4);
                        NoteRepository.saveNote(mDoMoActivity, helpText, tags, 1, AppUtils.appUuids[3]);
                        AppUtils.putPref(mDoMoActivity, "isFirstInApp", true);
                    }
                    // The first load always uses lock 0.
                    loadNotesForClassify(0);
                    mHandler.sendEmptyMessage(codeFirstLoad);
                    break;
                case codeReload:
                    if (locked) {
                        if (tagId == -1) {
                            loadNotesForClassify(1);
                        } else {
                            loadNotesForTag(tagId, 1);
                        }
                    } else {
                        if (tagId == -1) {
                            loadNotesForClassify(0);
                        } else {
                            loadNotesForTag(tagId, 0);
                        }
                    }
                    mHandler.sendEmptyMessage(codeReload);
                    break;
                // On the all-notes page the other lists are reloaded, and the leading locked count
                // of the allNotes still held is sent with a fresh lock-0 list. taskPosition 0
                // posts at once, and any other value after 500 ms.
                case codeLockNotes:
                    if (viewMode == 0) {
                        reloadCurrentNotes();
                        Message successMsg = new Message();
                        successMsg.what = codeLockNotes;
                        successMsg.arg1 = countPinnedNotes(allNotes);
                        if (tagId == -1) {
                            successMsg.obj = NoteRepository.getInstance().getNotes(0);
                        } else {
                            successMsg.obj = NoteRepository.getInstance().getNotesByTagSorted(tagId, 0);
                        }
                        if (taskPosition == 0) {
                            mHandler.sendMessage(successMsg);
                        } else {
                            mHandler.sendMessageDelayed(successMsg, 500);
                        }
                    } else {
                        // Pages other than all-notes take the full reload path, since taskType 2
                        // is codeReload.
                        new Thread(new BackgroundTask(codeReload)).start();
                    }
                    break;
                // Loads the tag passed by onItemSelected with lock 1 when locked is true, else 0.
                // ui's codeReload applies it.
                case codeLoadTag:
                    if (!locked) {
                        loadNotesForTag(taskNoteId, 0);
                    } else {
                        loadNotesForTag(taskNoteId, 1);
                    }
                    mHandler.sendEmptyMessage(codeReload);
                    break;
                // locked is already true here, so lock 1 lists are loaded together with tagNotes
                // for codeUnlockNotes.
                case codeUnlockNotes:
                    if (tagId == -1) {
                        loadAllNotesFor(1);
                    } else {
                        loadAllForTag(tagId, 1);
                    }
                    mHandler.sendEmptyMessage(codeUnlockNotes);
                    break;
                // Reloads the other pages before ui removes the note at pendingScroll from the
                // shown all-notes adapter.
                case codeRemoveNote:
                    reloadCurrentNotes();
                    mHandler.sendEmptyMessage(codeRemoveNote);
                    break;
                case codeHideLockedNote:
                    reloadCurrentNotes();
                    mHandler.sendEmptyMessage(codeHideLockedNote);
                    break;
                case codeInsertNote:
                    if (locked) {
                        if (tagId == -1) {
                            loadNotesForClassify(1);
                        } else {
                            loadNotesForTag(tagId, 1);
                        }
                    } else {
                        if (tagId == -1) {
                            loadNotesForClassify(0);
                        } else {
                            loadNotesForTag(tagId, 0);
                        }
                    }
                    if (!locked) {
                        // Only when locked is false is the new note placed at the top of allNotes,
                        // before ui's codeInsertNote runs.
                        allNotes.add(0, NoteRepository.getNote(taskNoteId));
                    }
                    mHandler.sendEmptyMessage(codeInsertNote);
                    break;
                case codeReloadOtherPages:
                    reloadCurrentNotes();
                    mHandler.sendEmptyMessage(codeReloadOtherPages);
                    break;
                // An empty path shares nothing. A path starting with "R" goes to
                // shareImageFromResource. Any other file is copied once into a temp file of the
                // same name, which is reused if it exists, and then shared.
                case codeShareImage:
                    if (TextUtils.isEmpty(taskPath)) {
                        return;
                    }
                    if (taskPath.startsWith("R")) {
                        shareImageFromResource(taskPath);
                    } else {
                        String tempFile = AppUtils.getTempFilePath(new File(taskPath).getName());
                        if (!new File(tempFile).exists()) {
                            AppUtils.copyFile(taskPath, tempFile, false);
                        }
                        AppUtils.shareImage(mActivity, mDoMoActivity.getString(R.string.share),
                                mDoMoActivity.getString(R.string.app_name), tempFile);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fixed four-page adapter over pageViews. Pages are the same view objects added and removed,
     * not recreated.
     */
    class NotePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Each page view is added at index 0 of the pager and returned as its own key, which
         * isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        public void refreshPages() {
            notifyDataSetChanged();
        }


    }

    /**
     * Turns note and tag broadcasts into reloads. Edits, adds and deletes set the scroll and
     * update flags that ui's codeReload and codeInsertNote read. Most branches also update the
     * main activity's tag and start a sync when "could_note_key" is set.
     */
    public class NoteChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Thread bgTask;
            String action = intent.getAction();
            if (action.equals("update_note")) {
                // Lock value 1 or 2 means the edited note changed its lock state. Any other value
                // is a plain edit, which clears the add and edit scroll flags and reloads.
                int lockType = intent.getIntExtra("<LOCK_MARK", 0);
                if (lockType == 1 || lockType == 2) {
                    // With locked true, the next reload uses the locked scroll rules in ui's
                    // codeReload.
                    if (locked) {
                        pendingReloadFlag = 1;
                    }
                    if (viewMode != 0) {
                        bgTask = new Thread(new BackgroundTask(codeReload));
                        bgTask.start();
                    } else {
                        if (!locked) {
                            // With locked false on the all-notes page the edited note is hidden.
                            // When it is the only note left, the filter first falls back to all
                            // notes.
                            if (allNotes.size() == 1) {
                                tagId = -1;
                                titleText.setText(R.string.app_name);
                            }
                            bgTask = new Thread(new BackgroundTask(codeHideLockedNote));
                            bgTask.start();
                        } else {
                            // With locked true the list reloads, and ui's codeReload later scrolls
                            // to the end of the locked run for lock value 2 or to the top for 1.
                            lockedEditFlag = lockType != 1;
                            scrollTopAfterEdit = true;
                            allNotesAdapter.setDelaying(false);
                            bgTask = new Thread(new BackgroundTask(codeReload));
                            bgTask.start();
                        }
                    }
                    mainActivity.setCurrentTag(tagId);
                    mainActivity.reloadNotesInBackground();
                } else {
                    newNoteFlag = false;
                    scrollTopAfterAdd = false;
                    scrollTopAfterEdit = false;
                    pendingReloadFlag = 1;
                    mainActivity.setCurrentTag(tagId);
                    if (tagId == -1) {
                        titleText.setText(R.string.app_name);
                    } else {
                        titleText.setText(NoteRepository.getTagName(String.valueOf(tagId)));
                    }
                    mainActivity.reloadNotesInBackground();
                    bgTask = new Thread(new BackgroundTask(codeReload));
                    bgTask.start();
                    // "lock_type_key" closes the shake dialog after 1000 ms.
                    if (intent.getBooleanExtra("lock_type_key", false)) {
                        mHandler.sendEmptyMessageDelayed(codeDismissShakeDialog, 1000);
                    }
                }
                lastNoteId = intent.getLongExtra("_id", 0);// 上次编辑笔记ID
                scrollToggleHelper.onShown();// 显示toolbar
                mainActivity.loadNotesInBackground();
                restoreIfNeeded();
            } else if (action.equals("create_note")) {
                // On pages other than all-notes, the main activity shows its new-note indicator.
                if (viewMode != 0) {
                    mainActivity.setNewNoteVisible(true);
                }
                showToolbar();
                tagId = intent.getLongExtra("_tag", -1);
                // The tag from the intent is kept only when it still exists. -1 or a missing tag
                // falls back to the app name and all notes.
                if (tagId == -1) {
                    titleText.setText(R.string.app_name);
                } else if (NoteRepository.hasTag(String.valueOf(tagId))) {
                    titleText.setText(NoteRepository.getTagName(String.valueOf(tagId)));
                } else {
                    tagId = -1;
                    titleText.setText(R.string.app_name);
                }
                mainActivity.setCurrentTag(tagId);
                mainActivity.reloadNotesInBackground();
                // pendingReloadFlag only applies while locked is true, and ui's codeInsertNote
                // then scrolls to the end of the locked run unless an add-to-top was requested.
                if (locked) {
                    pendingReloadFlag = 1;
                }
                // A marked add with a positive id inserts that note through codeInsertNote.
                // Without the mark, a full codeReload runs.
                if (intent.getBooleanExtra("<LOCK_MARK", false)) {
                    scrollTopAfterAdd = true;
                    long insertedNoteId = intent.getLongExtra("_id", 0);
                    // Only a positive id is loaded and inserted through codeInsertNote. Otherwise
                    // nothing reloads on this path.
                    if (insertedNoteId > 0) {
                        allNotesAdapter.setDelaying(true);
                        bgTask = new Thread(new BackgroundTask(codeInsertNote, insertedNoteId));
                        bgTask.start();
                    }
                } else {
                    bgTask = new Thread(new BackgroundTask(codeReload));
                    bgTask.start();
                }
                // Set after the reload has started, so ui's codeReload can see it when the reload
                // finishes.
                newNoteFlag = true;
                restoreIfNeeded();
            } else if (action.equals("del_note")) {
                // Deleting the only shown note resets the filter to all notes before the reload.
                if (allNotes.size() == 1) {
                    tagId = -1;
                    titleText.setText(R.string.app_name);
                }
                // On the all-notes page the note at pendingScroll is removed through
                // codeRemoveNote instead of a full reload.
                if (viewMode != 0) {
                    bgTask = new Thread(new BackgroundTask(codeReload));
                    bgTask.start();
                } else {
                    bgTask = new Thread(new BackgroundTask(codeRemoveNote));// 在all-notes页删除
                    bgTask.start();
                }
                mainActivity.setCurrentTag(tagId);
                mainActivity.reloadNotesInBackground();
                restoreIfNeeded();
            } else if (action.equals("com.evrarel.notes.activity.tag.refresh")) {
                // checkTagExists returning -1 means the filtered tag is gone, so the filter falls
                // back to all notes. Otherwise the title is refreshed from the tag name. Both
                // cases reload.
                if (NoteRepository.checkTagExists(tagId) == -1) {
                    tagId = -1;
                    titleText.setText(R.string.app_name);
                    mainActivity.setCurrentTag(tagId);
                    mainActivity.reloadNotesInBackground();
                } else {
                    mainActivity.setCurrentTag(tagId);
                    titleText.setText(NoteRepository.getTagName(String.valueOf(tagId)));
                    mainActivity.reloadNotesInBackground();
                }
                bgTask = new Thread(new BackgroundTask(codeReload));
                bgTask.start();
                mainActivity.loadNotesInBackground();
            } else if (action.equals("com.evrarel.notes.activity.all.refresh")) {
                bgTask = new Thread(new BackgroundTask(codeReload));
                bgTask.start();
            } else if ("com.evrarel.notes.ACTION_RESET_AUTO_SYNC_INTERVAL".equals(action)) {
                // Any queued codeAutoSync is dropped and one is scheduled 30 minutes from now.
                // ui's codeAutoSync does not schedule the next one.
                mHandler.removeMessages(codeAutoSync);
                callDelayed(codeAutoSync, autoSyncIntervalMs);
            }
        }
    }
}
