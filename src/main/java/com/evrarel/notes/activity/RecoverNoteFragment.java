/*
 * Loads notes from NoteRepository.getTrashNotes on a worker thread and shows them in a
 * TrashNoteAdapter, or an empty view when there are none. RecoverTask swaps the shared
 * recoveredNotes reference and posts MSG_LOAD or MSG_REFRESH through mHandler, and ui then creates
 * or refreshes the adapter on the handler's side. A toolbar menu item opens a support action mode
 * whose items restore the selected rows and reload, purge them after a confirmation dialog, or
 * toggle select-all. actionState and allCheckedState hold the action-mode status and are reset in
 * onDestroyActionMode. The home button broadcasts a refresh intent and finishes the activity.
 */
package com.evrarel.notes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.TrashNoteAdapter;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notes returned by NoteRepository.getTrashNotes. Rows can be restored, or purged after a
 * confirmation dialog.
 */
public class RecoverNoteFragment extends BaseFragment implements ActionMode.Callback {

    /**
     * Read once in init from the "key_lock_notes" extra (default false). true loads
     * getTrashNotes(1), false getTrashNotes(0).
     */
    private boolean lockedMode;

    @Override
    public void init(final LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        rootView = inflater.inflate(R.layout.recover_fragment, null);
        // Starts empty so the size checks in onCreateCustomOptionsMenus and ui work before the
        // worker replaces the reference.
        recoveredNotes = new ArrayList<>();
        mDoMoActivity.toolbar.setTitleTextColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.white, null));
        mDoMoActivity.setToolbarTitle(mDoMoActivity.getString(R.string.trash_tag));
        mDoMoActivity.toolbar.setNavigationIcon(R.drawable.trash_back);
        mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.home_all_del_bg, null));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mDoMoActivity.toolbar.setLayoutParams(lp);
        recoverList = (RecyclerView) findViewById(R.id.recoverRecyclerView);
        emptyView = (RelativeLayout) findViewById(R.id.recoverNull);
        recoverList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(mDoMoActivity);
        recoverList.setLayoutManager(manager);
        // A top padding of one action-bar height keeps the first row below the toolbar, matching
        // isToolBarFloat returning true.
        recoverList.setPadding(0, AppUtils.getActionBarHeight(mDoMoActivity), 0, 0);
        lockedMode = mActivity.getIntent().getBooleanExtra("key_lock_notes", false);
        // lockedMode is read on the line above so RecoverTask.run sees the extra's value. The
        // result comes back to ui as MSG_LOAD.
        new Thread(new RecoverTask(MSG_LOAD)).start();
    }

    /**
     * 显示菜单
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
        // The menu appears only when notes were loaded, and only then is adapter non-null.
        // startActionMode, reached from this menu, calls adapter.notifyDataSetChanged.
        if (recoveredNotes.size() != 0) {
            inflater.inflate(R.menu.recover_actionbar, menu);
            super.onCreateCustomOptionsMenus(menu, inflater);
        }
    }

    /**
     * 当前界面响应 悬浮
     *
     * @return
     */
    @Override
    public boolean isToolBarFloat() {
        return true;
    }


    /**
     * 可以实现 菜单点击事件
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.recover_menu_control) {
            startActionMode();
        } else if (android.R.id.home == item.getItemId()) {
            closeWithRefresh();
        }
        // Returns false for every item, including the two it handles.
        return false;
    }


    /**
     * The dialog is built once and reused. Its OK listener purges the selected rows through
     * adapter.purgeSelectedAsync and closes the action mode only when that call returns true.
     */
    public void confirmDelete() {
        if (deleteDialog != null) {
            deleteDialog.show();
        } else {
            deleteDialog = new ConfirmDialog(mDoMoActivity);
            deleteDialog.setTitle(mDoMoActivity.getString(R.string.del_dialog_title));
            deleteDialog.setCancelable(true);
            deleteDialog.setCanceledOnTouchOutside(true);
            deleteDialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.purgeSelectedAsync()) {
                        actionMode.finish();
                    }
                }
            });
            deleteDialog.setNegativeButton(android.R.string.cancel, null);
            deleteDialog.show();
        }
    }

    /**
     * With a count of 0 the list is hidden and the empty view shown. Any other count, such as 4,
     * does the reverse.
     */
    public void setEmptyVisible(int groupCount) {
        if (groupCount == 0) {
            recoverList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recoverList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the count as the action-mode title, for example 3 becomes "3". It does nothing when
     * no action mode has been started.
     */
    public void setTitleCount(int count) {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(count));
        }
    }


    /**
     * Returns STATE_NONE (0) or STATE_ACTION (1).
     */
    public int getActionState() {
        return actionState;
    }

    // action mode
    public void startActionMode() {
        // The guard stops a second action mode from starting while one is open. The menu is then
        // invalidated and the adapter rebound so the rows redraw under the new state.
        if (actionState == STATE_NONE) {
            actionState = STATE_ACTION;
            mDoMoActivity.onActionModeStarted();
            actionMode = mDoMoActivity.startSupportActionMode(this);
            mDoMoActivity.invalidateOptionsMenu();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * onDestroyActionMode also sets actionState back to STATE_NONE.
     */
    public void finishActionMode() {
        if (actionState == STATE_ACTION) {
            actionMode.finish();
            actionState = STATE_NONE;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.del_actionbar, menu);
        // Kept so onActionItemClicked can retitle the check_all_note item.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == R.id.recover_note) {
            // Restore: when deleteSelectedNotes returns true, the list reloads through MSG_REFRESH
            // and the action mode closes.
            if (adapter.deleteSelectedNotes()) {
                new Thread(new RecoverTask(MSG_REFRESH)).start();
                this.actionMode.finish();
            }
        } else if (i == R.id.delete_note) {
            // Purging needs at least one selected row. Otherwise only a toast is shown.
            if (adapter.getSelectedCount() > 0) {
                confirmDelete();
            } else {
                AppUtils.showToast(mDoMoActivity, R.string.recover_note_null);
            }
        } else if (i == R.id.check_all_note) {
            // allCheckedState flips between 0 and 1. For example, 0 selects all, titles the item
            // "uncheck all" and stores 1, and the next tap undoes this.
            if (allCheckedState == 0) {
                menu.findItem(R.id.check_all_note).setTitle(mDoMoActivity.getString(R.string.recover_uncheck_all));
                adapter.selectAll(true);
                allCheckedState = 1;
            } else {
                adapter.selectAll(false);
                menu.findItem(R.id.check_all_note).setTitle(mDoMoActivity.getString(R.string.recover_check_all));
                allCheckedState = 0;
            }
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clears the selection and resets both state fields, so the next action mode starts with
        // nothing selected and select-all off. adapter is null when the first load found no notes.
        mDoMoActivity.invalidateOptionsMenu();
        if (adapter != null) {
            adapter.selectAll(false);
        }
        actionState = STATE_NONE;
        allCheckedState = 0;
        mDoMoActivity.onActionModeFinished();
    }

    public void closeWithRefresh() {
        // Broadcasts the all-notes refresh action before the activity closes.
        mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));
        mDoMoActivity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        mDoMoActivity.onFragmentResumed();
        // An action mode still open on return is closed. actionMode is never cleared, so finish
        // may run on a mode that has already ended.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        // adapter exists only after a MSG_LOAD that found notes, so a MSG_REFRESH reload runs only
        // once a list has been shown.
        if (adapter != null) {
            new Thread(new RecoverTask(MSG_REFRESH)).start();
        }
    }

    @Override
    public void ui(int action, Message msg) {
        // Switches on msg.what, which RecoverTask sets to its action code.
        switch (msg.what) {
            case MSG_LOAD:
                if (recoveredNotes.size() != 0) {
                    adapter = new TrashNoteAdapter(mDoMoActivity, recoveredNotes, this);
                    this.recoverList.setAdapter(adapter);
                }

                this.setEmptyVisible(recoveredNotes.size());
                break;
            case MSG_REFRESH:
                // Both senders of MSG_REFRESH need a non-null adapter. When the new list is empty,
                // setNotes is skipped and the list is hidden instead.
                if (recoveredNotes.size() != 0) {
                    adapter.setNotes(recoveredNotes);
                }
                this.setEmptyVisible(recoveredNotes.size());
                if (actionMode != null) {
                    actionMode.finish();
                }
                break;
        }
    }


    /**
     * Runs off the UI thread. It replaces recoveredNotes with the query result (1 in locked mode,
     * otherwise 0) and posts its action code as an empty message.
     */
    class RecoverTask implements Runnable {
        int action;

        public RecoverTask(int action) {
            this.action = action;
        }

        @Override
        public void run() {
            if (lockedMode) {
                recoveredNotes = NoteRepository.getInstance().getTrashNotes(1);
            } else {
                recoveredNotes = NoteRepository.getInstance().getTrashNotes(0);
            }
            mHandler.sendEmptyMessage(action);

        }
    }

    // actions
    private final int MSG_LOAD = 1;
    private final int MSG_REFRESH = 2;
    // states
    private final int STATE_NONE = 0;
    private final int STATE_ACTION = 1;

    /**
     * Assigned on the worker thread and read in ui after the message arrives.
     */
    private List<NoteItem> recoveredNotes;
    // menu
    private Menu menu;
    private int actionState = STATE_NONE;
    private int allCheckedState = 0;// 1 全选 0 非全选
    private RecyclerView recoverList;
    private RelativeLayout emptyView = null;
    /**
     * Stays null until a MSG_LOAD finds at least one note.
     */
    private TrashNoteAdapter adapter;
    private ActionMode actionMode;
    /**
     * Created lazily on the first confirmDelete.
     */
    private ConfirmDialog deleteDialog;
}
