/*
 * Robolectric tests that start MainActivity against StubServers and check what the user sees and
 * what the stubs recorded. Each test begins from TestSupport.freshProcess, which is called again
 * mid-test where an app restart is simulated. TestSupport helpers sign in through the WebView or
 * install a stored session, switch to offline, and poll with waitUntil for background work such as
 * sync, policy acceptance or token refresh.
 */
package hu.e77.droid.enaplo;

import static hu.e77.droid.enaplo.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import hu.e77.droid.enaplo.fragment.MenuFragment;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.Sync;


import net.openid.appauth.AuthState;
import net.openid.appauth.TokenResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServers;

/** Jobs 1-7: sign-in, privacy acceptance, returning and offline start, logout, tokens, updates. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new stub handle for each test, taken in setUp after the fresh start.
     */
    private StubServers servers;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        servers = TestSupport.servers();
    }

    /** The signed-in session's access token, expired long ago. */
    private static void expireAccessToken() {
        // Changes the shared static AuthState, so an activity started afterwards sees the expired
        // token.
        AuthState state = Sync.Accesstoken;
        // The response is built from the state's own refresh request so update accepts it. It
        // keeps the same access token but sets its expiry to 1 ms after the epoch, which makes
        // getNeedsTokenRefresh true.
        state.update(new TokenResponse.Builder(state.createTokenRefreshRequest()).setTokenType("Bearer")
                .setAccessToken(state.getAccessToken()).setAccessTokenExpirationTime(1L).build(), null);
    }

    private static String message(Dialog dialog) {
        // Returns "" when the dialog has no standard message view, so the contains and startsWith
        // checks fail cleanly.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void firstStartSignsInAndAcceptingThePolicyShowsTheMenuWithTheUsersName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The helper completes the WebView sign-in and returns the policy dialog that follows it.
        AlertDialog policy = TestSupport.signInThroughTheWebView(activity);
        assertTrue(shadowOf(policy).getMessage().toString().contains("Adatkezelési"));
        // The token is already stored before the policy is answered, while the server still has no
        // acceptance.
        assertNotNull(activity.getSharedPreferences("AuthState", Context.MODE_PRIVATE).getString("token", null));
        assertFalse(servers.diary().privacyAccepted());

        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first sync runs only after the acceptance, so the test waits for the two in that
        // order.
        waitUntil("the privacy acceptance on the server", () -> servers.diary().privacyAccepted());
        waitUntil("the first sync", () -> Preferences.getInstance().lastSyncDate != null);

        NavigationView drawer = activity.findViewById(R.id.navview);
        // The first drawer item carries the user's name from the profile.
        assertEquals("Teszt Elek", drawer.getMenu().getItem(0).getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof MenuFragment);
        // The local database file is named after the server's user id.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(servers.diary().userId()).exists());
    }

    @Test
    public void decliningThePolicyLogsOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog policy = TestSupport.signInThroughTheWebView(activity);

        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The decline runs on the main looper, and the test expects that run to reach the exit
        // path.
        TestSupport.assertExits(ShadowLooper::idleMainLooper);

        assertTrue(activity.isFinishing());
        assertFalse(servers.diary().privacyAccepted());
        // Simulates a restart and reloads preferences from storage, so the assertions check
        // persisted values and not in-memory ones.
        TestSupport.freshProcess();
        Preferences pref = Preferences.getInstance().setContext(activity).loadAll(false);
        assertFalse(pref.newAppUsed);
        assertEquals("", pref.lastUserId);
    }

    @Test
    public void returningStartShowsTheMenuAtOnceAndLogoutMakesTheNextStartAFirstStart() {
        // Installs a stored session, and freshProcess then drops all in-memory state, so the start
        // must rebuild it from storage.
        TestSupport.signedIn(servers);
        TestSupport.freshProcess();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navview);
        assertEquals("Teszt Elek", drawer.getMenu().getItem(0).getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof MenuFragment);
        // The toolbar is visible for a returning user and GONE on a first start, as the check on
        // the next start shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        // Logout is triggered through the drawer item's id, as a user tap would be.
        TestSupport.assertExits(() -> drawer.getMenu().performIdentifierAction(R.id.kijelentkezes, 0));
        assertTrue(activity.isFinishing());

        TestSupport.freshProcess();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.toolbar).getVisibility());
        WebView webView = next.findViewById(R.id.WebView);
        // A first start loads the authorization endpoint straight into the WebView.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://account.vendor.example/connect/authorize"));
    }

    @Test
    public void offlineStartShowsNoInternetDialogWhoseButtonClosesTheActivity() {
        // Offline is set before the activity is built, so the connectivity check at start sees it.
        TestSupport.offline();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("Nincs internetkapcsolat"));
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, which finishes the activity.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheOfflineDialogIsClosedDoesNotCrash() {
        TestSupport.offline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first Back closes the dialog, the next one reaches the activity
        ShadowDialog.getLatestDialog().cancel();
        activity.onBackPressed();
    }

    @Test
    public void anExpiredTokenIsRefreshedOnResume() {
        TestSupport.signedIn(servers);
        String expired = Sync.Accesstoken.getAccessToken();
        // Expired after sign-in and before the activity starts, so its resume finds a token that
        // needs a refresh.
        expireAccessToken();

        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until the background refresh has stored a new, unexpired token.
        waitUntil("the refreshed token", () -> !Sync.Accesstoken.getNeedsTokenRefresh());

        // Exactly one refresh call, which shows that resume does not refresh twice.
        assertEquals(1, servers.signIn().refreshCount());
        assertNotEquals(expired, Sync.Accesstoken.getAccessToken());
        assertNotNull(servers.signIn().userForToken(Sync.Accesstoken.getAccessToken()));
    }

    @Test
    public void aRefusedRefreshAsksToSignInAgain() {
        TestSupport.signedIn(servers);
        // The stub now rejects refresh requests, so the refresh on resume fails.
        servers.signIn().refuseRefresh(true);
        expireAccessToken();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the dialog whose text asks the user to sign in again.
        waitUntil("the sign-in-again dialog", () -> message(ShadowDialog.getLatestDialog()).contains("jelentkezzen be újra"));

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.assertExits(ShadowLooper::idleMainLooper);
        assertTrue(activity.isFinishing());
        // After confirming, newAppUsed is cleared, as it is after a declined policy.
        assertFalse(Preferences.getInstance().newAppUsed);
    }

    @Test
    public void theUpdateCheckOffersEvenVersionsAndForcesOddOnes() {
        TestSupport.signedIn(servers);
        Context app = RuntimeEnvironment.getApplication();

        // The baseline start, before any test version code is set, must show neither update
        // dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Checks every dialog shown so far, not only the latest one.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(message(shown).contains(app.getString(R.string.not_new_update_message)));
            assertFalse(message(shown).contains(app.getString(R.string.new_update_available_message)));
        }

        // An even available version code (66) gives the optional, cancelable update dialog.
        AppUpdateManagerFactory.setAvailableVersionCodeForTest(66);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog optional = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_new_update_message), message(optional));
        assertTrue(shadowOf(optional).isCancelable());

        // An odd code (67) gives the forced dialog, which cannot be cancelled.
        AppUpdateManagerFactory.setAvailableVersionCodeForTest(67);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog forced = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.new_update_available_message), message(forced));
        assertFalse(shadowOf(forced).isCancelable());
    }
}
