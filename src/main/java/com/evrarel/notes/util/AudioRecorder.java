/*
 * Records microphone audio as AMR narrowband at 8000 Hz into a file under the voice directory. The
 * constructor resolves filePath once. startRecording builds, prepares and starts the MediaRecorder
 * kept in recorder, and stopRecording stops and releases it. mode chooses what startRecording does
 * when it fails.
 */
package com.evrarel.notes.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;

public class AudioRecorder {
	
	private Context context;
	public final String filePath;
	
	private static int SAMPLING_RATE = 8000;
	/**
	 * The flags are bit values, but startRecording compares mode with ==. A combined mode of 3
	 * therefore takes the release branch.
	 */
	public static int MODE_REQUEST_PERMISSION = 1;
	public static int MODE_SILENT = 1 << 1;
	
	private int mode =  0;
	
	public AudioRecorder(Context context, int mode, String filePath) {
		this.context = context;
		
		this.filePath = resolvePath(filePath);
		this.mode = mode;
	}

	/**
	 * For example, "memo1" becomes "/memo1.amr" and then gets the voice directory prefixed. The
	 * dot check looks at the whole path, not just the last segment.
	 */
	public String resolvePath(String filePath) {
		if (!filePath.startsWith("/")) {
			filePath = AppUtils.concat(new Object[]{"/", filePath});
		}
		if(!filePath.contains(".")){
			filePath += ".amr";
		}
		return AppUtils.concat(new Object[]{AppUtils.getVoiceDir(context), filePath});
	}
	
	MediaRecorder recorder = null;

	public boolean startRecording() throws IOException {
		try {
			String sdCardState = Environment.getExternalStorageState();
			// The IOException is caught by the catch below, so callers get false instead of the
			// exception.
			if (!sdCardState.equals(Environment.MEDIA_MOUNTED)) {
				throw new IOException("SD Card is not mounted,It is  " + sdCardState + ".");
			}
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioSamplingRate(SAMPLING_RATE);
			recorder.setOutputFile(filePath);

			recorder.prepare();
			recorder.start();
			// Before Android M, a start that produced no file counts as failure; the recorder is
			// then left running and not released.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !AppUtils.fileExists(filePath)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// In request-permission mode the recorder reference is kept. Otherwise it is released
			// and dropped.
			boolean isRequestPermission = mode == MODE_REQUEST_PERMISSION;
			if (isRequestPermission) {
				final Intent i = new Intent("com.evrarel.notes.recorder.REQUES_PERMISSION");
				context.sendBroadcast(i);
			}else{
				if (recorder != null) {
					recorder.release();
				}
				recorder = null;
			}
			return false;
		}
	}

	/**
	 * A stop failure is ignored so that release still runs. The recorder field is not cleared
	 * afterwards.
	 */
	public void stopRecording() throws IOException {
		if (recorder != null) {
			recorder.setOnErrorListener(null);
			recorder.setPreviewDisplay(null);
			try {
				recorder.stop();
			} catch (Exception ignored) {
				// Ignore.
			}
			recorder.release();
		}
	}

}
