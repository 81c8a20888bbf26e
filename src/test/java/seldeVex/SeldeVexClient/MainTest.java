/*
 * Robolectric tests of Main when it is set to a fixed server address rather than listening for
 * announcements. They cover what a launch loads and locks, the options-menu items, the settings
 * screen's port check and what Main does on return, the JavaScript interfaces for sound and
 * keyboard, and error toasts from the WebView. Each test builds Main through launch, which stores
 * the preferences first, then reads results from Main's static fields and from Robolectric
 * shadows. Those fields are static and outlive each activity, so the keyguard and power managers
 * are cleared before every test.
 */
package seldeVex.SeldeVexClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void forgetLastLaunchesLocks() {
        // Static, so without this the value left by the previous test's activity would still be
        // set when the next launch starts.
        Main.mKeyguardMngr = null;
        Main.mPowerMngr = null;
    }

    /** Launches Main as Android does, set to the server at 127.0.0.1 instead of listening for it. */
    private Main launch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_LISTENBROADCAST", false).putString("PREF_SELDEVEX", "127.0.0.1").commit();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Selects an item of the options menu that Main inflates. */
    private static void select(Main main, int id) {
        // The menu is filled through onCreateOptionsMenu first, so findItem sees the items Main
        // inflates.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(id));
    }

    /** Records each URL that the WebView starts to load from now on. */
    private static List<String> recordPages() {
        List<String> pages = new ArrayList<>();
        // Replaces Main's own WebViewClient, so for the rest of the test only this recorder
        // receives page callbacks.
        Main.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pages.add(url);
            }
        });
        shadowOf(Main.mWebView).performSuccessfulPageLoadClientCallbacks();
        return pages;
    }

    @Test
    public void launchShowsWaitingPageThenFixedServer() {
        Main main = launch();
        // The checks look at the last data load, the waiting page, and the last URL load, the
        // fixed server's /ui/ page.
        assertTrue(shadowOf(Main.mWebView).getLastLoadData().data.contains("Waiting for server..."));
        assertEquals("http://127.0.0.1/ui/", shadowOf(Main.mWebView).getLastLoadedUrl());
        // While Main runs, the keyguard lock is disabled and the wake lock held;
        // exitRestoresLocksAndKillsProcess checks the reverse.
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(Main.mKeyguardLock)).isEnabled());
        assertTrue(Main.mWakelock.isHeld());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    @Test
    public void aboutShowsVersion() {
        select(launch(), R.id.itemAbout);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("About SeldeVexClient", about.getTitle());
        assertEquals("Version: 1.0", about.getMessage());
    }

    @Test
    public void deleteClientIdClearsStorageAndReloads() {
        Main main = launch();
        List<String> pages = recordPages();
        select(main, R.id.itemDeleteClientId);
        // Idling runs the work queued on the main looper; the two javascript: URLs must then have
        // started loading in this order, followed by exactly one reload.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("javascript:localStorage.removeItem(\"clientId\");",
                "javascript:localStorage.removeItem(\"password\");"), pages);
        assertEquals(1, shadowOf(Main.mWebView).getReloadInvocations());
    }

    @Test
    public void settingsCheckPortAndReloadWebUiOnReturn() {
        Main main = launch();
        select(main, R.id.itemSettings);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Settings must be started for a result with request code 101; Robolectric does not start
        // it, so the test builds Preferences from that intent.
        assertEquals(101, request.requestCode);
        Preferences settings = Robolectric.buildActivity(Preferences.class, request.intent).setup().get();
        Preference port = settings.findPreference("PREF_UDPPORT");
        // 80 is below the range, 70000 above it, and port is not a number; each is vetoed with the
        // same toast, and the reset ensures each check sees its own toast.
        for (String refused : new String[] {"80", "70000", "port"}) {
            ShadowToast.reset();
            assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, refused));
            assertEquals("Error: Valid ports are [1024-65535]", ShadowToast.getTextOfLatestToast());
        }
        // 5000 lies within 1024 to 65535 and is accepted; the test only asks the listener and does
        // not store the value.
        assertTrue(port.getOnPreferenceChangeListener().onPreferenceChange(port, "5000"));

        List<String> pages = recordPages();
        // RESULT_CANCELED is how a back press leaves settings; Main must then set the mode in
        // localStorage and load the web UI again, in that order.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("javascript:localStorage.setItem(\"mode\",\"Accent IP\");",
                "http://127.0.0.1/ui/"), pages);
    }

    @Test
    public void illegalStoredPortIsReset() {
        // An unparsable port is stored before launch; Main must report it and write 4000 in its
        // place.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_UDPPORT", "port").commit();
        launch();
        assertEquals("Error: Illegal port number", ShadowToast.getTextOfLatestToast());
        assertEquals("4000", Main.mPrefs.getString("PREF_UDPPORT", null));
    }

    @Test
    public void exitRestoresLocksAndKillsProcess() {
        select(launch(), R.id.itemExit);
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(Main.mKeyguardLock)).isEnabled());
        assertFalse(Main.mWakelock.isHeld());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backDoesNotLeave() {
        Main main = launch();
        main.onBackPressed();
        // Back is consumed without finishing the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void beeperPlaysTone() {
        launch();
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener and media info are set before preparePlayer, so the player it creates is
        // captured and given a 200 ms duration.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        BeepPlayer beeper = (BeepPlayer) shadowOf(Main.mWebView).getJavascriptInterface("AndroidBeeper");
        beeper.preparePlayer();
        beeper.playBeep();
        assertEquals(R.raw.hz400, player[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        beeper.releasePlayer();
        // releasePlayer must leave the player in END, the state after release.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void keyboardShowsAndHides() {
        Main main = launch();
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The interface registered as Keyboard; its two calls are checked through the visibility
        // the shadow InputMethodManager reports.
        Keyboard keyboard = (Keyboard) shadowOf(Main.mWebView).getJavascriptInterface("Keyboard");
        keyboard.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        keyboard.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void loadErrorIsToasted() {
        launch();
        // Main's client is called directly; the toast must read ERROR! followed by the description
        // passed here.
        shadowOf(Main.mWebView).getWebViewClient().onReceivedError(Main.mWebView, WebViewClient.ERROR_CONNECT,
                "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1/ui/");
        assertEquals("ERROR! net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
    }
}
