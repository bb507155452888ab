/*
 * Shows a promotional web page in a WebView and turns the links it opens into email, store or
 * in-page navigation. When a network is available, the page address comes from the stored
 * preference "more_from_us_url" with a platform tag appended, otherwise a page bundled as a raw
 * resource is used. A custom WebViewClient intercepts every navigation, and on a load error it
 * swaps in the bundled page. Script in the page can call JSInterface.refreshPage(), which goes
 * through reloadWebView to rebuild the address and reload on the main thread.
 */
package com.alrefen.imcreader.storefront;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.Tracker;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.objects.ParentGuard;
import com.alrefen.imcreader.util.AnalyticsUtilities;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MoreFromUsFragment extends Fragment {
	/**
	 * Default address of the bundled page; onCreateView and reloadWebView overwrite it with the
	 * stored URL plus a platform parameter.
	 */
	private String url = "file:///android_res/raw/webpage.html";

	private static String TAG = "IMCReader.More";
	private static String GAScreenName = "/Library/morefromus";
	private Tracker tracker;

	private WebView webView;

	public static MoreFromUsFragment newInstance() {
		return new MoreFromUsFragment();
	}
	
	/**
	 * Returns the whole raw resource as text, or null if reading fails; each line gets a '\n'
	 * because readLine strips terminators, so "a\r\nb" comes back as "a\nb\n".
	 */
	public static String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Keeps this instance across configuration changes, but onCreateView still runs again and
		// rebuilds the address and the WebView setup.
		setRetainInstance(true);

		View view = inflater.inflate(R.layout.more_from_us_fragment, container, false);

		if (SupportUtilities.isNetworkAvailable(getActivity())) {
			url = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("more_from_us_url");
			if (MainActivity.deviceType.equals("kindle")) {
				// The tag is joined with '&', so it lands as one more query parameter: a stored
				// value ending "?id=3" becomes "?id=3&platform=kindle".
				url = url + "&platform=kindle";
			}
			else {
				url = url + "&platform=android";
			}
		}
		
		JavaScriptInterface jsInterface = new JavaScriptInterface();
		
		webView = (WebView) view.findViewById(R.id.webMoreFromUs);
		// Exposes jsInterface to page script under the name JSInterface; only methods marked
		// @JavascriptInterface are callable.
		webView.addJavascriptInterface(jsInterface, "JSInterface");

		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setLoadWithOverviewMode(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On any load error the bundled page is shown instead, unless it can't be read. The
				// WebView's own context and the view itself: a load error can arrive after detach.
				String defaultWebPage = readRawTextFile(view.getContext(), R.raw.webpage);

				if (defaultWebPage != null) {
					view.loadData(defaultWebPage, "text/html; charset=UTF-8", null);
				}

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.toLowerCase().contains("mailto:")) {
					MailTo mailto = MailTo.parse(url);
					Intent sendIntent = newEmailIntent(
							mailto.getTo(),
							mailto.getSubject(),
							mailto.getBody(), 
							mailto.getCc());
					
					try {
						startActivity(sendIntent);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "No activity to open " + url);
					}
					// Reloads the page after handing the message to an email app.
					view.reload();
				}
				else if (url.toLowerCase().contains("amzn://")) {
					// With parental control on, the link goes to the host activity's parent guard
					// as a LINK action with its URI instead of being opened; the cast requires the
					// host to be MainActivity.
					if (MainActivity.parentGuardEnabled) {
						Bundle bPwPrompt = new Bundle();
						bPwPrompt.putSerializable("parent.guard.action", ParentGuard.Action.LINK);
						bPwPrompt.putString("parent.guard.uri", url);
						((MainActivity) MoreFromUsFragment.this.getActivity()).getParentGuard().checkForCorrectPassword(bPwPrompt);
					}
					else {
					    Intent goToAmazonStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    if (goToAmazonStore != null) {
					    	goToAmazonStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	// Amazon store links are only started on a device typed "kindle";
					    	// elsewhere the tap does nothing.
					    	if (MoreFromUsFragment.this.getActivity() != null && MainActivity.deviceType.equals("kindle")) {
					    		try {
					    			MoreFromUsFragment.this.getActivity().startActivity(goToAmazonStore);
					    		} catch (ActivityNotFoundException e) {
					    			Log.w(TAG, "No activity to open " + url);
					    		}
					    	}
					    }
					}
				}
				else if (url.toLowerCase().contains("market://")) {
					if (MainActivity.parentGuardEnabled) {
						
						Bundle bPwPrompt = new Bundle();
						bPwPrompt.putSerializable("parent.guard.action", ParentGuard.Action.LINK);
						bPwPrompt.putString("parent.guard.uri", url);
						((MainActivity) MoreFromUsFragment.this.getActivity()).getParentGuard().checkForCorrectPassword(bPwPrompt);
					}
					
					else {
						Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    if (goToPlayStore != null) {
					    	goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	// Play store links are only started on a device typed "android".
					    	if (MoreFromUsFragment.this.getActivity() != null && MainActivity.deviceType.equals("android")) {
					    		try {
					    			MoreFromUsFragment.this.getActivity().startActivity(goToPlayStore);
					    		} catch (ActivityNotFoundException e) {
					    			Log.w(TAG, "No activity to open " + url);
					    		}
					    	}
					    }
					}
				}
				else {
					view.loadUrl(url);
				}
				return true;
			}
		});

		webView.loadUrl(url);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		webView = null;
	}

	public static Intent newEmailIntent(String address, String subject, String body, String cc)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL takes an array, so the single address is wrapped in a one-element array.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc);
		// The message/rfc822 type limits the chooser to apps that handle email.
		intent.setType("message/rfc822");

		return intent;
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
	  super.setMenuVisibility(menuVisible);
	  
	  // Logs a screen view each time the fragment is marked visible.
	  if (menuVisible) {
		  AnalyticsUtilities.trackScreenView(getContext(), GAScreenName, null);
	  }
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {

	    super.onActivityCreated(savedInstanceState);
	}
	
	/** JavaScript Interface to perform refresh **/
	public class JavaScriptInterface {
		/**
		 * Script bridge calls arrive off the main thread, which is why reloadWebView posts its
		 * WebView work to the main looper.
		 */
		@JavascriptInterface
		public void refreshPage() {
			reloadWebView();
		}
	}
	
	public void reloadWebView() {
		Log.w(TAG, "Reloading web view...");
				
		// The network check runs on the calling thread; only the address rebuild and load are
		// posted.
		if (SupportUtilities.isNetworkAvailable(getActivity())) {
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {                 
		    	@Override
		        public void run() {
		    		url = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("more_from_us_url");
					// A missing preference leaves the current page as it is.
					if (url != null) {
						if (MainActivity.deviceType.equals("kindle")) {
							url = url + "&platform=kindle";
						}
						else {
							url = url + "&platform=android";
						}
						webView.loadUrl(url);
					}
		    	}
			});
		}
	}
}
