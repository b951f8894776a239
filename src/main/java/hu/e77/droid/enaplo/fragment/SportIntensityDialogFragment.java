/*
 * A dialog that lists sport intensities read from the database as radio buttons and reports the
 * chosen one's id and name to a caller-supplied listener. Callers open it through the static
 * showDialog, which sets the listener on a new instance and shows it under a fixed tag, removing
 * any dialog already shown with that tag. Tapping a radio button records its id and text in
 * fields. OK passes them to the listener and closes, or shows a toast if nothing was chosen, while
 * Cancel closes without calling the listener.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.jsontypes.SportIntensity;

public class SportIntensityDialogFragment extends DialogFragment {
    /**
     * Called from OK with the SportIntensityId and the Intensity text of the last tapped row.
     */
    public interface SportIntensityListener {
        void SportIntensitySelected(int id, String name);
    }

    private SportIntensityListener sportIntensityListener;
    /**
     * -1 marks that nothing is chosen yet; OK will not close while the value is negative.
     */
    private int selectedId = -1;
    private String intensityname;
    Button buttonSportIntensityOK;
    Button buttonSportIntensityCancel;
    RadioGroup radioGroupIntensity;

    /**
     * The tag is used both to find an older copy of the dialog and to show the new one.
     */
    static String DIALOG_NAME = "SportIntensityDialog";

    public static void showDialog(Activity activity, SportIntensityListener sportIntensityListener) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // An older dialog with the same tag is removed in the same transaction, so only one stays
        // on screen; addToBackStack lets Back undo the show.
        Fragment prev = fragmentManager.findFragmentByTag(DIALOG_NAME);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        SportIntensityDialogFragment newFragment = new SportIntensityDialogFragment();
        // The listener is stored in a field, not in the arguments, so it exists only on this
        // instance.
        newFragment.sportIntensityListener = sportIntensityListener;
        newFragment.show(fragmentTransaction, DIALOG_NAME);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Recreated by the system (e.g. after a rotation) it has no listener, and the activity
        // shows the menu again, so it closes.
        if (sportIntensityListener == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_sport_intensity, container, false);

        buttonSportIntensityOK = (Button)view.findViewById(R.id.buttonSportIntensityOK);
        buttonSportIntensityCancel = (Button)view.findViewById(R.id.buttonSportIntensityCancel);
        radioGroupIntensity = (RadioGroup)view.findViewById(R.id.radioGroupIntensity);

        // Each row the cursor returns becomes one radio button, and the cursor is closed once the
        // loop ends.
        Cursor cur = DataBaseManager.getInstance().select(SportIntensity.class, null);

        while (cur.moveToNext()) {
            final SportIntensity row = new SportIntensity();
            DataBaseManager.ObjectFromCursor(row, cur);

            final RadioButton radioButton = new RadioButton(view.getContext());
            radioButton.setPadding(0, 10, 0, 0);
            radioButton.setText(row.Intensity);
            // The tag holds the row's id so the click handler can read it back; the (int) cast
            // there unboxes it.
            radioButton.setTag(row.SportIntensityId);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields are overwritten on each tap, so the last tapped button wins.
                    selectedId = (int) v.getTag();
                    intensityname = (String) radioButton.getText();
                }
            });
            radioGroupIntensity.addView(radioButton);
        }
        cur.close();

        buttonSportIntensityOK.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   // selectedId stays -1 until a button is tapped, so
                                                   // pressing OK without a choice shows a toast and
                                                   // keeps the dialog open.
                                                   if (selectedId < 0) {
                                                       Toast.makeText(getActivity(), getResources().getString(R.string.not_choose_intensity), Toast.LENGTH_LONG).show();
                                                   }
                                                   else {
                                                       SportIntensitySave  (selectedId, intensityname);
                                                       dismiss();
                                                   }
                                               }
                                           }
        );

        buttonSportIntensityCancel.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {
                                                           dismiss();
                                                   }
                                               }
        );

        return view;
    }

    /**
     * Forwards the choice to the listener given to showDialog.
     */
    private void SportIntensitySave(int id, String name) {
             sportIntensityListener.SportIntensitySelected(id,name);
    }
}
