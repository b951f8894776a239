/*
 * Helpers that put the app into known states for tests. freshProcess clears the singletons and
 * statics a real process restart would clear, so each test calls it before anything else; servers
 * resets the servers' recorded uploads; signedIn writes the tokens, preferences and user database
 * a finished sign-in leaves; returningStart and returningStartOffline build MainActivity on top of
 * that state. waitUntil pumps the main looper while background threads finish, and assertExits
 * turns a System.exit into a SecurityException that ends only the action.
 */
package hu.e77.droid.enaplo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.synchronisation.SyncDialog;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServers;

/** Shared by the tests: the stand-in servers, waiting for background work, a fresh process. */
public final class TestSupport {
    /**
     * signedIn assigns this to Sync.ROOT as the base of the app's requests; freshProcess clears it
     * again.
     */
    public static final String ROOT = "https://api.vendor.example";

    private TestSupport() {}

    /** Starts the stand-in servers (once per JVM) and forgets what earlier tests uploaded. */
    public static StubServers servers() {
        // start returns the running servers, starting them on the first call.
        StubServers servers = StubServers.start();
        servers.reset();
        return servers;
    }

    /**
     * Runs the main looper until the condition holds: AsyncTasks and HTTP calls run on real
     * threads and post their results to the main looper.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A 30-second wall-clock deadline: each pass idles the main looper before testing the
        // condition, so results posted by background threads count, then sleeps 20 ms to let those
        // threads progress.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The app keeps its state in singletons and static fields, which outlive a Robolectric test:
     * this puts them back as a new process would find them.
     */
    public static void freshProcess() {
        try {
            // The database is closed before the singleton is dropped, so the next getInstance
            // starts from a closed file rather than a leaked connection.
            DataBaseManager.getInstance().close();
            setStatic(DataBaseManager.class, "instance", null);
            setStatic(ReminderItemShort.class, "instance", null);
            // A new Preferences from the private constructor holds the field defaults; copying
            // every public instance field onto the existing singleton resets it in place, so
            // references to it held elsewhere see the defaults too.
            Constructor<Preferences> c = Preferences.class.getDeclaredConstructor();
            c.setAccessible(true);
            Preferences defaults = c.newInstance();
            for (Field f : Preferences.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) f.set(Preferences.getInstance(), f.get(defaults));
            }
            // Without a context, preferences must be given one again before they can load or save.
            Preferences.getInstance().setContext(null);
            Sync.userProfile = null;
            Sync.glucoseDevices = null;
            Sync.Accesstoken = null;
            Sync.ROOT = "";
            Sync.needReLogin = false;
            // Private statics are reset through setStatic, which reads fields the class itself
            // declares.
            setStatic(Sync.class, "isRunning", false);
            setStatic(SyncDialog.class, "mAlertDialog", null);
            MainActivity.fragmentekszama = 0;
            MainActivity.isInForeground = false;
            AppUpdateManagerFactory.resetForTest();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The state a finished sign-in leaves: tokens from the sign-in stand-in in Sync.Accesstoken
     * and the "AuthState" preferences, the user's profile downloaded and saved, the privacy
     * policy accepted and the user's local database selected.
     */
    public static Preferences signedIn(StubServers servers) {
        Application app = RuntimeEnvironment.getApplication();
        // issueTokens supplies the scope, access_token and refresh_token entries used below.
        Map<String, String> tokens = servers.signIn().issueTokens();
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://account.vendor.example/connect/authorize"),
                Uri.parse("https://account.vendor.example/connect/token"));
        // The response copies the request's state, so the two match when the AuthState is built
        // from them.
        AuthorizationRequest request = new AuthorizationRequest.Builder(config, "YOUR_CLIENT_ID", "code",
                Uri.parse("hu.e77.droid.enaplo:/oauth2redirect")).setScope(tokens.get("scope")).build();
        AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                .setState(request.state).setAuthorizationCode("signed-in").build();
        // The token response comes from the response's token exchange request and expires after
        // 3600 seconds.
        TokenResponse token = new TokenResponse.Builder(response.createTokenExchangeRequest())
                .setTokenType("Bearer").setAccessToken(tokens.get("access_token"))
                .setRefreshToken(tokens.get("refresh_token")).setAccessTokenExpiresIn(3600L)
                .setScope(tokens.get("scope")).build();
        Sync.Accesstoken = new AuthState(response, token, null);
        // commit writes synchronously, so the serialized state is stored before any activity reads
        // the "token" entry.
        app.getSharedPreferences("AuthState", Context.MODE_PRIVATE).edit()
                .putString("token", Sync.Accesstoken.jsonSerializeString()).commit();

        Sync.ROOT = ROOT;
        // downloadUserInfo runs on the calling thread against ROOT; a false return fails the setup
        // at once.
        Preferences pref = Preferences.getInstance().setContext(app).loadAll(false);
        if (!Sync.downloadUserInfo()) throw new AssertionError("user info not downloaded");
        pref.nyilatkozatElfogadva = true;
        pref.saveAll();
        // The user's database is selected by the lastUserId held after the download.
        DataBaseManager.getInstance().selectUser(app, "", pref.lastUserId);
        return pref;
    }

    /**
     * Plays the browser's part of signing in: loads the page the login WebView was given from the
     * sign-in stand-in and hands the redirect it answers to the WebView's client. Returns the
     * privacy policy dialog that follows.
     */
    public static AlertDialog signInThroughTheWebView(MainActivity activity) throws IOException {
        WebView webView = activity.findViewById(R.id.WebView);
        // Redirects are not followed so the 302 and its Location header can be read directly.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        if (page.getResponseCode() != 302) throw new AssertionError("no redirect from the sign-in page");
        // shouldOverrideUrlLoading must return true, meaning the client took the redirect over
        // instead of the WebView loading it.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"))) {
            throw new AssertionError("the redirect was not caught");
        }
        waitUntil("the privacy policy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The device has no network. */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network and both the WIFI and MOBILE entries are removed, so any connectivity
        // check the app makes finds no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /**
     * volatile because checkExit may run on whichever thread calls System.exit.
     */
    private static volatile boolean exitBlocked;

    /**
     * Runs the action, which must end the process the way Logout does (System.exit): the exit is
     * stopped with a SecurityException, and the test goes on.
     */
    public static void assertExits(Runnable action) {
        // The security manager is installed only once per JVM; its permission checks allow
        // everything, and checkExit throws only while exitBlocked is set.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    if (exitBlocked) throw new SecurityException("System.exit(" + status + ")");
                }
            });
        }
        exitBlocked = true;
        try {
            action.run();
            // Returning normally means no exit happened; this AssertionError is not a
            // SecurityException, so it escapes the catch, while finally clears the flag on every
            // path.
            throw new AssertionError("the process was not ended");
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            exitBlocked = false;
        }
    }

    /** A returning start (job 3) of a signed-in user: MainActivity shows the menu at once. */
    public static MainActivity returningStart(StubServers servers) {
        // The sign-in state must be stored before the activity is built, so MainActivity finds it
        // on creation.
        signedIn(servers);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A returning start (job 3) without a network: the stored user's menu shows at once and no
     * server is asked.
     */
    public static MainActivity returningStartOffline() {
        Application app = RuntimeEnvironment.getApplication();
        Preferences pref = Preferences.getInstance().setContext(app).loadAll(false);
        // newAppUsed and lastUserId are saved so the start is treated as a returning one for that
        // user.
        pref.newAppUsed = true;
        pref.lastUserId = "returning-user";
        pref.saveAll();
        // The network is removed before the activity is built, so nothing it does at start reaches
        // a server.
        offline();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only fields declared by the given class are found; the receiver is null because the fields
     * are static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
