/*
 * Refreshes fragments on a shared app broadcast: any code can call sendBroadcastRefresh, and each
 * subclass instance that is resumed at that moment has its onReceiveBroadcastRefresh called. Each
 * instance registers its receiver in onResume and unregisters it in onPause.
 */
package hu.e77.droid.enaplo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

public abstract class BroadcastRefreshFragment extends Fragment {

	private static final String ACTION_BROADCAST = "hu.e77.enaplo.ACTION_BROADCAST";

	/**
	 * Prevents a second registration and prevents unregistering a receiver that is not registered,
	 * which Android rejects with an exception.
	 */
	private boolean receiverIsRegistered;

	public static void sendBroadcastRefresh(Context context) {

		Intent mIntent = new Intent(ACTION_BROADCAST);
		context.sendBroadcast(mIntent);

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastRefresh();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (!receiverIsRegistered) {
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(ACTION_BROADCAST);
			receiverIsRegistered = true;
			getActivity().registerReceiver(receiver, mIntentFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiverIsRegistered) {
			receiverIsRegistered = false;
			getActivity().unregisterReceiver(receiver);
		}
	}

	public abstract void onReceiveBroadcastRefresh();
}
