/*
 * Runs Main as an interactive text program under Robolectric. main runs this class's single test
 * through JUnitCore, and that test drives the main looper at wall-clock pace, prints what has
 * changed on screen, and reads user actions from stdin. A daemon thread moves stdin lines into a
 * queue. Each loop pass advances the looper by the time elapsed, prints anything new, then waits
 * up to 100 ms for a line and hands it to act. The fields record what was already printed, so show
 * reports only changes, and which settings screen is open, so act routes back and KEY=value to it.
 */
package seldeVex.SeldeVexClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric is the host in place of a device. Launches Main as Android
 * does, prints what the screen shows as it changes, and takes each line of stdin as
 * a user's action: a menu item's title, "back", KEY=value on the settings screen, or
 * Name.method on a JavaScript interface that Main registered. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.ShowingWebView.class)
public class Launcher {
    /**
     * Made with new String so the identity check in run tells this marker apart from a stdin line
     * that happens to read end of input.
     */
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        // runClasses goes through the Robolectric runner, which sets up the Android environment
        // that run needs.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with status 0 only if run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The WebView shows each page it is told to load. */
    @Implements(WebView.class)
    public static class ShowingWebView extends ShadowWebView {
        /**
         * Each override prints first, then delegates to ShadowWebView so its records of loaded
         * URLs and data stay intact.
         */
        @Implementation
        protected void loadUrl(String url) {
            System.out.println("Page: " + url);
            super.loadUrl(url);
        }

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            // Tags are removed with a regex, so only the page's text is printed; entities stay as
            // written.
            System.out.println("Page: " + data.replaceAll("<[^>]*>", ""));
            super.loadData(data, mimeType, encoding);
        }
    }

    private Main main;
    private Intent settingsIntent;
    private Preferences settings;
    /**
     * Count of toasts already printed; show compares it with ShadowToast's running total.
     */
    private int toasts;
    /**
     * Last dialog printed, compared by identity so each dialog prints once.
     */
    private AlertDialog dialog;
    /**
     * Whether the soft keyboard was visible at the previous show.
     */
    private boolean keyboard;
    /**
     * Maps each media player's shadow to whether it was playing at the previous show, so a sound
     * is printed when it starts.
     */
    private final Map<ShadowMediaPlayer, Boolean> sounds = new HashMap<>();

    @Test
    public void run() throws Exception {
        // What a device's decoder would tell of res/raw/hz400.wav: it lasts 200 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Every MediaPlayer created from here on is tracked as not yet playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.put(shadow, false));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // readLine blocks, so reading runs on its own thread; as a daemon it cannot keep the JVM
        // alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Trimming means leading and trailing spaces in a command are ignored.
                    input.add(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Queued after end of input and after a read error alike, so the loop ends in both
            // cases.
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        main = Robolectric.buildActivity(Main.class).setup().get();
        // Each pass advances the main looper by the real time since the previous pass, so delayed
        // posts and timers fire at wall-clock pace.
        for (long last = System.nanoTime(), now; true; last = now) {
            now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.NANOSECONDS);
            show();
            // Main's exit item marks the process killed in ShadowProcess; returning ends the run
            // as a success.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                return;
            }
            String line = input.poll(100, TimeUnit.MILLISECONDS);
            // Identity comparison: only the END object itself matches.
            if (line == END) {
                return;
            }
            if (line != null && !line.isEmpty()) {
                act(line);
            }
        }
    }

    private void act(String line) throws Exception {
        // Lines are routed in order: back closes settings if open, else goes to Main; KEY=value
        // with settings open sets a preference; a dot after the first character calls Name.method;
        // anything else is matched against menu titles.
        int dot = line.indexOf('.');
        int equals = line.indexOf('=');
        if (line.equals("back") && settings != null) {
            // Closing settings reports RESULT_CANCELED to Main with the intent that opened it, as
            // a back press on a device would; clearing the field sends later lines to Main again.
            settings.finish();
            settings = null;
            shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        } else if (line.equals("back")) {
            main.onBackPressed();
        } else if (settings != null && equals > 0) {
            // The key is the text before the first = and the value all after it: PREF_UDPPORT=5000
            // gives key PREF_UDPPORT and value 5000.
            enter(settings.findPreference(line.substring(0, equals)),
                    line.substring(equals + 1));
        } else if (dot > 0) {
            // The interface is looked up by the name Main registered, and the method is invoked
            // reflectively with no arguments; getMethod finds only public methods.
            Object bridge = shadowOf(Main.mWebView).getJavascriptInterface(line.substring(0, dot));
            bridge.getClass().getMethod(line.substring(dot + 1)).invoke(bridge);
        } else {
            // A fresh menu is filled by Main for each command, so titles match Main's current
            // menu; every item whose title matches is selected.
            Menu menu = new RoboMenu(main);
            main.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals(line)) {
                    main.onOptionsItemSelected(menu.getItem(i));
                }
            }
        }
    }

    /** Enters a value as the settings screen's own editor would. */
    private void enter(Preference pref, String value) {
        // Checkbox text is parsed as a boolean, so anything but true, in any case, means false;
        // other preferences get the raw text.
        Object newValue = pref instanceof CheckBoxPreference ? (Object) Boolean.valueOf(value) : value;
        Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
        // As with the real editor, a listener returning false vetoes the change, and nothing is
        // stored or printed.
        if (listener != null && !listener.onPreferenceChange(pref, newValue)) {
            return;
        }
        if (pref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pref).setChecked((Boolean) newValue);
        } else if (pref instanceof ListPreference) {
            ((ListPreference) pref).setValue(value);
        } else {
            ((EditTextPreference) pref).setText(value);
        }
        System.out.println("Preference: " + pref.getTitle() + " = " + value);
    }

    private void show() {
        // Only the latest toast is printed, so when several appeared since the previous pass, the
        // earlier ones are not shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Likewise only the latest dialog is checked.
        if (latest != null && latest != dialog) {
            dialog = latest;
            ShadowAlertDialog shadow = shadowOf(latest);
            System.out.println("Dialog: " + shadow.getTitle() + ": " + shadow.getMessage());
        }
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shadowOf(imm).isSoftInputVisible() != keyboard) {
            keyboard = !keyboard;
            System.out.println(keyboard ? "Keyboard shown" : "Keyboard hidden");
        }
        for (Map.Entry<ShadowMediaPlayer, Boolean> sound : sounds.entrySet()) {
            // A sound counts as playing only while its player is STARTED; the printed name is the
            // resource entry name, such as hz400 for R.raw.hz400.
            boolean playing = sound.getKey().getState() == ShadowMediaPlayer.State.STARTED;
            if (playing && !sound.getValue()) {
                System.out.println("Sound playing: " + main.getResources().getResourceEntryName(sound.getKey().getSourceResId()));
            }
            // Updated every pass, so a sound that stops and starts again prints again.
            sound.setValue(playing);
        }
        // Drains every started intent; toInsecureString prints the intent in full.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            System.out.println("Intent: " + intent.toInsecureString());
            // Robolectric does not start activities from intents, so an intent for Preferences is
            // built into an activity here, and the intent is kept for reporting its result later.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Preferences.class.getName())) {
                settingsIntent = intent;
                settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
                PreferenceScreen screen = settings.getPreferenceScreen();
                for (int i = 0; i < screen.getPreferenceCount(); i++) {
                    Preference pref = screen.getPreference(i);
                    // Values are read from the shared preferences, so a key never stored prints
                    // null.
                    System.out.println("Preference: " + pref.getTitle() + " = " + screen.getSharedPreferences().getAll().get(pref.getKey()));
                }
            }
        }
    }
}
