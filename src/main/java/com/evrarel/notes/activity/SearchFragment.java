/*
 * Searches notes as the user types and shows the matches in a list. Each text change trims and
 * escapes the query, wraps it in % signs and runs a SearchTask on a new thread; the task posts its
 * result through mHandler, and ui() applies it on the handler's thread. Each task takes a number
 * from lastSearch, and a result is applied only if it came from the newest search. A broadcast
 * receiver registered in init reruns the search or removes a row when notes change elsewhere, and
 * sets dataChanged so that exitSearch tells other screens to refresh. lockMode, taken from the
 * launching intent, decides whether the repository is asked for set 1 or set 0 and whether results
 * are sorted by time.
 */
package com.evrarel.notes.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrarel.frame.BaseFragment;
import com.evrarel.frame.FrameCallback;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.HomeNoteAdapter;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The raw Comparator is the fragment itself, passed to Collections.sort to order notes newest
 * first.
 */
public class SearchFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        TextWatcher, MenuItem.OnMenuItemClickListener, View.OnTouchListener,
        FrameCallback, Comparator{
    private RecyclerView resultList;
    private List<NoteItem> notes;
    private HomeNoteAdapter searchAdapter;
    private EditText searchEdit;
    private RelativeLayout emptyView;
    /**
     * Trimmed and escaped text without the % signs; reloadSearch wraps it again to rerun the same
     * search.
     */
    private String query;
    private SearchRefreshReceiver refreshReceiver;
    private Boolean firstIn;
    /**
     * Values of msg.what that ui() dispatches on.
     */
    private final int MSG_LOAD =1;
    private final int MSG_RESULT=2;
    private final int MSG_SHOW_KEYBOARD=3;
    private final int MSG_CHECK_EMPTY =4;
    private final int MSG_REMOVE=5;
    /**
     * Read in init from the "key_lock_notes" intent extra, before the first SearchTask starts, so
     * the first load already uses the right note set.
     */
    private boolean lockMode =false;
    /**
     * Set by every refresh broadcast; exitSearch sends the global refresh only when it is true.
     */
    private boolean dataChanged =false;
    private ImageButton clearButton;
    /**
     * Row index used by MSG_REMOVE and MSG_CHECK_EMPTY; it stays -1 until setPosition is called.
     */
    private int position = -1;
    /**
     * Set by a "<LOCK_MARK" broadcast and cleared after the next removal has called checkFirstIn.
     */
    private boolean pendingFirstIn = false;
    /**
     * Set by a "shearch" broadcast; the next load or result scrolls to the first unlocked note and
     * clears it.
     */
    private boolean scrollPending =false;
    private boolean showTip =false;
    /**
     * Each SearchTask takes ++lastSearch in its constructor, so the highest number is the newest
     * search.
     */
    private int lastSearch = 0;

    public SearchFragment() {
    }

    /**
     * o2 comes before o1 in the call, so larger dates sort first; comparing date 200 with date 100
     * gives Long.compare(100, 200) = -1, which puts 200 first.
     */
    public int compareByTime(NoteItem o1, NoteItem o2) {
        return Long.compare(o2.date, o1.date);
    }

    @Override
    public void onPrepare() {

    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void afterTextChanged(Editable s) {
        query = s.toString().trim();
        query = AppUtils.escapeLikePattern(query);
        if(!query.isEmpty()){
            // For the input abc this builds the pattern %abc%.
            String fuzzyText = AppUtils.concat("%",query,"%");
            new Thread(new SearchTask(2,fuzzyText)).start();
            clearButton.setVisibility(View.VISIBLE);
        }else{
            // An empty query reloads the full note set and shows the list again, even if an
            // earlier search had hidden it.
            new Thread(new SearchTask(1,"")).start();
            emptyView.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Type 1 loads the whole set into notes and posts MSG_LOAD; type 2 searches by content and
     * posts MSG_RESULT carrying the task number in arg1 and the list in obj.
     */
    class SearchTask implements Runnable{
        int type;
        String text;
        int number;

        public SearchTask(int type, String text) {
            this.type = type;
            this.text = text;
            // The number is taken when the task is created, not when it runs, so threads that
            // finish out of order still carry their true order.
            this.number = ++lastSearch;
        }

        @Override
        public void run() {
            switch (type){
                case 1:
                    if(lockMode){
                        // The loaded list goes straight into the field, and MSG_LOAD then builds a
                        // new adapter around it.
                        notes = NoteRepository.getInstance().getNotes(1);
                    }else{
                        notes = NoteRepository.getInstance().getNotes(0);
                    }
                    mHandler.sendEmptyMessage(MSG_LOAD);
                    break;
                case 2:
                    // The result goes with the message; ui() puts it in the field.
                    List<NoteItem> found;
                    if(lockMode){
                        found = NoteRepository.getInstance().getNotesByHomeContent(text,1);
                    }else{
                        found = NoteRepository.getInstance().getNotesByHomeContent(text,0);
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT, number, 0, found));
                    break;
            }
        }
    }

    public void scrollToFirstUnlocked(){
        int position =0;
        // Counts the locked notes at the head of the list: locked, locked, unlocked gives 2, and a
        // list with every note locked gives its size.
        int count = notes.size();
        for (int i = 0; i <count ; i++) {
            if(notes.get(i).locked)
                position++;
            else
                break;
        }
        resultList.scrollToPosition(position);
        scrollPending=false;
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The search box and clear button are inflated into a separate view that is added to the
        // activity's toolbar below.
        rootView = inflater.inflate(R.layout.search_fragment,null);
        View toolbarChild = getLayoutInflater().inflate(R.layout.search_toolbar_child,null);
        searchEdit = (EditText) toolbarChild.findViewById(R.id.search_Edit);
        clearButton = (ImageButton) toolbarChild.findViewById(R.id.search_Clear);
        emptyView = (RelativeLayout) findViewById(R.id.searchNull);
        lockMode = mActivity.getIntent().getBooleanExtra("key_lock_notes",false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsInVp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        mDoMoActivity.toolbar.setBackgroundResource(R.drawable.sreach_title_bg);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        int height = (int) getResources().getDimension(R.dimen.home_title_mangin);
        params.setMargins((int) getResources().getDimension(R.dimen.todo_icon_top),(int) getResources().getDimension(R.dimen.list_padding),(int) getResources().getDimension(R.dimen.todo_icon_top),height);
        searchEdit.setLayoutParams(paramsInVp);
        mDoMoActivity.toolbar.setLayoutParams(params);
        mDoMoActivity.toolbar.addView(toolbarChild,layoutParams);
        mDoMoActivity.toolbar.setNavigationIcon(R.drawable.ic_back_black_f);
        // Starts empty so that list operations have something to work on before the first load
        // arrives.
        notes = new ArrayList<>();
        resultList = (RecyclerView) findViewById(R.id.searchRecyclerView);
        resultList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mDoMoActivity);
        resultList.setLayoutManager(llm);
        // The top padding equals the status bar height plus shadow_width.
        resultList.setPadding(0,
                AppUtils.getStatusBarHeight(mDoMoActivity) + (int)mDoMoActivity.getResources().getDimension(R.dimen.shadow_width),
                0, 0);
        searchEdit.addTextChangedListener(this);
        clearButton.setOnTouchListener(this);
        // The first load uses type 1, so the full note set shows before anything is typed.
        new Thread(new SearchTask(1, "")).start();
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        // The soft keyboard is requested through the handler 1000 ms later rather than at once.
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD,1000);
        refreshReceiver = new SearchRefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evrarel.notes.activity.search.refresh");
        // Registered on the activity and unregistered in onDestroy when it is not null.
        mDoMoActivity.registerReceiver(refreshReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(refreshReceiver!=null){
            mDoMoActivity.unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves through exitSearch, which may broadcast a refresh first; false is
        // returned in every case.
        if (item.getItemId() == android.R.id.home) {
            exitSearch();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mDoMoActivity.refreshToolbar();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the clear button has this listener, and any touch event on it empties the text;
        // that runs afterTextChanged with an empty query and reloads the full set. Returning true
        // consumes the event.
        searchEdit.setText("");
        emptyView.setVisibility(View.GONE);
        return true;
    }

    public class SearchRefreshReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.evrarel.notes.activity.search.refresh")){
                // "del" removes the row at position, and "<LOCK_MARK" marks that row and later
                // removes it outside lock mode but reruns the search and scrolls to the top in
                // lock mode. Any other refresh reruns the search, and with "shearch" it also
                // scrolls to the first unlocked note once results arrive.
                if(intent.getBooleanExtra("del",false)){
                    mHandler.sendEmptyMessage(MSG_CHECK_EMPTY);
                }else if(intent.getBooleanExtra("<LOCK_MARK",false)){
                    pendingFirstIn=true;
                    if(!lockMode){
                        mHandler.sendEmptyMessage(MSG_REMOVE);
                    }else{
                        reloadSearch();
                        resultList.scrollToPosition(0);
                    }
                }else{
                    if(intent.getBooleanExtra("shearch",false)){
                        scrollPending=true;
                    }
                    reloadSearch();
                }
                // Every refresh broadcast, whatever its kind, makes exitSearch notify other
                // screens.
                dataChanged=true;
            }
        }
    }

    /**
     * Repeats the work of afterTextChanged with the stored query, except that the empty-query
     * branch does not force the list visible.
     */
    public void reloadSearch(){
        if(!TextUtils.isEmpty(query)){
            String fuzzyText = AppUtils.concat("%",query,"%");
            new Thread(new SearchTask(2,fuzzyText)).start();
            clearButton.setVisibility(View.VISIBLE);
        }else{
            new Thread(new SearchTask(1,"")).start();
            emptyView.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void ui(int token, Message msg) {
        switch (msg.what){
            case MSG_SHOW_KEYBOARD:
                InputMethodManager inputManager =
                        (InputMethodManager) searchEdit.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, 0);
                break;
            case MSG_LOAD:
                // Lock mode keeps the order the repository returns; otherwise notes are sorted
                // newest first.
                if(!lockMode){
                    Collections.sort(notes,this);
                }
                // Every full load replaces the adapter, and MSG_RESULT then reuses the adapter
                // made here.
                searchAdapter = new HomeNoteAdapter(mDoMoActivity,this,notes);
                resultList.setAdapter(searchAdapter);
                if(scrollPending){
                    scrollToFirstUnlocked();
                }
                break;
            case MSG_RESULT:
                // A result of a search that a later one has replaced is not shown.
                if(msg.arg1 != lastSearch){
                    break;
                }
                // The list carried by the message takes the place of the current one.
                notes.clear();
                notes = (List<NoteItem>) msg.obj;
                // No match hides the list and shows the empty view instead.
                if(notes.size()==0){
                    resultList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    if(!lockMode)
                        Collections.sort(notes,this);
                    searchAdapter.setNotes(notes);
                    emptyView.setVisibility(View.GONE);
                    resultList.setVisibility(View.VISIBLE);
                }
                if(scrollPending){
                    scrollToFirstUnlocked();
                }
                break;
            case MSG_CHECK_EMPTY:
                // Removal happens only while the list is visible; otherwise the message is posted
                // again while the hidden list still holds rows.
                if(resultList.getVisibility()==View.VISIBLE){
                    searchAdapter.removeNote(position);
                    if(searchAdapter.getNoteCount()==0){
                        resultList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // After a lock-triggered removal, the first-run tip check runs once and the
                    // flag is cleared.
                    if(pendingFirstIn){
                        checkFirstIn();
                        pendingFirstIn =false;
                    }
                }else if(searchAdapter.getNoteCount()>0){
                    mHandler.sendEmptyMessage(MSG_CHECK_EMPTY);
                }
                break;
            case MSG_REMOVE:
                // The row is first marked, and 500 ms later MSG_CHECK_EMPTY removes it and checks
                // whether the list is now empty.
                searchAdapter.setNoteDirty(position);
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_EMPTY,500);
                break;
        }
    }


    public void checkFirstIn() {
        // The preference defaults to true, and showTip is only ever set to true here, never reset.
        firstIn = AppUtils.getPrefBoolean(mDoMoActivity, "isFirstIn", true);
        if(firstIn){
            showTip =true;
        }
    }

    public void exitSearch() {
        // The refresh broadcast is sent before the activity finishes.
        notifyAllRefresh();
        mDoMoActivity.finish();
    }

    public void notifyAllRefresh(){
        if(dataChanged){
            Intent intent = new Intent();
            intent.setAction("com.evrarel.notes.activity.all.refresh");
            mDoMoActivity.sendBroadcast(intent);
        }
    }

    @Override
    public int compare (Object o1, Object o2){
        return compareByTime((NoteItem)o1,(NoteItem)o2);
    }
}
