/*
 * A ToggleButton whose background follows its checked state: the buttonlight colour when checked
 * and white when not, set before the base class records the state.
 */
package hu.e77.droid.enaplo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleColorButton extends ToggleButton {

public ToggleColorButton(Context context) {
    super(context);
}

public ToggleColorButton(Context context, AttributeSet attrs) {
    super(context, attrs);

}

public ToggleColorButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
}

@Override
public void setChecked(boolean checked) {
	if(checked)
		this.setBackgroundResource(R.color.buttonlight);
	else
		this.setBackgroundResource(R.color.white);
	
    super.setChecked(checked);
}
}
