package com.solvolia.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.ToolbarManager;
import com.solvolia.service.PVRSync;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled") public class GenericWebPage extends AppCompatActivity {

	public static final String EXTRA_URL = "Url";
	public static final String EXTRA_TITLE = "Title";
	private static final String TAG = PLog.makeLogTag(GenericWebPage.class);

	/**
	 * Assigned in onResume, so it is null before the first resume. onKeyDown checks for that.
	 */
	private WebView mWebView = null;

	/**
	 * Tracks the page being shown. Link clicks, the nav action and the back action update it.
	 */
	private String mCurrentUrl;

	/** call:// commands are taken only from pages on the host of the page that the app opened. */
	private String mAppHost;

	private String mRegistrationCompleteMessage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen cannot work without an initialized SharedContext
		SharedContext sharedContext = SharedContext.GetInstance();
		if (sharedContext == null) {
			finish();
			return;
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mCurrentUrl = bundle.getString(EXTRA_URL);
			mAppHost = Uri.parse(mCurrentUrl).getHost();
			setTitle(bundle.getString(EXTRA_TITLE));
			setContentView(R.layout.activity_generic_webpage);

			if (!SharedContext.GetInstance().AnyInternetIsAvailable())
				Utilities.ShowToast("No Internet connection found. This screen may not display properly without an Internet connection.", this);

			// The toolbar manager is created only when extras were present. The options menu
			// callbacks rely on it.
			_toolbarManager = new ToolbarManager(this, 0, getTitle().toString());
		} else {
			PLog.e(TAG, "Missing Extras. No URL specified");
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (mWebView != null) {
			// Back first steps through the WebView history. Only when there is none does the
			// default handling run, which closes the activity.
			if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
				processed = true;
				mWebView.goBack();
			}
		}

		if (!processed) {
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	/* AppCompatActivity overrides */
	@Override
	public void onPause() {
		PLog.d(TAG, "onPause Called");
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (mRegistrationCompleteMessage == null) {
			mRegistrationCompleteMessage = String.format("Your subscription to %s is now registered.", Utilities.getFriendlyAppName());
		}
	}

	@Override
	public void onResume() {
		PLog.d(TAG, "onResume Called");
		super.onResume();
		mWebView = (WebView) findViewById(R.id.webpage);

		// The view is set up and loaded only while it has no URL, so returning to the activity
		// keeps the current page instead of reloading the start page.
		if (mWebView.getUrl() == null || mWebView.getUrl().equals("")) {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			mWebView.getSettings().setSupportMultipleWindows(false);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.loadUrl(mCurrentUrl);

			// Must override this method so that
			// (1) Any resources loaded by the main page will be displayed in the WebView (otherwise they are loaded in the user's web browser)
			// (2) We can process "call" calls for "navigation" from the website to the app

			mWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Ordinary links are loaded in this WebView and recorded as the current URL.
					if (!url.startsWith("call://")) {
						mCurrentUrl = url;
						mWebView.loadUrl(url);
					} else if (mAppHost != null && mAppHost.equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
						ProcessCallback(url);
					}
					return true;
				}

				public void onPageFinished(WebView view, String url) {
					// Hides the loading spinner once any page finishes loading.
					ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
					if (pb != null) {
						pb.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	public void onStop() {
		if (mWebView != null) {
			// Steps back while history remains, moving the view toward the first page it loaded.
			while (mWebView.canGoBack())
				mWebView.goBack();
		}
		super.onStop();
	}

	/**
	 * Processes commands embedded in web pages to perform local device actions such as navigating and closing the app.
	 * Several actions may be chained; each one starts with an "a" parameter.
	 *
	 * Format (case insensitive keys)
	 * call://?a=exit
	 * call://?a=back
	 * call://?a=url&url=http://www.example.example
	 * call://?a=launch&uri=http%3A%2F%2Fwww%2Eexample%2Eexample
	 * call://?a=unin
	 * call://?a=alert&title=Title&text=Text
	 * call://?a=toast&text=Text
	 * call://?a=nav&url=http://www.example.example&title=Title&alert=Text (title and alert are optional)
	 *
	 * nav - navigates to a new webpage within the app's WebView.
	 * back - returns to the last page if there is one.
	 */
	private void ProcessCallback(String url) {
		PLog.v(TAG, "ProcessCallback URL: " + url);
		String[] urlParameters = Utilities.SplitOnRegularExpression("=|&", url.substring("call://".length()).replaceFirst("^\\?", ""));
		HashMap<String, String> callbackParameters = new HashMap<>();
		List<HashMap<String, String>> callbackList = new ArrayList<>();

		// Each "a" key starts a new map that is added to the list, and the following pairs go into
		// it. The example gives {a=alert, title=Hi} and then {a=exit}. Keys before the first "a"
		// go into a map that is never listed, so they are ignored.
		for (int i = 0; i < urlParameters.length; i = i + 2) {
			if (urlParameters[i].equalsIgnoreCase("a")) {
				callbackParameters = new HashMap<>();
				callbackList.add(callbackParameters);
			}
			if ((i + 1) < urlParameters.length) {
				// Keys are lowercased. Because "=" and "&" are separators, values carry "=" in
				// several encoded forms and spaces as %20, and these are turned back here.
				callbackParameters.put(urlParameters[i].toLowerCase(Locale.US), urlParameters[i + 1].replace("\\u00BB", "=").replace("%c2%bb", "=").replace("&equals;", "=").replace("%20", " "));
			} else {
				// A trailing key with no value is stored with an empty string.
				callbackParameters.put(urlParameters[i].toLowerCase(Locale.US), "");
			}
		}

		for (HashMap<String, String> map : callbackList) {
			// Actions run in the order they appear. An "a" with an empty value falls through to
			// the default case.
			String action = map.get("a").toLowerCase(Locale.US);

			switch (action) {
				case "exit":
					// Restart PVRSync in case something interrupted it
					PVRSync.startPVRSync();
					finish();
					break;
				// Closes this screen, then opens the system uninstall prompt.
				case "unin":
					finish();
					UninstallThisApp();
					break;
				case "nav": {
					// Loads the new page inside this WebView. The title and alert parameters are
					// applied only when present.
					mCurrentUrl = map.get("url");
					mWebView.loadUrl(mCurrentUrl);
					String title = map.get("title");
					if (title != null) {
						setTitle(title);
					}
					String message = map.get("alert");
					if (message != null) {
						Utilities.Alert(Utilities.getFriendlyAppName(), message, this);
					}
					break;
				}
				case "back":
					// The current URL changes only if there is history to go back to and the view
					// reports a URL.
					if (mWebView.canGoBack()) {
						mWebView.goBack();
						if (mWebView.getUrl() != null) {
							mCurrentUrl = mWebView.getUrl();
						}
					}
					break;
				case "url": {
					String urlToDisplay = map.get("url");
					if (!(urlToDisplay.startsWith("http://") || urlToDisplay.startsWith("https://"))) {
						urlToDisplay = "http://" + urlToDisplay;
					}
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToDisplay));
						startActivity(intent);
					} catch (Exception e) {
						PLog.e(TAG, "Error in Action:URL - " + e);
					}
					break;
				}
				case "launch": {
					try {
						// The uri value is HTML-decoded before being parsed and opened.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.HtmlDecode(map.get("uri"))));
						startActivity(intent);
					} catch (Exception e) {
						PLog.e(TAG, "Error in Action:Launch - " + e);
					}
					break;
				}
				case "alert": {
					String title = map.get("title");
					// When title is absent it defaults to "Notice". When text is absent the title
					// is shown as the message.
					if (title == null)
						title = "Notice";
					String message = map.get("text");
					if (message == null)
						message = title;
					Utilities.Alert(title, message, this);
					break;
				}
				case "toast": {
					// A toast has no title, so the title only serves as fallback text.
					String title = map.get("title");
					if (title == null)
						title = "Notice";
					String message = map.get("text");
					if (message == null)
						message = title;
					Utilities.ShowToast(message, this);
					break;
				}
				default:
					PLog.e(TAG, "Callback with unsupported action: " + action);
					Utilities.ShowToast("BUG: Unsupported web callback: " + url, this);
					break;
			}
		}
	}

	/** toolbar functionality */
	private com.solvolia.menus.ToolbarManager _toolbarManager;

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu creation and item clicks are passed to the toolbar manager, whose result is
		// returned.
		return _toolbarManager.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return _toolbarManager.onOptionsItemSelected(item);
	}

	private void UninstallThisApp() {
		// ACTION_DELETE with a "package:" URI for this app's own package opens the system
		// uninstall confirmation.
		Uri packageURI = Uri.parse("package:" + this.getApplicationInfo().packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);

	}
}
