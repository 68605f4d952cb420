/*
 * Runs a record, play back and save cycle for one user sound. Recording writes a 3GP file into the
 * app's external files directory, playback reads that file back, and saving hands it to Storage as
 * a new user sound before finishing with RESULT_OK. mRecording, mPlaying and mRecorded gate the
 * buttons, so recording and playback never overlap and play or save act only once a recording
 * exists. A Timer bumps a shared tick counter every 10 ms and posts digit images to the UI thread
 * through mHandler.
 */
package mobi.zalmerix.Romano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Displays recording screen to record and create a new user sound
 */
public class RecordActivity extends RoActivity implements View.OnClickListener, TextView.OnEditorActionListener,
		View.OnKeyListener {
    /**
     * Group and page names handed to the base class, which sends them as a screen view on every
     * onStart.
     */
    private static final String ESTAT_GROUP = "Enregistrement";
    private static final String ESTAT_PAGE = "Ajout_bug";
    
    /**
     * Request code matched in onRequestPermissionsResult to resume the record toggle after access
     * is granted.
     */
    private static final int PERMISSION_REQUEST_RECORD_AND_STORAGE = 129;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and shown with showDialog.
	 */
	private static final int DIALOG_SAVE_PROGRESS = 1;
	private static final int DIALOG_SAVE_OR_EXIT = 2;

	/**
	 * Element i holds the drawable for digit i; setChronoValue indexes it with single digits 0 to
	 * 9.
	 */
	private static final int[] DIGITS = new int[10];
	private static final int[] BTN_BUG_PERSO = new int[12];

	private EditText mEdtTitle;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer = null;
	/**
	 * Absolute path of the current recording. Each new recording replaces it, playback and save
	 * read it, and it is deleted when the user discards.
	 */
	private String mTempFileName;

	private boolean mRecording;
	private boolean mPlaying;
	/**
	 * Becomes true once a recorder has started; it enables play and save and makes leaving ask for
	 * confirmation.
	 */
	private boolean mRecorded = false;

	private Timer mTimer;
	private ImageView[] mChronoViews = new ImageView[4];
	private int[] mCurrentDigits = new int[4];
	/**
	 * Counts 10 ms timer ticks since the chrono last started. The timer thread writes it;
	 * setChronoValue and stopRecording read it.
	 */
	private volatile int centiemesDeSec;
	private View mPointView;
	/**
	 * Length of the last recording in ms, taken from the tick count when recording stops.
	 */
	private int mRecordDuration;
	/**
	 * Created in onCreate on the main thread, so runnables posted from the timer thread run there.
	 */
	private Handler mHandler;

	static {
		DIGITS[0] = R.drawable.t0;
		DIGITS[1] = R.drawable.t1;
		DIGITS[2] = R.drawable.t2;
		DIGITS[3] = R.drawable.t3;
		DIGITS[4] = R.drawable.t4;
		DIGITS[5] = R.drawable.t5;
		DIGITS[6] = R.drawable.t6;
		DIGITS[7] = R.drawable.t7;
		DIGITS[8] = R.drawable.t8;
		DIGITS[9] = R.drawable.t9;

		BTN_BUG_PERSO[0] = R.drawable.p1;
		BTN_BUG_PERSO[1] = R.drawable.p2;
		BTN_BUG_PERSO[2] = R.drawable.p3;
		BTN_BUG_PERSO[3] = R.drawable.p4;
		BTN_BUG_PERSO[4] = R.drawable.p5;
		BTN_BUG_PERSO[5] = R.drawable.p6;
		BTN_BUG_PERSO[6] = R.drawable.p7;
		BTN_BUG_PERSO[7] = R.drawable.p8;
		BTN_BUG_PERSO[8] = R.drawable.p9;
		BTN_BUG_PERSO[9] = R.drawable.p10;
		BTN_BUG_PERSO[10] = R.drawable.p11;
		BTN_BUG_PERSO[11] = R.drawable.p12;
	}

	public RecordActivity() {
		// Passing true makes the base class send a screen view hit with these names each time the
		// activity starts.
		super(true, ESTAT_GROUP, ESTAT_PAGE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.btnBugRetour).setOnClickListener(this);
		findViewById(R.id.imgRecord).setOnClickListener(this);
		findViewById(R.id.imgPlay).setOnClickListener(this);
		findViewById(R.id.imgSave).setOnClickListener(this);

		mChronoViews[0] = (ImageView) findViewById(R.id.imgDigit0);
		mChronoViews[1] = (ImageView) findViewById(R.id.imgDigit1);
		mChronoViews[2] = (ImageView) findViewById(R.id.imgDigit2);
		mChronoViews[3] = (ImageView) findViewById(R.id.imgDigit3);

		mRecording = false;
		mHandler = new Handler();

		mPointView = findViewById(R.id.point);
		mEdtTitle = (EditText) findViewById(R.id.edtBugTitle);
		mEdtTitle.setOnEditorActionListener(this);
		mEdtTitle.setOnKeyListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Finishes with a toast when external storage is not mounted, because recordings live
		// there.
		checkSD();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any running recording or playback so the timer is cancelled. The checks below
		// release any recorder or player still held.
		if (mRecording) {
			stopRecording();
		}
		if (mPlaying) {
			stopPlaying();
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBugRetour:
			checkIfSaved();
			break;

		case R.id.imgRecord:
			// A recording needs both permissions. If either is missing, both are requested, and
			// onRequestPermissionsResult runs the same toggle after a grant.
			if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_RECORD_AND_STORAGE);
            } else {
                // Record is ignored during playback; otherwise the same button starts or stops
                // recording.
                if (!mPlaying) {
                    if (mRecording) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                }
            }

			break;
		case R.id.imgPlay:
			// Play toggles only when a recording exists and none is in progress.
			if (!mRecording && mRecorded) {
				if (mPlaying)
					stopPlaying();
				else
					startPlaying();
			}
			break;
		case R.id.imgSave:
			if (!mRecording && mRecorded) {
				// Save runs off the main thread; the task shows a progress dialog and finishes the
				// activity when done.
				new SaveSoundTask().execute();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SAVE_PROGRESS:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.save_progress));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			dialog = pDialog;
			break;
		case DIALOG_SAVE_OR_EXIT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.unsaved_bug_warning);
			// The positive button has no listener, so it only dismisses the dialog and the user
			// stays here with the recording.
			builder.setPositiveButton(R.string.unsaved_bug_oops, null);
			builder.setNegativeButton(R.string.unsaved_bug_dont_care, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Discarding deletes the temporary recording and clears its state before
					// finishing; a failed delete is only printed.
					try {
						new File(mTempFileName).delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mTempFileName = null;
					mRecorded = false;
					RecordActivity.this.finish();
				}
			});
			builder.setCancelable(true);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Saves the last recording as a user sound. It shows a non-cancellable progress dialog,
	 * inserts a RoSound built from the title, duration and temp path in the background, then
	 * closes the activity.
	 */
	private class SaveSoundTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			showDialog(DIALOG_SAVE_PROGRESS);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Storage storage = Storage.getInstance(getApplicationContext());
			// Next user sound id from Storage. Its absolute value fills the default title's
			// format, so an id of -3 appears as 3.
			int newId = storage.getNextUserSoundId();
			App.log("RecordActivity", "new id:" + newId);

			String title = mEdtTitle.getText().toString().trim();
			if (title.length() == 0) {
				// User did not enter a title: set default title
				title = String.format(getString(R.string.default_bug_name), Math.abs(newId));
			}
			App.log("RecordActivity", "new title:" + title);
			RoSound sound = new RoSound();
			sound.setId(newId);
			sound.setType(RoBug.USER_SOUND);
			sound.setTitle(title);
			sound.setDuration(mRecordDuration);
			sound.setFilePath(mTempFileName);

			storage.insertSound(sound);

			return null;
		}

		protected void onPostExecute(Void result) {
			// The base class sets mStopped between onStop and onStart; while it is set, the dialog
			// is left alone and the activity is not finished.
			if (!mStopped) {
				try {
					// Any exception from dismissDialog is ignored, so the result is still set and
					// the activity finished.
					dismissDialog(DIALOG_SAVE_PROGRESS);
				} catch (Exception e) {
					// ignore
				}
				setResult(RESULT_OK);
				finish();
			}
		}

	}

	private void startRecording() {
		checkSD();
		File externalFilesDir = getExternalFilesDir(null);
		// The file is named after System.currentTimeMillis, so each recording gets a new file
		// rather than overwriting the last.
		File f = new File(externalFilesDir, System.currentTimeMillis() + ".3gp");
		mTempFileName = f.getAbsolutePath();
		App.log("file", mTempFileName);

		// Set before the recorder starts so onClick and onPause see the recording state at once;
		// the record and play images switch to their recording look.
		mRecording = true;
		((ImageView) findViewById(R.id.imgRecord)).setImageResource(R.drawable.enregistrement_on);
		((ImageView) findViewById(R.id.imgPlay)).setImageResource(R.drawable.play_desactif);

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFile(mTempFileName);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		
		// AAC from API 10 (GINGERBREAD_MR1) on; older devices use AMR narrowband.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		} else {
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}

		// A prepare failure is only logged; failure to start is what ends the screen.
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e("RecordActivity", "prepare() failed");
		}
		try {
			mRecorder.start();
			// mRecorded turns true only after start succeeds; if start throws, a toast is shown
			// and the activity finishes.
			mRecorded = true;
			startChrono();
		} catch (IllegalStateException e) {
			mRecording = false;
			Toast.makeText(this, R.string.recording_unav, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void stopRecording() {
		mRecording = false;
		// Each tick is 10 ms, so for example 350 ticks give a duration of 3500 ms.
		mRecordDuration = centiemesDeSec * 10;
		// stop and release share one try, so if stop throws, release is skipped and mRecorder
		// keeps the object for onPause to release.
		try {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// false keeps the final recorded time shown on the chrono.
		stopChrono(false);
		((ImageView) findViewById(R.id.imgRecord)).setImageResource(R.drawable.enregistrement_off);
		((ImageView) findViewById(R.id.imgPlay)).setImageResource(R.drawable.play_actif_off);
		((ImageView) findViewById(R.id.imgSave)).setImageResource(R.drawable.sauvegarde_active_off);
	}

	private void startPlaying() {
		checkSD();
		mPlaying = true;
		// A new player is made for each playback. stopPlaying releases it, including on natural
		// completion through the listener set below.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mTempFileName);
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
		} catch (IOException e) {
			Log.e("RecordActivity", "prepare() failed");
			stopPlaying();
			return;
		} catch (IllegalStateException e) {
			Toast.makeText(this, R.string.recording_unav, Toast.LENGTH_LONG).show();
			finish();
		}
		// The chrono restarts from zero and counts playback time.
		startChrono();
		((ImageView) findViewById(R.id.imgPlay)).setImageResource(R.drawable.play_actif_on);
	}

	private void stopPlaying() {
		mPlaying = false;
		mPlayer.release();
		mPlayer = null;
		// true redraws the chrono at 0000 once playback ends.
		stopChrono(true);
		((ImageView) findViewById(R.id.imgPlay)).setImageResource(R.drawable.play_actif_off);
	}

	private void startChrono() {
		mTimer = new Timer();
		centiemesDeSec = 0;
		// Fires on the Timer's own thread every 10 ms with no initial delay, so each tick stands
		// for 10 ms.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				centiemesDeSec++;
				setChronoValue();
			}
		}, 0, 10);
	}

	/**
	 * Cancels the timer and leaves the separator point visible; when reset is true it first
	 * redraws the chrono at zero.
	 */
	private void stopChrono(boolean reset) {
		if (reset) {
			centiemesDeSec = 0;
			setChronoValue();
		}
		mPointView.setVisibility(View.VISIBLE);
		mTimer.cancel();
	}

	/**
	 * Splits the tick count into four decimal digits, thousands down to units. For 1234 ticks,
	 * reste 234 gives digit 1 and reste1 34 gives digit 2, then come 3 and 4, read as 12.34 s. Past
	 * 99.99 s the thousands digit starts again from 0.
	 */
	private void setChronoValue() {
		int reste = centiemesDeSec % 1000;
		mCurrentDigits[0] = (centiemesDeSec - reste) / 1000 % 10;

		int reste1 = reste % 100;
		mCurrentDigits[1] = (reste - reste1) / 100;

		mCurrentDigits[3] = reste1 % 10;
		mCurrentDigits[2] = (reste1 - mCurrentDigits[3]) / 10;

		Runnable r = new Runnable() {

			@Override
			public void run() {
				// The point shows while the third digit is below 5, so it blinks once a second: on
				// for the first half, off for the second.
				mPointView.setVisibility((mCurrentDigits[2] < 5) ? View.VISIBLE : View.INVISIBLE);
				for (int i = 0; i < mChronoViews.length; ++i) {
					mChronoViews[i].setImageResource(DIGITS[mCurrentDigits[i]]);
				}
			}
		};
		// Views may only be touched on the main thread, so the update is posted; mCurrentDigits is
		// read when the runnable runs, not when it is posted.
		mHandler.post(r);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through checkIfSaved, so an existing recording prompts before leaving; the
		// event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkIfSaved();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter in the title field hides the keyboard and is consumed.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			closeKeyboard();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			closeKeyboard();
			return true;
		}
		return false;
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdtTitle.getWindowToken(), 0);
	}

	/**
	 * Shows the discard prompt whenever a recording exists; otherwise finishes at once.
	 */
	private void checkIfSaved() {
		if (mRecorded) {
			showDialog(DIALOG_SAVE_OR_EXIT);
		} else {
			finish();
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
	        case PERMISSION_REQUEST_RECORD_AND_STORAGE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length == 2
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED
	                && grantResults[1] == PackageManager.PERMISSION_GRANTED
	                && !mPlaying) {
	            	if (mRecording) {
	            		stopRecording();
	            	} else {
	            		startRecording();
	            	}
	            }
	            break;
	        }
        }
    }
}
