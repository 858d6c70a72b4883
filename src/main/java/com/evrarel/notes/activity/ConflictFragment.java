/*
 * Shows a note beside its conflicting copy and lets the user keep the local row, pick a side
 * through a replace dialog, or open either side in full. init reads the _id extra, finds the other
 * row's id through the note's random id, wires the views and a refresh receiver, and starts
 * ConflictLoader on a worker thread. The loader fills the note lists and dates and posts message
 * 1, on which ui builds both previews. Keep and both replace choices write the database, broadcast
 * the refresh action and finish the activity; that broadcast also reaches this fragment's own
 * receiver, which finishes the activity as well.
 */
package com.evrarel.notes.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.frame.http.image.CacheImageView;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRow;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.ui.ToDoEdit;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.AppUtils.CenteredImageSpan;
import com.evrarel.notes.util.ImageHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class ConflictFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static, so every instance shares it; each init call replaces it with a span over a freshly
     * loaded to-do icon, and addNoteItems applies it to to-do text that starts with the mark
     * prefix.
     */
    public static CenteredImageSpan markSpan;
	
	private RefreshReceiver refreshReceiver;
	private ScrollView cloudScroll;
	private ScrollView localScroll;
	private LinearLayout cloudList;
	private LinearLayout localList;
	private View localClickView;
	private View cloudClickView;
	private TextView localTime;
	private TextView cloudTime;
	private Button keepButton;
	private Button replaceButton;
	
	
	private LinearLayout conflictLayout;

	/**
	 * Both ids are kept as strings for the SQL arguments and parsed back to int in onClick; a
	 * missing _id extra makes noteId "-1".
	 */
	private String noteId = "";
	private String otherNoteId = "";
	private List<NoteRow> localNotes;
	private List<NoteRow> cloudNotes;
	/**
	 * Written by the loader thread from the _date column and read in ui, which multiplies them by
	 * 1000, so they hold seconds; they stay 0 when no row matches.
	 */
	private long localDate = 0;
	private long cloudDate = 0;
	
    private Drawable todoIcon;
	
	private final int kind = 1;

    /**
     * Turns both instants into whole day numbers by adding the zone's raw offset and dividing by
     * 86400000 ms, then compares them. For example, if now falls on day 19000 and dateTime on day
     * 18999, diff is -1 and the yesterday label is returned. Any other difference gives an empty
     * string, which ui replaces with a full date.
     */
    public String getDayLabel(long dateTime) {
        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();
        int offset = tz.getRawOffset();
        long today = (System.currentTimeMillis() + offset) / 86400000L;
        long day = (dateTime + offset) / 86400000L;
        long diff = day - today;
        String dayLabel = "";
        if(diff == 0){
            dayLabel = mDoMoActivity.getString(R.string.conflict_date_today);
        }else if(diff == -1){
            dayLabel = mDoMoActivity.getString(R.string.conflict_date_yesterday);
        }
        return dayLabel;
    }

	
///////////////////////////////////////////////////////////////////////
	public class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.evrarel.notes.activity.tag.refresh")){
				mDoMoActivity.finish();
			}
		}
		
	}

	/**
	 * Loads the local note and its conflicting copy, then asks the handler to show them.
	 */
	class ConflictLoader implements Runnable {

		@Override
		public void run() {
			// Runs on the worker thread started at the end of init; the fields it writes are read
			// by ui only after the message posted below.
			String localContent = "";
			String cloudContent = "";
			
			// Database Operation
	        Cursor c = DatabaseHelper.getDatabase().rawQuery("select * from Note where _id = ?", new String[]{noteId});
	        // The loop breaks after one pass, so it acts as an if that reads only the first row;
	        // with no row the content stays empty and the date stays 0.
	        while(c.moveToFirst()){
	        	localContent = c.getString(c.getColumnIndex("_content"));
	        	localDate = c.getLong(c.getColumnIndex("_date"));
	        	break;
	        }
	        c.close();
	        c = DatabaseHelper.getDatabase().rawQuery("select * from Note where _id = ?", new String[]{otherNoteId});
	        // Same single-row read for the conflicting copy, whose values fill the cloud side.
	        while(c.moveToFirst()){
	        	cloudContent = c.getString(c.getColumnIndex("_content"));
	        	cloudDate = c.getLong(c.getColumnIndex("_date"));
	        	break;
	        }
	        c.close();
            
            localNotes = NoteRepository.parseContent(0, noteId, localContent,
                    AppUtils.getScreenWidth(mDoMoActivity));
            cloudNotes = NoteRepository.parseContent(0, otherNoteId, cloudContent,
                    AppUtils.getScreenWidth(mDoMoActivity));
			// Posts a message to create a view.
			mHandler.sendEmptyMessage(1);
		}
	    
	}
	
	/**
	 * Returns true for every event, so each event is consumed here and the ScrollView's own touch
	 * handling, including scrolling, does not run; the ACTION_UP branch does nothing.
	 */
	class BlockingTouchListener implements View.OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
			}
			return true;
		}
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

        // Both click views open the same AgentActivity fragment with both ids; only the final flag
        // differs, true for the cloud side and false for the local side.
        switch(v.getId()){
            case R.id.cloud_click_view:
                mDoMoActivity.startActivity(AgentActivity.createFragmentIntentWithLocalAndCloudIds(mDoMoActivity, 4
                        , Integer.parseInt(noteId), Integer.parseInt(otherNoteId), 3, true));
                break;
            case R.id.local_click_view:
                mDoMoActivity.startActivity(AgentActivity.createFragmentIntentWithLocalAndCloudIds(mDoMoActivity, 4
                        , Integer.parseInt(noteId), Integer.parseInt(otherNoteId), 3, false));
                break;
            // Clears the conflict flag on the other row, then gives the local row a new random id,
            // the create date read beforehand, an empty drive id and an upload date of 0, which
            // replaces the random id that init used to find the conflicting copy.
            case R.id.conflict_keep: {
                // keep local
                long noteDate = NoteRepository.getCreateDate(noteId);

                ContentValues content = new ContentValues();
                content.put("_is_conflict", 0);

                DatabaseHelper.getDatabase().update("Note", content,
                        "_id = ?", new String[]{otherNoteId});

                content = new ContentValues();
                content.put("_random_id", UUID.randomUUID().toString());
                content.put("_is_conflict", 0);
                content.put("_create_date", noteDate);
                content.put("_drive_id", "");
                content.put("_upload_date", 0);
                DatabaseHelper.getDatabase().update("Note", content,
                        "_id = ?", new String[]{noteId});

				// The broadcast goes out before finish so receivers, this fragment's included, see
				// it while the activity is still alive.
				mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.tag.refresh"));
				mDoMoActivity.finish();
                break;
            }
            case R.id.conflict_replace:
                showReplaceDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Built on the first call and reused afterwards; its listeners read noteId, otherNoteId and
     * cloudDate at click time, not when the dialog is built.
     */
    public Dialog replaceDialog;
    public void showReplaceDialog() {
       if (replaceDialog != null) {
          replaceDialog.show();
          return;
       }

       replaceDialog = new Dialog(mDoMoActivity, R.style.share_dialog);
       Window window = replaceDialog.getWindow();
       window.setWindowAnimations(R.style.rec_style);
       replaceDialog.setCancelable(true);
       replaceDialog.setCanceledOnTouchOutside(true);
       LayoutInflater inflater = mDoMoActivity.getLayoutInflater();
       // Reuses the share dialog layout: the text row is relabelled to replace the local note, the
       // image row to replace the cloud note, and both icons are hidden.
       View layout = inflater.inflate(R.layout.edit_share_layout, null);

       LinearLayout sharetext = (LinearLayout) layout.findViewById(R.id.share_by_text);
       LinearLayout shareimg = (LinearLayout) layout.findViewById(R.id.share_by_img);
       ImageView share_text = (ImageView) layout.findViewById(R.id.edit_text_share_icon);
       ImageView share_img = (ImageView) layout.findViewById(R.id.edit_img_share_icon);
       TextView share_text_msg=(TextView) layout.findViewById(R.id.edit_text_share_msg);
       TextView share_img_msg=(TextView) layout.findViewById(R.id.edit_img_share_msg);
       share_text_msg.setText(mDoMoActivity.getString(R.string.drive_replace_local));
       share_img_msg.setText(mDoMoActivity.getString(R.string.drive_replace_could));
       share_img.setVisibility(View.GONE);
       share_text.setVisibility(View.GONE);

        LollipopDrawablesCompat.setBackground(shareimg, R.drawable.ripple_background_demo, null);
        LollipopDrawablesCompat.setBackground(sharetext, R.drawable.ripple_background_demo, null);

        // The text row resolves through resolveConflict, passing cloudDate as loaded by
        // ConflictLoader, then refreshes and finishes like the keep button.
        sharetext.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            replaceDialog.dismiss();
            NoteRepository.resolveConflict(noteId, otherNoteId, cloudDate);
            mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.tag.refresh"));
            mDoMoActivity.finish();
         }
      });
       // The image row resolves through resolveConflictNote with only the two ids, then refreshes
       // and finishes.
       shareimg.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
               replaceDialog.dismiss();
               // Database Operation
               NoteRepository.resolveConflictNote(noteId, otherNoteId);
               mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.tag.refresh"));
               mDoMoActivity.finish();
          }
       });
       window.setContentView(layout);
       WindowManager windowManager = mDoMoActivity.getWindowManager();
       WindowManager.LayoutParams params = window.getAttributes();
       // Width is 90% of the screen width, capped at mic_dialog_max_width; on a 1080 px wide
       // screen that is 972 px unless the dimension is smaller.
       params.width = (int) (AppUtils.getScreenSize(windowManager).x * 0.9);
       if(params.width>(int) mDoMoActivity.getResources().getDimension(R.dimen.mic_dialog_max_width)){
          params.width=(int) mDoMoActivity.getResources().getDimension(R.dimen.mic_dialog_max_width);
       }
       window.setAttributes(params);
       window.setGravity(Gravity.CENTER);
       replaceDialog.show();
    }

   @Override
   public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be inflated first because the findViewById calls below search it.
		rootView = inflater.inflate(R.layout.conflict_fragment, null);
		
		Intent intent = mActivity.getIntent();

        todoIcon = ContextCompat.getDrawable(mDoMoActivity, R.drawable.todo_icon_bg);
        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
        // icon's intrinsic size before the span is made.
        todoIcon.setBounds(0, 0, todoIcon.getIntrinsicWidth(), todoIcon.getIntrinsicHeight());
        markSpan = new CenteredImageSpan(todoIcon);

        conflictLayout=(LinearLayout) findViewById(R.id.conflict_layout);
        int actionBarHeight= AppUtils.getActionBarHeight(mDoMoActivity);
        // Top padding equal to the action bar height keeps the content below the toolbar.
        conflictLayout.setPadding(0,actionBarHeight,0,0);

		noteId = String.valueOf(intent.getIntExtra("_id", -1));
		// The conflicting row is looked up by this note's random id, not by its _id.
		otherNoteId = NoteRepository.getConflictId(NoteRepository.getRandomIdById(noteId));
        mDoMoActivity.toolbar.setNavigationIcon(R.drawable.trash_back);
        Resources res = mDoMoActivity.getResources();
        mDoMoActivity.toolbar.setBackgroundColor(ResourcesCompat.getColor(res,
                R.color.home_all_del_bg, null));
		
		cloudScroll = (ScrollView) findViewById(R.id.conflict_could_scrollview);
		localScroll = (ScrollView) findViewById(R.id.conflict_local_scrollview);
		
		cloudList = (LinearLayout) findViewById(R.id.conflict_could_list);
		localList = (LinearLayout) findViewById(R.id.conflict_local_list);
		
		cloudClickView = findViewById(R.id.cloud_click_view);
		localClickView = findViewById(R.id.local_click_view);
		
		cloudTime = (TextView) findViewById(R.id.conflict_could_time);
		localTime = (TextView) findViewById(R.id.conflict_local_time);
		
		keepButton = (Button) findViewById(R.id.conflict_keep);
		replaceButton = (Button) findViewById(R.id.conflict_replace);
		keepButton.setOnClickListener(this);
		replaceButton.setOnClickListener(this);
		cloudScroll.setOnClickListener(this);
		localScroll.setOnClickListener(this);
		cloudClickView.setOnClickListener(this);
		localClickView.setOnClickListener(this);
		// Both preview scroll views get a BlockingTouchListener, so they do not scroll by touch.
		cloudScroll.setOnTouchListener(new BlockingTouchListener());
		localScroll.setOnTouchListener(new BlockingTouchListener());
		
		// register receiver
		refreshReceiver = new RefreshReceiver();
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("com.evrarel.notes.activity.tag.refresh");
		mDoMoActivity.registerReceiver(refreshReceiver, refreshFilter);
		
		// Starts to load data.
		new Thread(new ConflictLoader()).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before init registered the receiver.
        if (refreshReceiver != null) {
            mDoMoActivity.unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onResume() {
		super.onResume();
		mDoMoActivity.onFragmentResumed();
    }
    
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
    public void ui(int what, Message msg) {
    	switch(what){
			case 1:
				// Both lists are set by the loader, so nothing is drawn until it has finished.
				if (localNotes != null && cloudNotes != null) {

	                // Stored dates are seconds, so they are multiplied by 1000 for the millisecond
	                // APIs; without a today or yesterday label the date falls back to an
	                // abbreviated form with the year.
	                String localDateLabel = getDayLabel(localDate*1000);
	                if(TextUtils.isEmpty(localDateLabel)){
	                    localDateLabel = DateUtils.formatDateTime(getContext(), localDate*1000, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
	                }
	                String localTimeLabel = AppUtils.formatTime(localDate);

	                String cloudDateLabel = getDayLabel(cloudDate*1000);
	                if(TextUtils.isEmpty(cloudDateLabel)){
	                    cloudDateLabel = DateUtils.formatDateTime(getContext(), cloudDate*1000, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
	                }
	                String cloudTimeLabel = AppUtils.formatTime(cloudDate);

					localTime.setText( AppUtils.concat(new Object[]{localDateLabel, " ", localTimeLabel}));
					cloudTime.setText( AppUtils.concat(new Object[]{cloudDateLabel, " ", cloudTimeLabel}));
					
					LayoutInflater inflater = getLayoutInflater();
	                View localDateView = inflater.inflate(R.layout.edit_time_layout, null);
	                TextView localDayText = (TextView) localDateView.findViewById(R.id.edit_time_day);
	                TextView localYearText = (TextView) localDateView.findViewById(R.id.edit_time_year);
	                String localStamp = AppUtils.formatCompactTimestamp(String.valueOf(localDate));
	                // The year view shows the first four characters of the compact timestamp,
	                // while the day view shows the date with an abbreviated month.
	                localYearText.setText(localStamp.substring(0, 4));
	                localDayText.setText(DateUtils.formatDateTime(mDoMoActivity, localDate*1000, DateUtils.FORMAT_ABBREV_MONTH));
	                localDateView.setPadding(0,0,0,(int) mDoMoActivity.getResources().getDimension(R.dimen.list_padding));
	                localList.addView(localDateView);
	                
					// Each side gets its date header first, then its items, local side before
					// cloud side.
					addNoteItems(localNotes, localList,localScroll);
					 
	                View cloudDateView = inflater.inflate(R.layout.edit_time_layout, null);
	                TextView cloudDayText = (TextView) cloudDateView.findViewById(R.id.edit_time_day);
	                TextView cloudYearText = (TextView) cloudDateView.findViewById(R.id.edit_time_year);
	                String cloudStamp = AppUtils.formatCompactTimestamp(String.valueOf(cloudDate));
	                cloudYearText.setText(cloudStamp.substring(0, 4));
	                cloudDayText.setText(DateUtils.formatDateTime(mDoMoActivity, cloudDate*1000, DateUtils.FORMAT_ABBREV_MONTH));
	                cloudDateView.setPadding(0,0,0,(int) mDoMoActivity.getResources().getDimension(R.dimen.list_padding));
	                cloudList.addView(cloudDateView);
	                
					addNoteItems(cloudNotes, cloudList,cloudScroll);
				}
		}
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void addNoteItems(List<NoteRow> notes, LinearLayout list, ScrollView scrollView) {

    	int itemsHeight = 0;
    	int iCount = notes.size();
    	for(int j = 0; j < iCount; j++){
    		if(itemsHeight > scrollView.getHeight()){
    			break;
    		}
    		NoteRow item = notes.get(j);                    		
    		if(item.type == 0){
                TextView textEdit = new TextView(mDoMoActivity);
                textEdit.setText(item.content);
                textEdit.setTextSize(15);
                textEdit.setTextColor(ContextCompat.getColor(mDoMoActivity, R.color.black));
                list.addView(textEdit);
                itemsHeight += textEdit.getHeight();
    		}else if(item.type == 3){
            	LayoutInflater inflater = getLayoutInflater();
	     		View view = inflater.inflate(R.layout.edit_voice_item, null);
            	TextView voiceTime = (TextView) view.findViewById(R.id.editVoicePlayTime);
	     		voiceTime.setText(item.duration);
	     		list.addView(view);
	     		itemsHeight += view.getHeight();
    		}else if(item.type == 1){
                CacheImageView editImageView = new CacheImageView(mDoMoActivity);
                editImageView.setDecoder(ImageHelper.getDefaultLoader(mDoMoActivity.getApplicationContext()));
                editImageView.setImage(item.content);
                list.addView(editImageView);
                itemsHeight += editImageView.getHeight();
    		}else if(item.type == 2){
                ToDoEdit todoEdit = new ToDoEdit(mDoMoActivity);
                if(item.checked){
                    todoEdit.setChecked();
                }else {
                    todoEdit.setUnchecked();
                }
                String content = item.content;
                SpannableString markSpanText = new SpannableString(content);

                if (content != null && content.startsWith("<TODO_MARK ")) {
                    markSpanText.setSpan(markSpan, 0, "<TODO_MARK ".length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                todoEdit.setText(markSpanText);
                // Disabled so the preview shows the to-do item but cannot be edited.
                todoEdit.setEnabled(false);
                todoEdit.setTextSize(15);
                todoEdit.setBackgroundColor(ContextCompat.getColor(mDoMoActivity,R.color.white));
                todoEdit.setGravity(Gravity.TOP);
                todoEdit.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                int paddingSmall=(int) mDoMoActivity.getResources().getDimension(R.dimen.PaddingSizeSmallest);
                todoEdit.setPadding(paddingSmall,paddingSmall,paddingSmall,0);
                todoEdit.clearLayout();
                list.addView(todoEdit);
                itemsHeight += todoEdit.getHeight();
    		}
    	}
	}
}
