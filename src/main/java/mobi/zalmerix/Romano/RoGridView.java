/*
 * Extends GridView with the two XML inflation constructors and an override that always declines
 * touch interception, so a grid drag started on a child is never taken over.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/*
 * Grid view that never intercepts touch events, leaving them to its children
 */

public class RoGridView extends GridView {

	public RoGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
