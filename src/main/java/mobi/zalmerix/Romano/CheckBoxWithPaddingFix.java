/*
 * CheckBox whose left compound padding is widened so the label is pushed further from the box: 7
 * dp extra on API levels above 10 and 24 dp on older ones.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

// ajuste le padding gauche de la case à cocher selon la version d'Android
public class CheckBoxWithPaddingFix extends CheckBox {

    public CheckBoxWithPaddingFix(Context context) {
        super(context);
    }

    public CheckBoxWithPaddingFix(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxWithPaddingFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCompoundPaddingLeft() {
        // Density converts dp to pixels, and adding 0.5 rounds the result; at density 2.0, 7 * 2 +
        // 0.5 = 14.5, so 14 px are added.
        final float density = this.getResources().getDisplayMetrics().density;
        if (Build.VERSION.SDK_INT > 10)
            return super.getCompoundPaddingLeft() + (int) (7 * density + 0.5f);
        else
            return super.getCompoundPaddingLeft() + (int) (24 * density + 0.5f);
    }
}
