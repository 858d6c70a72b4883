/*
 * Converts a single note row and its linked records into a JSON bundle, exports the whole Tag
 * table the same way, and parses such files back into objects. exportNote reads the Note row and
 * looks up its tags through NoteRepository. It splits the note's content markup into typed items
 * and writes the bundle under AppUtils.getJsonDir through writeJson. parseNoteBundle and parseTags
 * take the file text, for example from readFileText, and rebuild the items with parseItem and the
 * data classes' fromJson. All methods are static and share no state, and most failures are
 * swallowed rather than thrown.
 */
package com.evrarel.notes.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evrarel.frame.log.Logger;
import com.evrarel.notes.data.ContentItem;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.ImageRecord;
import com.evrarel.notes.data.NoteHeader;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.data.TodoItem;
import com.evrarel.notes.data.VoiceRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将笔记与标签导出、倒入的工具类
 */
public class NoteExporter {
	

	/**
	 * isuuid picks the lookup column, and usertitle picks how the output path is built. If no row
	 * matches, the loop never runs and a blank header is returned, and the written file still
	 * holds an empty JSON object.
	 */
	public static NoteHeader exportNote(boolean usertitle, Context context, String noteid, boolean isuuid){
		
		Cursor noteCursor;
		
		//以json方式保存
		JSONObject jsonObject = new JSONObject();
		NoteHeader fHeader = new NoteHeader();
		try {
			noteCursor=DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select * from Note where ", isuuid?"_random_id like ?":"_id=?"), new String[]{String.valueOf(noteid)});
			noteCursor.moveToFirst();
			// Each matching row overwrites the header fields and the three top-level keys, so the
			// written file reflects the last row read.
			while (!noteCursor.isAfterLast()) {
				String content=noteCursor.getString(noteCursor.getColumnIndex("_content"));
				String tagid=noteCursor.getString(noteCursor.getColumnIndex("_tag_id"));
				fHeader.modifiedDate=noteCursor.getLong(noteCursor.getColumnIndex("_date"));
				fHeader.createDate=noteCursor.getLong(noteCursor.getColumnIndex("_create_date"));
				fHeader.randomId=noteCursor.getString(noteCursor.getColumnIndex("_random_id"));
				fHeader.driveId=noteCursor.getString(noteCursor.getColumnIndex("_drive_id"));
				fHeader.noteId=noteCursor.getString(noteCursor.getColumnIndex("_id"));
				fHeader.lockNotes=noteCursor.getInt(noteCursor.getColumnIndex("key_lock_notes"));
				fHeader.recover=noteCursor.getInt(noteCursor.getColumnIndex("_recover"));
				fHeader.uploadDate=noteCursor.getLong(noteCursor.getColumnIndex("_upload_date"));
				fHeader.fileName=AppUtils.concat(fHeader.randomId,".json");

				TagItem fTagItem;
				JSONArray jsonTagArray=new JSONArray();
				if(!TextUtils.isEmpty(tagid)){
					// The first and last characters of the stored tag list are dropped and the
					// rest is split on commas. For example, "(a, b)" becomes "a, b", then "a" and
					// " b". The trim below removes the leading space.
					String tagcode=tagid.substring(1, tagid.length()-1);
					String[] tagarray=tagcode.split(",");

					for (String tagrandomid : tagarray) {

						// Empty pieces, such as the one after a trailing comma, are skipped.
						if(TextUtils.isEmpty(tagrandomid)){
							continue;
						}

						fTagItem=NoteRepository.getTagWithRandomId(tagrandomid.trim());
						// Tags that are not found or have no random id are left out of the bundle.
						if(fTagItem!=null&&!TextUtils.isEmpty(fTagItem.randomId)){
							jsonTagArray.put(fTagItem.toJson());
						}
					}

				}
				
				JSONObject jsonNoteObject=null;
				JSONArray jsonNoteArray=new JSONArray();
				
        		// Each "<...>" token is one item. For example, "<_content,hi><_image,7>" yields
        		// two matches. A '>' inside an item's text would end its token early.
        		Matcher matcher=Pattern.compile("<[^>]+>").matcher(content);//匹配所有item内容，包括_image,_content,_voice,_todo类型
        		String token="";
        		int append=0;
        		while(matcher.find()){
        			token=matcher.group().substring(1,matcher.group().length()-1);//去除两端的<>
        			
        			int commaIndex=token.indexOf(",");
        			// The split is at the first comma only, so "_content,a,b" gives the type
        			// "_content" and the text "a,b".
        			if(commaIndex>=0&&commaIndex<=token.length()-1){
        				String leftstr=token.substring(0, commaIndex);
        				String rightstr=token.substring(commaIndex+1);
        				
        				if("_content".equals(leftstr)){
        					jsonNoteObject = new JSONObject();
 							jsonNoteObject.put("_tag", "_content");// json文件识别关键字
 							jsonNoteObject.put("_content", AppUtils.unescapeHtml(rightstr));
 							jsonNoteObject.put("_array_index",append);
 							jsonNoteArray.put(jsonNoteObject);
        				}else if("_voice".equals(leftstr)){
        					VoiceRecord fVoiceRecord=NoteRepository.getVoice(rightstr.trim());
 							jsonNoteObject = fVoiceRecord.toJson();
 							jsonNoteObject.put("_array_index",append);
 							jsonNoteArray.put(jsonNoteObject);
        				}else if("_todo".equals(leftstr)){
       						TodoItem fTodoItem=NoteRepository.getTodo(rightstr.trim());
       						jsonNoteObject = fTodoItem.toJson();
							jsonNoteObject.put("_array_index",append);
							jsonNoteArray.put(jsonNoteObject);
						}else if("_image".equals(leftstr)){
						    ImageRecord fImageRecord= NoteRepository.getImage(rightstr.trim());
							jsonNoteObject = fImageRecord.toJson();
							jsonNoteObject.put("_array_index",append);
							jsonNoteArray.put(jsonNoteObject);
						}
        				append++;
        			}
        		}
				
        		jsonObject.put("_array_info", fHeader.toJson());
        		jsonObject.put("Note", jsonNoteArray);
        		jsonObject.put("Tag", jsonTagArray);

				noteCursor.moveToNext();
			}

			noteCursor.close();
			
			Logger.debug("!!>>>>json:", jsonObject.toString());
			// Both branches end up at <json dir>/<randomId>.json, because writeJson appends
			// ".json" to the first path.
			if(!usertitle){
				writeJson(new File(AppUtils.getJsonDir(context), fHeader.randomId).getAbsolutePath(), jsonObject);
			}else{
				writeJson(AppUtils.concat(AppUtils.getJsonDir(context), "/", fHeader.fileName), jsonObject);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fHeader;
	}


	//导出标签记录
	public static File exportTags(Context context) {
		
		File jsonfile = null;
		
		// Returns null when the Tag table is empty, so callers must handle a missing file.
		Cursor fCursor=DatabaseHelper.getDatabase().query("Tag",  null, null, null, null, null, null);
		if(fCursor.getCount()==0){
			fCursor.close();
			return null;
		}

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonObjectarray = new JSONArray();

		try {
			fCursor.moveToFirst();
			while(!fCursor.isAfterLast()){
				String id = fCursor.getString(fCursor.getColumnIndexOrThrow("_tag"));
				String date = fCursor.getString(fCursor.getColumnIndexOrThrow("_date"));
				String rid = fCursor.getString(fCursor.getColumnIndexOrThrow("_random_id"));
				
				JSONObject fJSONObject = new JSONObject();
				
				fJSONObject.put("_tag", id);
				fJSONObject.put("_date", date);
				fJSONObject.put("_random_id", rid);
				
				jsonObjectarray.put(fJSONObject);
				fCursor.moveToNext();
			}
			// All tag rows go under the single key "_tag", which is the key parseTags reads back.
			jsonObject.put("_tag", jsonObjectarray);
			
		} catch (Exception e) {
			// If reading or building any row fails, null is returned and no file is produced.
			return jsonfile;  
		}
		fCursor.close();

		jsonfile = writeJson(AppUtils.concat(AppUtils.getJsonDir(context), "/", "_tag", ".json"), jsonObject);
		return jsonfile;
	}
	
	//文件名没有.json后缀时自动补上
	public static File writeJson(String filenamesource, Object jsonobject) {
		
		
		// A name without the ".json" suffix gets it appended, so "x" and "x.json" resolve to the
		// same file.
		File file=new File(AppUtils.concat(filenamesource, filenamesource.endsWith(".json") ? "" : ".json"));
		
		try {
			if(!file.exists()) {
				file.createNewFile();
			}
			
			// Any existing content is overwritten. Errors are ignored, so the returned File may be
			// missing or stale.
			FileUtils.writeStringToFile(file, jsonobject.toString(), StandardCharsets.UTF_8);

		} catch (Exception e) {}
		
		return file;
	}
	
	/**
	 * The _tag value written by exportNote selects the type. Unknown types return null, which
	 * parseNoteBundle skips.
	 */
	public static Object parseItem(JSONObject json, String itemname){
		if("_content".equals(itemname)){
			return new ContentItem(json.optString("_content"));
		}else if("_todo".equals(itemname)){
			return new TodoItem().fromJson(json);
		}else if("_voice".equals(itemname)){
			return new VoiceRecord().fromJson(json);
		}else if("_image".equals(itemname)){
			return new ImageRecord().fromJson(json);
		}else{
			return null;
		}
	}
	
	public static List<TagItem> parseTags(String json){
		List<TagItem> fTagList=new ArrayList<TagItem>();
		try {
			JSONObject jsonObject=new JSONObject(json);
			JSONArray jsonArray=jsonObject.getJSONArray("_tag");
			int length=jsonArray.length();
			JSONObject item;
			TagItem fTagItem;
			for(int i=0;i<length;i++){
				item=jsonArray.getJSONObject(i);
				fTagItem = new TagItem();
				// Only non-empty fields are set, so absent keys keep TagItem's defaults.
				if(!TextUtils.isEmpty(item.optString("_id")))fTagItem.id=item.optString("_id");
				if(!TextUtils.isEmpty(item.optString("_tag")))fTagItem.name=item.optString("_tag");
				// A non-numeric date throws, and the outer catch then returns only the tags parsed
				// before that item.
				if(!TextUtils.isEmpty(item.optString("_date")))fTagItem.date=Long.parseLong(item.optString("_date"));
				if(!TextUtils.isEmpty(item.optString("_random_id")))fTagItem.randomId=item.optString("_random_id");
				fTagList.add(fTagItem);
			}
		} catch (Exception e) {}
		
		return fTagList;
	}
	
	/**
	 * Returns an empty string when the file cannot be read, and parsing that empty string fails
	 * inside the callers' catch blocks.
	 */
	public static String readFileText(String textFile) {
		String text="";
		File file = new File(textFile);
		try {
			text=FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (Exception e) {}
		return text;
	}

	public static Map<String, Object> parseNoteBundle(String noteBundle){
		Map<String, Object> noteMap=new HashMap<String, Object>();

		try {
			JSONObject jsonObject=new JSONObject(noteBundle);
			
			NoteHeader fNoteHeading = new NoteHeader();
			// A missing "_array_info" passes null to fromJson.
			fNoteHeading = fNoteHeading.fromJson(jsonObject.optJSONObject("_array_info"));
			noteMap.put("_array_info", fNoteHeading);

			List<Object> items;
			JSONArray jsonArray;
			JSONObject item;

			// 写笔记项
			items = new ArrayList<Object>();
			// The list is stored before the array is read. If "Note" is absent, the map keeps an
			// empty list here and has no "Tag" entry.
			noteMap.put("Note", items);
			
			jsonArray=jsonObject.getJSONArray("Note");
			int length2nd=jsonArray.length();
			String noteItemType;
			// Items are kept in array order; _array_index is not used to sort them.
			for(int j=0;j<length2nd;j++){
				
				item=jsonArray.optJSONObject(j);
				noteItemType=item.optString("_tag");
				
				Object temp = parseItem(item, noteItemType);
				if(temp != null){
					items.add(temp);
				}
			}

			// 写标签
			items = new ArrayList<Object>();
			noteMap.put("Tag", items);
			
			jsonArray=jsonObject.getJSONArray("Tag");
			int length3rd=jsonArray.length();
			for(int j=0;j<length3rd;j++){
				// Tags are rebuilt with TagItem.fromJson, unlike parseTags, which reads the fields
				// one by one.
				items.add(new TagItem().fromJson(jsonArray.optJSONObject(j)));
			}
			
		} catch (Exception e) { e.printStackTrace(); }

		return noteMap;
	}

    public interface NameProvider{
        String getKey();
    }

}
