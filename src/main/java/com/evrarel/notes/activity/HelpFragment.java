/*
 * Shows the built-in help pages as cards in a RecyclerView. init sets up the list and an empty
 * notes list shared with the adapter, then starts HelpLoader on a worker thread. The loader parses
 * four raw resources into NoteItems, adds them to that list and posts message 1, on which ui
 * attaches the adapter and hands it the items.
 */
package com.evrarel.notes.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.CardAdapter;
import com.evrarel.notes.data.NoteItem;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends BaseFragment {

	private RecyclerView recyclerView;
	private CardAdapter adapter;
	/**
	 * Not used; the loader builds its own local array of help pages.
	 */
	private final int[] helpImages = {
			R.drawable.zero_help,
			R.drawable.first_help_1, 
			R.drawable.first_help_2,
			R.drawable.second_help_1,
			R.drawable.second_help_2,
			R.drawable.lock_help_img
		};
	/**
	 * Filled by HelpLoader on the worker thread and read in ui after its message; the adapter is
	 * constructed with this same list.
	 */
	private List<NoteItem> notes;
	
	private final int kind = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Styles the toolbar before init runs: back icon and white title text.
		mDoMoActivity.toolbar.setNavigationIcon(R.drawable.trash_back);
        Resources res = mDoMoActivity.getResources();
		mDoMoActivity.toolbar.setTitleTextColor(ResourcesCompat.getColor(res,
				R.color.white, null));
	}
	
	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.help_fragment, null);
    	recyclerView = (RecyclerView) findViewById(R.id.help_recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(mDoMoActivity));
		recyclerView.setHasFixedSize(true);
        notes = new ArrayList<NoteItem>();
        mDoMoActivity.setToolbarTitle(R.string.help);
		adapter = new CardAdapter(mDoMoActivity, notes);
        int paddingTop= AppUtils.getActionBarHeight(mDoMoActivity);
        // Top padding equal to the action bar height keeps the first card below the toolbar.
        recyclerView.setPadding(0,paddingTop,0,0);
        // Starts to load data.
        new Thread(new HelpLoader()).start();
	}

	@Override
	public void ui(int what, Message msg) {
		switch(what){
		case 1:
			// The adapter is attached only once loading has finished, so the list is never shown
			// half filled.
			recyclerView.setAdapter(adapter);
			adapter.setItems(notes);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mDoMoActivity.onFragmentResumed();
	}
	
	class HelpLoader implements Runnable {

		@Override
		public void run() {
			int[] helpPages = new int[] {
					R.raw.help1, 
					R.raw.help2,
					R.raw.help3,
					R.raw.help4
				};
			int pageCount = helpPages.length;

			for(int i = 0; i < pageCount; i++){
                // Each page gets its 1-based position as id, "1" to "4", and the text read from
                // its raw resource.
                NoteItem noteItem = NoteRepository.parseNote(
                        String.valueOf(i + 1), AppUtils.readRawResource(mDoMoActivity, helpPages[i]));
				notes.add(noteItem);
			}
			
			mHandler.sendEmptyMessage(1);
		}
	}
}
