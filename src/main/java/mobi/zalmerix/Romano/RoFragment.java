package mobi.zalmerix.Romano;

import android.support.v4.app.Fragment;

import de.greenrobot.event.EventBus;

/*
 * Shared base for the app's fragments: registers with EventBus between onStart and onStop,
 * as RoActivity does for the activities.
 */
public abstract class RoFragment extends Fragment {

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Empty handler for NewSoundsEvent, called on the main thread; subclasses override it to react
	 * to new sounds.
	 */
	public void onEventMainThread(SoundBoardFragment.NewSoundsEvent event) {
	}
}
