/*
 * Shows a subscription page in a WebView and connects it to the app's stored subscriptions and
 * purchase flow. The page is the downloaded file whose ID is stored in preferences when the
 * network is up, or the bundled raw HTML page otherwise. The page's script calls back through
 * JSInterface to buy, open info or reload, and the WebViewClient routes every link itself. After
 * each finished page load, and on a domready link, insertPrices pushes the stored prices into the
 * page as a JavaScript array. It then keeps rescheduling itself on a 3 s timer until the refresh
 * or retry counters run out. url, the loading flags and the counters are shared by the client
 * callbacks, the JavaScript bridge and the price timer.
 */
package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.Tracker;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.util.APSConfigurator;
import com.alrefen.imcreader.util.AnalyticsUtilities;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SubscribeFragment extends Fragment {
	
	private static final String TAG = "IMCReader.SubFr";
	/**
	 * loadingFinished and redirect work together so that a navigation arriving mid-load marks that
	 * load as a redirect, and its onPageFinished then schedules no price insertion.
	 */
	private boolean loadingFinished = true;
	private boolean redirect = false;	
	private WebView webView;
	/**
	 * Remote page address; it stays null while only the bundled page has been loaded, so
	 * isSubscribePageUrl returns false and every web link opens outside the app.
	 */
	private String url;
	private static String GAScreenName = "/Library/subscribe";
	private Tracker tracker;
	/**
	 * nanoTime stamps of the last finished and last started page, compared in remove_splash.
	 */
	private long now;
	private long last_page_start;
	
	/**
	 * refreshAttempts counts prices actually pushed into the page, and insertPrices reschedules
	 * itself while it is below refreshLimit. retryAttempts counts every timed rerun and is never
	 * reset, so startRetryTimer schedules while it is 0 to 10: at most 11 reruns in the fragment's
	 * life.
	 */
	private int refreshAttempts = 0;
	private int refreshLimit = 3;
	private int retryAttempts = 0;
	private int retryLimit = 10;
	private static final int retryDelay = 3000;
	/**
	 * Last price array string pushed into the page; it is set only after a successful push.
	 */
	private String historicSubsPrices = "";
	    
	// Methods exposed to the subscribe page's JavaScript as "JSInterface"
	public class JavaScriptInterface {
		private Activity activity;
		
		public JavaScriptInterface(Activity activity) {
	    	this.activity = activity;
	    }

	    /**
	     * Script calls arrive off the UI thread, so the lookup and purchase are posted to it.
	     * buttonID is matched as the subscription's order number, and an unknown number does
	     * nothing. The activity is assumed to be MainActivity.
	     */
	    @JavascriptInterface
	    public void buySubscription(int buttonID) {
	    	SubscribeFragment.this.getActivity().runOnUiThread(new Runnable() {
	    	    public void run() {
	    	    	Subscription subscription = OrmLiteSubscriptionDAO.getInstance().getSubscriptionWithOrderNumber(buttonID);	    	    	
	    	    	if (subscription != null) {
	    	    		((MainActivity)SubscribeFragment.this.getActivity()).buySubscription(subscription.getSubscriptionSku());	    	        	
	    	    	}
	    		}
	    	});	    	
	    }
	    	    
	    /**
	     * Opens SimpleWebView with the configured info address in the "url" extra, using the
	     * fragment's resources and startActivity.
	     */
	    @JavascriptInterface
	    public void viewSubscriptionInfo() {
	    	Intent intent = new Intent(activity, SimpleWebView.class);
	    	intent.putExtra("url", getResources().getString(R.string.subscription_info_url));
	        startActivity(intent);	    		    		    	
	    }
	    
	    /**
	     * Reloads only when the network is up and a remote page is stored; see reloadWebView.
	     */
	    @JavascriptInterface
	    public void refreshPage() {
	    	reloadWebView();
	    }	    	    
	}
	
	public static SubscribeFragment newInstance() {
		return new SubscribeFragment();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The retained instance keeps url, the flags and the counters across configuration
		// changes, while the view and WebView are rebuilt each time.
		setRetainInstance(true);
		View view = inflater.inflate(R.layout.subscribe_fragment, container, false);
		
		if (view != null) {
			JavaScriptInterface jsInterface = new JavaScriptInterface(getActivity());
			webView = (WebView) view.findViewById(R.id.webSubscribe);		
			// "JSInterface" is the global name under which the page's script reaches these
			// methods.
			webView.addJavascriptInterface(jsInterface, "JSInterface");
			webView.getSettings().setJavaScriptEnabled(true);					
			webView.getSettings().setLoadWithOverviewMode(true);
	        webView.getSettings().setUseWideViewPort(false);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			
			webView.setWebViewClient(new WebViewClient() {				
				// Fall back to the bundled page when loading fails
				@Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			    {
			        // The bundled raw page replaces the failed load, unless it can't be read. The
			        // WebView's own context and the view itself: a load error can arrive after detach.
			        String defaultWebPage = readRawTextFile(view.getContext(), R.raw.webpage);
			        // readRawTextFile returns null on a read error, and in that case the failed
			        // page stays as it is.
			        if (defaultWebPage != null) {
			        	view.loadData(defaultWebPage, "text/html; charset=UTF-8", null);
			        }
			        super.onReceivedError(view, errorCode, description, failingUrl);
			    };
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.i("p","pagestart");
					// Marks a load in progress so that a link caught before onPageFinished counts
					// as a redirect.
					loadingFinished = false;
					last_page_start = System.nanoTime();
				}			
				
				@Override
				public void onPageFinished(WebView view, String url) {
					Log.i("p","pagefinish");
					Log.v("IMCReader", "*-*-* onPageFinished");
				    // Trace: start sets loadingFinished false, then a caught link sets redirect
				    // true. That page's finish clears redirect and schedules nothing, and only the
				    // next finish without redirect schedules insertPrices.
				    if(!redirect){
				        loadingFinished = true;
				    }
				    if(loadingFinished && !redirect){
				    	now = System.nanoTime(); 
				    	// The Handler posts to this callback's thread, and insertPrices runs 4 s
				    	// after the page finishes.
				    	new Handler().postDelayed(new Runnable() {
				    		public void run() {
				    			Log.v("IMCReader", "*-*-* insert prices from timer");
				    	    	insertPrices();
				    		}
				    	}, 4000);
				    } else{
				        redirect = false;
				    }
				}
				
				private void show_splash() {
					if (webView.getVisibility()==View.VISIBLE){
						webView.setVisibility(View.GONE);
					}
				}
				
				// Makes the view visible only if the last page start came before the last
				// finished-page stamp.
				private void remove_splash() {
					if (last_page_start < now){
						webView.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.v("IMCReader", "*-*-* url " + url);
					// A link caught while a page is still loading marks that load as a redirect.
					if(!loadingFinished) {
						redirect = true;
					}
					loadingFinished = false;				

				    // Case-insensitive prefix checks, so upper-case schemes match too. mailto
				    // links become an email intent, and a missing email app is only logged.
				    if (url.toLowerCase().startsWith("mailto:")) {
				    	MailTo mailTo = MailTo.parse(url);		    	
				        final Intent intent = newEmailIntent(		        		
				        		mailTo.getTo(),
				        		mailTo.getSubject(),
				        		mailTo.getBody(), mailTo.getCc());
				        try {
				        	startActivity(intent);
				        } catch (ActivityNotFoundException e) {
				        	Log.w(TAG, "No activity to open " + url);
				        }
				        view.reload();
				    } else if (url.toLowerCase().startsWith("amzn://")) {
				        // Store-scheme links open in a new task through the activity, and a
				        // missing handler is only logged.
				        Intent goToAmazonStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));    
				        if (goToAmazonStore != null) {
				         goToAmazonStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				         try {
				         	getActivity().startActivity(goToAmazonStore);
				         } catch (ActivityNotFoundException e) {
				         	Log.w(TAG, "No activity to open " + url);
				         }
				        }
				    } else if (url.toLowerCase().startsWith("market://")) {
				        Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));    
				        if (goToPlayStore != null) {
				         goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				         try {
				         	getActivity().startActivity(goToPlayStore);
				         } catch (ActivityNotFoundException e) {
				         	Log.w(TAG, "No activity to open " + url);
				         }
				        }				    	
				    } else if (url.toLowerCase().startsWith("domready://xxxxx")) {
				    	insertPrices();
				    } else if (url.toLowerCase().startsWith("login://xxxx")) {
				    	// The login link acts only for the DSB external subscription type; for any
				    	// other type it is dropped.
				    	APSConfigurator.ExternalSubscriptionType extSubstype = ((MainActivity)getActivity()).apsConfigurator.getExternalSubscriptionType();
				    	if (extSubstype == APSConfigurator.ExternalSubscriptionType.DSB) {
					    	((MainActivity)getActivity()).showDsbLoginScreen();				    	
				    	}
				    } else if (isSubscribePageUrl(url)) {
				    	// Links on the same host as the remote page stay inside this WebView.
				    	view.loadUrl(url);
				    } else {
				    	// Every other link, including other hosts and schemes, is handed to the
				    	// system.
				    	Intent openExternally = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    	openExternally.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	try {
				    		getActivity().startActivity(openExternally);
				    	} catch (ActivityNotFoundException e) {
				    		Log.w(TAG, "No activity to open " + url);
				    	}
				    }
				    // Returning true stops the WebView from navigating by itself, so each branch
				    // above decides where the link goes.
				    return true;
				}
				
				
				
			});
			
			// The preference holds the ID of a Download record. The remote page loads only with
			// network, an existing record and a non-null path; every other case shows the bundled
			// page.
			Long subscribeFileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("subscribe_page_file");
			if (subscribeFileId != null) {
				Download subscribePageFile = OrmLiteDownloadDAO.getInstance().getDownload(subscribeFileId);
				if (SupportUtilities.isNetworkAvailable(getActivity()) && subscribePageFile != null && subscribePageFile.getUrlPath() != null) {
					url = subscribePageFile.getUrlPath();
					webView.getSettings().setJavaScriptEnabled(true);
					webView.loadUrl(url);
				} else {
					String defaultWebPage = readRawTextFile(getActivity(), R.raw.webpage);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.loadData(defaultWebPage, "text/html; charset=UTF-8", null);
				}
			} else {
				String defaultWebPage = readRawTextFile(getActivity(), R.raw.webpage);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadData(defaultWebPage, "text/html; charset=UTF-8", null);
			}
		}

		return view;
	}
		
	/**
	 * Matches only http or https targets whose host equals the remote page's host, ignoring case.
	 * An HTTPS link to the same host in other letter case matches; an ftp link or another host
	 * does not.
	 */
	private boolean isSubscribePageUrl(String target) {
		if (url == null || target == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri link = Uri.parse(target);
		String linkScheme = link.getScheme();
		if (linkScheme == null || !(linkScheme.equalsIgnoreCase("http") || linkScheme.equalsIgnoreCase("https"))) {
			return false;
		}
		return page.getHost() != null && page.getHost().equalsIgnoreCase(link.getHost());
	}
		
	/**
	 * Reads the resource line by line with the default charset and appends '\n' after every line,
	 * so non-empty output always ends in a newline. Returns null if reading fails.
	 */
	public static String readRawTextFile(Context ctx, int resId){
		InputStream inputStream = ctx.getResources().openRawResource(resId);

	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;
	    StringBuilder text = new StringBuilder();
	    try {
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	    } catch (IOException e) {
	    	return null;
	    }
	    return text.toString();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// With webView null, later price updates fail in updateWebview and fall back to the retry
		// timer.
		webView = null;
	}
	
	@Override
	public void setMenuVisibility(boolean visible){
		super.setMenuVisibility(visible);
		if(visible){
			AnalyticsUtilities.trackScreenView(getContext(), GAScreenName, null);
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}
	
	
		/**
		 * Joins the non-empty prices that are not the literal "null" into quoted, comma-separated
		 * form, so prices "1.99", "" and "4.99" give "1.99","4.99" with quotes. A null list, no
		 * usable price or a failed push starts the retry timer. Otherwise it keeps rescheduling
		 * while refreshAttempts is below 3.
		 */
		public void insertPrices() {
			Log.d(TAG, "Attempting to insert prices...");
			String subsArString = "";
			List<Subscription> subscriptionsList = OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions();
			
			if (subscriptionsList == null) {
				Log.w(TAG, "- No subscriptions in subs list");
				startRetryTimer();
			} else {
				for (Subscription subscription : subscriptionsList) {
					if (subscription.getSubscriptionPrice() != null && !subscription.getSubscriptionPrice().isEmpty() && !subscription.getSubscriptionPrice().equals("null")) {
						if (subsArString.equals(""))
							subsArString = subsArString + "\"" + subscription.getSubscriptionPrice() + "\"";
						else
							subsArString = subsArString + ",\"" + subscription.getSubscriptionPrice() + "\"";
					}
				}
				
				if (subsArString.equals("")) {
					Log.w(TAG, "- No matching subscrption");
					startRetryTimer();
				} else {
					if (historicSubsPrices != subsArString) {
						if (!updateWebview(subsArString)) {
							startRetryTimer();
							return;
						}
						historicSubsPrices = subsArString;
					} else {
						Log.d(TAG, "- Historic subs price == subs price");
					}
					if (refreshAttempts < refreshLimit) {
						startRetryTimer();
					}
				}
			}
		}
		
		/**
		 * The order matters: the first script defines the global subsPriceArray, and the second
		 * calls the page's initialise(), which runs after it.
		 */
		private boolean updateWebview(String subsArString) {
			Log.d(TAG, "Updating web view with '" + subsArString + "'.");
			if (webView == null) {
				Log.e(TAG, "- Cannot update webview; webview was null");
				return false;
			} else {
				refreshAttempts++;
				webView.loadUrl("javascript:subsPriceArray = new Array(" + subsArString + ");");					
				webView.loadUrl("javascript:initialise()");
				Log.d(TAG, "- Updated successfully");				
				return true;				
			}
		}
		
		/**
		 * new Handler() binds to the calling thread's Looper; the callers shown here run on the UI
		 * thread. Each rerun goes through retryInsertPrices so that it is counted.
		 */
		private void startRetryTimer() {
			if (retryAttempts > retryLimit) {
				Log.w(TAG, "Retry limit reached. Probably the dev app or a bigger issue!");
			} else {
				Log.d(TAG, "Will retry in " + retryDelay + " ms.");
				new Handler().postDelayed(new Runnable() {
			        public void run() {
			        	retryInsertPrices();
			        }
			    }, retryDelay);		
			}
		}
		
		private void retryInsertPrices() {
			// The counter is incremented before the rerun, so the limit check in startRetryTimer
			// sees this attempt.
			retryAttempts++;
			Log.d(TAG, "Retrying to insert prices (attempt: " + retryAttempts +")...");
			insertPrices();
		}
	
	
	/**
	 * ACTION_SEND with the message/rfc822 type targets email apps. EXTRA_EMAIL takes an array,
	 * while cc is passed as a single String.
	 */
	public static Intent newEmailIntent(String address, String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);	    
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_CC, cc);
	    intent.setType("message/rfc822");
	    return intent;
	}	
	
	
	/**
	 * The network check runs on the calling thread, which can be the script thread. The WebView
	 * work is posted to the main looper. Nothing happens without a stored page, and the counters
	 * are not reset.
	 */
	public void reloadWebView() {			
		if (SupportUtilities.isNetworkAvailable(getActivity())) {
			Handler handler = new Handler(Looper.getMainLooper()); 
			handler.post(new Runnable() { 
				@Override
				public void run() { 
					Long subscribeFileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("subscribe_page_file");
					if (subscribeFileId != null) {
						Download subscribePageFile = OrmLiteDownloadDAO.getInstance().getDownload(subscribeFileId);
						if (subscribePageFile != null && subscribePageFile.getUrlPath() != null) {							
							url = subscribePageFile.getUrlPath();																					
							if (url != null) {								
								webView.getSettings().setJavaScriptEnabled(true);
								webView.loadUrl(url);							
							}							
						}
					}
				}
			});
		}
	}
}
