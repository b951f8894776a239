/*
 * An AutoCompleteTextView with a clear button drawn at its right edge and its own filtering
 * threshold. A touch that ends over the button calls the current OnClearListener and sets
 * justCleared; the default listener empties the text. When the view gains focus and an adapter is
 * set, filtering runs again on the current text, so suggestions are refreshed before the user
 * types.
 */
package hu.e77.droid.enaplo;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * enoughToFilter checks this value instead of the base class threshold; setThreshold clamps
     * negative values to 0 before storing them.
     */
    private int mThreshold;
    public Drawable imgClearButton = getResources().getDrawable(R.drawable.x_gray_16);
    boolean justCleared = false;
    private OnClearListener defaultClearListener = new OnClearListener() {

        @Override
        public void onClear() {
            ClearableAutoCompleteTextView.this.setText("");
        }
    };
    
    private OnClearListener onClearListener = defaultClearListener;

    public interface OnClearListener {
        public void onClear();
    }

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        init();
    }
    
    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    
    public void setThreshold(int threshold) {
        // Example: setThreshold(-3) stores 0, so even an empty field passes enoughToFilter.
        mThreshold = threshold < 0 ? 0 : threshold;
    }
    
    @Override
    public boolean enoughToFilter() {
        // With a threshold of 2, "a" does not filter and "ab" does.
        return getText().length() >= mThreshold;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            if(getAdapter()!=null){
                performFiltering(getText(), 0);
            }
        } 
    }
    
    void init() {
        // The drawable must sit in the right-hand slot before touches arrive, because the touch
        // listener ignores every touch while that slot is empty.
        this.showClearButton();
        this.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable; without it there is
                // no button to hit.
                if (getCompoundDrawables()[2] == null) {
                    return false;
                }
                
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                
                // The hit zone is the icon's intrinsic width just inside the right padding.
                // Example: width 400, padding 10 and icon 16 give a hit for x > 374.
                if (event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                    onClearListener.onClear();
                    justCleared = true;
                }
                // Returning false lets the view go on handling the touch as usual, even after a
                // clear.
                return false;
            }
        });
    }
    
    public void showClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
    }

}
