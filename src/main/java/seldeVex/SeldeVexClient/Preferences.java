/*
 * Shows the settings screen from the XML resource and rejects port values outside 1024 to 65535
 * before they are saved. It also holds helpers that rederive Main's static server URLs from stored
 * prefs and push the mode into the page, so those helpers need Main.onCreate to have run first.
 */
package seldeVex.SeldeVexClient;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class Preferences extends PreferenceActivity {
    static final int MAX_PORT = 65535;
    static final int MIN_PORT = 1024;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        Preference pref = findPreference("PREF_UDPPORT");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newval) {
                boolean result = true;
                // Returning false keeps the old stored value; for example, 80 or abc is refused
                // with a toast, while 4000 is accepted.
                if (!validatePort((String) newval)) {
                    Toast.makeText(getApplicationContext(), "Error: Valid ports are [" + MIN_PORT + "-" + MAX_PORT + "]", Toast.LENGTH_LONG).show();
                    result = false;
                }
                return result;
            } // onPreferenceChange
        });
    } // onCreate
    boolean validatePort(String portStr){
        boolean result = false;
        try {
            int port = Integer.parseInt(portStr);
            result = ((port >= MIN_PORT) && (port <= MAX_PORT));
        } catch (NumberFormatException e) {}
        return result;
    }

    /**
     * Returns false and changes nothing when PREF_SELDEVEX is not four dot-separated digit groups;
     * otherwise it sets the APK URL and host, then calls updateMode.
     */
    boolean updateIpAddress(){
        boolean result;
        String seldevex = Main.mPrefs.getString("PREF_SELDEVEX", "192.168.0.2");
        if (seldevex.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}" )){
            Main.mApkUrl =  "http://" + seldevex + "/SeldeVexClient.apk";
            Main.mAsteriskIpAddress = seldevex;
            updateMode();
            result = true;
        }else{
            result = false;
        }
        return result;
    }

    boolean updateMode(){
        final String mode = Main.mPrefs.getString("PREF_MODE", "Accent IP");
        Main.mWebUiUrl = "http://" + Main.mAsteriskIpAddress + "/ui/";            
        // post queues both runnables on the WebView's thread in order, so the mode is written to
        // localStorage before the UI URL loads.
        Main.mWebView.post (new Runnable() {
            public void run() {
                Main.mWebView.loadUrl("javascript:localStorage.setItem(\"mode\",\"" + mode + "\");");
            }
        });            
        Main.mWebView.post (new Runnable() {
            public void run() {
                Main.mWebView.loadUrl(Main.mWebUiUrl);
            }
        });            
        return true;
    }    

}
