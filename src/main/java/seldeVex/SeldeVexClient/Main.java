/*
 * Runs a full-screen landscape WebView client that keeps the device unlocked and awake and loads a
 * web UI from a server. The server URL comes from one of two sources: preferences, when broadcast
 * listening is off and a dotted address is set, or a background task that listens for UDP JSON
 * messages naming the UI and update URLs. Page script can call into Java through the beep and
 * keyboard bridges. The options menu clears stored credentials, downloads and installs an update,
 * opens settings, shows the version or exits. State lives in static fields, so it survives
 * activity recreation, and Preferences reads and writes the same prefs, URLs and WebView.
 */
package seldeVex.SeldeVexClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {
    /**
     * mPrefs and mWebView are assigned in onCreate, so Preferences and the listener task may use
     * them only after it has run.
     */
    static SharedPreferences mPrefs;
    static WebView mWebView;
    static WebSettings mWebSettings;
    /**
     * Kept static so a recreated activity does not start a second listener; once set, it is never
     * cleared.
     */
    static BroadcastReceiveTask bcrTask = null;
    static String mAsteriskIpAddress = null;
    static String mApkUrl = null;
    static String mWebUiUrl = null;
    static int mUdpPort;
    /**
     * True while this app has not disabled the keyguard, so repeated disable or enable calls act
     * only once per state change.
     */
    static boolean mKeyguardEnabled;
    /**
     * True while the wake lock is not held; it guards acquire and release the same way
     * mKeyguardEnabled guards the keyguard.
     */
    static boolean mWakelockDisabled;
    static KeyguardManager mKeyguardMngr;
    static KeyguardManager.KeyguardLock mKeyguardLock;
    static PowerManager mPowerMngr;
    static PowerManager.WakeLock mWakelock;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        disableKeyguard();        
        enableWakelock();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);             

        // mPrefs must be assigned before getPrefs reads it; getPrefs may fill mWebUiUrl from a
        // fixed server address.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        getPrefs();
        setupWebView();


        // No URL from preferences means broadcast mode or an address that did not match, so the
        // UDP listener starts once; otherwise the configured UI loads directly.
        if (mWebUiUrl == null){
            if (bcrTask == null ){
                bcrTask = new BroadcastReceiveTask();
                bcrTask.execute();
            }
        }else{
            mWebView.loadUrl(mWebUiUrl);
        }
    }    

    private void setupWebView(){
        // Android requires the window feature request below to come before setContentView; main
        // captures the activity for the error toast in the anonymous client.
        final Activity main = this;
        // Hide title bar and set full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set view to a new webview
        setContentView(R.layout.main);
        mWebView = this.findViewById(R.id.webview);

        // Make JS calls to Java possible
        mWebView.addJavascriptInterface(new BeepPlayer(this), "AndroidBeeper" );


        //Initialize webview
        mWebSettings = mWebView.getSettings();
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setJavaScriptEnabled(true);
        // Script and DOM storage are needed because the menu and settings drive the page through
        // the localStorage keys clientId, password and mode.
        mWebSettings.setDatabasePath(this.getFilesDir().toString());
        mWebSettings.setDomStorageEnabled(true);

        // Provide default chrome client to support JS alerts and the like
        mWebView.setWebChromeClient(new WebChromeClient());

        // Override the webviewclient to report load errors
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the WebView's error description as a short toast.
                Toast.makeText(main, "ERROR! " + description, Toast.LENGTH_SHORT).show();
            }

        });

        // Build keyboard handler
        Keyboard keyboard=new Keyboard(this, mWebView);
        mWebView.addJavascriptInterface(keyboard, "Keyboard");

        // No app? Show a chill message..
        String summary = "<html><body>" +
                "<br><br><br><br><br><br><br>" +
                "<div style=\"text-align: center;\">" +
                "<b>Waiting for server...</b>" +
                "</div></body></html>";
        // Placeholder page shown until getPrefs or the broadcast listener supplies a URL to load.
        mWebView.loadData(summary, "text/html", "utf-8");
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case R.id.itemDeleteClientId:
            // Removes the stored client id and password from the page's localStorage, then reloads
            // so the page starts without them.
            mWebView.loadUrl("javascript:localStorage.removeItem(\"clientId\");");
            mWebView.loadUrl("javascript:localStorage.removeItem(\"password\");");
            mWebView.reload();
            break; 
        case R.id.itemUpdate:
            tryUpdate();   
            break;
        case R.id.itemSettings:
            Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
            // Request code 101 is matched in onActivityResult to reapply the settings when that
            // screen closes.
            startActivityForResult(settingsActivity, 101);
            break;
        case R.id.itemAbout:
            showAbout();
            break;
        case R.id.itemExit:
            // Restores the keyguard and releases the wake lock first, because killProcess ends the
            // process without the normal lifecycle callbacks.
            enableKeyguard();
            disableWakelock();
            android.os.Process.killProcess(android.os.Process.myPid());            
            break;
        default:
            return super.onOptionsItemSelected(item);// Let the parent operate
        }
        return true;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 101:
            // Rereads prefs, copies the chosen mode into localStorage, then reloads the UI; with
            // broadcast on, mWebUiUrl keeps whatever the listener last set.
            getPrefs();
            String mode = mPrefs.getString("PREF_MODE", "Accent IP");
            mWebView.loadUrl("javascript:localStorage.setItem(\"mode\",\"" + mode + "\");");
            mWebView.loadUrl(mWebUiUrl);
            break;
        }
    }

    /**
     * Swallows the back key so the activity cannot be closed that way.
     */
    @Override
    public void onBackPressed() {
        // Disable hardware back button   
    }

    private void showAbout(){
        try {
            // If the package lookup fails, no dialog is shown and only a stack trace is printed.
            PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
            aboutBuilder.setTitle("About SeldeVexClient")
                .setMessage("Version: " + pinfo.versionName)
                .setCancelable(false)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            AlertDialog alert = aboutBuilder.create();
            alert.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
    
    private void getPrefs(){
        try {
            mUdpPort = Integer.parseInt(mPrefs.getString("PREF_UDPPORT", "4000"));
            boolean listenBroadcast = mPrefs.getBoolean("PREF_LISTENBROADCAST", true);
            if (!listenBroadcast){
                String seldevex = mPrefs.getString("PREF_SELDEVEX", "192.168.0.2");
                if (seldevex.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}" )){
                    mApkUrl = "http://" + seldevex + "/SeldeVexClient.apk";
                    mAsteriskIpAddress = seldevex;
                    String mode = mPrefs.getString("PREF_MODE", "Accent IP");
                    if (!mPrefs.contains("PREF_MODE")){
                        setPref("PREF_MODE", mode);
                    }
                    mWebUiUrl = "http://" + mAsteriskIpAddress + "/ui/";
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric port leaves mUdpPort at its prior value and skips the address
            // handling; resetting the stored value to 4000 lets the next call parse cleanly.
            setPref ("PREF_UDPPORT", "4000");
            Toast.makeText(getApplicationContext(), "Error: Illegal port number", Toast.LENGTH_LONG).show();
        }
    }
    
    private void setPref(String key,String val){
        // commit writes synchronously, so the value is stored before setPref returns.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, val);

        // Commit the edits!
        editor.commit();
    }    

    /**
     * Creates the static keyguard manager and lock only once, then disables the keyguard only if
     * this app has not already done so; enableKeyguard undoes it.
     */
    void disableKeyguard(){
        if (mKeyguardMngr == null){
            mKeyguardMngr = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardMngr.newKeyguardLock("keyguardlock");
            mKeyguardEnabled = true;
        }
        if (mKeyguardEnabled){
            mKeyguardLock.disableKeyguard();
            mKeyguardEnabled = false;
        }
    }

    void enableKeyguard(){
        if (!mKeyguardEnabled){
            mKeyguardLock.reenableKeyguard();
            mKeyguardEnabled = true;
        }
    }
    
    /**
     * Same pattern for a dim-screen wake lock that also turns the screen on when acquired;
     * disableWakelock releases it only if it is held.
     */
    void enableWakelock(){
        if (mPowerMngr == null){
            mPowerMngr = (PowerManager)this.getSystemService(POWER_SERVICE);
            mWakelock = mPowerMngr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakelocktag");
            mWakelockDisabled = true;
        }
        if (mWakelockDisabled){
            mWakelock.acquire();
            mWakelockDisabled = false;
        }
    }

    void disableWakelock(){
        if (!mWakelockDisabled){
            mWakelock.release();
            mWakelockDisabled = true;
        }
    }
    
    /**
     * Listens forever on a background thread for UDP datagrams carrying JSON such as
     * {"clientSettings":{"webuiurl":...,"apkurl":...}} and hands each new clientSettings object to
     * the UI thread.
     */
    private class BroadcastReceiveTask extends AsyncTask<Void, JSONObject, Void> {
        /**
         * Text of the last message that parsed; repeats of it are not republished.
         */
        String prevMsg = "";
        JSONObject parsed;
        JSONObject clientSettings = null;
        
        protected Void doInBackground(Void... params) {
            // receive truncates datagrams longer than this buffer to 2048 bytes.
            byte[] msg = new byte[2048];
            DatagramSocket dsock;
            while (true){
                dsock = null;
                try {
                    String msgString;
                    // Ensure port is always up-to-date at start of loop
                    getPrefs();
                    // A fresh socket on each pass, opened after getPrefs, picks up a port that was
                    // changed in settings.
                    dsock = new DatagramSocket(mUdpPort);
                    DatagramPacket packet = new DatagramPacket(msg, msg.length);
                    // On timeout, receive throws SocketTimeoutException, an IOException, so the
                    // catch closes the socket and the loop reopens it.
                    dsock.setSoTimeout(10*1000); // Set timeout to 10 secs
                    dsock.receive(packet);
                    // Decodes only the received length, using the platform default charset.
                    msgString = new String(packet.getData(), 0, packet.getLength());
                    Log.d("asynctask", "Msg Received: " + msgString);
                    // Check that the msg is different from last posted
                    if (msgString.compareTo(prevMsg) != 0 || prevMsg == ""){
                        try {
                            parsed = new JSONObject(msgString);
                            clientSettings = parsed.getJSONObject("clientSettings");
                            // prevMsg is updated only after clientSettings parses, so a malformed
                            // message is tried again each time it arrives.
                            prevMsg = msgString;
                            Log.d("asynctask", "Msg posted: " + msgString);
                            publishProgress(clientSettings);
                        } catch (JSONException e) {
                            Log.d("asynctask", "Unparsable JSON");
                        }                        
                    }
                    dsock.close();
                } catch (IOException e) {
                    if (dsock != null) {
                        dsock.close();
                    }
                }
            }
        }
        
        /**
         * Runs on the UI thread, so it may touch the WebView. webuiurl is stored before apkurl is
         * read, so a message that lacks apkurl still updates mWebUiUrl but throws before the page
         * loads.
         */
        protected void onProgressUpdate(JSONObject... values) {
            try {
                Log.d("asynctask", "Saving");
                mWebUiUrl = values[0].getString("webuiurl");
                mApkUrl = values[0].getString("apkurl");
                mWebView.loadUrl(mWebUiUrl);
                Toast.makeText(getApplicationContext(), mWebUiUrl, Toast.LENGTH_LONG).show();

            } catch (JSONException e) {
                Log.d("asynctask", "Unparsable JSON");
            }            
        }        
        
    }    
    
    /**
     * Needs mApkUrl from getPrefs or the listener. It deletes the previous tmp.apk, downloads the
     * file with GET into app storage, then asks the system to open it as a package archive; any
     * I/O error ends in a toast.
     */
    private void tryUpdate(){
        if (mApkUrl == null){
            Toast.makeText(getApplicationContext(), "Error. Host not found.\n", Toast.LENGTH_LONG).show();            
            return;
        }
        try {           
            String tempfileName = "tmp.apk";
            deleteFile(tempfileName);
            URL url = new URL(mApkUrl);            
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            // A read that blocks longer than 10 s throws SocketTimeoutException, which the outer
            // catch reports.
            c.setReadTimeout(10000); // Timeout
            c.connect();
            try (FileOutputStream fos = openFileOutput(tempfileName, Context.MODE_WORLD_READABLE);
                    InputStream is = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream, and the last chunk can be shorter than 1024
                // bytes, so only len bytes are written.
                while ( (len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                // Disconnects even when opening the file or copying fails.
                c.disconnect();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(getFilesDir(),tempfileName)), "application/vnd.android.package-archive");       
            startActivity(intent);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error. Failed to update.\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
