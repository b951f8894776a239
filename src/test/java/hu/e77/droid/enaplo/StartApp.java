/*
 * Runs a first start from sign-in to a synced main screen, for a person to look at rather than as
 * a check. The servers are started and reset first so the app has something to sign in against;
 * MainActivity is built and resumed before the login page is answered; accepting the policy starts
 * the first sync, which is waited for through lastSyncDate before anything is read or drawn.
 */
package hu.e77.droid.enaplo;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import hu.e77.droid.enaplo.preferencesmanagement.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServers;

/**
 * The start command (README: mvn -B test -Pstart), not part of the test suite: runs the app in its
 * host. It starts the stand-in servers, launches MainActivity under Robolectric, plays the
 * WebView's part of signing in, accepts the privacy policy, prints what the main screen shows and
 * saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers servers = TestSupport.servers();
        // setup creates, starts and resumes the activity, which loads the login page into its
        // WebView that signInThroughTheWebView reads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started MainActivity; signing in as " + servers.diary().userId());

        AlertDialog policy = TestSupport.signInThroughTheWebView(activity);
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitUntil gives up with an AssertionError after 30 seconds if lastSyncDate is never set.
        TestSupport.waitUntil("the first sync", () -> Preferences.getInstance().lastSyncDate != null);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        NavigationView drawer = activity.findViewById(R.id.navview);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        System.out.println("Drawer's first item: " + drawer.getMenu().getItem(0).getTitle());
        System.out.println("Last sync: " + Preferences.getInstance().lastSyncDate);

        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode makes the draw produce real pixels; the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there.
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }
}
