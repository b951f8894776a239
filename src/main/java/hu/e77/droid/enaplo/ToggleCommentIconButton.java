/*
 * Shows a toggle whose background is one of two drawable resources, imageOn when checked and
 * imageOff when not, and gives it a Hungarian accessibility label chosen from that drawable's id.
 * Callers set both ids with setImageOn and setImageOff before checking or unchecking. Each
 * setChecked call then swaps the background and label before the base class records the new state.
 */
package hu.e77.droid.enaplo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleCommentIconButton extends ToggleButton {

    /**
     * Drawable resource id shown while checked. It stays 0 until setImageOn is called, and
     * setBackgroundResource(0) removes the background.
     */
    private int imageOn;
    /**
     * Drawable resource id shown while unchecked. Only the unchecked branch of setChecked reads
     * it.
     */
    private int imageOff;

    public ToggleCommentIconButton(final Context context) {
        super(context);
    }

    public ToggleCommentIconButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleCommentIconButton(final Context context,
                                   final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The background and label follow the ids stored at call time, so a later setImageOn or
     * setImageOff shows only on the next setChecked.
     */
    @Override
    public void setChecked(final boolean checked) {
        if (checked) {
            setBackgroundResource(imageOn);
            // Each case compares the on-state drawable id with one resource and sets that
            // resource's fixed label. An id that matches no case leaves the previous content
            // description in place.
            switch (imageOn) {
                case R.drawable.allergy : {
                    setContentDescription("Allergia");
                    break;
                }
                case R.drawable.post_meal: {
                    setContentDescription("Stressz");
                    break;
                }
                case R.drawable.notification_icon_background: {
                    setContentDescription("Buli");
                    break;
                }
                case R.drawable.stress: {
                    setContentDescription("Fáradtság");
                    break;
                }
                case R.drawable.marked: {
                    setContentDescription("Kimaradt étkezés");
                    break;
                }
                case R.drawable.mtrl_snackbar_background: {
                    setContentDescription("Nem érzett hipó");
                    break;
                }
                case R.drawable.headache_k: {
                    setContentDescription("Hipo érzet");
                    break;
                }
                case R.drawable.disease: {
                    setContentDescription("Betegség");
                    break;
                }
                case R.drawable.gyogyszerek: {
                    setContentDescription("Fejfájás");
                    break;
                }
                case R.drawable.login_bg_selector: {
                    setContentDescription("Menstruáció");
                    break;
                }
                case R.drawable.alcohol: {
                    setContentDescription("Alkohol");
                    break;
                }
                case R.drawable.fomenu: {
                    setContentDescription("Lefekvés");
                    break;
                }
            }
        } else {
            // The off-state drawables are matched against a separate set of ids, so each label is
            // reached through a different resource in each state. For example, "Allergia" comes
            // from allergy when checked and from alcohol_k when unchecked.
            switch (imageOff) {
                case R.drawable.add_sport: {
                    setContentDescription("Alkohol");
                    break;
                }
                case R.drawable.go_to_bed_k: {
                    setContentDescription("Fejfájás");
                    break;
                }
                case R.drawable.headache: {
                    setContentDescription("Hipo érzet");
                    break;
                }
                case R.drawable.alcohol_k: {
                    setContentDescription("Allergia");
                    break;
                }
                case R.drawable.party_k: {
                    setContentDescription("Stressz");
                    break;
                }
                case R.drawable.missed_meal_k: {
                    setContentDescription("Nem érzett hipó");
                    break;
                }
                case R.drawable.notification_bg_normal_pressed: {
                    setContentDescription("Buli");
                    break;
                }
                case R.drawable.stat_le: {
                    setContentDescription("Fáradtság");
                    break;
                }
                case R.drawable.logo77_256: {
                    setContentDescription("Kimaradt étkezés");
                    break;
                }
                case R.drawable.diagram: {
                    setContentDescription("Betegség");
                    break;
                }
                case R.drawable.felkialtojel: {
                    setContentDescription("Lefekvés");
                    break;
                }
                case R.drawable.kuka: {
                    setContentDescription("Menstruáció");
                    break;
                }
            }
            setBackgroundResource(imageOff);
        }

        // Called last so that the recorded state, and any checked-change listener the base class
        // notifies, see the new background and label already set.
        super.setChecked(checked);
    }

    public int getImageOn() {
        return imageOn;
    }

    /**
     * Stores the id only; the background changes on the next setChecked. setWillNotDraw(false) and
     * invalidate() ask for the view to be drawn again.
     */
    public void setImageOn(final int imageOn) {
        this.imageOn = imageOn;
        setWillNotDraw(false);
        invalidate();
    }

    public int getImageOff() {
        return imageOff;
    }

    /**
     * Same as setImageOn, for the drawable shown while unchecked.
     */
    public void setImageOff(final int imageOff) {
        this.imageOff = imageOff;
        setWillNotDraw(false);
        invalidate();
    }
}
