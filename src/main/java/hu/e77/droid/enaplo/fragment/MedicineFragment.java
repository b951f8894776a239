/*
 * Lists the user's medicines from the Preferences arrays and lets the user add a medicine from a
 * searchable database list or delete one together with its reminders. The autocomplete helper is
 * wired to the add button and runs a query on the MEDICINES table. The chosen row is remembered in
 * preferences and appended unless its id is already listed. Each add or delete replaces the
 * Preferences array, saves it and builds a fresh adapter. Cancel swaps the container to the menu
 * fragment, and loadMedicineItem gathers the units of reminders that belong to listed medicines.
 */
package hu.e77.droid.enaplo.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import hu.e77.droid.enaplo.AutoCompleteHelper;
import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.MedicineAdapter;
import hu.e77.droid.enaplo.MedicineItem;
import hu.e77.droid.enaplo.MedicineReminderItem;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.utils.Array;
import hu.e77.droid.enaplo.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;

public class MedicineFragment extends Fragment {
	/**
	 * onCreateView declares a local with the same name, and both come from
	 * Preferences.getInstance().
	 */
	Preferences preferences = Preferences.getInstance();

	ListView listViewGyogyszerLista;

	Button ButtonUjGyogyszer;
	Button ButtonGyogyszerCancel;

	/**
	 * groupList holds the reminder units found by loadMedicineItem, and childList is a copy of it
	 * in the same order.
	 */
	List<String> groupList;
	List<String> childList;

	String[] units;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Preferences preferences = Preferences.getInstance();

		MainActivity.fragmentekszama = 1;
		View view = inflater.inflate(R.layout.fragment_medicine, container, false);

		listViewGyogyszerLista = (ListView) view.findViewById(R.id.listViewMedicine);

		ButtonUjGyogyszer = (Button) view.findViewById(R.id.buttonUjGyogyszer);

		ButtonGyogyszerCancel = (Button) view.findViewById(R.id.buttonGyogyszerCancel);

		// Empty arrays replace null so the adapter and the loops can use length without a null
		// check.
		if (preferences.medicineItems == null) {
			preferences.medicineItems = new MedicineItem[0];
		}

		if (preferences.medicineReminderItems == null) {
			preferences.medicineReminderItems = new MedicineReminderItem[0];
		}

		newAdapter();

		// The select callback reads column 0 as _id and column 1 as name from a row of this query.
		AutoCompleteHelper.setCucc(getActivity(),
				view,
				ButtonUjGyogyszer,
				"name",
				"SELECT _id, name FROM MEDICINES WHERE name LIKE '%{description}%' ORDER BY name ",
				getResources().getString(R.string.choose_a_medicine),
				getResources().getString(R.string.medicine_selection),
				new AutoCompleteHelper.OnSelectListener() {
					@Override
					public void select(Cursor cursor) {
						// The chosen medicine is stored and saved before the duplicate check, so
						// it is remembered even when it is rejected.
						preferences.usedGeneralMedicineTTT = cursor.getInt(0);
						preferences.usedGeneralMedicineName = cursor.getString(1);

						if (preferences.medicineItems == null) {
							preferences.medicineItems = new MedicineItem[0];
						}

						preferences.saveAll(true);

						MedicineItem item = new MedicineItem();

						item.id = preferences.usedGeneralMedicineTTT;
						item.medicineName = preferences.usedGeneralMedicineName;

						// Duplicates are matched by id. With listed ids {3, 7}, picking 7 shows
						// the message and adds nothing.
						boolean van = false;
						for (int i = 0; i < preferences.medicineItems.length; i++) {
							if (item.id == preferences.medicineItems[i].id) {
								Toast.makeText(getContext(), getResources().getString(R.string.this_medicine_is_already_in_the_list), Toast.LENGTH_LONG).show();

								van = true;

								break;
							}
						}

						if (van == false) {
							addItem(item);
						}
					}
				}
		);

		ButtonGyogyszerCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				// Replaces the container's content with a new menu fragment without adding a back
				// stack entry.
				fragmentTransaction.replace(R.id.containerView, new MenuFragment()).commit();
			}
		});

		loadMedicineItem();

		return view;
	}

	/**
	 * Collects the unit of every reminder whose medicineId matches a listed medicine. A medicine
	 * with several reminders adds several units.
	 */
	private void loadMedicineItem() {
		groupList = new ArrayList<String>();

		try {
			// Walks every medicine against every reminder. For medicine ids {3, 7} and reminders
			// with medicineId {7, 3, 7} and units {a, b, c}, groupList becomes [b, a, c].
			for (int i = 0; i < preferences.medicineItems.length; i++) {
				for (int k = 0; k < preferences.medicineReminderItems.length; k++) {
					Log.i("NOTMEDICINEREMINDER", i + " - " + k);

					if (preferences.medicineItems[i].id == preferences.medicineReminderItems[k].medicineId) {
						Log.i("MEDICINEREMINDER", i + " - " + k);

						groupList.add(preferences.medicineReminderItems[k].unit);
					}
				}
			}

			loadMedicineReminderItem(groupList);
		} catch (Exception e) {
			// Any exception during collection is shown to the user as its message text only.
			MessageBox.show(getContext(), e.getMessage());
		}
	}

	private void loadMedicineReminderItem(List<String> groupList) {
		childList = new ArrayList<String>();

		for (String model : groupList) {
			Log.i("MODEL",model);
			childList.add(model);
		}
	}

	void addItem(MedicineItem item) {
		// The array returned by Array.add replaces the stored one, then the list is saved and
		// redrawn from it.
		preferences.medicineItems = Array.add(preferences.medicineItems, item);

		preferences.saveAll();

		newAdapter();
	}

	private void newAdapter() {
		// A new adapter is built over the current array after every change. Its delete callback
		// reports the row position.
		MedicineAdapter adapter = new MedicineAdapter(getContext(), preferences.medicineItems,
				new MedicineAdapter.OnMedicineDeleteListener() {
					@Override
					public void OnMedicineDelete(int position) {
						MedicineFragment.this.removeItem(position);
					}
				}
		);

		listViewGyogyszerLista.setAdapter(adapter);
		listViewGyogyszerLista.invalidate();
	}

	private void removeItem(int pos) {
		// The reminders are removed first, because medicineDelete needs the item still at this
		// position.
		medicineDelete(preferences.medicineItems[pos]);

		preferences.medicineItems = Array.remove(preferences.medicineItems, pos);

		preferences.saveAll();

		newAdapter();
	}

	/**
	 * Removes the reminders of the medicine; removeItem saves them.
	 */
	private void medicineDelete(MedicineItem item) {
		// Counts down so removing index i leaves the lower, unchecked indexes in place. For
		// medicineIds [5, 5, 2] and item id 5, index 2 is kept and indexes 1 and 0 are removed,
		// which leaves [2].
		for (int i = preferences.medicineReminderItems.length - 1; i >= 0; i--) {
			if (preferences.medicineReminderItems[i].medicineId == item.id) {
				preferences.medicineReminderItems = Array.remove(preferences.medicineReminderItems, i);
			}
		}
	}
}
