/*
 * A toggle button that shows its state by opacity: fully opaque when checked and 20% opaque when
 * unchecked, set before the base class records the new state.
 */
package hu.e77.droid.enaplo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleImageButton extends ToggleButton {

    public ToggleImageButton(final Context context) {
        super(context);
    }

    public ToggleImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(final Context context,
                             final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(final boolean checked) {
        if (checked) {
            setAlpha(1.0f);
        } else {
            // An alpha of 0.2f keeps the unchecked button visible but faded.
            setAlpha(0.2f);
        }

        super.setChecked(checked);
    }
}
