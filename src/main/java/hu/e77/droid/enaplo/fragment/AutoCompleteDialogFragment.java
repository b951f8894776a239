/*
 * Shows a dialog without a title that holds a label, an auto-complete field fed by a CursorAdapter
 * from the caller, and a cancel button. showDialog removes any earlier dialog with the same tag,
 * adds the new one to the back stack, and writes the adapter, label, hint and listener straight
 * into the new instance's fields, which onCreateView then applies to the views. Choosing a
 * suggestion dismisses the dialog, toggles the soft keyboard and reports the suggestion's list
 * position to the listener.
 */
package hu.e77.droid.enaplo.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import hu.e77.droid.enaplo.R;

public class AutoCompleteDialogFragment extends DialogFragment {

	/**
	 * Tag that showDialog uses to find and replace a dialog already on screen.
	 */
	static final String DIALOG_NAME = "AutoCompleteDialogFragment";

	private AutoCompleteTextView actv;
	private TextView textViewText;
	private CursorAdapter adapter;
	private String text;
	private String hint;
	private Button buttonCancel;

	private OnItemSelectedListener onItemSelectedListener;

	public interface OnItemSelectedListener {
		void OnItemSelected(int id);
	}

	public static void showDialog(Activity activity, CursorAdapter adapter, String text, String hint, OnItemSelectedListener onItemSelectedListener) {

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(DIALOG_NAME);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		AutoCompleteDialogFragment dialog = new AutoCompleteDialogFragment();

		dialog.adapter = adapter;
		dialog.hint = hint;
		dialog.text = text;
		dialog.onItemSelectedListener = onItemSelectedListener;

		dialog.show(ft, DIALOG_NAME);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_PopupOverlay);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_auto_complete, container, false);

		buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		textViewText = (TextView) v.findViewById(R.id.textView);
		textViewText.setText(text);
		actv = (AutoCompleteTextView) v.findViewById(R.id.autoCompleteTextView);

		// AutoCompleteTextView raises thresholds below 1 to 1, so suggestions appear after the
		// first typed character.
		actv.setThreshold(0);
		actv.setAdapter(adapter);
		actv.setHint(hint);

		actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				dismiss();

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

				if (onItemSelectedListener != null) {
					// Passes the position in the drop-down list, not the row id, so a listener has
					// to resolve the row through the adapter.
					onItemSelectedListener.OnItemSelected(position);
				}
			}
		});

		actv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// let the drop-down fill the space between the text field and the cancel button
				int dropDownHeight = buttonCancel.getTop() - actv.getBottom();

				// Recomputed on every focus change; a cancel button top of 600 and a field bottom
				// of 200 give a 400-pixel list.
				actv.setDropDownHeight(dropDownHeight);
			}
		});

		return v;
	}

}
