/*
 * Shared base for the app's activities: hides the action bar, opens the "Prefs" preferences, and
 * registers with EventBus between onStart and onStop. It can also send one screen view per start
 * to AT Internet and Google Analytics. While the activity is resumed, a Timer adds 5000 ms to a
 * stored foreground usage counter every five seconds. mStopped is set in onStop and cleared in
 * onStart, so subclasses and their background tasks can tell whether the activity is still
 * started.
 */
package mobi.zalmerix.Romano;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.SetConfigCallback;
import com.atinternet.tracker.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public abstract class RoActivity extends AppCompatActivity {

	public static final long UPDATE_FOREGROUND_USAGE_EVERY_MS = 5000;

	/* default name of the preference key that contains the mForegroundUsageTimer */
	public static final String FOREGROUND_USAGE_TIMER_PREF = "foreground_usage_timer_pref";

	/**
	 * Default AT Internet tracker, fetched in onCreate and used by sendStatHit.
	 */
	public Tracker mAtTracker;

	protected SharedPreferences mPrefs;
	protected boolean mStopped;
	protected boolean isLaunch = false;

	private final boolean mSendStatHit;
	protected final String mStatGroup;
	private final String mStatPage;

	/* timer to count the activity's foreground duration */
	private Timer mForegroundUsageTimer;

	/**
	 * sendStatHit decides whether onStart sends a screen view with statGroup and statPage.
	 */
	public RoActivity(boolean sendStatHit, String statGroup, String statPage) {
		mStatGroup = statGroup;
		mStatPage = statPage;
		mSendStatHit = sendStatHit;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAtTracker = ATInternet.getInstance().getDefaultTracker();

		mAtTracker.setSecureModeEnabled(true, new SetConfigCallback() {
			@Override
			public void setConfigEnd() { }
		});

		try {
			getSupportActionBar().hide();
		} catch (Exception e) {
			// getSupportActionBar() may fail... maybe!
		}

		mPrefs = getSharedPreferences(App.SHARED_PREFS, MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with unregister in onStop, so events are delivered only while the activity is
		// started.
		EventBus.getDefault().register(this);

		mStopped = false;

		if (mSendStatHit)
			sendStatHit(mStatGroup, mStatPage);
	}

	protected void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);

		mStopped = true;
	}

	protected void onResume() {
		super.onResume();

		startForegroundTimer();
	}

	protected void onPause() {
		super.onPause();

		stopForegroundTimer();
	}

	/**
	 * Empty handler for NewSoundsEvent, called on the main thread; subclasses override it to react
	 * to new sounds.
	 */
	public void onEventMainThread(SoundBoardFragment.NewSoundsEvent event) {
	}

	private void startForegroundTimer() {
		mForegroundUsageTimer = new Timer();
		// The first tick comes after 5000 ms, then one every 5000 ms, so usage counts in whole 5 s
		// steps. For example, 12 s in front adds two ticks (10000 ms), and pausing before 5 s adds
		// nothing.
		mForegroundUsageTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				/* store the foreground usage timer to the preferences */
				long duration = mPrefs.getLong(FOREGROUND_USAGE_TIMER_PREF, 0);
				duration += UPDATE_FOREGROUND_USAGE_EVERY_MS;
				// commit writes synchronously, here on the Timer thread rather than the UI thread.
				mPrefs.edit().putLong(FOREGROUND_USAGE_TIMER_PREF, duration).commit();

				App.log("displayFullscreenAd", "write foreground " + duration);
			}
		}, UPDATE_FOREGROUND_USAGE_EVERY_MS, UPDATE_FOREGROUND_USAGE_EVERY_MS);
	}

	private void stopForegroundTimer() {
		// The null check makes a second stop harmless; cancel and purge drop future ticks before
		// the reference is cleared.
		if (mForegroundUsageTimer != null) {
			mForegroundUsageTimer.cancel();
			mForegroundUsageTimer.purge();
			mForegroundUsageTimer = null;
		}
	}

	protected void checkSD() {
		// Any state other than MEDIA_MOUNTED, read-only included, counts as unavailable and
		// finishes the activity.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			App.log("checkSD", "sd card unavailable");
			Toast.makeText(this, R.string.error_sd_card_unavailable, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	protected void sendStatHit(String group, String page) {
		App.log("ATInternet", "sendView: page=" + page + ", chapter1=" + group);
		// The page goes to AT Internet with group as its chapter, then to the app's Google
		// Analytics tracker as the screen name.
		mAtTracker.Screens().add(page, group).sendView();

		App.log("GoogleAnalytics", "sendView: " + page);
		com.google.android.gms.analytics.Tracker t = ((App) getApplication()).getTracker();
		t.setScreenName(page);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
