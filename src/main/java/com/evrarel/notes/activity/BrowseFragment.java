/*
 * Shows one note read-only. A background thread loads either a database note row or a raw help
 * resource, parses it into rows and posts a message; the handler then builds the RecyclerView
 * adapter and fills the toolbar's date view. Tapping an image opens a full-screen pager inside an
 * action mode whose bar slides out of view, and ending that action mode hides the pager and
 * restores the toolbar. Tapping a recording opens a playback dialog whose arrows walk the same
 * path list. For conflict copies, the menu offers a replace dialog that resolves the conflict,
 * broadcasts a refresh and finishes the activity.
 */
package com.evrarel.notes.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.ImagePagerAdapter;
import com.evrarel.notes.adapter.NoteEditAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRow;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.player.MicPlayDialog;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.ui.DoMoViewPager;
import com.evrarel.notes.ui.PhotoPageTransformer;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览笔记
 */
public class BrowseFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ActionMode.Callback,
		NoteEditAdapter.VoiceClickListener, NoteEditAdapter.ImageClickListener, ImagePagerAdapter.ResetListener, MicPlayDialog.PlaybackListener {
	private TextView yearView;
	private TextView dayView;
	private RecyclerView recyclerView;
	private NoteEditAdapter noteAdapter = null;
	private List<NoteRow> notes;
	private View timeView;
	private int noteId;
	private final int noteTag = 1;
	private int screenWidth;
	private String dateText = null;
	private final int photoTag = 1;
	private final int helpTag = 2;
	private int openType = 0;
	private long noteDate;
	private int actionBarHeight = 0;
	private ActionMode actionMode;
	private DoMoViewPager viewPager;
	private int position;
	private List<String> photoPaths;
	private String currentItem;
	private ImagePagerAdapter pagerAdapter;
	private View actionBarView = null;
	private RelativeLayout photoLayout = null;
	private String currentVoice = "";
	private int voiceIndex;
	private MicPlayDialog voicePlayer;
	private int actionState;

	private boolean isCloud = false;
	private long cloudDate = 0;
	private String cloudId, localId;
	private ConfirmDialog confirmDialog;

	/**
	 * The dialog is built once and then reused. Its message is fixed by isCloud at first build;
	 * isCloud is only set in init, so the cached text stays consistent.
	 */
	public void showReplaceDialog() {
		if (confirmDialog != null) {
			confirmDialog.show();
		} else {
			confirmDialog = new ConfirmDialog(mDoMoActivity);
			confirmDialog.setMessage(mDoMoActivity.getString(isCloud?R.string.drive_replace_could:R.string.drive_replace_local));
			confirmDialog.setCancelable(true);
			confirmDialog.setCanceledOnTouchOutside(true);
			confirmDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				public void onClick(View view) {
                    // isCloud picks which repository call settles the conflict, and only the local
                    // branch passes cloudDate, which init read for cloudId. Both branches dismiss
                    // first, broadcast the same refresh action and then finish the activity.
                    if (isCloud) {
                        confirmDialog.dismiss();
                        NoteRepository.resolveConflictNote(localId, cloudId);
                        mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.tag.refresh"));
                        mDoMoActivity.finish();
                    } else {
                        confirmDialog.dismiss();
                        NoteRepository.resolveConflict(localId, cloudId, cloudDate);
                        mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.tag.refresh"));
                        mDoMoActivity.finish();
                    }
				}
			});
			confirmDialog.setNegativeButton(R.string.no, null);
			confirmDialog.show();
		}
	}

	/**
	 * This clamps the field voiceIndex, not the parameter. It is set to 0 at the start and to the
	 * last index at the end, and with an empty list it ends at -1.
	 */
	public void updateVoiceNavigation(int voiceIndex) {
		// With three paths and index 2, nextIndex 3 exceeds size-1 = 2, so the after arrow uses
		// the null icon and the field becomes 2. With index 0, -1 is below 0, so the before arrow
		// uses the null icon and the field becomes 0.
		int nextIndex = voiceIndex + 1;
		if ((voiceIndex - 1) >= 0) {
			voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_play_dialog_befor_style);
		} else {
			voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_befor_null);
			this.voiceIndex = 0;
		}
		if (nextIndex <= (voicePaths.size() - 1)) {
			voicePlayer.getAfterButton().setImageResource(R.drawable.mic_play_dialog_after_style);
		} else {
			voicePlayer.getAfterButton().setImageResource(R.drawable.mic_after_null);
			this.voiceIndex = voicePaths.size() - 1;
		}
		if (this.voiceIndex == 0 && voicePaths.size() == 1) {
			voicePlayer.getAfterButton().setImageResource(R.drawable.mic_after_null);
			voicePlayer.getBeforeButton().setImageResource(R.drawable.mic_befor_null);
		}

	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps currentItem matching the swiped-to page. It indexes photoPaths, which
		// showPhotoBrowser set to the same list the pager adapter shows.
		currentItem = photoPaths.get(position);
	}

	@Override
	public void onImageClick(View view, int position, List<String> contents) {
		showPhotoBrowser(view, position, contents);
	}

	@Override
	public void onVoiceClick(List<String> paths, int position) {
		playVoice(paths, position);
	}

	/**
	 * Runs off the main thread and writes the shared fields dateText, noteDate and notes before
	 * sending noteTag to mHandler. ui() reads those fields when the message arrives, so they must
	 * be set before the send. Type 1 reads a Note row and type 2 a raw help file; any other type
	 * sends nothing.
	 */
	class LoadTask implements Runnable {
		int loadType;
		int noteId;

		public LoadTask(int type, int _id) {
			this.noteId = _id;
			this.loadType = type;
		}

		@Override
		public void run() {
			switch (loadType) {
				case 1: {
					String idText = String.valueOf(noteId);
					// idText comes from an int, so it is never empty. A missing row, such as
					// noteId -1 when the intent had no _id, only closes the cursor and sends no
					// message, so the list stays empty.
					if (!TextUtils.isEmpty(idText)) {
						Cursor noteCursor = DatabaseHelper.getDatabase().rawQuery("select * from Note where _id = ?", new String[]{idText});
						if (noteCursor.moveToFirst()) {
							// _date is treated as seconds, since ui() multiplies noteDate by 1000
							// before formatting and takes the first four characters of dateText as
							// the year.
							long noteCreateTime = noteCursor.getLong(noteCursor.getColumnIndex("_date"));
							String content = noteCursor.getString(noteCursor.getColumnIndex("_content"));
							noteCursor.close();
							dateText = AppUtils.formatCompactTimestamp(String.valueOf(noteCreateTime));
							noteDate = noteCreateTime;
							notes = NoteRepository.parseContent(0, idText, content, screenWidth);
							mHandler.sendEmptyMessage(noteTag);
						} else {
							noteCursor.close();
						}
					}
				}
				break;
				case 2: {
					// Help pages carry no date: the empty dateText makes ui() leave the year and
					// day views untouched. noteId 1 to 3 pick the matching help file, and any
					// other value falls through to help4.
					dateText = "";
					noteDate = 0;
					int helpRes;
					if (noteId == 1) {
						helpRes = R.raw.help1;
					} else if (noteId == 2) {
						helpRes = R.raw.help2;
					} else if (noteId == 3) {
						helpRes = R.raw.help3;
					} else {
						helpRes = R.raw.help4;
					}
					// The first parseContent argument is 1 here for help content and 0 in the
					// database branch.
					notes = NoteRepository.parseContent(1, String.valueOf(noteId),AppUtils.readRawResource(mDoMoActivity, helpRes),screenWidth);
					mHandler.sendEmptyMessage(noteTag);
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public void ui(int tag, Message message) {
		// Dispatches on message.what rather than the tag parameter, and only noteTag is handled. A
		// new adapter is built on every load message.
		switch (message.what) {
			case noteTag:
				if (!TextUtils.isEmpty(dateText)) {
					// substring(0, 4) needs dateText to have at least four characters; the empty
					// check only covers the help case.
					yearView.setText(dateText.substring(0, 4));
					dayView.setText(DateUtils.formatDateTime(mDoMoActivity, noteDate  * 1000, DateUtils.FORMAT_ABBREV_MONTH));
				}

				noteAdapter = new NoteEditAdapter(mDoMoActivity, notes, recyclerView, new NoteEditFragment(), noteId,noteTag);
				recyclerView.setAdapter(noteAdapter);
				noteAdapter.setVoiceClickListener(this);
				noteAdapter.setImageClickListener(this);
				noteAdapter.setItems(notes);
				break;
			default:
				break;
		}
	}

	private List<String> voicePaths;


	@Override
	public boolean onPlayCompleted(MicPlayDialog dialog) {
		return false;
	}

	@Override
	public boolean onControlClick(MicPlayDialog dialog, int arrowDirection) {
		// 0 steps to the previous recording, 1 to the next
		if (arrowDirection == 0) {
			// At index 0 there is no previous recording, so the press is ignored.
			if (voiceIndex != 0) {
				voiceIndex--;
				updateVoiceNavigation(voiceIndex);
				currentVoice = voicePaths.get(voiceIndex);
				// With a single recording nothing is reloaded and the player keeps its current
				// source.
				if (voicePaths.size() > 1) {
					voicePlayer.reset();
					voicePlayer.loadSource(currentVoice);
				}
			}
		} else if (arrowDirection == 1) {
			// At the last index there is no next recording, so the press is ignored.
			if (voiceIndex != voicePaths.size() - 1) {
				voiceIndex++;
				updateVoiceNavigation(voiceIndex);
				if (voicePaths.size() > 1) {
					currentVoice = voicePaths.get(voiceIndex);
					voicePlayer.reset();
					voicePlayer.loadSource(currentVoice);
				}
			}
		}
		return false;
	}

	@Override
	public boolean onDismissed(MicPlayDialog dialog) {
		return false;
	}

	@Override
	public void reset() {
		// The pager adapter's reset callback toggles the action mode bar in or out.
		toggleActionBar();
	}

	public void initPagerAdapter() {
		// Reuses the existing adapter by pointing it at the new photoPaths, so the listener is
		// attached only once, at creation.
		if (pagerAdapter != null){
			pagerAdapter.setItems(photoPaths);
		}else {
			pagerAdapter = new ImagePagerAdapter(mDoMoActivity, photoPaths);
			pagerAdapter.setListener(this);
		}
	}

	public void showPhotoBrowser(View view, int position, List<String> paths) {
		// actionState 0 means no browser is open, so a tap while one is open is ignored.
		// onDestroyActionMode sets it back to 0.
		if (actionState == 0) {
			actionState = 1;
			photoPaths = paths;
			photoLayout.setVisibility(View.VISIBLE);
			ViewCompat.setAlpha(photoLayout, 0.0f);
			ViewCompat.animate(photoLayout).alpha(1).setDuration(200).start();
			this.position = position;
			currentItem = photoPaths.get(position);

			// The adapter is set before setCurrentItem so that the requested page exists when the
			// pager jumps to it.
			initPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(this.position);
			viewPager.addOnPageChangeListener(this);

			mDoMoActivity.toolbar.setVisibility(View.GONE);
			// startSupportActionMode runs onCreateActionMode, which looks up actionBarView; the
			// background colour call below depends on that lookup having happened.
			actionMode = mDoMoActivity.startSupportActionMode(this);
			actionBarView.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.watch_photo_title_bg, null));
			mDoMoActivity.invalidateOptionsMenu();
		}
	}

	public void playVoice(List<String> paths, int position) {
		// One dialog is kept and reused, while the path list and index are replaced on every call.
		if (voicePlayer == null) {
			voicePlayer = new MicPlayDialog(mActivity, this);
		}
		voicePaths = paths;
		voiceIndex = position;
		// position must be a valid index into paths, because get(position) follows the navigation
		// update.
		updateVoiceNavigation(voiceIndex);
		currentVoice = voicePaths.get(position);
		voicePlayer.open(currentVoice);
	}

	public int isActionMode() {
		return actionState;
	}

	public void toggleActionBar() {
		if (actionBarView != null) {
			// A bar at 0 slides up by actionBarHeight to hide, and any other offset returns it to
			// 0. With a height of 56 px it alternates between 0 and -56.
			int toY = actionBarView.getTranslationY() == 0 ? -actionBarHeight : 0;
			ViewCompat.animate(actionBarView).translationY(toY).setStartDelay(0).setDuration(300).start();
		}
	}

	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.browse_fragment, null);
		mDoMoActivity.toolbar.setNavigationIcon(R.drawable.edit_toolbar_back_style);
		mDoMoActivity.setTitleText("");
		recyclerView = (RecyclerView) findViewById(R.id.editRecyclerView);
		// The time view is inflated apart from rootView; onCreateCustomOptionsMenus attaches it to
		// the toolbar.
		timeView = getLayoutInflater().inflate(R.layout.edit_time_layout, null);
		dayView = (TextView) timeView.findViewById(R.id.edit_time_day);
		yearView = (TextView) timeView.findViewById(R.id.edit_time_year);
		photoLayout = (RelativeLayout)findViewById(R.id.edit_photo_layout);
		viewPager = (DoMoViewPager) findViewById(R.id.editViewPager);
		// The lists start empty, so callbacks and the adapter see non-null lists before any load
		// finishes.
		photoPaths = new ArrayList<>();
		notes = new ArrayList<>();
		voicePaths = new ArrayList<>();
		screenWidth = AppUtils.getScreenWidth(mDoMoActivity);

		mDoMoActivity.toolbar.measure(0, 0);
		Intent intent = mActivity.getIntent();
		// _tag picks the mode. 1 loads a database note, 2 loads a help page with _id choosing the
		// file, and 3 loads a conflict copy, with ctl choosing the cloud or local id. Any other
		// tag leaves openType 0 and starts no load.
		noteId = intent.getIntExtra("_id", -1);
		isCloud = intent.getBooleanExtra("ctl", false);
		if (intent.getIntExtra("_tag", 0) == photoTag) {
			openType = 1;
			new Thread(new LoadTask(noteTag, noteId)).start();
		} else if (intent.getIntExtra("_tag", 0) == helpTag) {
			openType = 2;
			new Thread(new LoadTask(helpTag, noteId)).start();
			mDoMoActivity.setTitleResource(R.string.help);
		} else if (intent.getIntExtra("_tag",0) == 3) {
            openType = 3;
            // Missing extras become the string "-1". The ids are kept as strings for the
            // repository calls and parsed back to load the chosen copy through the normal note
            // path.
            cloudId = String.valueOf(intent.getIntExtra("_could_id", -1));
            localId = String.valueOf(intent.getIntExtra("_local_id", -1));
            cloudDate = NoteRepository.getModifiedDate(cloudId);
            new Thread(new LoadTask(noteTag, isCloud?Integer.parseInt(cloudId):Integer.parseInt(localId))).start();
        }

		recyclerView.setHasFixedSize(true);
		viewPager.setPageTransformer(true, new PhotoPageTransformer());
		LinearLayoutManager llm = new LinearLayoutManager(mDoMoActivity);
		recyclerView.setLayoutManager(llm);
		// Offsets the top of the list by the action bar height.
		recyclerView.setPadding(recyclerView.getPaddingLeft(), AppUtils.getActionBarHeight(mDoMoActivity), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
		// This holds the action bar height. It is the distance the action mode bar slides up to
		// hide.
		actionBarHeight = AppUtils.getActionBarHeight(mDoMoActivity);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		actionBarView = mActivity.findViewById(R.id.action_mode_bar);
		// After a 1.5 s delay the bar slides up out of view over 500 ms; toggleActionBar can bring
		// it back.
		ViewCompat.animate(actionBarView).translationY(-actionBarHeight).setStartDelay(1500).setDuration(500).start();
		mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.black, null));
		return true;
	}

	@Override
	public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
		// openType 1 shows the browse menu holding the trash item, and conflict mode shows the
		// menu holding the replace item.
		if (openType == photoTag) {
			inflater.inflate(R.menu.browse_actionbar, menu);
		}
		if (openType == 3) {
            inflater.inflate(R.menu.browse_conflict_actionbar, menu);
        }
		super.onCreateCustomOptionsMenus(menu, inflater);
		if (openType != helpTag) {
			// Removing before adding lets a repeated menu rebuild reattach timeView; addView on a
			// view that already has a parent throws IllegalStateException.
			mDoMoActivity.toolbar.removeView(timeView);
			mDoMoActivity.toolbar.addView(timeView);
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Undoes showPhotoBrowser: it fades the pager out, restores the toolbar, returns the bar
		// to 0 and clears actionState so the next image tap opens the browser again.
		ViewCompat.animate(photoLayout).alpha(0).setDuration(200).start();
		mDoMoActivity.toolbar.setVisibility(View.VISIBLE);
		mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.white, null));
		ViewCompat.animate(actionBarView).translationY(0).setStartDelay(0).setDuration(300).start();
		if (actionBarView != null)
			actionBarView.setAlpha(1);
		actionBarView.setBackgroundColor(ResourcesCompat.getColor(mDoMoActivity.getResources(), R.color.white, null));
		mDoMoActivity.invalidateOptionsMenu();
		photoLayout.setVisibility(View.GONE);
		actionState = 0;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.browse_menu_trash) {
			// Marks this note with recover state 2 and closes the screen. If the could_note_key
			// preference is true, it also starts a sync with tag 1.
			NoteRepository.updateRecoverState(2, String.valueOf(noteId));
			mDoMoActivity.finish();
			if (AppUtils.getPrefBoolean(mDoMoActivity, "could_note_key", false))
				RestoreService.startSyncWithTag(mDoMoActivity, 1);
		} else if (id == R.id.browse_menu_replace) {
            showReplaceDialog();
        }
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Notifies the host activity on every resume, after the base class has run its own resume.
		mDoMoActivity.onFragmentResumed();
	}
}
