package hu.e77.droid.enaplo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import hu.e77.droid.enaplo.appauthwebview.AppAuthWebView;
import hu.e77.droid.enaplo.appauthwebview.AppAuthWebViewData;
import hu.e77.droid.enaplo.appauthwebview.IAppAuthWebViewListener;
import hu.e77.droid.enaplo.bluetooth.AutoConnectWithoutService;
import hu.e77.droid.enaplo.bluetooth.BlueToothBase;
import hu.e77.droid.enaplo.bluetooth.DeviceSelectedListener;
import hu.e77.droid.enaplo.bluetooth.IConnectionStateListener;
import hu.e77.droid.enaplo.database.DataBaseManager;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Get.GetPairedDevices;
import hu.e77.droid.enaplo.endpoint.eNaploApis.Put.PutPrivacyAccept;
import hu.e77.droid.enaplo.fragment.ChartFragment;
import hu.e77.droid.enaplo.fragment.ContactFragment;
import hu.e77.droid.enaplo.fragment.DeviceScanFragment;
import hu.e77.droid.enaplo.fragment.DiagramTabFragment;
import hu.e77.droid.enaplo.fragment.DiaryFragment;
import hu.e77.droid.enaplo.fragment.HelpFragment;
import hu.e77.droid.enaplo.fragment.MedicineFragment;
import hu.e77.droid.enaplo.fragment.MenuFragment;
import hu.e77.droid.enaplo.fragment.OptionsFragment;
import hu.e77.droid.enaplo.fragment.ReminderFragment;
import hu.e77.droid.enaplo.fragment.StatisticTabFragment;
import hu.e77.droid.enaplo.fragment.TherapeuticDataFragment;
import hu.e77.droid.enaplo.network.CheckNetworkConnectionMode;
import hu.e77.droid.enaplo.preferencesmanagement.Preferences;
import hu.e77.droid.enaplo.synchronisation.Sync;
import hu.e77.droid.enaplo.synchronisation.SyncDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class MainActivity  extends AppCompatActivity implements LoginOkListener,DeviceSelectedListener,IAppAuthWebViewListener {
    /**
     * Rebuilt each time the toolbar is attached as action bar (in onCreate, onUserAuthorize and
     * menu), so the drawer icon always belongs to the current toolbar and drawer pair.
     */
    ActionBarDrawerToggle drawerToggle;
    public Toolbar toolbar;
    /**
     * Read only by onBackPressed in this class: 0 sends the task to the background, -1 is consumed
     * and reset to 0, and any other value returns to MenuFragment.
     */
    public static int fragmentekszama = 0;

    /**
     * Assigned only inside menu(); deviceScanFragment, the drawer listener and onBackPressed's
     * fallback path all call beginTransaction on it, so menu() must have run before any of them.
     */
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    DrawerLayout mDrawer;
    NavigationView mNavigationView;
    /**
     * Status icon shown while the Bluetooth link reports a connection and hidden otherwise; it
     * starts hidden in both online branches of onCreate.
     */
    ImageView dcontConnected;

    /**
     * Static flag that is true from onResume until the next onPause, giving a process-wide view of
     * whether this screen is visible.
     */
    public static boolean isInForeground = false;
    /**
     * Written by the connection-state listeners created in onCreate with whether Wi-Fi was enabled
     * when the Bluetooth state last changed; the listener built in deviceSelected does not update
     * it.
     */
    public static boolean wifiStateOnStart = false;

    /**
     * Checked for null at the end of PrivacyAccepted, which calls loginOk on it only when it is
     * set.
     */
    LoginOkListener loginOkListener;
    /**
     * Created only on API 18 and above, the first level with Bluetooth Low Energy support;
     * deviceSelected tears it down and replaces it when the user picks another meter.
     */
    BlueToothBase blueToothBase;

    /**
     * The login WebView and its OAuth settings; tryLogin needs both, and Logout drops them to
     * null.
     */
    private WebView mWebView;
    private AppAuthWebViewData mData;
    /**
     * AuthState delivered by the last successful login; menu() sends it to PutPrivacyAccept, while
     * checkToken works on the copy held in Sync.Accesstoken.
     */
    AuthState authStateToken;
    AlertDialog.Builder dialogSync = null;
    /**
     * Kept so CheckAndActivateBT can see whether its dialog is still on screen and avoid stacking
     * a second one on every resume.
     */
    AlertDialog mAlertDialog = null;


    /**
     * Calendar snapshot taken by initDates; the selected date and time fields below are copied
     * from it.
     */
    public static Calendar c;
    /**
     * Ten paired date and hour flags, one pair per entry kind; initDates clears every one of them
     * to false.
     */
    public static boolean dateAlreadySelectedInsulin = false;
    public static boolean hourAlreadySelectedInsulin = false;
    public static boolean dateAlreadySelectedGlucoz = false;
    public static boolean hourAlreadySelectedGlucoz = false;
    public static boolean dateAlreadySelectedSport = false;
    public static boolean hourAlreadySelectedSport = false;
    public static boolean dateAlreadySelectedCH = false;
    public static boolean hourAlreadySelectedCH = false;
    public static boolean dateAlreadySelectedComment = false;
    public static boolean hourAlreadySelectedComment = false;
    public static boolean userPicked = false;
    /**
     * Filled by initDates from the same calendar; selectedMonth is zero-based as Calendar.MONTH
     * is, so in March it holds 2.
     */
    public static int selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute;

    /**
     * Replaced on every onResume, so each resume asks the update service afresh.
     */
    AppUpdateManager appUpdateManager;

    /**
     * Returns true only when a mobile or Wi-Fi network is available and Sync.isConnected also
     * reports a connection; the || short-circuits, and Sync.isConnected is not reached when
     * neither network is up.
     */
    private boolean checkInternet (){
        CheckNetworkConnectionMode checkNetwork = new CheckNetworkConnectionMode(getApplication());

        //online check
        if (checkNetwork.isMobileNetworkAvailable() || checkNetwork.isWifiNetworkAvailable()) {

            // Second, app-level check after the device-level one; an available network that fails
            // it still gives false.
            if (Sync.isConnected(MainActivity.this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an AppAuthWebView around mWebView and mData with this activity as listener and starts
     * the login; the outcome comes back through onUserAuthorize. Both fields must be assigned
     * first, which each branch of onCreate does just before calling it.
     */
    private void tryLogin() {
        new AppAuthWebView.Builder()
                .webView(mWebView)
                .authData(mData)
                .listener(this)
                .build()
                .performLoginRequest();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout is set before any findViewById below, since every view lookup in this method
        // depends on activity_main being inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sync.ROOT is static state used by the Sync class; it is assigned before preferences load
        // and before any Sync call this activity makes.
        Sync.ROOT = "https://api.vendor.example";

        // Loads stored preferences with this activity as context; later paths call loadAll(true)
        // again after a user has been selected.
        Preferences.getInstance().setContext(this).loadAll(false);
        Preferences pref = Preferences.getInstance();

        // newAppUsed is a Boolean that may be null; null or false falls through to the login-only
        // branch or the offline dialog, and Logout sets it to false.
        if (pref.newAppUsed != null && pref.newAppUsed) {
            // Selects the stored user in the database before any UI below reads user data.
            DataBaseManager.getInstance().selectUser(this, "", String.valueOf(pref.lastUserId));
            // A returning user who is online also gets a fresh login attempt; the code after this
            // block runs either way, so the toolbar hidden here is made visible again a few lines
            // later and the WebView is collapsed to zero size.
            if (checkInternet()){
                    mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);

                    ReminderItemShort.getInstance().setActivity(this);

                    toolbar = (Toolbar) findViewById(R.id.toolbar);
                    toolbar.setVisibility(View.GONE);

                    mData = new AppAuthWebViewData();

                    // Authorization-code flow with a generated code verifier (PKCE); the redirect
                    // login URI uses a custom scheme built from the package name, and the
                    // registration and logout URIs are left empty.
                    mData.setClientId("YOUR_CLIENT_ID");
                    mData.setDiscoveryUri("https://account.vendor.example/.well-known/openid-configuration");
                    mData.setScope("openid profile offline_access dcont.mobile");
                    mData.setAuthorizationEndpointUri("https://account.vendor.example/connect/authorize");
                    mData.setRedirectLoginUri("hu.e77.droid.enaplo:/oauth2redirect");
                    mData.setTokenEndpointUri("https://account.vendor.example/connect/token");
                    mData.setResponseType("code");
                    mData.setGenerateCodeVerifier(true);
                    mData.setRegistrationEndpointUri("");
                    mData.setRedirectLogoutUri("");
                    mData.setClientSecret("YOUR_CLIENT_SECRET");

                    mWebView = (WebView) findViewById(R.id.WebView);
                    tryLogin();
                }

            // From here on the drawer UI is built immediately from stored data, without waiting
            // for onUserAuthorize.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);

            ReminderItemShort.getInstance().setActivity(this);

            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.dcont_enaplo));

            // The toggle binds the toolbar's home button to the drawer; syncState must run after
            // setDisplayHomeAsUpEnabled so the icon matches the drawer's current open or closed
            // state.
            drawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
            mDrawer.setDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            drawerToggle.syncState();
            dcontConnected = (ImageView) findViewById(R.id.dcont_connected);
            dcontConnected.setVisibility(View.GONE);
            // Held in a final local so the anonymous connection listener below can read the Wi-Fi
            // state each time the link changes.
            final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWebView = (WebView) findViewById(R.id.WebView);
            // Zero-by-zero LinearLayout parameters collapse the WebView while leaving it in the
            // view hierarchy, so it can still run the login in the background.
            LinearLayout.LayoutParams zeroParams = new LinearLayout.LayoutParams(0, 0);
            mWebView.setLayoutParams(zeroParams);

            // Builds the drawer and loads MenuFragment; it needs mDrawer and toolbar, both looked
            // up just above.
            menu();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Guard against creating a second Bluetooth link when one already exists.
                if (blueToothBase == null) {
                    Log.i("KKQ", "Mainactivty 343 started blueToothBase created");
                    blueToothBase = new AutoConnectWithoutService();

                    blueToothBase.setConnectionStateListener(new IConnectionStateListener() {
                        @Override
                        public void onStateChanged(boolean connected) {
                            dcontConnected.setVisibility(connected ? View.VISIBLE : View.GONE);
                            if (wifiManager.isWifiEnabled()) {
                                wifiStateOnStart = true;
                            } else wifiStateOnStart = false;
                        }
                    });
                    // The device address must be set before doCreate so the link starts with the
                    // saved meter; Logout empties glucoseMeterAddress.
                    blueToothBase.setDeviceAddress(Preferences.getInstance().glucoseMeterAddress);
                    blueToothBase.doCreate(this);
                }
            }
        } else if (checkInternet()) {
                mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);
                // Loads preferences again with this context before the login starts.
                Preferences.getInstance().setContext(this).loadAll(false);

                ReminderItemShort.getInstance().setActivity(this);

                toolbar = (Toolbar) findViewById(R.id.toolbar);
                toolbar.setVisibility(View.GONE);

                mData = new AppAuthWebViewData();

                mData.setClientId("YOUR_CLIENT_ID");
                mData.setDiscoveryUri("https://account.vendor.example/.well-known/openid-configuration");
                mData.setScope("openid profile offline_access dcont.mobile");
                mData.setAuthorizationEndpointUri("https://account.vendor.example/connect/authorize");
                mData.setRedirectLoginUri("hu.e77.droid.enaplo:/oauth2redirect");
                mData.setTokenEndpointUri("https://account.vendor.example/connect/token");
                mData.setResponseType("code");
                mData.setGenerateCodeVerifier(true);
                mData.setRegistrationEndpointUri("");
                mData.setRedirectLogoutUri("");
                mData.setClientSecret("YOUR_CLIENT_SECRET");

                // Unlike the returning-user branch, the WebView keeps its layout size here, so the
                // login page is visible to the user.
                mWebView = (WebView) findViewById(R.id.WebView);
                tryLogin();

            dcontConnected = (ImageView) findViewById(R.id.dcont_connected);
            dcontConnected.setVisibility(View.GONE);
            final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // A fresh activity always has blueToothBase null in onCreate, so the toast in the else
            // branch in effect appears only below API 18.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && blueToothBase == null) {
                    Log.i("KKQ", "Mainactivty 232 started blueToothBase created");
                    blueToothBase = new AutoConnectWithoutService();

                    blueToothBase.setConnectionStateListener(new IConnectionStateListener() {
                        @Override
                        public void onStateChanged(boolean connected) {
                            dcontConnected.setVisibility(connected ? View.VISIBLE : View.GONE);
                            if (wifiManager.isWifiEnabled()) {
                                wifiStateOnStart = true;
                            } else wifiStateOnStart = false;
                        }
                    });
                    // Logs lastUsedGlucoseDeviceAddress, while the address actually passed on is
                    // glucoseMeterAddress.
                    Log.i("KKQ", "Mainactivty 239 started" + Preferences.getInstance().lastUsedGlucoseDeviceAddress);
                    blueToothBase.setDeviceAddress(Preferences.getInstance().glucoseMeterAddress);
                    Log.i("KKQ", "Mainactivty.java 242 blueToothBase.setDeviceAddress: " + Preferences.getInstance().glucoseMeterAddress);
                    blueToothBase.doCreate(this);
            } else
                Toast.makeText(this, getResources().getString(R.string.the_bluetooth_data_reception_not_supported_on_this_device), Toast.LENGTH_LONG).show();
        } else {
            // Offline with no stored session, the app cannot log in, so the only button closes the
            // activity. The drawer is looked up for onBackPressed.
            mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("Hiba !")
                    .setMessage("Nincs internetkapcsolat ! Engedélyezze, majd indítsa el az applikációt !")
                    .setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close only finishes this activity.
                            Close();

                        }
                    })

                    .create().show();

        }
    }


    /**
     * Reads the AppAuth state saved by onUserAuthorize under key "token" in the private
     * "AuthState" preferences. A missing key and unparsable JSON both give a new empty AuthState,
     * so the method never returns null.
     */
    private AuthState readState() {
        SharedPreferences authPrefs = getSharedPreferences("AuthState", MODE_PRIVATE);
        String stateJson = authPrefs.getString("token", null);
        if (stateJson == null) {

            return new AuthState();
        } else {
            try {

                return AuthState.jsonDeserialize(stateJson);
            } catch (JSONException e) {

                return new AuthState();
            }
        }
    }

    /**
     * Copies the stored profile into Sync.userProfile only when one is stored; with none,
     * Sync.userProfile keeps its current value.
     */
    private void checkProfile(){
        Log.i("KKQ", "MainActivity checkProfile started");
        Preferences pref = Preferences.getInstance();
        if (pref.userProfilePref != null)
            Sync.userProfile = pref.userProfilePref;
    }
    /**
     * needSync starts a sync after a successful refresh; onResumeNeedSync starts one when no
     * refresh is needed. So (true, true) syncs on either path, (true, false) only after a refresh,
     * and (false, false) never syncs. The refresh is asynchronous, and the method returns before
     * its callback runs.
     */
    private void checkToken(final boolean needSync, final boolean onResumeNeedSync) {
        Log.i("KKQ", "MainActivity checkToken started");
        // Loads the state from preferences the first time it is needed, so Sync.Accesstoken is
        // non-null for the rest of the method.
        if (Sync.Accesstoken == null) {
            Log.i("KKQ", "MainActivity checkToken Sync.Accesstoken == null");
            Sync.Accesstoken = readState();
        }

        // AppAuth reports a refresh as needed when the access token is missing or its expiry time
        // has passed.
        if (Sync.Accesstoken.getNeedsTokenRefresh()) {
            Log.i("KKQ", "MainActivity checkToken needNewToken TRUE");

            TokenRequest tokenRequest = Sync.Accesstoken.createTokenRefreshRequest();

            // A new AuthorizationService is created for each refresh request.
            AuthorizationService authorizationService = new AuthorizationService(MainActivity.this);

            authorizationService.performTokenRequest(tokenRequest, new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse resp, AuthorizationException ex) {


                    if (resp != null) {
                        Log.i("KKQ", "MainActivity checkToken needNewToken resp not NULL");
                        // Merges the new tokens into the shared AuthState held in Sync, so every
                        // later caller sees them. onUserAuthorize is the only method in this class
                        // that writes the state to shared preferences.
                        Sync.Accesstoken.update(resp, ex);
                        if (needSync) {
                            Log.i("KKQ", "MainActivity checkToken needSync started");
                            SyncDialog.Sync(MainActivity.this, false);

                        }


                    } else {

                        try {

                            Log.i("KKQ", "MainActivity checkToken needNewToken resp NULL :" + ex.error);
                            String error = ex.errorDescription;
                            // A plain network failure only shows a toast and leaves the token as
                            // it was; every other error asks the user to sign in again.
                            if (error.equals("Network error")) {
                                //hálózat hiba
                                Toast.makeText(MainActivity.this.getApplication(), getResources().getString(R.string.needInternet), Toast.LENGTH_LONG).show();

                            } else {
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Figyelmeztetés");
                                builder.setMessage("Az alkalmazás biztonságos működése érdekében, kérjük jelentkezzen be újra ! ");
                                builder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Logout ends the whole process, so sign-in restarts from
                                        // a fresh launch.
                                        Logout();
                                    }
                                });
                                // Declining leaves the token unrefreshed; the next checkToken call
                                // tries again.
                                builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.create().show();

                            }

                        } catch (Exception ee) {
                            // Any exception while reading the error, for example a missing error
                            // description, leads to the same sign-in prompt as an authorization
                            // error.
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Figyelmeztetés");
                            builder.setMessage("Az alkalmazás biztonságos működése érdekében, kérjük jelentkezzen be újra ! ");
                            builder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Logout();
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.create().show();

                        }


                    }

                }
            });

        } else {
            // No refresh was needed, so the token is used as it stands and the sync starts at
            // once.
            if (onResumeNeedSync) {
                Log.i("KKQ", "MainActivity checkToken onResumeNeedSync started");
                SyncDialog.Sync(MainActivity.this, false);
            }

        }
    }

    /**
     * Called by AppAuthWebView after a successful login. It hides the WebView, restores the
     * toolbar and drawer toggle, publishes the new state, saves it, then downloads user data
     * before deciding between the main menu and the acceptance dialog.
     */
    @Override
    public void onUserAuthorize(AuthState state) {
        authStateToken = state;
        // Collapses the WebView now that the login page is no longer needed.
        LinearLayout.LayoutParams zeroParams = new LinearLayout.LayoutParams(0, 0);
        mWebView.setLayoutParams(zeroParams);

        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.dcont_enaplo));
        drawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawer.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle.syncState();


        final Preferences pref = Preferences.getInstance();

        // Must be assigned before checkToken, which reads Sync.Accesstoken and would otherwise
        // load the older state from preferences.
        Sync.Accesstoken = authStateToken;

        // Refreshes the new token if it is already stale, without starting a sync.
        checkToken(false, false);

        // The state is written as JSON under "token", which readState reads back on later calls.
        SharedPreferences.Editor trimmedEditor = getSharedPreferences("AuthState", MODE_PRIVATE)
                .edit();


        if (authStateToken != null) {
            trimmedEditor.putString("token", authStateToken.jsonSerializeString());
        }

        // commit writes synchronously and returns false on failure; the exception stops the login
        // flow rather than continuing with unsaved credentials.
        if (!trimmedEditor.commit()) {
            throw new IllegalStateException("Failed to write state to shared prefs");

        }


        // Runs both downloads off the main thread; on the serial executor this task queues behind
        // any other AsyncTask using that executor. onPostExecute runs on the main thread once both
        // calls have returned.
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {

                Sync.downloadUserInfo();
                Sync.downloadPrivacyPolicy();

                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Reads the acceptance flag and policy text from preferences only after both
                // downloads have finished.
                if (pref.nyilatkozatElfogadva == true) {
                    // User is selected and preferences reloaded before the sync check, so autoSync
                    // and lastSyncDate reflect this user.
                    DataBaseManager.getInstance().selectUser(MainActivity.this, "", String.valueOf(pref.lastUserId));

                    Preferences.getInstance().loadAll(true);

                    // Automatic sync is started here only for a user who has never synced; later
                    // syncs come from onResume or the drawer.
                    if (pref.autoSync && pref.lastSyncDate == null) {
                        Log.i("KKQ", "MainActivity Sync started 535");
                        SyncDialog.Sync(MainActivity.this, false);
                    }

                    menu();
                }else{

                    // The policy text is rendered from HTML; the message TextView is taken from
                    // the dialog returned by show(), because android.R.id.message exists only once
                    // the dialog is shown.
                    TextView tx = (TextView) new AlertDialog.Builder(MainActivity.this).setTitle(R.string.dear_user).setMessage(Html.fromHtml(pref.nyilatkozat))
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {



                                    // Both flags are set before menu() runs below, so menu() sends
                                    // PutPrivacyAccept for this acceptance.
                                    pref.nyilatkozatElfogadva = true;
                                    pref.nyilatkozatAcceptedNow = true;
                                    pref.saveAll();
                                    // Refreshes the token, offers or starts the first sync and
                                    // notifies loginOkListener if one is set.
                                    PrivacyAccepted(MainActivity.this);

                                    DataBaseManager.getInstance().selectUser(MainActivity.this, "", String.valueOf(pref.lastUserId));
                                    Preferences.getInstance().loadAll(true);
                                    Log.i("KKQ", "MainActivity Sync started 568");
                                    SyncDialog.Sync(MainActivity.this, false);

                                    menu();




                                }
                            })
                            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Refusing finishes this screen, and Logout then clears the
                                    // stored user and ends the process.
                                    finish();
                                    Logout();

                                }
                            }).show().findViewById(android.R.id.message);


                    // Without a link movement method the links in the policy text would show but
                    // not respond to taps.
                    tx.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);



    }

    /**
     * Logout does its own cleanup, so this callback has nothing to do.
     */
    @Override
    public void onLogoutFinish() {

    }

    /**
     * Clears WebView cache and form data, drops the auth state, resets the user-specific
     * preferences and saves them, then finishes and ends the process with System.exit(0). autoSync
     * and bleRequest are not among the reset fields, so they carry over to the next user.
     */
    private void Logout() {

        mWebView.clearCache(true);
        mWebView.clearFormData();
        authStateToken = null;
        mWebView = null;
        mData = null;

        Sync.Accesstoken = null;
        final Preferences pref = Preferences.getInstance();

        pref.lastUserId = "";
        pref.lastSyncDate = null;
        pref.lastUserName = "";
        pref.nyilatkozatElfogadva = false;
        pref.importId = "";
        pref.pin2Code = "";
        pref.newAppUsed = false;
        pref.fullSyncDone = false;

        pref.isMedicineSnycedFirstTime = false;
        pref.lastUsedGlucoseDevice = "";
        pref.lastUsedGlucoseDeviceAddress = "";
        pref.pin2Code = "";
        pref.glucoseMeterName = "";
        pref.usedMedicineName = "";
        pref.mobilNet = false;
        pref.sportTypeName="";
        pref.sportIntensityName = "";
        pref.usedGeneralMedicineName = "";
        pref.glucoseMeterSerialNumber = "";
        pref.glucoseMeterAddress = "";

        // Saved before exit, because System.exit below ends the process and nothing after it runs.
        Preferences.getInstance().saveAll();
        this.finish();
        System.exit(0);
    }


            /**
             * Asks to switch Bluetooth on when the adapter is off or the device has no adapter.
             * The positive button only acts when an adapter exists, and a dialog that is still
             * showing blocks a new one.
             */
            private void CheckAndActivateBT (Activity activity){

                final BluetoothAdapter mBluetootAdapter = BluetoothAdapter.getDefaultAdapter();
                //Check if bluetooth is active and if it isn't activate it.
                if (mBluetootAdapter == null || !mBluetootAdapter.isEnabled()) {

                    // Returning here keeps repeated onResume calls from stacking identical
                    // prompts.
                    if (mAlertDialog != null && mAlertDialog.isShowing())
                        return;
                    else {
                        dialogSync = new AlertDialog.Builder(activity);
                        dialogSync.setTitle(activity.getResources().getString(R.string.bluetooth_detailes)).setMessage(activity.getResources().getString(R.string.bluetooth_activate))

                                .setPositiveButton(activity.getResources().getString(R.string.bluetooth_detailes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // enable() switches the adapter on directly, without the
                                        // system's own confirmation screen.
                                        if (mBluetootAdapter != null)
                                            mBluetootAdapter.enable();

                                    }
                                })
                                .setNegativeButton(activity.getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        mAlertDialog = dialogSync.create();
                        mAlertDialog.show();
                    }

                }

            }

            /**
             * Returns whole minutes between lastSyncDate, in the format yyyy.MM.dd. HH:mm, and
             * now. The current time is formatted and parsed again so both values are cut to the
             * minute: a last sync at 10:02 today and a current time of 10:08:59 give 10:08, so 6
             * minutes, which passes the > 5 checks in onResume. A parse failure returns 0, so no
             * sync starts.
             */
            public long diffInMinutes (String lastSyncDate){
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy.MM.dd. HH:mm");
                Date d1 = null;
                Date d2 = null;

                long diff = 0;
                try {
                    d1 = myFormat.parse(lastSyncDate);

                    // Round-tripping through the same format drops seconds and milliseconds,
                    // keeping the subtraction on whole minutes.
                    String nowDate = (myFormat.format(Calendar.getInstance().getTime()));
                    d2 = myFormat.parse(nowDate);


                    diff = d2.getTime() - d1.getTime();

                    return TimeUnit.MILLISECONDS.toMinutes(diff);



                } catch (Exception e) {
                    e.printStackTrace();
                }

                return 0;
            }
            /**
             * On every return to the screen it refreshes the token if one is loaded, restores the
             * profile, and for a known user starts an automatic sync when more than five minutes
             * have passed. It then resumes the Bluetooth link, may prompt to enable Bluetooth and
             * checks for an app update.
             */
            @Override
            protected void onResume () {
                final Preferences pref = Preferences.getInstance();

                super.onResume();
                MainActivity.isInForeground = true;
                // Refresh only, no sync; the sync decision comes below.
                if (Sync.Accesstoken != null)
                    checkToken(false, false);

                // Restores the stored profile when Sync.userProfile is null, for example when the
                // process was restarted.
                if (Sync.userProfile == null)
                    checkProfile();

                CheckNetworkConnectionMode checkNetwork = new CheckNetworkConnectionMode(getApplication());

                //online check
                if (pref.lastUserId != null) {
                    // On mobile data an automatic sync also requires the user's mobilNet setting;
                    // the else branch below covers Wi-Fi and also the case of no network at all.
                    if (checkNetwork.isMobileNetworkAvailable()) {
                        if (pref.mobilNet == true) {
                            if (pref.lastSyncDate != null && pref.autoSync) {
                                // Example: last sync at 09:55, now 10:01, gives 6 minutes, so
                                // checkToken(true, true) syncs after a refresh or at once.
                                if (diffInMinutes (pref.lastSyncDate) > 5) {
                                    Log.i("KKQ", "MainActivity Sync started 999");

                                    checkToken(true, true);

                                }
                            }
                        }
                    } else if (pref.lastSyncDate != null && pref.autoSync) {
                        if (diffInMinutes (pref.lastSyncDate) > 5) {
                            Log.i("KKQ", "MainActivity Sync started 1020");
                            checkToken(true, true);

                        }
                    }


                    // Resumes the meter link only on API 18 and above, where it can exist.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (blueToothBase != null)
                            blueToothBase.doResume();
                    }
                    // bleRequest decides whether each resume checks that Bluetooth is on.
                    if (Preferences.getInstance().bleRequest)
                        CheckAndActivateBT(MainActivity.this);
                }

                try {

                    String versionName = getApplication().getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The update query is asynchronous; the try only catches exceptions thrown while
                // creating the manager or the task, and only a successful result reaches the
                // listener.
                try {

                    appUpdateManager = AppUpdateManagerFactory.create( MainActivity.this  );

                    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

                    // Creates a listener for request type and implements its method
                    appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                        // A dialog appears only when an update is available and the flexible
                        // update type is allowed; installing opens the store listing through a
                        // market URI rather than the in-app update flow.
                        if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            android.support.v7.app.AlertDialog.Builder builder;
                            Log.i("AppUpdate", "UPDATE: " + appUpdateInfo.toString() + " version: " + appUpdateInfo.availableVersionCode());
                            // even version codes offer an optional update, odd ones force the user to update or exit
                            if(appUpdateInfo.availableVersionCode()%2==0){
                                builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(R.string.not_new_update_message)
                                        .setTitle(R.string.not_new_update_title)
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.i("AppUpdate", "Install");
                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=hu.e77.droid.enaplo"));
                                                startActivity(marketIntent);
                                            }
                                        })
                                        .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.i("AppUpdate", "Close");
                                            }
                                        })
                                        .setTitle(R.string.update);


                            }else{
                                builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(R.string.new_update_available_message)
                                        .setTitle(R.string.new_update_available_title)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.i("AppUpdate", "Install");
                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=hu.e77.droid.enaplo"));
                                                startActivity(marketIntent);
                                            }
                                        })
                                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Log.i("AppUpdate", "Close");
                                                // finishAffinity exists from API 16; older versions
                                                // skip it and System.exit ends the process
                                                // regardless.
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    finishAffinity();
                                                }
                                                System.exit(0);
                                            }
                                        })
                                        .setTitle(R.string.update);
                            }
                            android.support.v7.app.AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            Log.i("AppUpdate","builder finished");
                        } else {

                            Log.i("AppUpdate", "ELSE: " + appUpdateInfo.toString());


                        }
                    });

                } catch (Exception e) {
                    Log.i("AppUpdate", "appUpdateError: " + e.getMessage());
                }



            }

            @Override
            protected void onPause () {
                super.onPause();
                // Cleared as soon as the screen leaves the foreground.
                MainActivity.isInForeground = false;
            }

            /**
             * Resumes the meter link, rebuilds the drawer and menu, and hides the keyboard left
             * from entering credentials or a code.
             */
            @Override
            public void loginOk () {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (blueToothBase != null)
                        blueToothBase.doResume();
                }

                menu();

                closeKeyboard();
            }

            @Override
            protected void onDestroy () {
                // Releases the Bluetooth link with the activity; the field is null when it was
                // never created.
                super.onDestroy();
                if (blueToothBase != null)
                    blueToothBase.doDestroy();

            }


            /**
             * On API 23 and above, BLE scanning needs location permission. When either location
             * permission is missing, an explanation dialog appears first, and dismissing it
             * requests both under code 101, which onRequestPermissionsResult matches.
             */
            public void locationPermissionGrant () {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getResources().getString(R.string.enable_location));
                        builder.setMessage(getResources().getString(R.string.ble_function_need));
                        // A null listener still dismisses the dialog, so tapping OK also reaches
                        // onDismiss and the request.
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                                }
                            }
                        });
                        builder.show();
                    }
                }
            }

            @Override
            public void onRequestPermissionsResult ( int requestCode, String permissions[], int[] grantResults){
                // A denied request is asked again only while Android still shows its own request;
                // a cancelled request has empty arrays.
                if (requestCode == 101 && grantResults.length == 2 && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)
                        && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Example: fine granted, coarse denied gives {GRANTED, DENIED}; while the
                    // rationale flag is still true, the explanation is shown and the request made
                    // again.
                    locationPermissionGrant();
                }
            }

            /**
             * Fetches the paired meters from the server into Sync.glucoseDevices on a background
             * thread, then on the main thread drops the current link, shows DeviceScanFragment and
             * switches Bluetooth on. It needs menu() to have run for mFragmentManager, and on API
             * 18 and above a non-null blueToothBase.
             */
            public void deviceScanFragment () {

                new AsyncTask<Object, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {

                        // With no token in memory, checkToken first loads the saved state from
                        // preferences so GetPairedDevices receives one.
                        if (Sync.Accesstoken == null)
                            checkToken(true, false);

                        Sync.glucoseDevices = (new GetPairedDevices(Sync.Accesstoken, Sync.userProfile)).getData();

                        return true;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            toolbar.setTitle(getResources().getString(R.string.bluetooth_device_find));
                            // Disconnects so the scan fragment can look for devices without the
                            // current meter connection.
                            blueToothBase.disconnect(false);
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new DeviceScanFragment()).commit();

                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                                mBluetoothAdapter.enable();
                            }
                        } else
                            Toast.makeText(MainActivity.this.getApplication(), getResources().getString(R.string.this_android_version_not_support_to_bluetooth_blood_glucose_meter), Toast.LENGTH_LONG).show();
                    }

                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }



            /**
             * Sends the policy acceptance when one was just made, resets the date fields, and
             * rebuilds the drawer: unlocks it, titles the first item with the user name, loads
             * MenuFragment and wires item selection and the toolbar button.
             */
            public void menu () {
                final Preferences pref = Preferences.getInstance();
                // nyilatkozatAcceptedNow is set when the user accepts in onUserAuthorize; the send
                // runs in the background with authStateToken from that login.
                if(pref.nyilatkozatAcceptedNow){
                    new AsyncTask<Object, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Object... params) {

                            new PutPrivacyAccept(authStateToken).setData();

                            return true;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);

                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                }
                // Every return to the main menu starts with fresh, current date and time
                // selections.
                MainActivity.initDates();

                mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mNavigationView = (NavigationView) findViewById(R.id.navview);

                // A null tint list keeps the drawer icons in their own colours instead of the
                // default tint.
                mNavigationView.setItemIconTintList(null);

                toolbar = (Toolbar) findViewById(R.id.toolbar);


                // The first drawer item doubles as the user-name header.
                mNavigationView.getMenu().getItem(0).setTitle(Preferences.getInstance().lastUserName);

                mFragmentManager = getSupportFragmentManager();
                mFragmentTransaction = mFragmentManager.beginTransaction();
                // Only this transaction tags MenuFragment; the replacements from the drawer and
                // the back button add it without a tag.
                mFragmentTransaction.replace(R.id.containerView, new MenuFragment(), "MenuFragment").commit();


                // Each item id is tested in its own if, and exactly one matches per tap; most
                // items replace containerView and lock the screen to portrait.
                mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        mDrawer.closeDrawers();

                        if (menuItem.getItemId() == R.id.fokepernyo) {
                            toolbar.setTitle(getResources().getString(R.string.dcont_enaplo));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new MenuFragment()).commit();
                            MainActivity.initDates();
                        }
                        // The diary opens only after a first sync and a full sync; otherwise a
                        // dialog offers to sync now.
                        if (menuItem.getItemId() == R.id.naploim) {


                            // Refreshes the token without syncing before the diary or sync dialog
                            // appears.
                            checkToken(false, false);

                            final String lastSyncDate = Preferences.getInstance().lastSyncDate;

                            final Boolean fullSyncDone = Preferences.getInstance().fullSyncDone;

                            if (lastSyncDate != null && fullSyncDone) {
                                toolbar.setTitle(getResources().getString(R.string.diary));
                                mFragmentManager.beginTransaction().replace(R.id.containerView, new DiaryFragment()).commit();
                                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                final CheckNetworkConnectionMode checkNetwork = new CheckNetworkConnectionMode(MainActivity.this);
                                new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.sync)).setMessage(getResources().getString(R.string.first_sync_details))


                                        .setPositiveButton(getResources().getString(R.string.sync_now), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Mobile data without Wi-Fi gets an extra
                                                // confirmation before the sync starts; any other
                                                // state syncs directly.
                                                if (checkNetwork.isMobileNetworkAvailable() && !checkNetwork.isWifiNetworkAvailable()) {
                                                    new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getString(R.string.mobilnet)).setMessage(getResources().getString(R.string.mobilnet_alert))
                                                            .setPositiveButton(getResources().getString(R.string.resume), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Log.i("KKQ", "MainActivity Sync started 1450");
                                                                    SyncDialog.Sync(MainActivity.this, false);


                                                                }

                                                            })
                                                            .setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                }
                                                            }).show();
                                                } else {
                                                    Log.i("KKQ", "MainActivity Sync started 1467");
                                                    SyncDialog.Sync(MainActivity.this, false);


                                                }
                                            }

                                        })
                                        .setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).setIcon(R.drawable.felkialtojel)

                                        .show();
                            }


                        }
                        if (menuItem.getItemId() == R.id.emlekezteto) {
                            toolbar.setTitle(getResources().getString(R.string.reminder));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new ReminderFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        if (menuItem.getItemId() == R.id.gyogyszerek) {
                            toolbar.setTitle(getResources().getString(R.string.medicines));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new MedicineFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }


                        // The thread sleeps 400 ms before ChartFragment opens, and unlike the
                        // other items this one does not lock the orientation to portrait.
                        if (menuItem.getItemId() == R.id.grafikon) {
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            toolbar.setTitle(getResources().getString(R.string.graph));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new ChartFragment()).commit();
                        }
                        if (menuItem.getItemId() == R.id.diagram) {
                            toolbar.setTitle(getResources().getString(R.string.diagram));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new DiagramTabFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        if (menuItem.getItemId() == R.id.statisztika) {
                            toolbar.setTitle(getResources().getString(R.string.statistic));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new StatisticTabFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                        // On API 23 and above, missing location permission leads to the permission
                        // dialog; otherwise the scan needs a network and a loaded profile, and
                        // each failure shows its own toast.
                        if (menuItem.getItemId() == R.id.bluetoothtest) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    locationPermissionGrant();
                                } else {
                                    CheckNetworkConnectionMode checkNetwork = new CheckNetworkConnectionMode(MainActivity.this.getApplication());

                                    //online check
                                    if (checkNetwork.isMobileNetworkAvailable() || checkNetwork.isWifiNetworkAvailable()) {
                                        if (Sync.userProfile != null)
                                            deviceScanFragment();
                                        else
                                            Toast.makeText(MainActivity.this.getApplication(), getResources().getString(R.string.badServer), Toast.LENGTH_LONG).show();
                                    } else
                                        Toast.makeText(MainActivity.this.getApplication(), getResources().getString(R.string.needInternet), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                CheckNetworkConnectionMode checkNetwork = new CheckNetworkConnectionMode(MainActivity.this.getApplication());

                                //online check
                                if (checkNetwork.isMobileNetworkAvailable() || checkNetwork.isWifiNetworkAvailable()) {
                                    if (Sync.userProfile != null)
                                        deviceScanFragment();
                                    else
                                        Toast.makeText(MainActivity.this.getApplication(), getResources().getString(R.string.badServer), Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(MainActivity.this.getApplication(), getResources().getString(R.string.needInternet), Toast.LENGTH_LONG).show();
                            }

                        }
                        // checkToken(true, true) syncs either after a refresh or immediately, then
                        // the menu screen is shown.
                        if (menuItem.getItemId() == R.id.szinkronizalas) {

                            checkToken(true, true);
                            Log.i("KKQ", "MainActivity Sync started 1579");
                            toolbar.setTitle(getResources().getString(R.string.dcont_enaplo));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new MenuFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        if (menuItem.getItemId() == R.id.beallitasok) {
                            toolbar.setTitle(getResources().getString(R.string.properties));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new OptionsFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        if (menuItem.getItemId() == R.id.terapiasadatok) {
                            // Starts a sync only if the token needed a refresh; otherwise the
                            // therapeutic data screen opens on current data.
                            checkToken(true, false);
                            toolbar.setTitle(getResources().getString(R.string.therapeutic_data));

                            mFragmentManager.beginTransaction().replace(R.id.containerView, new TherapeuticDataFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }


                        if (menuItem.getItemId() == R.id.kijelentkezes) {
                            // Ends the process, so no fragment change follows.
                            Logout();

                        }
                        if (menuItem.getItemId() == R.id.sugo) {
                            toolbar.setTitle(getResources().getString(R.string.help));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new HelpFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        if (menuItem.getItemId() == R.id.nevjegy) {
                            toolbar.setTitle(getResources().getString(R.string.about));
                            mFragmentManager.beginTransaction().replace(R.id.containerView, new ContactFragment()).commit();
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                        // Returning false leaves no drawer item shown as selected.
                        return false;
                    }
                });
                toolbar.setVisibility(View.VISIBLE);
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(getResources().getString(R.string.dcont_enaplo));
                drawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
                mDrawer.setDrawerListener(drawerToggle);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                drawerToggle.syncState();
                // Replaces the toggle's own click handling; the keyboard is hidden before the
                // drawer opens so it does not cover the drawer.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mDrawer.isDrawerOpen(Gravity.START)) {
                            mDrawer.closeDrawers();
                        } else {

                            closeKeyboard();
                            mDrawer.openDrawer(Gravity.START);

                        }
                    }
                });
            }

            /**
             * Only finishes the activity.
             */
            private void Close () {
                finish();
            }

            @Override
            public void onBackPressed () {
                // An open drawer consumes the first back press. mDrawer must be set, which every
                // branch of onCreate does.
                if (mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.closeDrawers();
                } else {
                    // Example: on the main menu with value 0 the app moves to the background
                    // without finishing; with value 3 the menu screen returns and the value
                    // becomes 0.
                    if (fragmentekszama == 0) {
                        moveTaskToBack(true);
                    } else if (fragmentekszama == -1)
                        fragmentekszama = 0;
                    else {
                        fragmentekszama = 0;

                        toolbar.setTitle(getResources().getString(R.string.dcont_enaplo));
                        mFragmentManager.beginTransaction().replace(R.id.containerView, new MenuFragment()).commit();
                        MainActivity.initDates();
                    }
                }
            }

            /**
             * Resets every date and hour flag and copies the current calendar fields; at 14:05,
             * selectedHour is 14 and selectedMinute is 5.
             */
            public static void initDates () {
                c = Calendar.getInstance();

                dateAlreadySelectedInsulin = false;
                hourAlreadySelectedInsulin = false;
                dateAlreadySelectedGlucoz = false;
                hourAlreadySelectedGlucoz = false;
                dateAlreadySelectedSport = false;
                hourAlreadySelectedSport = false;
                dateAlreadySelectedCH = false;
                hourAlreadySelectedCH = false;
                dateAlreadySelectedComment = false;
                hourAlreadySelectedComment = false;
                selectedYear = c.get(Calendar.YEAR);
                selectedMonth = c.get(Calendar.MONTH);
                selectedDay = c.get(Calendar.DAY_OF_MONTH);
                selectedHour = c.get(Calendar.HOUR_OF_DAY);
                selectedMinute = c.get(Calendar.MINUTE);


            }


            /*  Itt kerül tárolásra a BLE készülék, amely fogadja az adatokat. */
            @Override
            public void deviceSelected (String glucoseMeterName, String glucoseMeterAddress){
                // Acts only when a link already exists: the old link is disconnected and
                // destroyed, and a new one is built. Its listener only toggles the icon and does
                // not update wifiStateOnStart.
                if (blueToothBase != null) {
                    blueToothBase.disconnect(false);
                    blueToothBase.doDestroy();
                    blueToothBase = null;
                    Log.i("KKQ", "Mainactivty 1677 started blueToothBase created" + glucoseMeterAddress);
                    blueToothBase = new AutoConnectWithoutService();
                    blueToothBase.setConnectionStateListener(new IConnectionStateListener() {
                        @Override
                        public void onStateChanged(boolean connected) {
                            dcontConnected.setVisibility(connected ? View.VISIBLE : View.GONE);
                        }
                    });

                    // With a null address the stored meter is kept, and the new link reconnects to
                    // the previously saved address.
                    if (glucoseMeterAddress != null) {
                        Preferences.getInstance().glucoseMeterName = glucoseMeterName;
                        Preferences.getInstance().glucoseMeterAddress = glucoseMeterAddress;

                        // The prefix check ignores case; the serial number is everything from
                        // index 9 on, so a 13-character matching name stores its last 4
                        // characters.
                        if (glucoseMeterName.toLowerCase().startsWith("dcont66")) {
                            Log.i("WQQ", "dcont66  : " + glucoseMeterName.substring(9));
                            Preferences.getInstance().glucoseMeterSerialNumber = glucoseMeterName.substring(9);
                        }

                        Preferences.getInstance().saveAll();
                    }

                    // Address is set and doCreate runs before connect, the same order the onCreate
                    // branches use.
                    blueToothBase.setDeviceAddress(Preferences.getInstance().glucoseMeterAddress);
                    blueToothBase.doCreate(MainActivity.this);

                    blueToothBase.connect();

                }
            }


            /**
             * Hides the soft keyboard only while an input is accepting text. With no focused view,
             * getCurrentFocus returns null, and the resulting exception is caught and printed.
             */
            private void closeKeyboard () {
                try {
                    //Hide Soft Keyboard
                    if (((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).isAcceptingText()) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            /**
             * After acceptance it refreshes the token, then offers the first sync when none has
             * run; otherwise it starts an automatic sync and may prompt for Bluetooth. It notifies
             * loginOkListener last.
             */
            private void PrivacyAccepted (Activity activity){
                checkToken(false, false);
                final CheckNetworkConnectionMode checkNetwork = new CheckNetworkConnectionMode(MainActivity.this);

                if (Preferences.getInstance().lastSyncDate == null) {
                    new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.sync)).setMessage(activity.getResources().getString(R.string.first_sync_details))


                            .setPositiveButton(activity.getResources().getString(R.string.sync_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same mobile-data confirmation as in the diary path: mobile
                                    // without Wi-Fi asks first, any other state syncs at once.
                                    if (checkNetwork.isMobileNetworkAvailable() && !checkNetwork.isWifiNetworkAvailable()) {
                                        new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.mobilnet)).setMessage(activity.getResources().getString(R.string.mobilnet_alert))
                                                .setPositiveButton(activity.getResources().getString(R.string.resume), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Log.i("KKQ", "MainActivity Sync started 1855");
                                                        SyncDialog.Sync(activity, false);

                                                    }

                                                })
                                                .setNegativeButton(activity.getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                }).show();
                                    } else {
                                        Log.i("KKQ", "MainActivity Sync started 1872");
                                        SyncDialog.Sync(activity, false);

                                    }
                                }

                            })
                            .setNegativeButton(activity.getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setIcon(R.drawable.felkialtojel)

                            .show();
                } else {
                    // A user who has synced before gets the automatic sync only when autoSync is
                    // on.
                    if (Preferences.getInstance().autoSync){
                        Log.i("KKQ", "MainActivity Sync started 1892");
                        SyncDialog.Sync(MainActivity.this, false);
                    }
                    if (Preferences.getInstance().bleRequest)
                        CheckAndActivateBT(MainActivity.this);
                }

                if (loginOkListener != null)
                    loginOkListener.loginOk();
            }


            /**
             * The WebView listener's four layout callbacks are all no-ops, so the login shows no
             * loading or connection-error overlays.
             */
            @Override
            public void hideConnectionErrorLayout () {

            }

            @Override
            public void hideLoadingLayout () {

            }

            @Override
            public void showConnectionErrorLayout () {

            }

            @Override
            public void showLoadingLayout () {

            }
        }
