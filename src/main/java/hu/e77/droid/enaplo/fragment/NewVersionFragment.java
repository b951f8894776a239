/*
 * Screen offering an app update: one button opens the store listing for the package
 * hu.e77.droid.enaplo, and the other closes the host activity.
 */
package hu.e77.droid.enaplo.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hu.e77.droid.enaplo.R;

public class NewVersionFragment extends Fragment {

    Button buttonAlkalmazasFrissites;
    Button buttonBezar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_version, container, false);
        buttonBezar = (Button) rootView.findViewById(R.id.buttonBezaras);
        buttonAlkalmazasFrissites = (Button) rootView.findViewById(R.id.buttonAlkalmazasFrissites);
        buttonAlkalmazasFrissites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appName = "hu.e77.droid.enaplo";
                // The market: link is tried first; when no installed app handles it, startActivity
                // throws ActivityNotFoundException and the same listing opens as a Google Play web
                // page in an app that handles https links.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                }
            }
        });
        buttonBezar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });
        return rootView;
    }

}
