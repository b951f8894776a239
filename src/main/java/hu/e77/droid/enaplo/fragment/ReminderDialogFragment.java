/*
 * Dialog for a short reminder: the user picks one of three types (glucose, carbohydrate, insulin)
 * by tapping its image, and a delay of 30, 60, 90 or 120 minutes or a custom number of minutes.
 * The OK handler validates the time, then ShortReminderSave checks that a type is picked, passes
 * the result to the ShortReminderListener and closes the dialog; any missing choice shows a toast
 * and leaves it open. showDialog is the entry point that creates the instance, sets its listener
 * and shows it under the DIALOG_NAME tag. The type choice lives in three boolean fields, which the
 * image handlers keep so that at most one is true.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import hu.e77.droid.enaplo.R;

public class ReminderDialogFragment extends DialogFragment {

    /**
     * Tag that showDialog uses both to find an earlier dialog and to show the new one.
     */
    static String DIALOG_NAME = "ReminderDialog";
    EditText editTextEgyeniEmlekeztetoPerc;
    TextView textViewEgyeniEmlekezteto;
    Button buttonEmlekeztetoOK;
    Button buttonEmlekeztetoCancel;
    RadioGroup radioGroupEmlekezteto;
    RadioButton radioButton30;
    RadioButton radioButton60;
    RadioButton radioButton90;
    RadioButton radioButton120;
    RadioButton radioButtonEgyeni;
    ImageView imageViewGlucose;
    ImageView imageViewCarbohydrate;
    ImageView imageViewInsulin;
    /**
     * All three flags start false, so pressing OK without tapping an image ends at the toast in
     * ShortReminderSave.
     */
    private boolean glucose;
    private boolean carbohydrate;
    private boolean insulin;
    private int perc;
    /**
     * Assigned only in showDialog. Instances must be created through it, because the OK path calls
     * this listener without a null check; one the system recreates closes in onCreate.
     */
    private ShortReminderListener shortReminderListener;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 removes the title bar and keeps the theme that the style
        // selects by default.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Recreated by the system (e.g. after a rotation) it has no listener, and the activity
        // shows the menu again, so it closes.
        if (shortReminderListener == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_reminder, container, false);
        imageViewGlucose = (ImageView) rootView.findViewById(R.id.imageViewEmlekeztetoGlucose);
        imageViewCarbohydrate = (ImageView) rootView.findViewById(R.id.imageViewEmlekeztetoCarbohydrate);
        imageViewInsulin = (ImageView) rootView.findViewById(R.id.imageViewEmlekeztetoInsulin);
        editTextEgyeniEmlekeztetoPerc = (EditText) rootView.findViewById(R.id.editTextEgyeniEmlekeztetoPerc);
        textViewEgyeniEmlekezteto = (TextView) rootView.findViewById(R.id.textViewEgyeniEmlekezteto);
        buttonEmlekeztetoOK = (Button) rootView.findViewById(R.id.buttonEmlekeztetoOK);
        buttonEmlekeztetoCancel = (Button) rootView.findViewById(R.id.buttonEmlekeztetoCancel);
        radioGroupEmlekezteto = (RadioGroup) rootView.findViewById(R.id.radioGroupEmlekezteto);
        radioButton30 = (RadioButton) rootView.findViewById(R.id.radioButton30Perc);
        radioButton60 = (RadioButton) rootView.findViewById(R.id.radioButton60Perc);
        radioButton90 = (RadioButton) rootView.findViewById(R.id.radioButton90Perc);
        radioButton120 = (RadioButton) rootView.findViewById(R.id.radioButton120Perc);
        radioButtonEgyeni = (RadioButton) rootView.findViewById(R.id.radioButtonEgyeni);


        // The custom minute field and its label start hidden and appear only when the custom radio
        // button is clicked.
        editTextEgyeniEmlekeztetoPerc.setVisibility(View.INVISIBLE);
        textViewEgyeniEmlekezteto.setVisibility(View.INVISIBLE);

        imageViewGlucose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each image handler sets its own image to a different drawable, resets the other
                // two to their plain drawables and sets only its own flag, so the three images
                // behave like a radio group.
                imageViewGlucose.setImageResource(R.drawable.vercukor_kek2);
                imageViewInsulin.setImageResource(R.drawable.add_insulin);
                imageViewCarbohydrate.setImageResource(R.drawable.add_carbohydrate);
                glucose = true;
                insulin = false;
                carbohydrate = false;
            }
        });
        imageViewCarbohydrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewGlucose.setImageResource(R.drawable.add_glucose);
                imageViewInsulin.setImageResource(R.drawable.add_insulin);
                imageViewCarbohydrate.setImageResource(R.drawable.szenhidrat_kek);
                glucose = false;
                insulin = false;
                carbohydrate = true;
            }
        });
        imageViewInsulin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewGlucose.setImageResource(R.drawable.add_glucose);
                imageViewInsulin.setImageResource(R.drawable.insulin_kek);
                imageViewCarbohydrate.setImageResource(R.drawable.add_carbohydrate);
                glucose = false;
                insulin = true;
                carbohydrate = false;
            }
        });

        radioGroupEmlekezteto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hides the custom field whenever another button becomes checked; showing it again
                // is left to the click handler on radioButtonEgyeni.
                if (radioGroupEmlekezteto.getCheckedRadioButtonId() != radioButtonEgyeni.getId()) {
                    editTextEgyeniEmlekeztetoPerc.setVisibility(View.INVISIBLE);
                    textViewEgyeniEmlekezteto.setVisibility(View.INVISIBLE);
                }
            }
        });
        radioButtonEgyeni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextEgyeniEmlekeztetoPerc.setVisibility(View.VISIBLE);
                textViewEgyeniEmlekezteto.setVisibility(View.VISIBLE);
            }
        });
        buttonEmlekeztetoOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int MinutesToStart = 0;
                // getCheckedRadioButtonId returns -1 when no button is checked, so a missing time
                // shows a toast and the dialog stays open.
                if (radioGroupEmlekezteto.getCheckedRadioButtonId() < 0) {
                    Toast.makeText(getActivity(), "Nem választott ki időt!", Toast.LENGTH_SHORT).show();
                } else {
                    // Example: with the 90 button checked, MinutesToStart becomes 90 and
                    // ShortReminderSave(90) runs; with the custom option and a field of "45", it
                    // becomes 45.
                    if (radioGroupEmlekezteto.getCheckedRadioButtonId() == radioButton30.getId()) {
                        MinutesToStart = 30;
                    } else if (radioGroupEmlekezteto.getCheckedRadioButtonId() == radioButton60.getId()) {
                        MinutesToStart = 60;
                    } else if (radioGroupEmlekezteto.getCheckedRadioButtonId() == radioButton90.getId()) {
                        MinutesToStart = 90;
                    } else if (radioGroupEmlekezteto.getCheckedRadioButtonId() == radioButton120.getId()) {
                        MinutesToStart = 120;
                    } else if (radioGroupEmlekezteto.getCheckedRadioButtonId() == radioButtonEgyeni.getId()) {
                        // An empty custom field, or one that is not an int (for example
                        // "2147483648"), stops here and the dialog stays open.
                        if (editTextEgyeniEmlekeztetoPerc.getText().length() == 0) {
                            Toast.makeText(getActivity(), "Egyéni idő esetén meg kell adni a percet!", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            try {
                                // Any int the field parses, including 0, is passed on unchanged;
                                // no bounds are applied here.
                                MinutesToStart = Integer.parseInt(editTextEgyeniEmlekeztetoPerc.getText().toString());
                            } catch (NumberFormatException e) {
                                Toast.makeText(getActivity(), "Egyéni idő esetén meg kell adni a percet!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    // The type is checked only after a valid time, so a missing type is reported
                    // only once the time checks pass.
                    ShortReminderSave(MinutesToStart);
                }
            }
        });
        buttonEmlekeztetoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;

    }

    private void ShortReminderSave(int MinutesToStart) {
        perc = MinutesToStart;
        // The checks run glucose, insulin, carbohydrate, but the listener arguments are ordered
        // glucose, carbohydrate, insulin; each call passes exactly one true flag in its own
        // position.
        if (glucose == true) {
            glucose = true;
            carbohydrate = false;
            insulin = false;
            // The listener runs before dismiss, while the dialog is still shown.
            shortReminderListener.ShortReminderSelected(true, false, false, MinutesToStart);
            dismiss();
        } else if (insulin == true) {
            glucose = false;
            carbohydrate = false;
            insulin = true;
            shortReminderListener.ShortReminderSelected(false, false, true, MinutesToStart);
            dismiss();
        } else if (carbohydrate == true) {
            glucose = false;
            carbohydrate = true;
            insulin = false;
            shortReminderListener.ShortReminderSelected(false, true, false, MinutesToStart);
            dismiss();
        } else {
            // With no type chosen nothing is sent and the dialog stays open so a type can still be
            // picked.
            Toast.makeText(getActivity(), "Kérem válasszon a 3 fenti típusból!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback for the finished choice; every call from this class has exactly one of the three
     * flags true, and MinutesToStart holds the validated minutes.
     */
    public interface ShortReminderListener {
        void ShortReminderSelected(boolean glucose, boolean carbohydrate, boolean insulin, int MinutesToStart);
    }

    /**
     * Removes any dialog already shown under DIALOG_NAME in the same transaction and adds the
     * transaction to the back stack so Back undoes it; show then commits the transaction.
     */
    public static void showDialog(Activity activity, ReminderDialogFragment.ShortReminderListener shortReminderListener) {
        // Uses the framework FragmentManager from getFragmentManager, not the support one the
        // other screens use, so the tag lookup sees only framework fragments.
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(DIALOG_NAME);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ReminderDialogFragment frag = new ReminderDialogFragment();
        frag.shortReminderListener = shortReminderListener;
        frag.show(ft, DIALOG_NAME);
    }
}
