/*
 * Runs the main sound board: a ViewPager whose page 0 is a menu, page 1 the first sound page and
 * later pages more sounds, paged by the header arrows. Tiles post LoadSoundEvent and
 * UnloadSoundEvent on the EventBus. Loads run on a single-thread executor that lives from onResume
 * to onPause; it downloads sounds with an empty file path, loads them into the shared SoundPlayer,
 * saves them through Storage and posts NewSoundsEvent to refresh the pager. Manage mode is
 * broadcast as ManageModeEvent. Shakes outside manage mode are posted as ShakeEvent.
 */
package mobi.zalmerix.Romano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SoundBoardActivity extends RoActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, View.OnLongClickListener, ShakeListener.OnShakeListener
{
	public static final String ESTAT_GROUP_BUGS = "Home_Romano";
	public static final String ESTAT_GROUP_MENU = "Menu";
	private static final String ESTAT_PAGE_MENU = "Menu";
	private static final String ESTAT_PAGE_BUGS = "Page Bugs";
	private ImageView mBtnHeaderLeft;
	private ImageView mBtnHeaderRight;
	private ImageView mImgHeader;
	private SoundBoardPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	/**
	 * This flag picks the left header icon and makes the left button on page 1 leave the mode.
	 * While it is set, onShake ignores shakes.
	 */
	private boolean mManageMode = false;
	/**
	 * Recreated in each onResume because onPause shuts it down and a shut-down executor rejects
	 * new tasks. Its one thread runs loads and unloads in submission order.
	 */
	private ExecutorService mExecutorService;
	private ShakeListener mShaker;


	public SoundBoardActivity() {
		super(false, null, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_board);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// init viewpager
		mPagerAdapter  = new SoundBoardPagerAdapter(this, getSupportFragmentManager());
		mPager = (RoViewPager)findViewById(R.id.pgrSoundBoard);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(this);
		mPager.requestDisallowInterceptTouchEvent(true);

		// by default, set the sound matrix
		mPager.setCurrentItem(1);

		// configure the header bar
		mBtnHeaderLeft = (ImageView)findViewById(R.id.btnHeaderLeft);
		mBtnHeaderLeft.setOnClickListener(this);
		mBtnHeaderRight = (ImageView)findViewById(R.id.btnHeaderRight);
		mBtnHeaderRight.setOnClickListener(this);
		mImgHeader = (ImageView)findViewById(R.id.logoHeader);
		mImgHeader.setOnLongClickListener(this);
		setHeaderButtons();

		//Shake
		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(this);
	}

	private void setHeaderButtons() {
		mImgHeader.setImageResource(R.drawable.logo);
		if (mPager.getCurrentItem() == 0){
			mImgHeader.setImageResource(R.drawable.fondmenu);
			mBtnHeaderLeft.setVisibility(View.INVISIBLE);
			mBtnHeaderRight.setImageResource(R.drawable.flechedroite);
		} else if (mPager.getCurrentItem() == 1) { // 1st page, show next arrow
			if (mManageMode) {
				mBtnHeaderLeft.setImageResource(R.drawable.valider);
			} else {
				mBtnHeaderLeft.setImageResource(R.drawable.menu);
			}
			mBtnHeaderRight.setImageResource(R.drawable.flechedroite);
			// With only two pages, page 1 is also the last page. Page 1 is tested before the
			// last-page branch, so the right arrow is hidden here.
			if (mPager.getCurrentItem() == mPagerAdapter.getCount()-1) {
				mBtnHeaderRight.setVisibility(View.INVISIBLE);
			} else {
				mBtnHeaderRight.setVisibility(View.VISIBLE);
			}
			mBtnHeaderLeft.setVisibility(View.VISIBLE);
		} else if (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) { // last page, show prev arrow
			if (mManageMode) {
				mBtnHeaderLeft.setImageResource(R.drawable.valider);
			} else {
				mBtnHeaderLeft.setImageResource(R.drawable.flechegauche);
			}
			mBtnHeaderLeft.setVisibility(View.VISIBLE);
			mBtnHeaderRight.setVisibility(View.INVISIBLE);
		} else { // any other page, show next and prev arrows
			mBtnHeaderLeft.setImageResource(R.drawable.flechegauche);
			mBtnHeaderLeft.setVisibility(View.VISIBLE);
			mBtnHeaderRight.setImageResource(R.drawable.flechedroite);
			mBtnHeaderRight.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the header because onStop moves back to page 1 without animation.
		setHeaderButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// reload the sound list if the local one is too old
		SharedPreferences prefs = getSharedPreferences(App.SHARED_PREFS, MODE_PRIVATE);
		long time = prefs.getLong("last_sound_list_update", 0);
		// With no stored time the default 0 is always older, so the sound list is reloaded. The
		// task's FinishedEvent later refreshes the pager on the main thread.
		if (time < System.currentTimeMillis()-5000) {
			new LoadServerSoundsTask(getApplicationContext(), null).execute();
		}
		
		mExecutorService = Executors.newSingleThreadExecutor();
		
		mShaker.start();
		// register the ScreenOn/Off receiver
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered here and unregistered in onPause, so screen events are only watched while the
		// screen is in front.
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// stop loading without waiting here; the tiles ask again for the dropped sounds on resume
		mExecutorService.shutdownNow();
		// Tasks dropped by shutdownNow never remove their ids. Without this, those sounds would be
		// skipped as already loading.
		mCurrentLoadingSounds.clear();
		
		// stop all songs
		getSoundPlayer().stopAll();
		mShaker.stop();
		// unregister the ScreenOn/Off receiver
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// go back to the first sound page
		mPager.setCurrentItem(1, false);
	}
	
	public SoundPlayer getSoundPlayer() {
		return SoundPlayer.getInstance(getApplicationContext());
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.btnHeaderLeft:
			synchronized (mPager) {
				// In manage mode on page 1, the left button leaves the mode instead of paging. On
				// any other page it steps back one, even in manage mode, and on page 0 it does
				// nothing.
				if (mManageMode && mPager.getCurrentItem() == 1)
					endManageMode();
				else if (mPager.getCurrentItem() > 0)
					mPager.setCurrentItem(mPager.getCurrentItem()-1);
			}
			break;

		case R.id.btnHeaderRight:
			synchronized (mPager) {
				if (mPager.getCurrentItem() < mPagerAdapter.getCount()-1) 
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
			break;

		}
	}
	
	
	
	/************************************
	 *      Manage mode methods         *
	 ************************************/
	
	public void startManageMode() {
		mManageMode = true;
		ManageModeEvent event = new ManageModeEvent();
		event.mActive = true;
		// Every listener on the default EventBus gets the new mode; the pager then jumps to page
		// 1, where the left button shows the valider icon.
		EventBus.getDefault().post(event);
		mPagerAdapter.setManageMode(true);
		mPager.setCurrentItem(1);
		setHeaderButtons();
	}
	
	private void endManageMode() {
		mManageMode = false;
		ManageModeEvent event = new ManageModeEvent();
		event.mActive = false;
		EventBus.getDefault().post(event);
		mPagerAdapter.setManageMode(false);
		setHeaderButtons();
	}
	
	
	
	/************************************
	 *      OnPageChangeListener     *
	 ************************************/
	@Override
	public void onPageScrollStateChanged(int state)
	{}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		setHeaderButtons();
	}

	@Override
	public void onPageSelected(int position)
	{
		if (position == 0) {
			// One stat hit per selected page: the menu group for page 0, the bugs group for every
			// sound page.
			sendStatHit(ESTAT_GROUP_MENU, ESTAT_PAGE_MENU);
		}
		else
			sendStatHit(ESTAT_GROUP_BUGS, ESTAT_PAGE_BUGS);
	}
	
	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == R.id.logoHeader) {
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName() , 0);
				Toast.makeText(this, getString(R.string.app_name)+ " " + info.versionName + " (" + info.versionCode + ")", Toast.LENGTH_SHORT).show();
			}
			catch (PackageManager.NameNotFoundException e) { }
			// Stores 0 under full_screen_ad_last_display whether or not the version lookup worked.
			getSharedPreferences(App.SHARED_PREFS, MODE_PRIVATE).edit().putLong("full_screen_ad_last_display", 0).commit();
			return false;
		}
		return false;
	}

	@Override
	public void onShake() {
		// don't handle shake event in manage mode
		if (mManageMode) return;
		
		ShakeEvent event = new ShakeEvent();
		// Sound pages are counted from zero, so page 1 posts 0, page 2 posts 1 and the menu page
		// posts -1.
		event.mCurrentPage = mPager.getCurrentItem()-1;
		EventBus.getDefault().post(event);
	}
	
	public static class ShakeEvent {
		public int mCurrentPage;
	}
	
	
	
	/***********************************
	 *           Load sounds           *
	 ***********************************/
	
	public Set<Integer> mCurrentLoadingSounds = Collections.synchronizedSet(new HashSet<Integer>());
	
	/**
	 * Plain onEvent runs on the posting thread, so the checks in loadSound run there, not on the
	 * executor.
	 */
	public void onEvent(SoundGridAdapter.LoadSoundEvent event) {
		loadSound(event.mSound);
	}
	
	public void onEvent(SoundGridAdapter.UnloadSoundEvent event) {
		unloadSound(event.mSoundId);
	}
	
	public void onEventMainThread(LoadServerSoundsTask.FinishedEvent event) {
		App.log("SoundBoardActivity", "LoadServerSoundsTask.FinishedEvent");
		mPagerAdapter.notifyDataSetChanged();
	}
	
	// notify when new sounds are added
	@Override
	public void onEventMainThread(SoundBoardFragment.NewSoundsEvent event) {
		mPagerAdapter.notifyDataSetChanged();
		setHeaderButtons();
	}
	
	public void notifyDataSetChanged() {
		if (mPagerAdapter != null) mPagerAdapter.notifyDataSetChanged();
	}

	private void loadSound(RoSound sound) {
		// if it's already loaded, return
		if (getSoundPlayer().hasSound(sound.getId())) {
			return;
		}
		
		// if it's already loading, return
		if (mCurrentLoadingSounds.contains(sound.getId())) {
			return;
		}
		
		mCurrentLoadingSounds.add(sound.getId());
		
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				// Holds the RoSound's monitor for the whole load, so other code locking the same
				// object waits until its path and duration are set.
				synchronized (sound) {
				
				// An empty path means no cached file, so the sound is downloaded; otherwise the
				// stored file is loaded directly.
				if (sound.getFilePath().length() == 0) {
					// short pause to space out the download requests
					try {
						// If shutdownNow interrupts this sleep, the exception is only printed and
						// the download still goes ahead.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					App.log("SoundBoardActivity", "loading "+sound.getTitle()+" from network...");
					// download sound
					File temp = new File(getExternalFilesDir(null), sound.getFileName());
					
					Request.Builder b = new Request.Builder().url(sound.getUrl());
					try {
			            OkHttpClient client = App.getHttpClientInstance();
			            Response response = client.newCall(b.build()).execute();
			            if (response.isSuccessful()) {
			            	try (FileOutputStream fileWriter = new FileOutputStream(temp)) {
			            		// The whole body is read into memory and written in one call.
			            		// try-with-resources closes the file even when writing fails.
			            		fileWriter.write(response.body().bytes());
			            	}
			            	
			            	MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			            	mmr.setDataSource(temp.getPath());
			            	// The metadata duration is in milliseconds. A missing or non-numeric
			            	// value throws, is caught below and leaves the path empty, so the load
			            	// counts as failed.
			            	long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			            	mmr.release();
			            	
			            	sound.setDuration(duration);
			            	// Set only after both the file and the duration are in place, so the
			            	// empty-path check below tells success from failure.
			            	sound.setFilePath(temp.getPath());
			            }
			            response.close();
			        } catch (Exception e) {
						e.printStackTrace();
					}
					// not loaded: the tile asks again when it is shown anew
					if (sound.getFilePath().length() == 0) {
						// Removing the id lets a later LoadSoundEvent try again.
						mCurrentLoadingSounds.remove(sound.getId());
						return;
					}
				} else {
					App.log("SoundBoardActivity", "loading "+sound.getTitle()+" from local...");
				}
				
				// load the sound in memory
				getSoundPlayer().loadSound(sound.getId(), sound.getFilePath());
				
				// update the cache path in db
				Storage.getInstance(getApplicationContext()).updateSound(sound);
				
				mCurrentLoadingSounds.remove(sound.getId());
				// Handled by onEventMainThread, which refreshes the pager and header.
				EventBus.getDefault().post(new SoundBoardFragment.NewSoundsEvent());
				}
			}
		});
	}
	
	private void unloadSound(final int soundId) {
		// if it's not loaded, return
		if (!getSoundPlayer().hasSound(soundId)) {
			return;
		}
		
		mExecutorService.submit(new Runnable() {
			public void run() {
				getSoundPlayer().unloadSound(soundId);
			}
		});
	}
	
	
	
	/***********************************
	 *         Utility methods         *
	 ***********************************/
	
	public boolean getManageMode() {
		return mManageMode;
	}

	public static class ManageModeEvent {
		public boolean mActive;
	}
	
	
	
	public void goToLastPage() {
		mPager.setCurrentItem(mPagerAdapter.getCount()-1);
	}
	
	
	
	/*********************
	 * Screen on/off hook
	 *********************/
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shake detection stops while the screen is off and starts again when the screen comes
			// back on.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mShaker.stop();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mShaker.start();
			}
		}
	};
}
