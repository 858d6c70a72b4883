package com.evrarel.notes.util;

import android.content.Context;

import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.service.RestoreService;

public class DataCleaner {
	
	/**
	 * Empties all five tables and clears the restore preferences. commit() writes them before
	 * returning.
	 */
	public static void clearAllData(Context ctx){
		DatabaseHelper.getWritableDatabase().delete("Note", null, null);
		DatabaseHelper.getWritableDatabase().delete("Tag", null, null);
		DatabaseHelper.getWritableDatabase().delete("Image", null, null);
		DatabaseHelper.getWritableDatabase().delete("Voice", null, null);
		DatabaseHelper.getWritableDatabase().delete("ToDo", null, null);
		
		RestoreService.getPrefs(ctx).edit().clear().commit();
	}
	
}
