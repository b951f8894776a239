package hu.e77.droid.enaplo;

import static hu.e77.droid.enaplo.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import hu.e77.droid.enaplo.fragment.MenuFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServers;

/** Jobs 1 and 2: the first start signs in through the WebView and the policy is accepted. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StubServers servers;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        servers = TestSupport.servers();
    }

    @Test
    public void firstStartSignsInAndAcceptingThePolicyShowsTheMenuWithTheUsersName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The browser's part: load the page the WebView was given and hand back the redirect.
        WebView webView = activity.findViewById(R.id.WebView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));

        waitUntil("the privacy policy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(policy).getMessage().toString().contains("Adatkezelési"));
        assertNotNull(activity.getSharedPreferences("AuthState", Context.MODE_PRIVATE).getString("token", null));
        assertFalse(servers.diary().privacyAccepted());

        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the privacy acceptance on the server", () -> servers.diary().privacyAccepted());
        waitUntil("the first sync", () -> Preferences.getInstance().lastSyncDate != null);

        NavigationView drawer = activity.findViewById(R.id.navview);
        assertEquals("Teszt Elek", drawer.getMenu().getItem(0).getTitle().toString());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
        assertTrue(shown instanceof MenuFragment);
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(servers.diary().userId()).exists());
    }
}
