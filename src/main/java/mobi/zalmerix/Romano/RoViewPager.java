package mobi.zalmerix.Romano;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RoViewPager extends ViewPager {

	public RoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// never intercept touches, so the pages can't be swiped by dragging
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
}
