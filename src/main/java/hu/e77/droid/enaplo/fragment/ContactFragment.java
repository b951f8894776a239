/*
 * Builds the contact and about screen: version text that shows a build-number toast after every
 * fifth tap, a link that opens a privacy notice in an external viewer, and the last sync time read
 * from preferences.
 */
package hu.e77.droid.enaplo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.util.Timer;

public class ContactFragment extends Fragment {

    TextView textViewApplicationVersion;
    TextView textViewLink;
    TextView textViewLastSync;
    Button buttonTeszt;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    Timer timer= new Timer();
    /**
     * Tap count for the version text, kept in a field so it carries across taps while the fragment
     * lives.
     */
    int clickCount = 0;

    public ContactFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity.fragmentekszama=1;
        // Inflate the layout for this fragment
        View fragmentview=inflater.inflate(R.layout.fragment_contact,container,false);

        textViewApplicationVersion=(TextView) fragmentview.findViewById(R.id.textViewApplicationVersion);
        textViewApplicationVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // The fifth tap shows the toast and resets the count, so the tenth tap shows it
                // again.
                if (clickCount == 5) {
                    clickCount = 0;
                    Toast.makeText(getActivity(), R.string.svn_build_number, Toast.LENGTH_LONG).show();
                }
            }
        });

        textViewLink=(TextView) fragmentview.findViewById(R.id.textViewAdatvedelmiesjoginyilatkozat);
        // LinkMovementMethod makes links inside the text clickable, while the listener also opens
        // the notice page through an ACTION_VIEW intent.
        textViewLink.setMovementMethod(LinkMovementMethod.getInstance());
        textViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.privacy-notice.example/info.aspx?sp=27");
                Intent browserIntent= new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
            }
        });

        textViewLastSync=(TextView) fragmentview.findViewById(R.id.textViewLastSync);
        // A null lastSyncDate is shown as " - ", so the text becomes the last_sync label, then ":
        // ", then either the stored date or " - ".
        String lastSync=Preferences.getInstance().lastSyncDate;
        textViewLastSync.setText(getResources().getString(R.string.last_sync).concat(": ").concat(lastSync==null?" - ":lastSync));

        return fragmentview;
    }

}
