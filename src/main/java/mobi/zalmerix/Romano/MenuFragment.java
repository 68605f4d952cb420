/*
 * Builds the menu view, sends clicks on its three buttons to onClick and changes of the push
 * checkbox to onCheckedChanged, and dispatches by view id. The buttons open the more-apps URL in
 * RoWebView, enter the host activity's manage mode, or open the blog URL with ACTION_VIEW.
 */
package mobi.zalmerix.Romano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

/*
 * Menu options fragment, displaying 3 buttons: More apps, Ajouter (manage user
 * sounds) and Difool (blog link), plus a push notifications checkbox
 */
public class MenuFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No parent is passed, so the view is not attached here; the fragment manager attaches the
		// returned view.
		View result = inflater.inflate(R.layout.menu, null);
		result.findViewById(R.id.btnMenuBug).setOnClickListener(this);
		result.findViewById(R.id.btnMenuDifool).setOnClickListener(this);
		result.findViewById(R.id.btnMenuAppli).setOnClickListener(this);

		CheckBox chkPush = (CheckBox) result.findViewById(R.id.chkPush);
		// The stored push preference is applied before the listener is attached, so this initial
		// setChecked does not register or unregister.
		chkPush.setChecked(GCM.isAcceptingPush(getActivity().getApplicationContext()));
		chkPush.setOnCheckedChangeListener(this);

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMenuAppli:
			Intent i = new Intent(getActivity(), RoWebView.class);
			i.putExtra("url", getString(R.string.url_more_apps));
			startActivity(i);
			break;
		case R.id.btnMenuBug:
			// Manage mode needs at least one user sound; with none a toast is shown. The cast
			// requires the host activity to be a SoundBoardActivity.
			if (Storage.getInstance(getActivity().getApplicationContext())
					.getSoundsCount(RoBug.USER_SOUND) == 0) {
				Toast.makeText(getActivity(), R.string.no_user_sound_to_manage, Toast.LENGTH_SHORT).show();
			} else {
				((SoundBoardActivity) getActivity()).startManageMode();
			}
			break;
		case R.id.btnMenuDifool:
			// ACTION_VIEW on the parsed URL lets the system pick an app to open the blog.
			Intent blogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_blog_difool)));
			startActivity(blogIntent);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The new choice is stored first, then a fresh GCM helper registers or unregisters to
		// match it.
		GCM.setAcceptingPush(getActivity().getApplicationContext(), isChecked);
		GCM gcm = new GCM(getActivity().getApplicationContext());
		if (isChecked) {
			gcm.register();
		} else {
			gcm.unregister();
		}
	}
}
