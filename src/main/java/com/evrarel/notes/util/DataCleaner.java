package com.evrarel.notes.util;

import android.content.Context;

import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.service.RestoreService;

public class DataCleaner {
	
	public static void clearAllData(Context ctx){
		DatabaseHelper.getDatabase().delete("Note", null, null);
		DatabaseHelper.getDatabase().delete("Tag", null, null);
		DatabaseHelper.getDatabase().delete("Image", null, null);
		DatabaseHelper.getDatabase().delete("Voice", null, null);
		DatabaseHelper.getDatabase().delete("ToDo", null, null);
		
		// commit writes synchronously, so the preferences are empty when this returns.
		RestoreService.getPrefs(ctx).edit().clear().commit();
	}
	
}
