/*
 * Lets page script in the WebView show or hide the on-screen keyboard. Main registers it under the
 * name Keyboard. Each method looks up the input method service from the stored context on every
 * call and targets the stored view.
 */
package seldeVex.SeldeVexClient;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

public class Keyboard {

	private WebView mAppView;
	private Context mContext;
	
	public Keyboard(Context context, WebView view){
		mAppView = view;
		mContext = context;
	}
	

	// Called by the javascript interface
	public void showKeyboard(){
	    InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.showSoftInput(mAppView, InputMethodManager.SHOW_IMPLICIT);

	    
	    mgr.showSoftInput(mAppView, 0);
		
	}
		
	// Called by the javascript interface
	public void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mAppView.getWindowToken(), 0);

	}
}
