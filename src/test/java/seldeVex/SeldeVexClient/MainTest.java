package seldeVex.SeldeVexClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Launches Main as Android does, set to the server at 127.0.0.1 instead of listening for it. */
    private Main launch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_LISTENBROADCAST", false).putString("PREF_SELDEVEX", "127.0.0.1").commit();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void launchShowsWaitingPageThenFixedServer() {
        Main main = launch();
        assertTrue(shadowOf(Main.mWebView).getLastLoadData().data.contains("Waiting for server..."));
        assertEquals("http://127.0.0.1/ui/", shadowOf(Main.mWebView).getLastLoadedUrl());
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(Main.mKeyguardLock)).isEnabled());
        assertTrue(Main.mWakelock.isHeld());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }
}
