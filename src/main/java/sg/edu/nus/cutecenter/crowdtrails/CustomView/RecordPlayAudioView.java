package sg.edu.nus.cutecenter.crowdtrails.CustomView;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sg.edu.nus.cutecenter.crowdtrails.R;

/**
 * Toggles between a record panel and a play panel. Stopping a recording shows the play panel, and
 * delete switches back.
 */
public class RecordPlayAudioView extends LinearLayout implements View.OnClickListener {
	private ImageButton delAudBtn;
	private LinearLayout recordAudioLnrLyt, playAudioLnrLyt;
	private Chronometer recordChrmntr, playChrmntr;
	private TextView recordTxtVw, playTxtVw;
	private ImageButton recordAudBtn, playAudBtn;
	private static final String AUDIO_DIRECTORY_NAME = "CrowdTrail";
	private MediaRecorder audioRecorder;
	private MediaPlayer audioPlayer;
	private boolean isRecording = false, isPlaying = false;
	/**
	 * Path of the latest recording. It is null before any recording, when the recording could not
	 * start and after delete.
	 */
	private String outputAudioFile = null;

	public RecordPlayAudioView(Context context) {
		super(context);
		inflateLayout(context);
	}

	public RecordPlayAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.record_play_audio, this);

		playAudioLnrLyt = (LinearLayout) root.findViewById(R.id.playAudioLnrLyt);
		recordAudioLnrLyt = (LinearLayout) root.findViewById(R.id.recordAudioLnrLyt);

		delAudBtn = (ImageButton) root.findViewById(R.id.delAudioBtn);
		delAudBtn.setOnClickListener(this);

		recordTxtVw = (TextView) root.findViewById(R.id.recordTxtVw);
		playTxtVw = (TextView) root.findViewById(R.id.playTxtVw);

		recordChrmntr = (Chronometer) root.findViewById(R.id.recordChrmntr);
		playChrmntr = (Chronometer) root.findViewById(R.id.playChrmntr);

		recordAudBtn = (ImageButton) root.findViewById(R.id.recordAudioBtn);
		recordAudBtn.setOnClickListener(this);

		playAudBtn = (ImageButton) root.findViewById(R.id.playAudioBtn);
		playAudBtn.setOnClickListener(this);
	}

	public String getAudioPath() {
		return this.outputAudioFile;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.recordAudioBtn:
				// The flag flips before recording starts. If prepare or start fails, recordAudio
				// flips it back, so the next press starts a recording again.
				if (!isRecording) {
					isRecording = true;
					recordTxtVw.setText("Recording");
					recordChrmntr.setBase(SystemClock.elapsedRealtime());
					recordChrmntr.start();
					recordAudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_stop));
					recordAudio();
				} else {
					isRecording = false;
					recordTxtVw.setText("New Recording");
					recordChrmntr.setBase(SystemClock.elapsedRealtime());
					recordChrmntr.stop();
					recordAudioLnrLyt.setVisibility(GONE);
					playAudioLnrLyt.setVisibility(VISIBLE);
					stopRecord();
					recordAudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_record));
				}
				break;
			case R.id.playAudioBtn:
				if (!isPlaying) {
					isPlaying = true;
					playTxtVw.setText("Playing");
					playAudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_pause));
					playChrmntr.setBase(SystemClock.elapsedRealtime());
					playChrmntr.start();
					playAudio();
				} else {
					playTxtVw.setText("Play Audio");
					playAudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_play));
					playChrmntr.stop();
					isPlaying = false;
					stopPlay();
				}
				break;
			case R.id.delAudioBtn:
				// Delete stops any playback as the pause press does, resets the panels and play
				// state, and drops the recording.
				if (isPlaying)
					onClick(playAudBtn);
				isPlaying = false;
				outputAudioFile = null;
				playChrmntr.setBase(SystemClock.elapsedRealtime());
				recordAudioLnrLyt.setVisibility(VISIBLE);
				playAudioLnrLyt.setVisibility(GONE);
				break;
		}
	}

	private void stopPlay() {
		try {
			// The null check makes a second stop a no-op.
			if (audioPlayer != null) {
				audioPlayer.stop();
				audioPlayer.release();
				audioPlayer = null;
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Prepares synchronously before starting. A failure puts the controls back in the play state.
	 */
	private void playAudio() {
		try {
			audioPlayer = new MediaPlayer();
			audioPlayer.setDataSource(this.outputAudioFile);
			// On natural completion the player is released and the controls return to the play
			// state, so the next press starts playback again.
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					playTxtVw.setText("Play Audio");
					playAudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_play));
					playChrmntr.stop();
					isPlaying = false;
					mp.release();
					audioPlayer = null;
				}
			});
			audioPlayer.prepare();
			audioPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			audioPlayer.release();
			audioPlayer = null;
			// back to the play state, as a pause press does
			onClick(playAudBtn);
		}
	}

	private void recordAudio() {
		this.outputAudioFile = getOutputMediaFile();
		this.audioRecorder = new MediaRecorder();
		this.audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// A 3GP container with AMR narrowband audio, matching the .3gpp file name.
		this.audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		this.audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		this.audioRecorder.setOutputFile(this.outputAudioFile);

		try {
			this.audioRecorder.prepare();
			this.audioRecorder.start();
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			// No recording: the recorder goes, and the record panel is as before the press.
			this.audioRecorder.release();
			this.audioRecorder = null;
			this.outputAudioFile = null;
			isRecording = false;
			recordTxtVw.setText("New Recording");
			recordChrmntr.stop();
			recordAudBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_record));
		}
	}

	/**
	 * Builds a path AUDIO_yyyyMMdd_HHmmss.3gpp under the CrowdTrail directory on external storage.
	 * Two recordings within the same second get the same name.
	 */
	private static String getOutputMediaFile() {
		// External sdcard location
		File mediaStorageDir = new File(
				Environment
						.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ AUDIO_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(AUDIO_DIRECTORY_NAME, "Oops! Failed create "
						+ AUDIO_DIRECTORY_NAME + " directory");
				// The null returned here reaches setOutputFile in recordAudio, where prepare
				// then fails.
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		return mediaStorageDir.getPath() + File.separator
				+ "AUDIO_" + timeStamp + ".3gpp";

	}

	/**
	 * Stop throws, for instance, when nothing was recorded. The recorder is released either way.
	 */
	private void stopRecord() {
		try {
			audioRecorder.stop();
		} catch (IllegalStateException exception) { exception.printStackTrace(); }
		catch (RuntimeException exception) { exception.printStackTrace(); }
		finally {
			audioRecorder.release();
			audioRecorder = null;
		}
	}
}
