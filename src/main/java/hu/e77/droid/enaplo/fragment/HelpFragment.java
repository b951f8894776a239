/*
 * Shows the help page, www/help.html from the app's assets, in the layout's WebView, with
 * JavaScript left at the WebView default.
 */
package hu.e77.droid.enaplo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hu.e77.droid.enaplo.MainActivity;
import hu.e77.droid.enaplo.R;

public class HelpFragment extends Fragment {
    WebView webViewSugo;
    public HelpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity.fragmentekszama = 1;
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        webViewSugo = (WebView) rootView.findViewById(R.id.webViewSugo);
        // Loaded each time the view is created, so a rebuilt view starts the page afresh.
        webViewSugo.loadUrl("file:///android_asset/www/help.html");
        return rootView;
    }
}
