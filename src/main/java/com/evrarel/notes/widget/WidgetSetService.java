/*
 * Serves the rows of the widget's list. NoteListFactory loads to-do maps from the repository when
 * it is created and stores them in DoNoteWidget's shared cache. On each data change it clears its
 * own list and copies the cache back in. getViewAt builds one row with text and a check image, and
 * gives the text and the check box separate click extras that DoNoteWidget.onReceive tells apart.
 */
package com.evrarel.notes.widget;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.NoteRepository;

import java.util.List;
import java.util.Map;

public class WidgetSetService extends RemoteViewsService {
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new NoteListFactory(this.getApplicationContext(), intent);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onCreate();
	}
	
	class NoteListFactory implements RemoteViewsFactory{
		private List<Map<String, String>> items;

		private final Context context;
		public NoteListFactory(Context context, Intent intent) {
			this.context = context;
			// Prepares a Looper for the calling thread if it has none yet.
			if (Looper.myLooper() == null) {
	            Looper.prepare();
	        }
		}
		
		/**
		 * widget_click chooses the branch in onReceive, check_index gives the row, and widget_id
		 * carries the note id, which onReceive parses to an int.
		 */
		public Intent createFillInIntent(String action, Map<String, String> data, int position){
			Intent fillIntent = new Intent();
			fillIntent.putExtra("widget_click", action);
			fillIntent.putExtra("check_index", position);
			fillIntent.putExtra("widget_info", data.get("_todo_content").toString());
			fillIntent.putExtra("widget_id", data.get("_note_id").toString());
			return fillIntent;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they follow position rather than note.
			return position;
		}

		//loading view
		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the framework use its default loading view.
			return null;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			// A position outside the current list yields no view.
			if(position >= 0 && position < items.size()){
				RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
				Map<String, String> data = items.get(position);
				itemView.setTextViewText(R.id.widget_list_item_tv, data.get("_todo_content").toString());
				
				//set todo check flag
				if("0".equals(data.get("_tag"))){
					itemView.setImageViewResource(R.id.widget_list_item_check, R.drawable.desktop_todo_check_f);
				}else{
					itemView.setImageViewResource(R.id.widget_list_item_check, R.drawable.desktop_todo_check_t);
				}
				
				itemView.setOnClickFillInIntent(R.id.widget_list_item_tv, createFillInIntent("widget_item_text", data, position));
				itemView.setOnClickFillInIntent(R.id.widget_list_item_check, createFillInIntent("widget_item_check", data, position));
				return itemView;
			}
			
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onCreate() {
			// first load data
			items = NoteRepository.getInstance().getTodoMaps();
			DoNoteWidget.setNoteItems(items);
		}
		
		@Override
		public void onDataSetChanged() {
			items.clear();
			items.addAll(DoNoteWidget.getNoteItems());
		}

		@Override
		public void onDestroy() {
			// Guards the case where onCreate never assigned the list.
			if(items != null){
				items.clear();
			}
		}

	}
	
}
