/*
 * Records 8000 Hz mono 16-bit audio on the task's background thread and waits for sound louder
 * than a threshold. It keeps capturing until the level falls back, then writes the captured bytes
 * as a WAV file on external storage and plays it back at 1.5 times speed. doInBackground runs
 * startListening once, and the loop ends either on that drop in level or when
 * setContinueRecording(false) is called. While it runs, the loop publishes amplitude and
 * isRecording, and playback sets isPlaying, all for callers to poll. fileName is shared with
 * getSoundDuration, which measures the file to time the playback pause.
 */
package com.alderen.talkingbunny;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class RecordingTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = "TalkingRockUnityPlayerNativeActivity";
	private static final int RECORDER_BPP = 16;
	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Mirrors the last level check: true while the three-read level sum is above 500, and set
	 * false again when playback begins.
	 */
	private boolean isRecording = false;
	/**
	 * True only from the start of playback until the sleep in the load-complete listener ends.
	 */
	private boolean isPlaying = false;
	/**
	 * Set just before the WAV is written and read later by getSoundDuration, so it stays null
	 * until a recording ends.
	 */
	private String fileName;
	/**
	 * Latest three-read level sum, overwritten on every pass of the loop and returned by
	 * getAmplitude.
	 */
	private float amplitude;
	public RecordingTask()
	{
		
	}
	/**
	 * Checked only at the top of each loop pass, so a stop request takes effect after the current
	 * read returns.
	 */
	private boolean continueRecording= true; 

	public void setContinueRecording(boolean flag){
		this.continueRecording = flag;
	}
	public boolean getContinueRecording(){
		return continueRecording;
	}
	public void startListening() {
		
		isPlaying = false;
		isRecording = false;

		Log.d(TAG, "start recording audio");
		// Smallest buffer the device accepts for this format; each read fills up to this many
		// bytes, at 16000 bytes per second of sound.
		int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

		AudioRecord audioRecorder = new AudioRecord(
				MediaRecorder.AudioSource.VOICE_RECOGNITION, RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
		audioRecorder.startRecording();

		byte[] audioData = new byte[bufferSize];
		int readSize = 0;

		// Three-slot ring of per-read average levels, indexed by tempIndex % 3; the slots start at
		// zero, so the first sums cover fewer than three reads.
		float tempFloatBuffer[] = new float[3];
		int tempIndex = 0;
		// Becomes true on the first pass whose level sum exceeds 500; before that, reads are
		// dropped rather than stored.
		boolean started = false;

		int totalReadSize = 0;
		// 5292000 bytes is about 330 seconds at 16000 bytes per second; a longer voice doubles it.
		byte[] totalAudioData = new byte[5292000];
		String desireFileName = "talkingbunny_recording.wav";
		while (continueRecording) {
			float totalAbsValue = 0.0f;
			readSize = audioRecorder.read(audioData, 0, audioData.length);

			for (int i = 0; i < audioData.length; i += 2) {

				// Rebuilds a little-endian 16-bit sample: bytes 0x34 then 0x12 give 0x1234, which
				// is 4660, and because the high byte keeps its sign, 0x00 then 0x80 gives -32768.
				short val = (short) ((audioData[i] & 0xff) | (audioData[i + 1] << 8));

				// Dividing each magnitude by the sample count readSize / 2 makes the sum a mean
				// absolute level: with readSize 640 there are 320 samples, and 320 samples of
				// magnitude 100 add up to 100.
				totalAbsValue += Math.abs(val) / (readSize / 2.0f);

			}

			// sum of the average levels of the last three reads
			tempFloatBuffer[tempIndex % 3] = totalAbsValue;
			float temp = 0.0f;
			for (int i = 0; i < 3; ++i){
				temp += tempFloatBuffer[i];
			}
			
			// The sum of three means is compared with 500, so three reads averaging about 167 each
			// count as sound.
			amplitude = temp;
			if ((amplitude>=0.0f)&&(amplitude<=500.0f))
			{
				isRecording = false;
			}else if (amplitude>500.0f){
				isRecording = true;
			}

			// Before sound is heard, a quiet read only advances the ring index and is skipped, so
			// leading silence never reaches totalAudioData.
			if ((temp >= 0 && temp <= 500) && started == false) {
				tempIndex++;
				continue;
			}

			// The read that crosses the threshold is kept, because the append step below runs for
			// it too.
			if (temp > 500 && started == false) {
				started = true;
			}

			// silence after sound was heard ends the recording
			if ((temp >= 0 && temp <= 500) && started == true) {

				// If the folder cannot be made, opening the stream throws FileNotFoundException,
				// which is only printed, and the loop still breaks.
				File path = Environment.getExternalStorageDirectory();
				File dir = new File(path, "TalkingPals");

				if (!dir.exists())
					dir.mkdirs();

				fileName = dir.getAbsolutePath() + "/" + desireFileName;
						
				// write the wav file per the wav file format
				long totalAudioLen = 0;
				long totalDataLen = totalAudioLen + 36;
				long longSampleRate = RECORDER_SAMPLERATE;
				int channels = 1;
				// 16 bits times 8000 samples times 1 channel, divided by 8, gives 16000 bytes per
				// second.
				long byteRate = RECORDER_BPP * RECORDER_SAMPLERATE * channels
						/ 8;

				totalAudioLen = totalReadSize;
				// The RIFF size counts everything after its own 8-byte field, that is 36 header
				// bytes plus the audio, so 32000 audio bytes give 32036, written as 0x24, 0x7D,
				// 0x00, 0x00.
				totalDataLen = totalAudioLen + 36;

				// 44 header bytes come before the samples, which are copied unchanged from offset
				// 44.
				byte[] finalWavData = new byte[totalReadSize + 44];

				finalWavData[0] = 'R'; // RIFF/WAVE header
				finalWavData[1] = 'I';
				finalWavData[2] = 'F';
				finalWavData[3] = 'F';
				finalWavData[4] = (byte) (totalDataLen & 0xff);
				finalWavData[5] = (byte) ((totalDataLen >> 8) & 0xff);
				finalWavData[6] = (byte) ((totalDataLen >> 16) & 0xff);
				finalWavData[7] = (byte) ((totalDataLen >> 24) & 0xff);
				finalWavData[8] = 'W';
				finalWavData[9] = 'A';
				finalWavData[10] = 'V';
				finalWavData[11] = 'E';
				finalWavData[12] = 'f'; // 'fmt ' chunk
				finalWavData[13] = 'm';
				finalWavData[14] = 't';
				finalWavData[15] = ' ';
				finalWavData[16] = 16; // 4 bytes: size of 'fmt ' chunk
				finalWavData[17] = 0;
				finalWavData[18] = 0;
				finalWavData[19] = 0;
				finalWavData[20] = 1; // format = 1
				finalWavData[21] = 0;
				finalWavData[22] = (byte) channels;
				finalWavData[23] = 0;
				finalWavData[24] = (byte) (longSampleRate & 0xff);
				finalWavData[25] = (byte) ((longSampleRate >> 8) & 0xff);
				finalWavData[26] = (byte) ((longSampleRate >> 16) & 0xff);
				finalWavData[27] = (byte) ((longSampleRate >> 24) & 0xff);
				finalWavData[28] = (byte) (byteRate & 0xff);
				finalWavData[29] = (byte) ((byteRate >> 8) & 0xff);
				finalWavData[30] = (byte) ((byteRate >> 16) & 0xff);
				finalWavData[31] = (byte) ((byteRate >> 24) & 0xff);
				// 1 channel times 16 bits, divided by 8, gives 2 bytes per frame.
				finalWavData[32] = (byte) (channels * RECORDER_BPP / 8); // block align
				finalWavData[33] = 0;
				finalWavData[34] = RECORDER_BPP; // bits per sample
				finalWavData[35] = 0;
				finalWavData[36] = 'd';
				finalWavData[37] = 'a';
				finalWavData[38] = 't';
				finalWavData[39] = 'a';
				finalWavData[40] = (byte) (totalAudioLen & 0xff);
				finalWavData[41] = (byte) ((totalAudioLen >> 8) & 0xff);
				finalWavData[42] = (byte) ((totalAudioLen >> 16) & 0xff);
				finalWavData[43] = (byte) ((totalAudioLen >> 24) & 0xff);

				for (int i = 0; i < totalReadSize; ++i) {
					finalWavData[44 + i] = totalAudioData[i];
				}

				FileOutputStream fos;
				try {
					fos = new FileOutputStream(fileName);

					try {

						fos.write(finalWavData);
						fos.close();

						// The recorder is stopped only after the loop, so it is normally still
						// recording here and playback is set up.
						if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

							// SoundPool loads the file asynchronously, so play is issued from the
							// load-complete callback rather than right after load.
							SoundPool sp = new SoundPool(10,
									AudioManager.STREAM_MUSIC, 0);
							final int soundID = sp.load(fileName, 1);

							sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
								public void onLoadComplete(SoundPool soundPool,
										int sampleId, int status) {

									// Plays once at 1.5 times normal rate, then frees the pool.
									soundPool.play(soundID, 1, 1, 1, 0, 1.5f);
									Log.d(TAG, "done playing recording!");
									isPlaying = true;
									isRecording = false;
									Log.d(TAG, "pause for playback audio!");
									// The length comes in milliseconds at normal rate, so the
									// sleep outlasts the 1.5-times playback, which takes two
									// thirds of it, and isPlaying stays true for the whole sleep.
									long waitingTime = RecordingTask.this.getSoundDuration();
									try {
										Thread.sleep(waitingTime);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									isPlaying = false;
									soundPool.release();

								}
							});

						}

					} catch (IOException e) {
						e.printStackTrace();
						try {
							fos.close();
						} catch (IOException closeFailed) {
							closeFailed.printStackTrace();
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// One recording per task: after the write attempt the loop ends whether or not the
				// file was written.
				break;

			}
			// Runs for each pass that is kept, meaning the triggering read and every loud read
			// after it.
			if (!((temp >= 0 && temp <= 500) && started == true)) {
				// When the next read would not fit, the buffer doubles, for example from 5292000
				// to 10584000 bytes, and keeps what was already copied.
				if (totalReadSize + readSize > totalAudioData.length) {
					totalAudioData = Arrays.copyOf(totalAudioData, totalAudioData.length * 2);
				}
				for (int i = 0; i < readSize; ++i) {
					totalAudioData[totalReadSize + i] = audioData[i];
				}

				totalReadSize += readSize;
			}

			// Moves to the next ring slot, so the next read overwrites the oldest of the three
			// levels.
			tempIndex++;
		}

		// Reached after the break or once continueRecording is false; releasing frees the
		// microphone for the next task.
		audioRecorder.stop();
		audioRecorder.release();

	}
	/**
	 * Opens the file named by fileName with MediaPlayer, reads its length in milliseconds and
	 * releases the player; an IOException while opening is only printed.
	 */
	private long getSoundDuration(){
		MediaPlayer mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(fileName);
			mPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int duration = mPlayer.getDuration();
		mPlayer.release();
		return duration;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The whole record, write and play cycle runs here on the background thread; the other
		// callbacks do nothing.
		startListening();
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPostExecute(Void result) {

	}
	
	public float getAmplitude(){
		return amplitude;
	}
    public boolean getIsPlaying(){
    	return isPlaying;
    }
    public boolean getIsRecording(){
    	return isRecording;
    }
}
