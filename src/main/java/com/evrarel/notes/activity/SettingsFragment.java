/*
 * Builds the settings screen: text size, lock type, about, a call-shake switch, a cloud note
 * switch, and export and import of a password-protected backup kept in the MixNote/backup folder
 * under the storage root. Every click arrives in onPreferenceClick and is routed by preference
 * key. Long work runs on plain threads as SyncTask, which report back through the handler by
 * message code, so dialogs and toasts only change on the handler's thread. Cloud sign-in goes from
 * onPreferenceClick through onActivityResult (request 4099) and checkAccount to app.connect. The
 * drive dialog and msgCheckCloud polling then track the connection until onConnected or
 * onConnectionFailed. The prefs "could_note_key" and "account_email" are the state these paths
 * share.
 */
package com.evrarel.notes.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.evrarel.util.UrlCodec;
import com.evrarel.frame.log.Logger;
import com.evrarel.lib_protect.AdvanceProtectActivity;
import com.evrarel.lib_protect.FingerprintUtils;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.TextSizeChoiceAdapter;
import com.evrarel.notes.data.ContentItem;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.ImageRecord;
import com.evrarel.notes.data.NoteHeader;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.data.TagItem;
import com.evrarel.notes.data.TodoItem;
import com.evrarel.notes.data.VoiceRecord;
import com.evrarel.notes.global.ApiClientApplication;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.ui.ExitDialogManager;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.DataCleaner;
import com.evrarel.notes.util.NoteExporter;
import com.evrarel.notes.util.ZipUtils;
import com.evrarel.preference.Preference;
import com.evrarel.preference.PreferenceFragment;
import com.evrarel.preference.SwitchPreference;
import com.evrarel.widget.ConfirmDialog;
import com.evrarel.widget.LoadingDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for preference clicks, for size picks from the text size dialog, and for the app's
 * Google API client connection callbacks. The same instance is passed to app.connect and
 * app.disconnect as both callbacks.
 */
public class SettingsFragment extends PreferenceFragment implements TextSizeChoiceAdapter.OnSizeSelectedListener, Preference.OnPreferenceClickListener ,
	  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private RecyclerView sizeListView;
	private TextSizeChoiceAdapter sizeAdapter;
	private Dialog sizeDialog;
	private List<Map<String,String>> sizeItems;
	private Preference aboutPref;
	/**
	 * Index into sizeItems, 0 to 2. onCreate loads it from the "text_size" pref with default 1 and
	 * uses it directly as a list index, so a stored value outside 0..2 makes sizeItems.get throw.
	 */
	private int textSize = 0;
	private Preference lockTypePref;
	private Preference textSizePref;
	private Preference exportPref;
	private Preference importPref;
	private SwitchPreference callShakePref;
	private LoadingDialog loadingDialog;

	/**
	 * Handler message codes. msgImportSuccess, msgExportSuccess and msgSwitchAccount are also the
	 * action codes given to SyncTask. msgExportSuccess is also placed in arg1 of msgTransferError
	 * to mark an export failure.
	 */
	private final int msgRefreshSummary = 1;
	private final int msgImportSuccess = 2;
	private final int msgExportSuccess = 3;
	private final int msgExportStart = 4;
	private final int msgTransferError = 5;
	private final int msgImportNotFound = 6;
	private final int msgCheckCloud = 7;
	private final int msgSwitchAccount = 8;
	private ApiClientApplication app;

	private SwitchPreference cloudNotePref;
	private LoadingDialog driveDialog;
	private ConfirmDialog importDialog;
	private ConfirmDialog exportDialog;
	private ConfirmDialog replaceAccountDialog;
	/**
	 * Holds the address from the latest showReplaceAccountDialog call. The yes listener is built
	 * only once and the dialog is reused, so the listener reads this field instead of capturing
	 * the first call's parameter.
	 */
	private String replaceAccountEmail;
	/**
	 * Set during import to the parent folder of the voice directory. The inner data archive is
	 * unzipped there, which brings back the voice, image and JSON folders that export packed.
	 */
	private String backupPath;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * Messages sent from SyncTask threads are handled there, so UI calls in handleMessage do not
	 * run on the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Sent 200 ms after a size is picked, so the new check mark is visible in the list
			// before the dialog closes and the summary is rewritten.
			if (msg.what == msgRefreshSummary) {
				sizeDialog.dismiss();
				updateTextSizeSummary();
			} else if (msg.what == msgExportSuccess) {
				loadingDialog.dismiss();
				AppUtils.showToast(mDoMoActivity, R.string.export_data_success);
			} else if(msg.what == msgImportSuccess) {
				loadingDialog.dismiss();
				AppUtils.showToast(mDoMoActivity, R.string.import_data_success);
				mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));
			} else if (msg.what == msgTransferError) {
				loadingDialog.dismiss();
				// arg1 carries the action that failed. msgExportSuccess selects the export error,
				// and any other value selects the import error.
				if (msg.arg1 == msgExportSuccess) {
					AppUtils.showToast(mDoMoActivity, R.string.export_data_error);
				} else {
					AppUtils.showToast(mDoMoActivity, R.string.import_data_error);
				}
			} else if(msg.what == msgCheckCloud){
				if (driveDialog.isShowing()) {
					if (app.isConnected()) {
						driveDialog.dismiss();
						cloudNotePref.setOnPreferenceClickListener(null);
						cloudNotePref.setChecked(true);
						cloudNotePref.setOnPreferenceClickListener(SettingsFragment.this);
					} else {
						// keep polling until the client is connected or the dialog is closed
						handler.sendEmptyMessage(msgCheckCloud);
					}
				}else {
					// The dialog was closed before a connection was made. If nothing has stored
					// the flag as true, the switch is turned back off. Like every other place that
					// sets the switch from code, this detaches the click listener around
					// setChecked.
					if (!AppUtils.getPrefBoolean(mDoMoActivity, "could_note_key", false)) {
						cloudNotePref.setOnPreferenceClickListener(null);
						cloudNotePref.setChecked(false);
						cloudNotePref.setOnPreferenceClickListener(SettingsFragment.this);
					}
				}
			}else if(msg.what == msgImportNotFound){
				loadingDialog.dismiss();
				AppUtils.showToast(mDoMoActivity, R.string.import_data_not_found);
			}else if (msg.what == msgExportStart) {
				File mixnoteFile = new File(AppUtils.concat(AppUtils.storageRoot, File.separator, "MixNote", File.separator, "backup", File.separator, "backup_data.dat"));
				if (mixnoteFile.exists()) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(mixnoteFile.lastModified());
					showExportDialog(dateFormat.format(cal.getTime()));
				} else {
					showProgress(mDoMoActivity.getString(R.string.export_data_loading));
					new Thread(new SyncTask(msgExportSuccess)).start();
				}
		}else if(msg.what == msgSwitchAccount){
			mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));
			app.connect(SettingsFragment.this, SettingsFragment.this);
			showDriveProgress();
		}
		}
	};


	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
					 Bundle savedInstanceState) {
		super.init(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context must be ApiClientApplication, or this cast throws.
		app = (ApiClientApplication) mActivity.getApplicationContext();
		mDoMoActivity.setTitle(R.string.settings);
		// Clears any existing preference screen before inflating the XML, so the preferences are
		// not added twice.
		removePreferenceScreen();
		addPreferencesFromResource(R.xml.preferences);

		mDoMoActivity.toolbar.setNavigationIcon(R.drawable.trash_back);

		// Order matters here. loadingDialog must exist before any transfer can show it, and
		// sizeItems must exist before the stored size is marked in it.
		initProgress();
		initSizeItems();
		initPreferences();
		textSize = AppUtils.getPrefInt(mDoMoActivity, "text_size", 1);
		// Marks the stored size as checked in the shared item list. With the default of 1, the
		// middle item gets "check_index" "1" and the others keep "0".
		sizeItems.get(textSize).put("check_index", "1");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors app.connect, which also registers this fragment as both callbacks.
		app.disconnect(this,this);
	}

	public void showProgress(String msg) {
		loadingDialog.setMessage(msg);
		loadingDialog.show();
	}

	/**
	 * Password for the backup archive. It takes characters at indices 5 through 12 (eight
	 * characters) of the UrlCodec encoding of the package name joined with "NoteVendor". Export
	 * and import both call it, so an archive only opens under the same package name. An encoding
	 * shorter than 13 characters would make substring throw.
	 */
	public String getPassword() {
		String password = UrlCodec.encode(AppUtils.concat(mDoMoActivity.getPackageName(), "NoteVendor"));
		password = password.substring(5, 13);
		return password;
	}

	private void initPreferences() {
		textSizePref = findPreference("text_size_list_key");
		aboutPref = findPreference("about_key");
		lockTypePref = findPreference("lock_type_key");
		exportPref = findPreference("export_key");
		importPref = findPreference("import_key");
		callShakePref = (SwitchPreference) findPreference("call_shake_key");
		cloudNotePref = (SwitchPreference) findPreference("could_note_key");
		// Same folder that SyncTask reads from and writes to; it is shown here in the import and
		// export summaries.
		String savePath = AppUtils.concat(AppUtils.storageRoot, File.separator, "MixNote", File.separator, "backup");
		importPref.setSummary(mDoMoActivity.getString(R.string.import_data_msg, savePath));
		exportPref.setSummary(mDoMoActivity.getString(R.string.export_data_msg, savePath));
		updateTextSizeSummary();
		updateLockSummary();
		updateAboutSummary();
		// The switch and its summary follow the stored flag. When on, the summary includes the
		// saved account email, or an empty string if none is saved.
		if (!AppUtils.getPrefBoolean(mDoMoActivity, "could_note_key", false)) {
			cloudNotePref.setSummary(getString(R.string.could_note_msg_off));
			cloudNotePref.setChecked(false);
		} else {
			cloudNotePref.setSummary(mDoMoActivity.getString(R.string.could_note_msg_on, AppUtils.getPrefString(mDoMoActivity, "account_email", "")));
			cloudNotePref.setChecked(true);
		}

		// If Play services are missing or invalid, or need an update, the switch is disabled and
		// the summary asks for install or update, formatted with the cloud note title. Any other
		// availability result leaves the switch enabled.
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mDoMoActivity) == ConnectionResult.SERVICE_INVALID){
			String msg =  getString(R.string.common_google_play_services_install_text);
			cloudNotePref.setSummary(String.format(msg,mDoMoActivity.getString(R.string.could_note_title)));
			cloudNotePref.setEnabled(false);
		}else if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mDoMoActivity) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
			String msg =  getString(R.string.common_google_play_services_update_text);
			cloudNotePref.setSummary(String.format(msg,mDoMoActivity.getString(R.string.could_note_title)));
			cloudNotePref.setEnabled(false);
		}

		if (!AppUtils.getPrefBoolean(mDoMoActivity, "call_shake_key", false)) {
			callShakePref.setChecked(false);
		} else {
			callShakePref.setChecked(true);
		}


		// All seven preferences share one listener. onPreferenceClick tells them apart by key.
		aboutPref.setOnPreferenceClickListener(this);
		lockTypePref.setOnPreferenceClickListener(this);
		textSizePref.setOnPreferenceClickListener(this);
		callShakePref.setOnPreferenceClickListener(this);
		cloudNotePref.setOnPreferenceClickListener(this);
		exportPref.setOnPreferenceClickListener(this);
		importPref.setOnPreferenceClickListener(this);


	}

	/**
	 * Produces the app name, then " v", then versionName; the version part is empty if the package
	 * lookup fails.
	 */
	public void updateAboutSummary() {
		String str = AppUtils.concat(mDoMoActivity.getString(R.string.app_name), " v", getAppVersion());
		aboutPref.setSummary(str);
	}

	/**
	 * Reads the pref rather than the textSize field. 0 shows the small label, 1 the middle label,
	 * and any other value the large label.
	 */
	public void updateTextSizeSummary() {
		int textSize = AppUtils.getPrefInt(mDoMoActivity, "text_size", 1);
		if (textSize == 0) {
			textSizePref.setSummary(getString(R.string.text_size_min));
		} else if (textSize == 1) {
			textSizePref.setSummary(getString(R.string.text_size_mid));
		} else {
			textSizePref.setSummary(getString(R.string.text_size_max));
		}
	}

	/**
	 * Protect type 0 means none, 1 means fingerprint, and any other value shows the app lock
	 * label.
	 */
	public void updateLockSummary() {
		int protectType = FingerprintUtils.getProtectedType(mDoMoActivity);
		if (protectType == 0) {
			lockTypePref.setSummary(getString(R.string.title_protect_none));
		} else if (protectType == 1) {
			lockTypePref.setSummary(getString(R.string.title_protect_fingerprint));
		} else {
			lockTypePref.setSummary(getString(R.string.title_protect_applock));
		}
	}

	/**
	 * Returns an empty string if the package cannot be found.
	 */
	public String getAppVersion() {
		String versionName = "";
		PackageManager packageManager = mDoMoActivity.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(mDoMoActivity.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * The first call builds a cancelable dialog and starts the msgCheckCloud polling loop. Later
	 * calls only reshow the same dialog.
	 */
	public void showDriveProgress() {
		if (driveDialog != null) {
			driveDialog.show();
		} else {
			driveDialog = new LoadingDialog(mDoMoActivity);
			driveDialog.setMessage(mDoMoActivity.getString(R.string.drive_connect_load));
			driveDialog.setCancelable(true);
			driveDialog.setCanceledOnTouchOutside(true);
			driveDialog.show();
			handler.sendEmptyMessage(msgCheckCloud);
		}
	}

	/**
	 * Not cancelable, so the user cannot close it during a transfer. Only handler messages from
	 * SyncTask dismiss it.
	 */
	public void initProgress(){
		loadingDialog = new LoadingDialog(mDoMoActivity);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Built once and reused. Each call refreshes the message with the existing backup's date. Yes
	 * starts the export thread, and no only closes the dialog.
	 */
	public void showExportDialog(String msg){
		if(exportDialog != null){
			exportDialog.setMessage(mDoMoActivity.getString(R.string.export_data_dialog_message, msg));
			exportDialog.show();
		}else {
			exportDialog = new ConfirmDialog(mDoMoActivity);
			exportDialog.setMessage(mDoMoActivity.getString(R.string.export_data_dialog_message, msg));
			exportDialog.setCancelable(true);
			exportDialog.setCanceledOnTouchOutside(true);
			exportDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProgress(mDoMoActivity.getString(R.string.export_data_loading));
					new Thread(new SyncTask(msgExportSuccess)).start();
				}
			});
			exportDialog.setNegativeButton(R.string.no, null);
			exportDialog.show();
		}
	}

	/**
	 * Built once and reused. On yes, for API levels above LOLLIPOP_MR1 without read storage
	 * permission, it requests storage access with code 11 and the import continues in
	 * onRequestPermissionsResult. Otherwise it starts the import thread and turns cloud notes off:
	 * flag false, client disconnected, switch unchecked.
	 */
	public void showImportDialog(){
		if(importDialog != null){
			importDialog.show();
		}else {
			importDialog = new ConfirmDialog(mDoMoActivity);
			importDialog.setMessage(R.string.import_data_dialog_msg);
			importDialog.setCancelable(true);
			importDialog.setCanceledOnTouchOutside(true);
			importDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && (ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
					} else {
						showProgress(mDoMoActivity.getString(R.string.import_data_loading));
						new Thread(new SyncTask(msgImportSuccess)).start();
						AppUtils.putPref(mDoMoActivity, "could_note_key", false);
						app.getClient().disconnect();
						cloudNotePref.setSummary(mDoMoActivity.getString(R.string.could_note_msg_off));
						cloudNotePref.setChecked(false);
					}
				}
			});
			importDialog.setNegativeButton(R.string.no,null);
			importDialog.show();
		}
	}

    /**
     * The message is formatted with the new email first and the old one second. Yes clears local
     * data on a thread, which leads to msgSwitchAccount, and saves the new email right away. No
     * turns cloud notes off and closes the drive dialog if it exists.
     */
    public void showReplaceAccountDialog(final String newAccountEmail, String oldAccountEmail){
        String msg = String.format(getString(R.string.drive_replace_user_msg),newAccountEmail,oldAccountEmail);
        replaceAccountEmail = newAccountEmail;
        if(replaceAccountDialog != null){
            replaceAccountDialog.setMessage(msg);
            replaceAccountDialog.show();
        }else {
			replaceAccountDialog = new ConfirmDialog(mDoMoActivity);
			replaceAccountDialog.setMessage(msg);
            replaceAccountDialog.setCancelable(true);
            replaceAccountDialog.setCanceledOnTouchOutside(true);
            replaceAccountDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Thread(new SyncTask(msgSwitchAccount)).start();
                    AppUtils.putPref(mDoMoActivity,"account_email",replaceAccountEmail);
                }
            });
            replaceAccountDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.putPref(mDoMoActivity, "could_note_key", false);
                    cloudNotePref.setOnPreferenceClickListener(null);
                    cloudNotePref.setChecked(false);
                    cloudNotePref.setOnPreferenceClickListener(SettingsFragment.this);
					if(driveDialog != null){
						driveDialog.dismiss();
					}
                }
            });
            replaceAccountDialog.show();
        }
    }

	/**
	 * Built once. The width is 80% of the screen width, capped at mic_dialog_max_width. For
	 * example, a 1080 px screen gives 864 px, which drops to the cap if the cap is smaller.
	 */
	public void showSizeDialog() {
		if (sizeDialog != null) {
			sizeDialog.show();
		} else {
			sizeDialog = new Dialog(mDoMoActivity, R.style.mic_dialog);
			Window window = sizeDialog.getWindow();
			window.setWindowAnimations(R.style.rec_style);
			View chekDialogView = getLayoutInflater().inflate(R.layout.text_size_chek_dialog, null);
			sizeListView = (RecyclerView) chekDialogView.findViewById(R.id.text_size_list_view);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mDoMoActivity);
			sizeListView.setLayoutManager(layoutManager);
			sizeListView.setHasFixedSize(true);

			sizeDialog.setCancelable(true);
			sizeDialog.setCanceledOnTouchOutside(true);
			window.setContentView(chekDialogView);
			WindowManager windowManager = mDoMoActivity.getWindowManager();
			WindowManager.LayoutParams lp = window.getAttributes();
			Point point = AppUtils.getScreenSize(windowManager);
			lp.width = (int) (point.x * 0.8);
			if (lp.width > (int) getResources().getDimension(R.dimen.mic_dialog_max_width)) {
				lp.width = (int) getResources().getDimension(R.dimen.mic_dialog_max_width);
			}


			window.setAttributes(lp);
			window.setGravity(Gravity.CENTER);
			// The adapter gets the same sizeItems list that setCheckedSize changes in place. It
			// reports picks through onSizeSelected.
			sizeAdapter = new TextSizeChoiceAdapter(mDoMoActivity, SettingsFragment.this, sizeItems);
			sizeListView.setAdapter(sizeAdapter);
			sizeAdapter.notifyDataSetChanged();
			sizeAdapter.setOnSizeSelectedListener(this);
			sizeDialog.show();
		}
	}

	/**
	 * Each row map holds the label under "_content" and "check_index" as "0" or "1". Every row
	 * starts unchecked.
	 */
	public Map<String,String> createSizeItem(String itemStr){
		Map<String,String> item = new HashMap<>();
		item.put("_content",itemStr);
		item.put("check_index","0");
		return item;
	}

	public void initSizeItems(){
		sizeItems = new ArrayList<>();
		sizeItems.add(createSizeItem(getString(R.string.text_size_min)));
		sizeItems.add(createSizeItem(getString(R.string.text_size_mid)));
		sizeItems.add(createSizeItem(getString(R.string.text_size_max)));
	}

	/**
	 * Leaves exactly one item at "1" when index is 0..2. Any other index leaves every item at "0".
	 */
	public void setCheckedSize(int index) {
		int total = sizeItems.size();
		for (int i = 0; i < total; i++) {
			Map<String, String> item = sizeItems.get(i);
			if (index == i) {
				item.put("check_index", "1");
			} else {
				item.put("check_index", "0");
			}
		}
	}

	/**
	 * Stores the choice, moves the check mark and pushes the list to the adapter. The delayed
	 * msgRefreshSummary then closes the dialog and rewrites the summary. It is only reached from
	 * the adapter's callback, so sizeAdapter is already set.
	 */
	public void setTextSize(int value) {
		AppUtils.putPref(mDoMoActivity, "text_size", value);
		textSize = value;
		setCheckedSize(textSize);
		sizeAdapter.setItems(sizeItems);
		handler.sendEmptyMessageDelayed(msgRefreshSummary, 200);
	}

	/**
	 * Always builds a msgTransferError message, with the failing action in arg1. For example,
	 * createMessage(msgExportSuccess) gives what 5 and arg1 3, which the handler shows as the
	 * export error.
	 */
	public Message createMessage(int what){
		Message message = new Message();
		message.what = msgTransferError;
		message.arg1 = what;
		return message;
	}

	/**
	 * Writes the current account email as the only content of account_email.txt in the JSON
	 * folder, so it is packed into the backup. Import compares it with the saved email. An
	 * IOException is only printed, and the export goes on without the file.
	 */
	public void writeAccountFile(String pref){
		String filePath = AppUtils.concat(AppUtils.getJsonDir(mDoMoActivity),"account_email",".txt");
		try {
			FileWriter writer = new FileWriter(filePath);
			writer.write(pref);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public void onSizeChanged(int position) {
	}

	@Override
	public void onSizeSelected(int position) {
		setTextSize(position);
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(aboutPref.getKey())) {
			startActivity(AgentActivity.createFragmentIntent(mDoMoActivity, 9));
		} else if (preference.getKey().equals(lockTypePref.getKey())) {
			startActivity(new Intent(mDoMoActivity, AdvanceProtectActivity.class));
		} else if(preference.getKey().equals(textSizePref.getKey())) {
			showSizeDialog();
		} else if (preference.getKey().equals(callShakePref.getKey())) {
			if (!AppUtils.getPrefBoolean(mDoMoActivity, "call_shake_key", false)) {
				AppUtils.putPref(mDoMoActivity, "call_shake_key", false);
			} else {
				AppUtils.putPref(mDoMoActivity, "call_shake_key", true);
			}
		} else if(preference.getKey().equals(exportPref.getKey())){
			// On API levels above LOLLIPOP_MR1 without read storage permission, it requests
			// storage access with code 12. Otherwise, and after a grant, msgExportStart decides
			// whether to confirm an overwrite first.
			if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && (ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
			} else {
				handler.sendEmptyMessage(msgExportStart);
			}
		} else if(preference.getKey().equals(importPref.getKey())) {
			showImportDialog();
		} else if(preference.getKey().equals(cloudNotePref.getKey())){
			// When the stored flag is false, the client is disconnected and the summary shows off.
			// Otherwise the flag is reset to false and the sign-in intent is launched with 4099.
			// The flag only becomes true again in onCloudConnected. A null intent counts as a
			// failure.
			if(!AppUtils.getPrefBoolean(mDoMoActivity, "could_note_key",false)){
				AppUtils.putPref(mDoMoActivity, "could_note_key", false);
				app.getClient().disconnect();
				cloudNotePref.setSummary(getString(R.string.could_note_msg_off));
			}else {
				AppUtils.putPref(mDoMoActivity, "could_note_key", false);
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(app.getClient());
				if(signInIntent != null){
					startActivityForResult(signInIntent, 4099);
				}else {
					onCloudFailed();
				}
			}
			// Sent in both branches so other screens reload after the cloud state changes.
			mDoMoActivity.sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));
		}
		return false;
	}

	/**
	 * Runs one transfer on its own thread. action is msgImportSuccess, msgExportSuccess or
	 * msgSwitchAccount, and each case ends by posting its result to the handler. A code not listed
	 * does nothing.
	 */
	class SyncTask implements Runnable {
		int action;

		public SyncTask(int action) {
			this.action = action;
		}

		@Override
		public void run() {
			switch (action) {
				// Import renames backup_data.dat to .zip and extracts it with the password, which
				// gives data.dat. It then clears the database and the voice, image and JSON
				// folders, and unzips data.dat into their parent folder. Finally it restores tags
				// and then each note file. Any exception in the file steps posts the import error
				// and stops.
				case msgImportSuccess: {
					boolean isChanged = false;
					try {
						String spath = AppUtils.concat(AppUtils.storageRoot, File.separator, "MixNote", File.separator, "backup", File.separator);
						String destFileStr = AppUtils.concat(spath,"backup_data",".zip");
						File sourceFile = new File(AppUtils.concat(spath,"backup_data",".dat"));
						if(!sourceFile.exists()){
							handler.sendEmptyMessage(msgImportNotFound);
							return;
						}
						// The rename result is not checked. The exists check below catches a
						// failed rename.
						sourceFile.renameTo(new File(destFileStr));
						File unZipFile = new File(destFileStr);
						if(!unZipFile.exists()){
							handler.sendEmptyMessage(msgImportNotFound);
							return;
						}
						ZipUtils.extractFiles(unZipFile, spath, getPassword());
						File mixnoteFile = new File(AppUtils.concat(spath, "data.dat"));

						// Local data is cleared only after extraction succeeded. A missing or
						// unreadable archive throws or returns earlier, so existing notes stay
						// untouched.
						DataCleaner.clearAllData(mActivity);

						backupPath = new File(AppUtils.getVoiceDir(mDoMoActivity)).getParentFile().getAbsolutePath();
						AppUtils.deleteFiles(AppUtils.getVoiceDir(mDoMoActivity),true);
						AppUtils.deleteFiles(AppUtils.getImageDir(mDoMoActivity),true);
						AppUtils.deleteFiles(AppUtils.getJsonDir(mDoMoActivity),true);

						ZipUtils.unzip(mixnoteFile, backupPath);
						File accountFile = new File(AppUtils.concat(AppUtils.getJsonDir(mDoMoActivity),"account_email",".txt"));
						String content = "";
						if(accountFile.exists()){
							content = FileUtils.readFileToString(accountFile, StandardCharsets.UTF_8);
						}
						String prefAccount = AppUtils.getPrefString(mDoMoActivity,"account_email","");
						// isChanged is true when the email stored in the backup differs from the
						// saved one. For example, a backup without account_email.txt gives "", and
						// any non-empty saved email then counts as changed.
						if(!content.equals(prefAccount)){
							isChanged = true;
						}
						// Renames the archive back to .dat so the same backup can be imported
						// again. The extracted data.dat is then deleted.
						if(unZipFile.exists()){
							File targetFile = new File(AppUtils.concat(spath,"backup_data",".dat"));
							unZipFile.renameTo(targetFile);
						}
						mixnoteFile.delete();
					} catch (Exception e) {
						handler.sendMessage(createMessage(msgImportSuccess));
						return;
					}
					// Tags go in before notes because restoreNoteFile maps each note's tags to row
					// ids by randomId through getTagId.
					importTags();
					File jsonFiles = new File(AppUtils.getJsonDir(mDoMoActivity));
					String tagName = AppUtils.concat("_tag",".json");
					if(jsonFiles.isDirectory()){
						File[] files = jsonFiles.listFiles();
						for(int i=0;i<files.length;i++){
							String fileName = files[i].getName();
							// _tag.json has already been consumed by importTags, and .txt files
							// hold the account email, so neither is a note.
							if(fileName.equals(tagName) || fileName.endsWith(".txt")){
								continue;
							}
							restoreNoteFile(files[i].getAbsolutePath(), isChanged);
						}
					}
					handler.sendEmptyMessage(msgImportSuccess);
				}
					break;
				// Exports each Note row whose _random_id is not a known uuid or whose _create_date
				// differs from _date. It then writes tags and the account file, zips the voice,
				// image and JSON folders into data.dat, and compresses that with the password into
				// backup_data.zip. The .zip is finally renamed to backup_data.dat.
				case msgExportSuccess:
					Cursor cursor = DatabaseHelper.getDatabase()
							.query("Note", null, null, null, null,
									null, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int noteId = cursor.getInt(cursor
								.getColumnIndexOrThrow("_id"));
						long create_date = cursor.getLong(cursor
								.getColumnIndexOrThrow("_create_date"));
						long date = cursor.getLong(cursor
								.getColumnIndexOrThrow("_date"));
						String uuid = cursor.getString(cursor.getColumnIndexOrThrow("_random_id"));
						boolean isKnown = AppUtils.isKnownUuid(uuid);
						if (!isKnown || create_date != date) {
							NoteExporter.exportNote(true, mDoMoActivity, String.valueOf(noteId), false);
						}
						cursor.moveToNext();
					}
					NoteExporter.exportTags(mDoMoActivity);
					cursor.close();
					String account_email = AppUtils.getPrefString(mDoMoActivity,"account_email","");
					writeAccountFile(account_email);
					File voiceDir = new File(AppUtils.getVoiceDir(mDoMoActivity));
					File imageDir = new File(AppUtils.getImageDir(mDoMoActivity));
					File dataDir = new File(AppUtils.getJsonDir(mDoMoActivity));
					Collection<File> files = new ArrayList<>();
					files.add(voiceDir);
					files.add(imageDir);
					files.add(dataDir);
					File dataFile = new File(AppUtils.concat(AppUtils.storageRoot, File.separator, "MixNote", File.separator, "backup", File.separator, "data.dat"));
					// Creates the backup folder on first export so the zip calls have somewhere to
					// write.
					if (!dataFile.getParentFile().exists()) {
						dataFile.getParentFile().mkdirs();
					}
					try {
						String savePath = AppUtils.concat(AppUtils.storageRoot, File.separator, "MixNote", File.separator, "backup", File.separator);
						ZipUtils.zip(files, dataFile);
						String destFileStr = AppUtils.concat(savePath,"backup_data",".zip");
						ZipUtils.compress(dataFile.getAbsolutePath(),destFileStr, false, getPassword());
						// Only the password-protected archive is kept; the unprotected inner
						// data.dat is removed.
						dataFile.delete();
						File zipFile = new File(destFileStr);
						if(zipFile.exists()){
							File backupFile = new File(AppUtils.concat(savePath,"backup_data",".dat"));
							zipFile.renameTo(backupFile);
							handler.sendEmptyMessage(msgExportSuccess);
						}else {
							handler.sendMessage(createMessage(msgExportSuccess));
						}
					} catch (Exception e) {
						handler.sendMessage(createMessage(msgExportSuccess));
					}
					break;
				case msgSwitchAccount:
					// Clearing runs on this worker thread. The connect and the UI work happen
					// afterwards in the handler.
					DataCleaner.clearAllData(mActivity);
					handler.sendEmptyMessage(msgSwitchAccount);
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int grantResult = -1;
		if ((grantResults != null) && (grantResults.length > 0)) {
			grantResult = grantResults[0];
		}
		if (requestCode == 11) {
			if (grantResult == PackageManager.PERMISSION_GRANTED) {
				showProgress(mDoMoActivity.getString(R.string.import_data_loading));
				new Thread(new SyncTask(msgImportSuccess)).start();
			} else {
				String msg = mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage));
				ExitDialogManager.getInstance().showDialog(mDoMoActivity, msg, false);
			}
		} else if (requestCode == 12) {
			if (grantResult == PackageManager.PERMISSION_GRANTED) {
				handler.sendEmptyMessage(msgExportStart);
			} else {
				String msg = mDoMoActivity.getString(R.string.permission_error, mDoMoActivity.getString(R.string.permission_storage));
				ExitDialogManager.getInstance().showDialog(mDoMoActivity, msg, false);
			}
		}
	}

	@Override
	public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
		return super.shouldShowRequestPermissionRationale(permission);
	}

	@Override
	public void ui(int id, Message msg) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void restoreNoteFile(String note_file, boolean isChanged){
		if (TextUtils.isEmpty(note_file)) {
			return;
		}
		Map<String, Object> imp_bundle = NoteExporter.parseNoteBundle(NoteExporter.readFileText(note_file));
		NoteHeader noteHeader = null;
		if (imp_bundle.containsKey("_array_info")) {
			noteHeader = (NoteHeader) imp_bundle.get("_array_info");
		}
		// A file with no header or an empty randomId is skipped, and this early return leaves the
		// file on disk.
		if (noteHeader == null || TextUtils.isEmpty(noteHeader.randomId)) {
			return;
		}
		String imp_note_content = "";
		String imp_note_todo_content = "";
		String imp_note_image_content = "";
		String imp_note_voice_content = "";

		ArrayList<Object> importNote = (ArrayList<Object>) imp_bundle.get("Note");
		for (Object obj : importNote) {
			if (!(obj instanceof NoteExporter.NameProvider)) {
				continue;
			}
			NoteExporter.NameProvider noteEntity = (NoteExporter.NameProvider) obj;
			String keyName = noteEntity.getKey();
			if ("_content".equals(keyName)) {
				ContentItem item = (ContentItem) noteEntity;
				if (!TextUtils.isEmpty(item.text)) {
					imp_note_content = NoteRepository.appendLine(imp_note_content, item.text);
				}
			} else if ("_voice".equals(keyName)) {
				VoiceRecord voiceItem = (VoiceRecord) noteEntity;
				File voiceFile = new File(AppUtils.getVoiceDir(mDoMoActivity), voiceItem.path);
				voiceItem.path = voiceFile.getAbsolutePath();
				if (TextUtils.isEmpty(imp_note_voice_content)) {
					imp_note_voice_content = voiceFile.getAbsolutePath();
				}
			} else if ("_image".equals(keyName)) {
				ImageRecord imageItem = (ImageRecord) noteEntity;
				// Image paths starting with "R" are kept as they are. All others are resolved
				// against the image folder, and the record's path is changed in place so the
				// second pass saves the absolute path.
				if (!imageItem.path.startsWith("R")) {
					File imageFile = new File(AppUtils.getImageDir(mDoMoActivity), imageItem.path);
					imageItem.path = imageFile.getAbsolutePath();
					if (TextUtils.isEmpty(imp_note_image_content)) {
						imp_note_image_content = imageFile.getAbsolutePath();
					}
				} else {
					if (TextUtils.isEmpty(imp_note_image_content)) {
						imp_note_image_content = imageItem.path;
					}
				}
			} else if ("_todo".equals(keyName)) {
				TodoItem todoItem = (TodoItem) noteEntity;
				imp_note_content = NoteRepository.appendLine(imp_note_content, todoItem.content);
				if (TextUtils.isEmpty(imp_note_todo_content)) {
					imp_note_todo_content = todoItem.content;
				}
			}
		}

		try {
			DatabaseHelper.getDatabase().beginTransaction();
			ContentValues noteFilterInfo = NoteRepository.buildNoteValuesWithDates(1, imp_note_content, noteHeader.createDate, noteHeader.modifiedDate, noteHeader.lockNotes, imp_note_content, imp_note_todo_content, imp_note_image_content, imp_note_voice_content, null, null);

			noteFilterInfo.put("_random_id", noteHeader.randomId);
			long db_id = DatabaseHelper.getDatabase().insert("Note", null, noteFilterInfo);
			ArrayList<String> todoIds = new ArrayList<>();
			String restoreNote = "";
			for (Object obj : importNote) {
				if (!(obj instanceof NoteExporter.NameProvider)) {
					continue;
				}
				NoteExporter.NameProvider noteEntity = (NoteExporter.NameProvider) obj;
				String keyName = noteEntity.getKey();
				if ("_content".equals(keyName)) {
					ContentItem item = (ContentItem) noteEntity;
					if (!TextUtils.isEmpty(item.text)) {
						restoreNote = NoteRepository.wrapTaggedContent(0, restoreNote, item.text);
					}
				} else if ("_todo".equals(keyName)) {
					TodoItem todoItem = (TodoItem) noteEntity;
					long todoId = NoteRepository.insertTodo(String.valueOf(db_id), todoItem.content, todoItem.type, Long.parseLong(todoItem.order));
					if (todoId > 0) {
						todoIds.add(String.valueOf(todoId));
						restoreNote = NoteRepository.wrapTaggedContent(1, restoreNote, String.valueOf(todoId));
					}
				} else if ("_voice".equals(keyName)) {
					VoiceRecord voiceItem = (VoiceRecord) noteEntity;
					voiceItem.noteId = String.valueOf(db_id);
					long voiceId = NoteRepository.saveVoice(voiceItem);
					if (voiceId > 0) {
						restoreNote = NoteRepository.wrapTaggedContent(2, restoreNote, String.valueOf(voiceId));
					}
				} else if ("_image".equals(keyName)) {
					ImageRecord imageItem = (ImageRecord) noteEntity;
					imageItem.noteId = String.valueOf(db_id);
					long imageId = NoteRepository.saveImage(imageItem);
					if (imageId > 0) {
						restoreNote = NoteRepository.wrapTaggedContent(3, restoreNote, String.valueOf(imageId));
					}
				}
			}
			ArrayList<String> imp_note_tags_content = new ArrayList<>();
			// Tags not found by randomId are dropped. Lookups depend on importTags having run
			// first.
			ArrayList<TagItem> importTag = (ArrayList<TagItem>) imp_bundle.get("Tag");
			for (TagItem tagItem : importTag) {
				String tag = NoteRepository.getTagId(tagItem.randomId);
				if (!TextUtils.isEmpty(tag)) {
					imp_note_tags_content.add(tag);
				}
			}
			ContentValues contentValues = NoteRepository.buildNoteValues(2, restoreNote, noteHeader.modifiedDate, noteHeader.lockNotes, imp_note_content, imp_note_todo_content, imp_note_image_content, imp_note_voice_content, todoIds, imp_note_tags_content);

			// Written in this update, and not in the insert, together with the drive id and random
			// id.
			contentValues.put("_recover", noteHeader.recover);

			// keep the upload date only when the backup belongs to the current account
			if(!isChanged){
				contentValues.put("_upload_date",noteHeader.uploadDate);
			}
			Logger.log("!!>>>>>>upload:",noteHeader.uploadDate);
			contentValues.put("_drive_id",noteHeader.driveId);
			contentValues.put("_random_id",noteHeader.randomId);

			// setTransactionSuccessful is reached only if every step passed. endTransaction in
			// finally then commits, or else rolls back the Note row and its children.
			DatabaseHelper.getDatabase().update("Note", contentValues,
					AppUtils.concat("_id = ", db_id), null);
			DatabaseHelper.getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.getDatabase().endTransaction();
		}
		// Deleted whether or not the restore succeeded.
		AppUtils.deleteFileQuietly(new File(note_file));
	}

	/**
	 * Inserts each tag from _tag.json unless a Tag row with the same name already exists, so tags
	 * matched by name are not duplicated. Any exception, such as a missing file, silently ends the
	 * loop, and the file is deleted either way.
	 */
	private void importTags() {
		File tag_file = new File(AppUtils.concat(AppUtils.getJsonDir(mDoMoActivity), File.separator, "_tag", ".json"));
		try {
			List<TagItem> importTag = NoteExporter.parseTags(FileUtils.readFileToString(tag_file, StandardCharsets.UTF_8));
			int count = importTag.size();
			for (int i = 0; i < count; i++) {
				TagItem tagItem = importTag.get(i);
				Cursor cursor = DatabaseHelper.getDatabase()
						.rawQuery("select * from Tag where _tag = ?", new String[]{tagItem.name});
				if (cursor.getCount() <= 0) {
					ContentValues tagContent = new ContentValues();
					tagContent.put("_tag", tagItem.name);
					tagContent.put("_recover", tagItem.status);
					tagContent.put("_date", tagItem.date);
					tagContent.put("_random_id", tagItem.randomId);
					DatabaseHelper.getDatabase().insert("Tag", null, tagContent);
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		AppUtils.deleteFileQuietly(tag_file);
	}

	/**
	 * Only called from onConnected after the drive dialog exists, so driveDialog is not null here.
	 * Sets the flag true and shows the saved email in the summary.
	 */
	public void onCloudConnected(){
		AppUtils.putPref(mDoMoActivity,"could_note_key",true);
		cloudNotePref.setOnPreferenceClickListener(null);
		cloudNotePref.setChecked(true);
		cloudNotePref.setOnPreferenceClickListener(SettingsFragment.this);
		driveDialog.dismiss();
		AppUtils.showToast(mDoMoActivity, R.string.drive_connect_success);
		cloudNotePref.setSummary(mDoMoActivity.getString(R.string.could_note_msg_on, AppUtils.getPrefString(mActivity,"account_email","")));
	}

	/**
	 * Turns cloud notes off and unchecks the switch. It can run before the drive dialog was ever
	 * created, so it checks for null.
	 */
	public void onCloudFailed(){
		AppUtils.putPref(mDoMoActivity,"could_note_key",false);
		cloudNotePref.setOnPreferenceClickListener(null);
		cloudNotePref.setChecked(false);
		cloudNotePref.setOnPreferenceClickListener(SettingsFragment.this);
		if(driveDialog != null){
			driveDialog.dismiss();
		}
		AppUtils.showToast(mDoMoActivity, R.string.drive_connect_failed);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 4099 && resultCode == Activity.RESULT_OK){
			String accountEmail = Auth.GoogleSignInApi.getSignInResultFromIntent(data).getSignInAccount().getEmail();
			if(!TextUtils.isEmpty(accountEmail)){
				checkAccount(accountEmail);
			}

		}else {
			onCloudFailed();
		}
	}

	/**
	 * A saved email that is non-empty and different from the new one asks the user to confirm the
	 * switch. If the saved email is empty or the same, the client connects at once and the new
	 * email is saved.
	 */
	private void checkAccount(String emailAddress){
		String tmpAccount = AppUtils.getPrefString(mDoMoActivity, "account_email","");
		if(!TextUtils.isEmpty(tmpAccount) && !tmpAccount.equals(emailAddress)){
            showReplaceAccountDialog(emailAddress, tmpAccount);
		}else {
			app.connect(this,this);
			showDriveProgress();
			AppUtils.putPref(mDoMoActivity,"account_email", emailAddress);
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if(driveDialog != null){
			onCloudConnected();
		}
		RestoreService.startSyncWithTag(mActivity, 1);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		AppUtils.putPref(mDoMoActivity,"could_note_key",false);
		if (connectionResult.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED) {
			onCloudFailed();
		}else {
			AppUtils.putPref(mDoMoActivity,"could_note_key", false);
			cloudNotePref.setOnPreferenceClickListener(null);
			cloudNotePref.setChecked(false);
			cloudNotePref.setOnPreferenceClickListener(SettingsFragment.this);
			driveDialog.dismiss();
			AppUtils.showToast(mDoMoActivity,R.string.drive_connect_sign);
		}
		if (!connectionResult.hasResolution()) {
			GoogleApiAvailability.getInstance().getErrorDialog(mDoMoActivity, connectionResult.getErrorCode(), 0).show();
			return;
		}

		try {
			connectionResult.startResolutionForResult(mDoMoActivity, 4099);
		} catch (IntentSender.SendIntentException e) {

		}
	}

}
