/*
 * Shows a centered dialog that plays one audio file through a single MediaPlayer, with a seek bar,
 * elapsed and total time labels, a play/pause button and previous/next buttons. open resets the
 * controls, shows the dialog and posts MSG_LOAD_SOURCE 500 ms later. The handler then calls
 * loadSource, which prepares the player synchronously and starts the progress loop. While the
 * dialog is showing, MSG_PROGRESS reposts itself every 30 ms; pausing, dragging, completion and
 * dismissal remove it. Clicks, completion and dismissal are passed to the PlaybackListener, with
 * index 0 for previous, 1 for next and 2 for play/pause.
 */
package com.evrarel.notes.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;

public class MicPlayDialog implements DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Dialog dialog;
	private MediaPlayer mediaPlayer;

	private TextView playingTimeView, totalTimeView;
	private SeekBar seekBar;
	private ImageButton playPauseButton, beforeButton, afterButton;
	private View layoutView;

	/**
	 * True only while the user drags the thumb. It lets onProgressChanged write the elapsed label
	 * and stops onCompletion from overwriting it.
	 */
	private boolean seeking;

	private static final int MSG_PROGRESS = 1;

	private static final int MSG_LOAD_SOURCE = 2;

	private PlaybackListener listener;

	private String sourcePath = null;

	/**
	 * Position in ms last written to the seek bar by the progress loop. It can run slightly ahead
	 * of the player, and reset sets it back to 0.
	 */
	public int lastPosition = 0;

	/**
	 * Resume point in ms, used by the play button only when above 0. onCompletion sets it when
	 * playback ends more than 100 ms before the duration; loadSource and a resume clear it.
	 */
	public int pausedPosition = 0;

	public interface PlaybackListener {
		public boolean onDismissed(MicPlayDialog dialog);
		public boolean onPlayCompleted(MicPlayDialog dialog);
		public boolean onControlClick(MicPlayDialog dialog, int index);
	}

	public MicPlayDialog(Activity activity, PlaybackListener listener) {
		initDialog(activity);
		this.listener = listener;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	/**
	 * Starts the player if it is not already playing, then seeks when position is 0 or more, so -1
	 * means keep the current position. It switches the icon to pause and restarts the progress
	 * loop.
	 */
	private void startPlayback(int position) {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
		if(position > -1){
			mediaPlayer.seekTo(position);
		}
		playPauseButton.setImageResource(R.drawable.mic_play_dialog_pause_style);
		handler.sendEmptyMessage(MSG_PROGRESS);
	}

	public ImageButton getBeforeButton() {
		return beforeButton;
	}

	public void initDialog(Activity activity) {
		dialog = new Dialog(activity, R.style.mic_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(this);
		Window win = dialog.getWindow();
		win.setWindowAnimations(R.style.rec_style);
		layoutView = activity.getLayoutInflater().inflate(R.layout.mic_play_dialog, null);
		playPauseButton = (ImageButton) layoutView.findViewById(R.id.mic_play_ctl_btn);
		playingTimeView = (TextView) layoutView.findViewById(R.id.mic_playing_time);
		totalTimeView = (TextView) layoutView.findViewById(R.id.mic_play_time);
		seekBar = (SeekBar) layoutView.findViewById(R.id.mic_play_seekbar);
		beforeButton = (ImageButton) layoutView.findViewById(R.id.mic_play_befor_btn);
		afterButton = (ImageButton) layoutView.findViewById(R.id.mic_play_after_btn);
		layoutView.findViewById(R.id.close_play_mic).setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		beforeButton.setOnClickListener(this);
		afterButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		win.setContentView(layoutView);

		// 设置宽度
		WindowManager wm = activity.getWindowManager();
		android.view.WindowManager.LayoutParams layoutParams = win.getAttributes();
		Point outSize = AppUtils.getScreenSize(wm);
		// The window is 90% of the screen width, capped at mic_dialog_max_width. For example, a
		// 1080 px screen gives 972 px unless the dimension is smaller.
		layoutParams.width = (int) (outSize.x * 0.9);
		if (layoutParams.width > (int) activity.getResources().getDimension(R.dimen.mic_dialog_max_width)) {
			layoutParams.width = (int) activity.getResources().getDimension(R.dimen.mic_dialog_max_width);
		}
		win.setAttributes(layoutParams);
		win.setGravity(Gravity.CENTER);
	}

	public void open(String path) {
		reset();
		if (!dialog.isShowing()) {
			dialog.show();
		}
		// The path travels as the message object. reset removes a pending load, so a second open
		// within 500 ms replaces the first.
		handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_SOURCE, path), 500);
	}

	public ImageButton getAfterButton() {
		return afterButton;
	}
	/**
	 * Resets the player, sets the file descriptor as its source, prepares it synchronously and
	 * uses the duration in ms as the seek bar maximum. Any failure is swallowed and leaves the
	 * controls as reset left them. The finally block also ignores the exception from closing a
	 * stream that never opened.
	 */
	public void loadSource(String path)
	{
		sourcePath = path;
		FileInputStream fs = null;
		try {
			// sourcePath was stored before trimming, so it keeps the untrimmed string.
			path = path.trim();
			File file = new File(path);
			fs = new FileInputStream(file);
			mediaPlayer.reset();
			mediaPlayer.setDataSource(fs.getFD());
			mediaPlayer.prepare();
			int duration = mediaPlayer.getDuration();
			seekBar.setMax(duration);
			playPauseButton.setImageResource(R.drawable.mic_play_dialog_pause_style);
			totalTimeView.setText(AppUtils.formatDuration(AppUtils.clampToMin(duration)));
			handler.sendEmptyMessage(MSG_PROGRESS);
			pausedPosition = 0;
		} catch (Exception e) {
		} finally{
			try {
				fs.close();
			} catch (Exception e) {
			}
		}
	}
	public void pause() {
		mediaPlayer.pause();
		handler.removeMessages(MSG_PROGRESS);
	}

	/**
	 * Clears both pending messages and the visible state. It leaves the MediaPlayer and
	 * pausedPosition untouched.
	 */
	public void reset() {
		handler.removeMessages(MSG_PROGRESS);
		handler.removeMessages(MSG_LOAD_SOURCE);
		
		playingTimeView.setText(R.string.zero_time);
		totalTimeView.setText(R.string.zero_time);
		seekBar.setProgress(0);
		lastPosition = 0;
		sourcePath = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 关闭
		case R.id.close_play_mic:
			dialog.dismiss();
			break;
		// 播放暂停
		case R.id.mic_play_ctl_btn:
			// The listener is called before the toggle, so it sees the player state from before
			// the click.
			if (listener != null) {
				listener.onControlClick(this, 2);
			}
			if (!mediaPlayer.isPlaying()) {
				playPauseButton.setImageResource(R.drawable.mic_play_dialog_pause_style);
				// For example, pausedPosition 4000 starts playback, seeks to 4000 ms and then
				// clears the resume point.
				if(pausedPosition > 0)
				{
					startPlayback(pausedPosition);
					pausedPosition = 0;
				}
				else
				{
					startPlayback(-1);
				}
			} else {
				playPauseButton.setImageResource(R.drawable.mic_play_dialog_play_style);
				pause();
			}
			break;
		// 上一个
		case R.id.mic_play_befor_btn:
			if (listener != null) {
				listener.onControlClick(this, 0);
			}
			break;
		// 下一个
		case R.id.mic_play_after_btn:
			if (listener != null) {
				listener.onControlClick(this, 1);
			}
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			listener.onPlayCompleted(this);
		}
		handler.removeMessages(MSG_PROGRESS);
		// Playback counts as finished when it ends within 100 ms of the duration, and the seek bar
		// is then filled. For example, duration 60000 and position 59950 give 50. Otherwise the
		// next play resumes from lastPosition.
		if (mp.getDuration() - mp.getCurrentPosition() < 100) {
			seekBar.setProgress(mp.getDuration());
		}
		else
		{
			pausedPosition = lastPosition;
		}
		playPauseButton.setImageResource(R.drawable.mic_play_dialog_play_style);
		if (!seeking) {
			playingTimeView.setText(AppUtils.formatDuration(AppUtils.clampToMin(mp.getDuration())));
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.onDismissed(this);
		}
		// The player is stopped but kept; the next loadSource resets it before reuse.
		mediaPlayer.stop();
		reset();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only while dragging; during playback the progress loop writes this label.
		if (seeking) {
			playingTimeView.setText(AppUtils.formatDuration(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		handler.removeMessages(MSG_PROGRESS);
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seeking = false;
		// Releasing the thumb starts playback if it was stopped and seeks to the thumb position.
		startPlayback(seekBar.getProgress());
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PROGRESS:
				if (dialog.isShowing()) {
					this.sendEmptyMessageDelayed(MSG_PROGRESS, 30);
					int currentPosition = mediaPlayer.getCurrentPosition();
					// For example, lastPosition 1000 and a reported 950 give -50, so the bar moves
					// on to 1025. A reported 700 gives -300, so the bar jumps back to 700.
					int correct = currentPosition - lastPosition;
					// keep the progress moving smoothly while the reported position lags slightly behind
					if (correct < 0 && correct > -200) {
						lastPosition += 25;
					} else {
						lastPosition = currentPosition;
					}
					seekBar.setProgress(lastPosition);
					playingTimeView.setText(AppUtils.formatDuration(lastPosition));
				} else {
					this.removeMessages(MSG_PROGRESS);
				}
				break;
			case MSG_LOAD_SOURCE:
				if(msg.obj != null)
				{
					loadSource(msg.obj.toString());
				}
				break;
			}
		}
	};

}
