/*
 * Keeps local notes and tags in step with JSON, image and audio files in the Google Drive app
 * folder. Each start command carries an action and an optional list of Drive ids, and startSync
 * runs a SyncTask on a new thread only while the shared client reports a connection. Action 1 asks
 * Drive to sync, reconciles the tag file, then compares every note file's version with the local
 * upload and modified dates, downloading into the database or queueing uploads. Action 2 deletes
 * Drive files. The private preferences store the last uploaded version per file title, a tag
 * upload flag and the last applied tag version.
 */
package com.evrarel.notes.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.evrarel.notes.global.ApiClientApplication;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.NoteExporter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 恢复笔记服务
 */
public class RestoreService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	
	private ApiClientApplication appState;
	private GoogleApiClient driveClient;
	/**
	 * Last action read from a start command; onConnected reuses it to start the same kind of sync
	 * again.
	 */
	private int syncAction = 0;
	private List<String> pendingDeletes;


	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appState = (ApiClientApplication)getApplicationContext();
		driveClient = appState.getClient();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		appState.disconnect(this, this);
	}

	/**
	 * Reads the action from the "_tag" extra (default -1, which dispatch ignores) and the Drive
	 * ids to delete from "del". Both are stored in fields before startSync, so a SyncTask made
	 * here sees this command's delete list.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int v = super.onStartCommand(intent, flags, startId);
		if(intent != null) {
			syncAction = intent.getIntExtra("_tag", -1);
			pendingDeletes = intent.getStringArrayListExtra("del");
			startSync(syncAction);
		}

		return v;
	}

	/**
	 * Restarts the last requested action when the sync preference is on, then releases the shared
	 * client with the same callbacks this service registered.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if(AppUtils.getPrefBoolean(RestoreService.this, "could_note_key", false)) {
			startSync(syncAction);
		}

		appState.disconnect(this, this);
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		appState.disconnect(this, this);
	}

	/**
	 * Background job for one start command: it does nothing and stops the service when the sync
	 * preference is off; otherwise it locks on the service, so two tasks never sync at once.
	 */
	private class SyncTask implements Runnable {
		/**
		 * 1 runs a full two-way sync, 2 deletes the captured Drive ids; any other value does
		 * nothing.
		 */
		int action;
		// Taken when the task is made, so a later start command cannot replace it.
		List<String> deletes = pendingDeletes;

		public SyncTask(int action){
			this.action = action;
		}

		@Override
		public void run() {
			if(!AppUtils.getPrefBoolean(RestoreService.this, "could_note_key", false)) {
				stopSelf();
				return;
			}

			synchronized (RestoreService.this){
				dispatch();
			}

		}

		private void dispatch() {
			switch (action) {
				case 1:
					checkConnectionAndUpload();
					break;
				case 2:
					deleteDriveFiles(deletes);
					break;
			}
		}
	}
	
	/**
	 * Returns whatever the application's connect call reports; startSync only spawns a task when
	 * this is true.
	 */
	private boolean isClientConnected() {
		return appState.connect(this, this);
	}

	//保留较新的标签文件，删除较旧的
	private Metadata chooseNewer(Metadata node, Metadata result, long infoVer) {
		try {
			if (node.getModifiedDate().getTime() > infoVer) {
				if (result != null) {
					result.getDriveId().asDriveFile().delete(driveClient).await();
				}

				return node;
			}
		} catch (Exception e) {

		}

		node.getDriveId().asDriveFile().delete(driveClient).await();
		writeLog("云端标签的版本==>>>", infoVer);
		return result;
	}
	
	private void checkCloudTags(DriveFolder folder) {
		// Matches only files titled exactly with the tag file name; the ascending sort lets
		// chooseNewer keep the latest one.
		Filter filter = Filters.eq(SearchableField.TITLE, AppUtils.tagFileSuffix);
		
		SortOrder sortOrder = new SortOrder.Builder().addSortAscending(SortableField.MODIFIED_DATE).build();
		
		Query query = new Query.Builder().setSortOrder(sortOrder).addFilter(filter).build();
		DriveApi.MetadataBufferResult result = folder.queryChildren(driveClient, query).await();
		long infoVer = 0;
		Metadata driveFile = null;
		if(result.getStatus().isSuccess()) {
			for(Iterator<Metadata> iterator = result.getMetadataBuffer().iterator(); iterator.hasNext(); ) {
				Metadata node = iterator.next();
				// The loop stops the whole method, skipping the local tag checks below, as soon as
				// one title, with ".json" removed, is not "_tag".
				String title = node.getTitle().replaceAll(".json", "");
				if(!"_tag".equals(title)) {
					return;
				}

				driveFile = chooseNewer(node, driveFile, infoVer);
				if(driveFile != null) {
					infoVer = driveFile.getModifiedDate().getTime();
				}
			}
		}
		
		// A negative value is set by startAutoSync and means the local tags should be pushed; the
		// default 0 means no push is pending.
		long cloudTagVer = getPrefLong(this, AppUtils.tagFileSuffix);
		if(driveFile != null) {
			String driveId = driveFile.getDriveId().encodeToString();
			// Uploading with the found id writes over the newest cloud tag file; otherwise the
			// cloud tags are applied only when their modified time differs from the last applied
			// one, and that time is stored only if applyTags succeeded.
			if(cloudTagVer < 0) {
				uploadTags(driveId);
			} else if(infoVer != getPrefLong(this, "tags_cloud_version") && applyTags(driveId)) {
				putPrefLong(this, "tags_cloud_version", infoVer);
			}
		} else if(cloudTagVer < 0) {
			uploadTags(null);
		}
	}
	
	private void syncNotesFromDrive() {
		// Tags are reconciled before notes, so tag ids looked up while parsing downloaded notes
		// already reflect the cloud tag file.
		DriveFolder folder = Drive.DriveApi.getAppFolder(driveClient);
		checkCloudTags(folder);
		Filter mimeTypeFilter = Filters.eq(SearchableField.MIME_TYPE, "application/json");
		Filter nameNotFilter = Filters.not(Filters.eq(SearchableField.TITLE, AppUtils.tagFileSuffix));
		SortOrder sortOrder = new SortOrder.Builder().addSortAscending(SortableField.TITLE).build();
		Query query = new Query.Builder().setSortOrder(sortOrder).addFilter(mimeTypeFilter).addFilter(nameNotFilter).build();

		DriveApi.MetadataBufferResult result = folder.queryChildren(driveClient, query).await();
		if(result.getStatus().isSuccess()) {
			Iterator<Metadata> iterator = result.getMetadataBuffer().iterator();
			// Each entry maps a note's random id to its upload date and its local modified date.
			// Every local note starts in the upload list and is removed as the Drive listing
			// proves it current.
			Map<String, Long[]> infoMap = NoteRepository.getSyncInfoMap();
			ArrayList needUploadList = new ArrayList(infoMap.keySet());
			ArrayList<String> existsInDrive = new ArrayList();

			while(iterator.hasNext()) {
				Metadata driveFile = iterator.next();
				String fileName = driveFile.getTitle();
				if(!fileName.endsWith(".json")) {
					continue;
				}

				String title = fileName.replaceAll(".json", "");
				existsInDrive.add(title);
				long infoVer = 0;

				try {
					// The file description holds the version written by uploadFile; a missing or
					// non-numeric description leaves the version at 0, which forces one of the
					// later branches.
					infoVer = Integer.parseInt(driveFile.getDescription());
				} catch (Exception e) {

				}

				String id = driveFile.getDriveId().encodeToString();
				Logger.log("!!>>>>>>>>>>title:", fileName, "  date:", infoVer);
				// Example: local upload 100, modified 150, cloud 100 takes the first branch and
				// stays queued; cloud 150 equals modified and is skipped unless a conflict marker
				// exists; cloud 170 equal to the version this device last uploaded under that file
				// name is re-uploaded; any other cloud value is downloaded.
				if(infoMap.containsKey(title)) {
					NoteRepository.updateDriveId(title, id);
					long noteUploadDate = infoMap.get(title)[0];
					long noteModifiedDate = infoMap.get(title)[1];
					// The cloud version equals the upload date. If that also equals the local
					// modified date, nothing needs uploading. Otherwise the note stays queued only
					// while updateDriveId reports success.
					if(infoVer == noteUploadDate) {
						if(noteUploadDate == noteModifiedDate) {
							needUploadList.remove(title);
						} else if(!NoteRepository.updateDriveId(title, id)) {
							needUploadList.remove(title);
						}
						continue;
					}

					// From here on the cloud version differs from the last upload, so the note
					// leaves the upload list unless one of the branches below puts it back.
					needUploadList.remove(title);
					boolean hasConflictFile = false;
					// Cloud already holds the local version. The note is only
					// downloaded when a conflict marker file exists, and then it is treated as a
					// conflict.
					if(infoVer == noteModifiedDate) {
						if(!(new File(this.getDir("conflict_notes", Context.MODE_PRIVATE), title)).exists()) {
							continue;
						}
						hasConflictFile = true;
					} else if(getPrefLong(this, fileName) == infoVer) {
						//云端是本机上一次上传的版本，重新上传本地笔记
						needUploadList.add(title);
						continue;
					}

					// The download is treated as a possible conflict when a marker file exists or
					// the local note changed after its last upload.
					downloadNote(driveFile, id, hasConflictFile || noteUploadDate != noteModifiedDate);
				} else {
					// Notes present in Drive but not in the local map are always downloaded as
					// new, without conflict handling.
					downloadNote(driveFile, id, false);
				}
			}

			writeLog("需要上传到云端的新笔记:",needUploadList);
			uploadAllNotes(needUploadList, existsInDrive);
		}
	}
	
	private void downloadNote(Metadata driveFile, String driveId, boolean mayBeConflict) {
		writeLog("需要下载云端json,random=", driveId,"  是否冲突:",mayBeConflict);
		// Blocking read of the Drive file; this code runs on the SyncTask thread.
		DriveApi.DriveContentsResult result = driveFile.getDriveId().asDriveFile().open(this.driveClient, DriveFile.MODE_READ_ONLY, null).await();
		Status status = result.getStatus();
		File file;
		// Returns without touching local data when the status is not successful, or when a
		// possible conflict comes with code -1 from status.getStatusCode().
		if(!status.isSuccess() || mayBeConflict && status.getStatusCode() == -1) {
			return;
		}

		// The local name comes from the Drive title, so the canonical-path check keeps the write
		// inside the JSON directory; a title that resolves outside is skipped and its contents
		// released.
		file = new File(AppUtils.getJsonDir(this), driveFile.getTitle());
		if(!isInsideDir(new File(AppUtils.getJsonDir(this), "."), file)) {
			result.getDriveContents().discard(driveClient);
			return;
		}
		saveToFile(result.getDriveContents(), file);
		// Parsing uses the encoded Drive id so the stored note can point back at this file for
		// later updates.
		parseDownloadedNote(file.getAbsolutePath(), driveId, mayBeConflict);
	}
	
	private void uploadAllNotes(ArrayList<String> needUploadList, ArrayList<String> existsInDrive) {
		Logger.log("\n\n\n=============开始提交全部笔记的更新=============");
		
		// Each note is handled in its own try block, so one failing export or upload does not stop
		// the rest of the queue.
		for(String random : needUploadList) {
			try {
				// A note that was uploaded before, has a Drive id, but is missing from the Drive
				// listing is not re-uploaded; it is flagged with recover state 1 and the note list
				// is told to refresh.
				if(NoteRepository.getUploadDate(random) > 0L && !existsInDrive.contains(random) && !TextUtils.isEmpty(
						NoteRepository.getDriveIdByRandomId(random))) {
					NoteRepository.updateRecoverState(1, String.valueOf(NoteRepository.getIdByRandomId(random)));
					sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));
				} else {
					NoteHeader header = NoteExporter.exportNote(false, this, random, true);
					File jsonFile = new File(AppUtils.getJsonDir(this), header.fileName);
					if(jsonFile.exists()) {
						writeLog("\n\n==========开始更新笔记:",random,"==========");
						// The note JSON is uploaded only when uploadMediaFiles returns true;
						// otherwise the JSON stays on disk and the note remains pending for the
						// next sync.
						if(uploadMediaFiles(header.noteId)) {
							uploadFile(Drive.DriveApi.getAppFolder(this.driveClient), header.fileName, "application/json", jsonFile, header.noteId, header.driveId, header.modifiedDate);
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		
		Logger.log("\n\n=============结束提交全部笔记的更新=============\n\n\n");
		
	}
	
	public void uploadTags(String driveResId) {
		// The result of this call is not used here.
		NoteRepository.getTags(0, 0);
		writeLog("tags需要上传到云端");
		File jsonFile = NoteExporter.exportTags(this);
		if(jsonFile != null && jsonFile.exists()) {
			// Tags carry no note id, and their version is the current time in seconds, which
			// uploadFile writes as the file description.
			uploadFile(Drive.DriveApi.getAppFolder(driveClient), jsonFile.getName(), 
					"application/json", jsonFile, "", driveResId, AppUtils.currentTimeSeconds().longValue());
		}
	}

	/**
	 * Replaces the local tag table with the cloud tag file inside one database transaction. Local
	 * tags are looked up by random id and, in a copy, by name. Example: local A="work", B="home";
	 * cloud A="job", C="home". A is renamed to "job"; B adopts random id C and its notes are
	 * touched; nothing is left to delete. Any local tag matched by neither key is deleted at the
	 * end.
	 */
	private boolean applyTags(String driveId) {
		File tagFile = new File(AppUtils.concat(AppUtils.getJsonDir(this), "/", AppUtils.tagFileSuffix));

		try {
			DatabaseHelper.getDatabase().beginTransaction();
			// Returning here still runs the finally block, which ends the transaction without
			// marking it successful and deletes the tag file.
			if(!ensureLocalFile(tagFile, driveId)) {
				return false;
			}

			List<TagItem> newTagItems = NoteExporter.parseTags(FileUtils.readFileToString(tagFile, StandardCharsets.UTF_8));
			Map<String, TagItem> toDeleteTagsMap = NoteRepository.getTagMap();
			Map<String, TagItem> tagItemMap = NoteRepository.copyTagMap(toDeleteTagsMap);
			ContentValues values = new ContentValues();
			int size = newTagItems.size();

			for(int i = 0; i < size; ++i) {
				TagItem item = newTagItems.get(i);
				if(toDeleteTagsMap.containsKey(item.randomId)) {
					if(!TextUtils.equals(toDeleteTagsMap.get(item.randomId).name, item.name)) {
						values.clear();
						values.put("_tag", item.name);
						DatabaseHelper.getDatabase().update("Tag", values, "_random_id like ?", new String[]{String.valueOf(item.randomId)});
					}

					toDeleteTagsMap.remove(item.randomId);
				} else if(tagItemMap.containsKey(item.name)) {
					values.clear();
					values.put("_random_id", item.randomId);
					DatabaseHelper.getDatabase().update("Tag", values, AppUtils.concat(new Object[]{"_id", "=", tagItemMap.get(item.name).id}), null);
					TagItem t = tagItemMap.get(item.name);
					NoteRepository.touchNotesOfTag(t);
					toDeleteTagsMap.remove(t.randomId);
				} else {
					values.clear();
					values.put("_tag", item.name);
					values.put("_date", Long.valueOf(item.date));
					values.put("_random_id", item.randomId);
					DatabaseHelper.getDatabase().insert("Tag", null, values);
				}
			}

			// Whatever remains in this map had no match in the cloud file, so the local tag is
			// removed.
			Iterator<TagItem> iterator = toDeleteTagsMap.values().iterator();

			while(iterator.hasNext()) {
				TagItem tag = iterator.next();
				DatabaseHelper.getDatabase().delete("Tag", AppUtils.concat(new Object[]{"_id", "=", tag.id}), null);
			}

			notifyRefresh();
			DatabaseHelper.getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			// Any failure rolls the transaction back, because setTransactionSuccessful is never
			// reached.
			return false;
		} finally {
			DatabaseHelper.getDatabase().endTransaction();
			AppUtils.deleteFileQuietly(tagFile);
		}

		return true;
	}
	
	private void notifyRefresh() {
		sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));
	}

	/**
	 * Uploads each not-yet-uploaded image and voice file that still exists, stamping them with the
	 * current time in milliseconds. Each success flag is cleared for any record with a non-empty
	 * path, whether or not its file exists, so the result is true only when neither list holds
	 * such a record. The outer loop runs once and returns.
	 */
	private boolean uploadMediaFiles(String noteId) {
		List<ImageRecord> images = NoteRepository.getUnuploadedImages(noteId);
		List<VoiceRecord> voices = NoteRepository.getUnuploadedVoices(noteId);
		if(!images.isEmpty() || !voices.isEmpty()) {
			writeLog("上传图片文件:", images.size(), "个<====>录音文件:",voices.size(),"个");
		}

		Iterator iterator = images.iterator();
		ImageRecord imageitem;
		File imgFile;
		boolean imageSucc = true;

		while(true) {
			while(iterator.hasNext()) {
				imageitem = (ImageRecord)iterator.next();
				if(!TextUtils.isEmpty(imageitem.path)) {
					imgFile = new File(imageitem.path);
					if(imgFile.exists()) {
						uploadFile(Drive.DriveApi.getAppFolder(this.driveClient), imgFile.getName(), "image/jpeg", imgFile, imageitem.noteId, imageitem.driveId, System.currentTimeMillis());
					}

					imageSucc = false;
				}
			}

			iterator = voices.iterator();
			boolean audioSucc = true;

			while(iterator.hasNext()) {
				VoiceRecord voiceitem = (VoiceRecord)iterator.next();
				if(!TextUtils.isEmpty(voiceitem.path)) {
					imgFile = new File(voiceitem.path);
					if(imgFile.exists()) {
						uploadFile(Drive.DriveApi.getAppFolder(this.driveClient), imgFile.getName(), "audio/amr", imgFile, voiceitem.noteId, voiceitem.driveId, System.currentTimeMillis());
					}

					audioSucc = false;
				}
			}

			return imageSucc && audioSucc;
		}
	}
	
	/**
	 * Each call starts its own thread; the service lock inside SyncTask makes overlapping tasks
	 * run one after another.
	 */
	public void startSync(int syncArgs) {
		if(isClientConnected()) {
			(new Thread(new SyncTask(syncArgs))).start();
		}
	}

	
	/**
	 * Sends localFile to Drive, either into an existing file when driveResId is set or as a new
	 * file in folder. JSON uploads store modifyDateSec as the description, which
	 * syncNotesFromDrive reads back as the cloud version. The work finishes in result callbacks,
	 * so this method can return before the upload is done; on success the callback saves
	 * modifyDateSec under the title in the preferences and records the Drive id.
	 */
	public void uploadFile(final DriveFolder folder, final String title, final String mimeType, final File localFile, final String noteId, final String driveResId, final long modifyDateSec) {
		if(folder != null) {
			if(title != null) {
				if(mimeType != null) {
					if(localFile != null) {
						try {
							final MetadataChangeSet.Builder metadataBuilder = (new MetadataChangeSet.Builder()).setTitle(title).setMimeType(mimeType);
							final ExecutionOptions.Builder optionsBuilder = (new ExecutionOptions.Builder()).setNotifyOnCompletion(true);
							if(TextUtils.equals(mimeType,  "application/json")) {
								metadataBuilder.setDescription(String.valueOf(modifyDateSec));
							}

							// With a known Drive id the existing file is opened for update; if
							// opening fails with a code other than 1502 the method gives up, while
							// 1502 falls through to creating a new file.
							if(!TextUtils.isEmpty(driveResId)) {
								DriveApi.DriveContentsResult output = DriveId.decodeFromString(driveResId).asDriveFile().open(driveClient, DriveFile.MODE_READ_ONLY | DriveFile.MODE_WRITE_ONLY, null).await();
								if(output == null) {
									return;
								}

								if(output.getStatus().isSuccess()) {
									// Images and audio that already have a Drive id are never
									// rewritten; only the log entry is made.
									if(!"application/json".equals(mimeType)) {
										writeLog("文件:",title,"已经提交到云端!");
										return;
									}

									try {
										DriveContents contents = output.getDriveContents();
										copyToContents(contents, localFile);
										// Tag files overwrite whatever is in Drive, while note
										// files keep the remote copy on a commit conflict.
										if(title.startsWith("_tag")) {
											optionsBuilder.setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE);
										} else {
											optionsBuilder.setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_KEEP_REMOTE);
										}

										contents.commit(driveClient, metadataBuilder.build(), optionsBuilder.build()).setResultCallback(new ResultCallback<Status>() {
											@Override
											public void onResult(@NonNull Status status) {
												if(status != null && status.isSuccess()) {
													writeLog(title,"更新上传成功=>", driveResId);
													putPrefLong(RestoreService.this.getApplication(), title, modifyDateSec);
													updateDriveId(noteId, localFile, driveResId, mimeType);
												}

											}
										});
									} catch (Exception ex) {
										ex.printStackTrace();
										return;
									}

									return;
								}

								if(output.getStatus().getStatusCode() != 1502) {
									return;
								}
							}

							Drive.DriveApi.newDriveContents(driveClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
								@Override
								public void onResult(@NonNull DriveApi.DriveContentsResult result) {
									if(result != null && result.getStatus().isSuccess()) {
										try {
											DriveContents contents = result.getDriveContents();
											RestoreService.this.copyToContents(contents, localFile);
											folder.createFile(driveClient, metadataBuilder.build(), contents, optionsBuilder.build()).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
												@Override
												public void onResult(@NonNull DriveFolder.DriveFileResult createResult) {
													if(createResult != null && createResult.getStatus().isSuccess()) {
														writeLog("首次上传成功=>",title, " ", createResult.getDriveFile().getDriveId().encodeToString());
														putPrefLong(RestoreService.this.getApplication(), title, modifyDateSec);
														updateDriveId(noteId, localFile, createResult.getDriveFile().getDriveId().encodeToString(), mimeType);
													}
												}
											});
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}

								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				}
			}
		}
	}

	/**
	 * Returns true at once when the file is already on disk; otherwise downloads the Drive file
	 * into it with a blocking call and reports whether the file now exists. Any exception,
	 * including one from decoding the id, yields false.
	 */
	private boolean ensureLocalFile(File localFile, @Nullable String driveResId) {
		if(localFile.exists()) {
			return true;
		}

		try {
			DriveApi.DriveContentsResult output = DriveId.decodeFromString(driveResId).asDriveFile().open(this.driveClient, DriveFile.MODE_READ_ONLY, null).await();
			if(output.getStatus().isSuccess()) {
				saveToFile(output.getDriveContents(), localFile);
				if(localFile.exists()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Stores the Drive id on the row that owns localFile, choosing the table by MIME type: voice
	 * and image rows are matched by their absolute path, note rows by noteId. After a JSON upload
	 * the exported file is deleted, whether or not a noteId was given.
	 */
	private void updateDriveId(final String noteId,final File localFile,final String driveResId, final String mimeType) {
		if(!TextUtils.isEmpty(driveResId)) {
			ContentValues values = new ContentValues();
			values.put("_drive_id", driveResId);
			if("audio/amr".endsWith(mimeType)) {
				DatabaseHelper.getDatabase().update("Voice", values, "_voicePath like ?", new String[]{localFile.getAbsolutePath()});
			} else if("image/jpeg".endsWith(mimeType)) {
				DatabaseHelper.getDatabase().update("Image", values, "_imageData like ?", new String[]{localFile.getAbsolutePath()});
			} else if("application/json".endsWith(mimeType)) {
				if(!TextUtils.isEmpty(noteId)) {
					DatabaseHelper.getDatabase().update("Note", values, AppUtils.concat(new Object[]{"_id", "=", noteId}), null);
				}

				localFile.delete();
			}
		}
	}

	
	/**
	 * A null or empty list does nothing, so action 2 without a "del" extra is harmless.
	 */
	public void deleteDriveFiles(List<String> deletes) {
		if(deletes != null && !deletes.isEmpty()) {
			deleteDriveIds(deletes);
		}
	}
	
	private void checkConnectionAndUpload() {
		// Blocks until Drive answers the sync request; the note sync runs on success or on status
		// code 1507.
		Status status = Drive.DriveApi.requestSync(driveClient).await();
		if(isStatusOk(status)) {
			syncNotesFromDrive();
		}
	}

	public void deleteDriveIds(List<String> driveIds) {
		int size = driveIds.size();

		for (int i = 0; i < size; ++i) {
			String driveId = driveIds.get(i);
			if (!TextUtils.isEmpty(driveId)) {
				// Each delete waits for its result before the next one; empty ids are skipped.
				DriveId.decodeFromString(driveId).asDriveFile().delete(driveClient).await();
			}
		}

	}

	private boolean isStatusOk(Status status) {
		return status.isSuccess() || status.getStatusCode() == 1507;
	}

	/**
	 * Copies the Drive contents into localFile, creating parent directories as the commons-io call
	 * does. Copy errors are only printed, and the contents are always discarded so the handle is
	 * released; callers check the file on disk to detect failure.
	 */
	public void saveToFile(DriveContents contents, File localFile) {
		try {
			FileUtils.copyInputStreamToFile(contents.getInputStream(), localFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(contents != null)
				contents.discard(driveClient);
		}

	}
	
	
	/**
	 * Turns a downloaded note JSON into local rows in two passes over its items. The first pass
	 * builds the plain text, the first to-do line and the first image and audio paths, and
	 * downloads missing media; if any media file cannot be fetched or lies outside its directory,
	 * nothing is written and the JSON is kept. The second pass, inside one transaction, re-inserts
	 * to-dos, voices and images and stores the note with the cloud header's dates.
	 */
	private void parseDownloadedNote(String localJson, String driveId, boolean mayBeConflict) {
		writeLog("!!>>>>>>>>>>>>解析已经下载成功的笔记:",localJson);
		if(!TextUtils.isEmpty(localJson)) {
			String json = NoteExporter.readFileText(localJson);
			Map<String, Object> tuple = NoteExporter.parseNoteBundle(json);
			NoteHeader header = tuple.containsKey("_array_info") ? (NoteHeader)tuple.get("_array_info") : null;
			if(header != null && !TextUtils.isEmpty(header.randomId)) {
				String mixedString = "";
				
				
				String noteContent = "";
				String noteFirstLine = "";
				String noteMixedThumbImage = "";
				String noteMixedThumbAudio = "";
				int downloadedCount = 1;
				File audioFile;
				ImageRecord imgRecord;
				File imageFile;
				ArrayList objList = (ArrayList)tuple.get("Note");
				Iterator iterator = objList.iterator();
				
				while(iterator.hasNext()) {
					Object obj = iterator.next();
					if(obj instanceof NoteExporter.NameProvider) {
						String key = ((NoteExporter.NameProvider)obj).getKey();
						if("_content".equals(key)) {
							ContentItem contentItem = (ContentItem)obj;
							if(!TextUtils.isEmpty(contentItem.text)) {
								noteContent = NoteRepository.appendLine(noteContent, contentItem.text);
							}
						} else if("_voice".equals(key)) {
							VoiceRecord voiceRecord = (VoiceRecord)obj;
							audioFile = new File(AppUtils.getVoiceDir(this), voiceRecord.path);
							if(!isInsideDir(new File(AppUtils.getVoiceDir(this), "."), audioFile)
									|| !ensureLocalFile(audioFile, voiceRecord.driveId)) {
								downloadedCount = 0;
							} else {
								voiceRecord.path = audioFile.getAbsolutePath();
								voiceRecord.resourceId = DriveId.decodeFromString(voiceRecord.driveId).getResourceId();
							}

							if(TextUtils.isEmpty(noteMixedThumbAudio)) {
								noteMixedThumbAudio = audioFile.getAbsolutePath();
							}
						} else if("_image".equals(key)) {
							imgRecord = (ImageRecord)obj;
							// Image paths starting with "R" are not treated as files to fetch; the
							// path is only used as a thumbnail if none has been set.
							if(!imgRecord.path.startsWith("R")) {
								imageFile = new File(AppUtils.getImageDir(this), imgRecord.path);
								if(!isInsideDir(new File(AppUtils.getImageDir(this), "."), imageFile)
										|| !ensureLocalFile(imageFile, imgRecord.driveId)) {
									downloadedCount = 0;
								} else {
									imgRecord.path = imageFile.getAbsolutePath();
									imgRecord.resourceId = DriveId.decodeFromString(imgRecord.driveId).getResourceId();
								}

								if(TextUtils.isEmpty(noteMixedThumbImage)) {
									noteMixedThumbImage = imageFile.getAbsolutePath();
								}
							} else if(TextUtils.isEmpty(noteMixedThumbImage)) {
								noteMixedThumbImage = imgRecord.path;
							}
						} else if("_todo".equals(key)) {
							TodoItem todoItem = (TodoItem)obj;
							noteContent = NoteRepository.appendLine(noteContent, todoItem.content);
							if(TextUtils.isEmpty(noteFirstLine)) {
								noteFirstLine = todoItem.content;
							}

						}
					}
				}
				
				if(downloadedCount != 0) {
					try {
						DatabaseHelper.getDatabase().beginTransaction();
						// A possible conflict always starts from 0, so the cloud copy never
						// overwrites the local note found by random id.
						long noteId = mayBeConflict ? 0 : NoteRepository.getIdByRandomId(header.randomId);
						//本地没有找到对应的笔记表
						ContentValues values;
						if(noteId == 0L) {
							values = NoteRepository.buildNoteValuesWithDates(1,
									noteContent,
									header.createDate,
									header.modifiedDate,
									header.lockNotes,
									noteContent,
									noteFirstLine,
									noteMixedThumbImage,
									noteMixedThumbAudio,
									null,
									null);
							values.put("_random_id", header.randomId);
							//如果有冲突
							if(mayBeConflict) {
								// The result selects the outcome: "-1" aborts, and the return
								// leaves the transaction unmarked so the finally block rolls it
								// back; a non-empty id reuses that note after clearing its to-dos,
								// images and voices; an empty result inserts a new row flagged as
								// a conflict.
								String docId = NoteRepository.findNoteIdByDate(header.randomId, header.modifiedDate);
								if("-1".equals(docId)) {
									return;
								}

								if(!TextUtils.isEmpty(docId)) {
									noteId = Long.parseLong(docId);
									DatabaseHelper.getDatabase().delete("ToDo", AppUtils.concat(new Object[]{"_note_id", "=", Long.valueOf(noteId)}), null);
									NoteRepository.deleteImages(docId);
									NoteRepository.deleteVoices(docId);
								} else {
									values.put("_is_conflict", Integer.valueOf(1));
								}
							}

							if(noteId == 0L) {
								noteId = DatabaseHelper.getDatabase().insert("Note", null, values);
							}
						} else {
							//判断是否有更新
							if(NoteRepository.getModifiedDate(String.valueOf(noteId)) == header.modifiedDate
									&& NoteRepository.getUploadDate(header.randomId) == header.modifiedDate) {
								return;
							}

							// Old to-dos are removed because the loop below inserts the cloud list
							// again with new row ids.
							DatabaseHelper.getDatabase().delete("ToDo", AppUtils.concat(new Object[]{"_note_id", "=", Long.valueOf(noteId)}), null);
						}

						//解析文件，添加笔记到本地数据库
						ArrayList<String> todoIds = new ArrayList();
						List<String> imagesOfNote = new ArrayList();
						List<String> voicesOfNote = new ArrayList();
						
						Object values1;
						// mixedString records the note's item order, tagging content with 0,
						// to-dos with 1, voices with 2 and images with 3; each non-content item is
						// added only when its insert returns a positive row id.
						for(iterator = objList.iterator(); iterator.hasNext(); 
						) {
							values1 = iterator.next();
							if(values1 instanceof NoteExporter.NameProvider) {
								String fieldname = ((NoteExporter.NameProvider)values1).getKey();
								if("_content".equals(fieldname)) {
									ContentItem contentItem = (ContentItem)values1;
									if(!TextUtils.isEmpty(contentItem.text)) {
										mixedString = NoteRepository.wrapTaggedContent(0, mixedString, contentItem.text);
									}
								} else if("_todo".equals(fieldname)) {
									TodoItem todoItem = (TodoItem)values1;
									long insertedId = NoteRepository.insertTodo(String.valueOf(noteId), todoItem.content,
											todoItem.type, Long.parseLong(todoItem.order));
									if(insertedId > 0L) {
										todoIds.add(String.valueOf(insertedId));
										mixedString = NoteRepository.wrapTaggedContent(1, mixedString, String.valueOf(insertedId));
									}
								} else if("_voice".equals(fieldname)) {
									VoiceRecord savedvoice = (VoiceRecord)values1;
									savedvoice.noteId = String.valueOf(noteId);
									long insertedvoiceId = NoteRepository.saveVoice(savedvoice);
									if(insertedvoiceId > 0L) {
										voicesOfNote.add(String.valueOf(insertedvoiceId));
										mixedString = NoteRepository.wrapTaggedContent(2,mixedString,String.valueOf(insertedvoiceId));
									}
								} else if("_image".equals(fieldname)) {
									ImageRecord savedImage = (ImageRecord)values1;
									savedImage.noteId = String.valueOf(noteId);
									long imageId = NoteRepository.saveImage(savedImage);
									if(imageId > 0L) {
										imagesOfNote.add(String.valueOf(imageId));
										mixedString = NoteRepository.wrapTaggedContent(3,mixedString,String.valueOf(imageId));
									}
								}
							}
						}

						//添加笔记标签
						ArrayList tagList = (ArrayList)tuple.get("Tag");
						ArrayList<String> tagIds = new ArrayList();
						Iterator tagIterator = tagList.iterator();

						while(tagIterator.hasNext()) {
							TagItem tag = (TagItem)tagIterator.next();
							// Tags are matched by random id; a tag unknown locally is dropped from
							// the note.
							String tagId = NoteRepository.getTagId(tag.randomId);
							if(!TextUtils.isEmpty(tagId)) {
								tagIds.add(tagId);
							}
						}

						// The note row is written in full here, overwriting the values used for
						// the insert above.
						values1 = NoteRepository.buildNoteValues(2,
								mixedString,
								header.modifiedDate,
								header.lockNotes,
								noteContent,
								noteFirstLine,
								noteMixedThumbImage,
								noteMixedThumbAudio,
								todoIds,
								tagIds);
						((ContentValues)values1).put("_recover", Integer.valueOf(header.recover));
						((ContentValues)values1).put("_drive_id", driveId);
						((ContentValues)values1).put("_upload_date", Long.valueOf(header.modifiedDate));
						((ContentValues)values1).put("_random_id", header.randomId);
						DatabaseHelper.getDatabase().update("Note", ((ContentValues)values1), AppUtils.concat(new Object[]{"_id = ", Long.valueOf(noteId)}), null);

						DatabaseHelper.getDatabase().setTransactionSuccessful();
						// The conflict marker is removed only after the transaction is marked
						// successful.
						AppUtils.deleteFileQuietly(new File(this.getDir("conflict_notes", Context.MODE_PRIVATE), header.randomId));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						DatabaseHelper.getDatabase().endTransaction();
					}

					// Reached only when the method did not return early; the JSON copy is deleted
					// and the note list refreshed whether or not the transaction succeeded.
					AppUtils.deleteFileQuietly(new File(localJson));
					notifyRefresh();
				}
			}
		}
	}
	
	/**
	 * Appends one timestamped line to a hidden log in the app cache directory, joining all
	 * arguments; the "kk" pattern prints hours 1 to 24. Any write error is ignored so logging can
	 * never stop a sync.
	 */
	public static void writeLog(Object... msgArgs) {
		try {
			File file = new File(AppUtils.cacheDir, ".drive.log");
			DateFormat dateFormat = new SimpleDateFormat ( "yyyy-MM-dd kk:mm:ss  " );
			String msg = AppUtils.concat(msgArgs);
			FileUtils.writeStringToFile(file, AppUtils.concat(dateFormat.format(System.currentTimeMillis()), msg, "\n"), StandardCharsets.UTF_8, true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Missing keys read as 0, which checkCloudTags treats as "no tag upload pending" and as a
	 * never-applied tag version.
	 */
	public static long getPrefLong(Context context, String name) {
		return getPrefs(context).getLong(name, 0);
	}
	
	/**
	 * Uses commit rather than apply, so the value is on disk when this returns and the boolean
	 * reports whether it was written.
	 */
	public static boolean putPrefLong(Context ctx, String name, long value) {
		return getPrefs(ctx).edit().putLong(name, value).commit();
	}

	/**
	 * Setting the tag flag to -1 makes the next full sync push the local tags to Drive before
	 * syncing notes.
	 */
	public static void startAutoSync(Context ctx) {
		putPrefLong(ctx, AppUtils.tagFileSuffix, -1);
		startSyncWithTag(ctx, 1);
	}

	public static void startSyncWithTag(Context context, int action) {
		startSyncService(context, action, null);
	}

	
	/**
	 * Does nothing unless the sync preference is on. The "_tag" and "del" extras written here are
	 * the ones onStartCommand reads.
	 */
	public static void startSyncService(Context context,int action,
								  ArrayList delDriveIds) {
		if(AppUtils.getPrefBoolean(context, "could_note_key", false)) {
			AppUtils.sendAppAction(context, "com.evrarel.notes.ACTION_RESET_AUTO_SYNC_INTERVAL");

			Intent intent = new Intent();
			intent.putExtra("_tag", action);
			if(delDriveIds != null) {
				intent.putStringArrayListExtra("del", delDriveIds);
			}

			intent.setClass(context, RestoreService.class);
			context.startService(intent);
		}

	}
	
	public static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences("google_drive_mixnote", Context.MODE_PRIVATE);
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator is appended so that, for example, "/files/json2/a" is not taken to be inside
	 * "/files/json".
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Writes the local file into the Drive contents through their file descriptor in 4 KB chunks;
	 * the loop ends when read returns -1 at end of file. The output stream is closed even if
	 * copying fails.
	 */
	private void copyToContents(DriveContents contents, File localFile) throws IOException {
		ParcelFileDescriptor dest = contents.getParcelFileDescriptor();
		OutputStream outputStream = new FileOutputStream(dest.getFileDescriptor());

		try {
			byte[] buffer = new byte[4096];
			InputStream localInput = new FileInputStream(localFile);

			int n;
			while((n = localInput.read(buffer, 0, buffer.length)) > 0) {
				outputStream.write(buffer, 0, n);
			}

			outputStream.flush();
		} finally {
			outputStream.close();
		}

	}
}
