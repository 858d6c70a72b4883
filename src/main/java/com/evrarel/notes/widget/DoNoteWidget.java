/*
 * Shows to-do entries in a home-screen list widget, opens the editor for a tapped entry or a new
 * note, and toggles an entry's recover flag when its check box is tapped. The static noteItems
 * list is the cache shared with WidgetSetService: its factory fills the cache on create and copies
 * from it on every data change. A refresh broadcast loads entries on a worker thread, stores them
 * in the cache, then posts to a handler that tells the manager the list changed, so the factory
 * re-reads the cache. onUpdate points the create button and the row template at broadcasts that
 * come back to onReceive.
 */
package com.evrarel.notes.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.EditActivity;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DoNoteWidget extends AppWidgetProvider {
	/**
	 * Each map is one to-do row, read here under "_id" and "_tag" ("0" unchecked, "1" checked) and
	 * by the factory under "_note_id" and "_todo_content".
	 */
	private static List<Map<String, String>> noteItems = new ArrayList<Map<String, String>>();
	private Context context;

	/**
	 * The runnable stores the context field before sending the message, so the handler always has
	 * a context to refresh with.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshWidgetList(context);
		}
	};

	public static List<Map<String, String>> getNoteItems() {
		return noteItems;
	}

	/**
	 * Clears and refills the same list object rather than replacing it, so any reference obtained
	 * earlier from getNoteItems sees the new rows.
	 */
	public static void setNoteItems(List<Map<String, String>> items) {
		noteItems.clear();
		noteItems.addAll(items);
	}

	public class LoadNotesRunnable implements Runnable {
		public Context context;

		public LoadNotesRunnable(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			List<Map<String, String>> result = NoteRepository.getInstance()
					.getTodoMaps();
			setNoteItems(result);
			// Must come before the message is sent, because the handler reads this field when it
			// runs.
			DoNoteWidget.this.context = context;
			refreshHandler.sendEmptyMessage(0);
		}

	}

	public void updateRecoverFlag(int flag, String todoId) {
		if (1 == flag) {
			ContentValues values = new ContentValues();
			values.put("_recover", 1);
			DatabaseHelper.getDatabase().update("ToDo",
					values, "_id = ?",
					new String[] { todoId });
		} else {
			ContentValues values = new ContentValues();
			values.put("_recover", 0);
			DatabaseHelper.getDatabase().update("ToDo",
					values, "_id = ?",
					new String[] { todoId });
		}
	}

	public void refreshWidgetList(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName appWidgetComponent = new ComponentName(context,
				DoNoteWidget.class);
		int[] appWidgetIds = mgr.getAppWidgetIds(appWidgetComponent);
		// Makes the framework call onDataSetChanged on each instance's list factory, which copies
		// the cache into its rows.
		mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listview);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.evrarel.notes.widget.action.APPWIDGET_UPDATE"
				.equals(intent.getAction())) {
			// Read from the row's fill-in intent, which is merged into the template broadcast set
			// up in onUpdate.
			String action = intent.getStringExtra("widget_click");
			// open the note for editing
			if ("widget_item_text".equals(action)) {
				Intent noteEditInt = new Intent();
				// The note id arrives as a string from the row's "_note_id" value;
				// Integer.parseInt throws if it is not numeric.
				noteEditInt.putExtra("_id",
						Integer.parseInt(intent
								.getStringExtra("widget_id")));
				noteEditInt.putExtra("widget", true);
				noteEditInt.setClass(context, EditActivity.class);
				noteEditInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(noteEditInt);
				// listview item check toggle recover
			} else if ("widget_item_check".equals(action)) {
				// Index of the tapped row, defaulting to 0 when the extra is absent.
				int position = intent.getIntExtra("check_index",
						0);
				if (noteItems.size() > 0) {
					Map<String, String> note = noteItems.get(position);
					// For example "_tag" "0" becomes "1" and _recover becomes 1, while "1" or a
					// missing tag becomes "0" and _recover becomes 0.
					if ("0".equals(note.get("_tag"))) {
						note.put("_tag", "1");
						// change database recover flag
						updateRecoverFlag(1, note.get("_id"));
					} else {
						note.put("_tag", "0");
						updateRecoverFlag(0, note.get("_id"));
					}
					// The cache map was changed in place, so notifying the list redraws that row's
					// check image.
					refreshWidgetList(context);
				} else {
					// With an empty cache the tap toggles nothing; it only reloads the cache from
					// the repository, without refreshing the list.
					noteItems = NoteRepository.getInstance().getTodoMaps();
				}
			}

			// create note
		} else if ("com.evrarel.notes.widget.action.APPWIDGET_CREATE".equals(intent.getAction())) {
			Intent noteCrtIntent = new Intent();
			// A new note is marked with -1, under "widget_id" rather than the "_id" key used when
			// editing.
			noteCrtIntent.putExtra("widget_id", -1);
			noteCrtIntent.putExtra("widget", true);
			noteCrtIntent.setClass(context, EditActivity.class);
			noteCrtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(noteCrtIntent);
		}else if("com.evrarel.notes.widget.action.APPWIDGET_REFRESH".equals(intent.getAction())){
			// Loading runs off the main thread; the handler brings the refresh back to the thread
			// that created it.
			new Thread(new LoadNotesRunnable(context)).start();
		}
		
		// Lets the base class turn standard widget broadcasts into onUpdate, onDeleted and the
		// other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.donote_widget);

		// set create note button
		Intent intent = new Intent();
		intent.setAction("com.evrarel.notes.widget.action.APPWIDGET_CREATE");
		// The two broadcast PendingIntents use distinct request codes, 0 for create and 1 for row
		// clicks.
		PendingIntent createNoteBtn = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.widget_create_btn,
				createNoteBtn);

		// set listview
		Intent serviceIntent = new Intent(context, WidgetSetService.class);
		// Only the first id is passed on, so this needs a non-empty id array.
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				appWidgetIds[0]);
		updateViews.setRemoteAdapter(R.id.listview, serviceIntent);

		// set list item onclick callback
		Intent clickIntent = new Intent();
		clickIntent.setAction("com.evrarel.notes.widget.action.APPWIDGET_UPDATE");
		PendingIntent clickPI = PendingIntent.getBroadcast(context, 1,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Each row adds its own extras to this template through setOnClickFillInIntent.
		updateViews.setPendingIntentTemplate(R.id.listview, clickPI);

		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
		AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(
				appWidgetIds[0], R.id.listview);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
