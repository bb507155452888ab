/*
 * Embeds an HTML page in an issue page, either inline in a WebView or as a tap target that opens a
 * separate web view activity. Setup reads display flags and the page location from the object's
 * JSON, then picks the mode on the UI thread by the fullScreen flag. Inline mode builds, sizes and
 * loads a WebView, while full-screen mode passes the flags as intent extras on tap. The public
 * string constants serve as those extra keys; several JSON keys read here differ from them.
 */
package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.URIHelper;

public class HTMLObject extends InteractiveObject {
	public static final String INTERACTION_ENABLED = "interactionEnabled";
	public static final String SCROLLING_ENABLED = "scrollingEnabled";
	public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar";
	public static final String VERTICAL_SCROLLBAR = "verticalScrollBar";
	public static final String SCALE_PAGE = "scalePage";
	public static final String ZOOMING_ENABLED = "zoomingEnabled";
	
	private boolean userInteractionEnabled;
	private boolean scrollingEnabled;
	private boolean showHorizontalScrollbar;
	private boolean showVerticalScrollbar;
	private boolean scalesPageToFit;
	/**
	 * True when path is taken verbatim from JSON as a URL rather than built as a file under the
	 * issue's download directory.
	 */
	private boolean isUrl;
	private boolean fullScreen;
	private boolean zoomingEnabled;

	/**
	 * Set only in inline mode, from processInlineHtml until removeAllViews.
	 */
	private WebView webView;
	private String path = "";	
		
	public HTMLObject (Context context) {
		super(context);
	}
	
	public void setUpStandardProperties () {
		super.setUpStandardProperties();
		// Each flag is set only when its key is present and not JSON null, and any nonzero int
		// means true, so a missing key keeps the false default.
		if (objectJson.get("userInteractionEnabled") != null && !objectJson.get("userInteractionEnabled").isJsonNull()) {
			this.userInteractionEnabled = (objectJson.get("userInteractionEnabled").getAsInt() != 0);
		}
		
		if (objectJson.get(SCROLLING_ENABLED) != null && !objectJson.get(SCROLLING_ENABLED).isJsonNull()) {
			this.scrollingEnabled = (objectJson.get(SCROLLING_ENABLED).getAsInt() != 0);
		}
		
		if (objectJson.get("showHorizontalScrollbar") != null && !objectJson.get("showHorizontalScrollbar").isJsonNull()) {
			this.showHorizontalScrollbar = (objectJson.get("showHorizontalScrollbar").getAsInt() != 0);
		}
		
		if (objectJson.get("showVerticalScrollbar") != null && !objectJson.get("showVerticalScrollbar").isJsonNull()) {
			this.showVerticalScrollbar = (objectJson.get("showVerticalScrollbar").getAsInt() != 0);
		}
		
		if (objectJson.get("fullScreen") != null && !objectJson.get("fullScreen").isJsonNull()) {
			this.fullScreen = (objectJson.get("fullScreen").getAsInt() != 0);
		}
		
		if (objectJson.get(ZOOMING_ENABLED) != null && !objectJson.get(ZOOMING_ENABLED).isJsonNull()) {
			this.zoomingEnabled = (objectJson.get(ZOOMING_ENABLED).getAsInt() != 0);
		}
		
		if (objectJson.get("scalesPageToFit") != null && !objectJson.get("scalesPageToFit").isJsonNull()) {
			this.scalesPageToFit = (objectJson.get("scalesPageToFit").getAsInt() != 0);
		}
		
		if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
			this.path = "file://" + FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + "/"
					+ objectJson.get("path").toString().replace("\"", "");
									
			this.path = URIHelper.getInstance().decodeURIPath(this.path);
		}
		
		// Read after path, so when isUrl is nonzero the local file form built above is replaced by
		// the raw path string.
		if (objectJson.get("isUrl") != null && !objectJson.get("isUrl").isJsonNull()) {
			this.isUrl = (objectJson.get("isUrl").getAsInt() != 0);
			if (this.isUrl) this.path = objectJson.get("path").getAsString();
		}
		
		Activity activity = (Activity) this.getContext();
		 // Both modes change views, so they run on the UI thread.
		 activity.runOnUiThread (new Runnable () {
		    public void run() {
		    	if (!fullScreen) {
		    		processInlineHtml();
		    	} else {
		    		HTMLObject.this.setOnTouchListener(new View.OnTouchListener () {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Only the down event launches the activity, so one tap opens it once;
							// returning true for every event keeps the whole gesture on this
							// object.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								Intent intent = new Intent (getContext(), RendererWebView.class);
			        			intent.putExtra("url", path);
			        			intent.putExtra(SCALE_PAGE, scalesPageToFit);
			        			intent.putExtra(INTERACTION_ENABLED, userInteractionEnabled);
			        			intent.putExtra(SCROLLING_ENABLED, scrollingEnabled);
			        			intent.putExtra(HORIZONTAL_SCROLLBAR, showHorizontalScrollbar);
			        			intent.putExtra(VERTICAL_SCROLLBAR, showVerticalScrollbar);

			        			getContext().startActivity(intent);
							}

							return true;
						}
		    		});
		    	}
		    }
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void processInlineHtml () {		    	
		Activity activity = (Activity) HTMLObject.this.getContext();
		// This is called from inside the UI-thread runnable above, so runOnUiThread runs this body
		// at once instead of posting it.
		activity.runOnUiThread (new Runnable () {
			@SuppressLint("NewApi")
			public void run() {
								
		    	webView = new WebView(HTMLObject.this.getContext());
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);
				webView.requestFocus(android.view.View.FOCUS_DOWN);
				
				// A wide viewport with overview mode lays the page out at its own width and zooms
				// out to fit; built-in zoom stays on while the on-screen zoom buttons are hidden.
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);		
				
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);				
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDisplayZoomControls(false);
				webView.getSettings().setUseWideViewPort(true);			
				webView.getSettings().setLoadWithOverviewMode(true);
				
				webView.setPadding(0, 0, 0, 0);
				if (objectJson.get("objectWidth") != null && !objectJson.get("objectWidth").isJsonNull()) {
					webView.setInitialScale(getScale(objectJson.get("objectWidth").getAsInt()));
				}

				// Remote debugging of page content is turned on only for debuggable builds on API
				// 19 and above.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				    WebView.setWebContentsDebuggingEnabled(true);
				}				
				// These setters exist from API 16; below that level the platform defaults apply.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					webView.getSettings().setAllowFileAccessFromFileURLs(false);
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}

				if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null && 
					!objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
					// JSON size times objectScale, rounded: 400 x 300 at scale 1.5 gives 600 x
					// 450.
					LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(Math.round((objectJson.get("objectWidth").getAsInt() * objectScale)), 
																  Math.round((objectJson.get("objectHeight").getAsInt() * objectScale)));
					webView.setLayoutParams(webViewParams);
				}	
				
				setActions();		
				
				// The view is added hidden and shown right after the load call; loadUrl returns
				// before the page finishes, so this does not wait for content.
				webView.setVisibility(View.INVISIBLE);
				HTMLObject.this.addView(webView);
				if (isUrl) {
					webView.loadUrl(path);
				} else {
					webView.loadUrl(path, null);
				}
				webView.setVisibility(View.VISIBLE);
		    }
		});
	}
	
	/**
	 * Divides the width by itself, so any nonzero width yields 100, meaning no initial scaling; a
	 * width of 0 gives NaN, whose intValue is 0.
	 */
	private int getScale(int pageWidth) {
		((WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
		Double val = Double.valueOf(pageWidth)/(new Double(pageWidth));
		val = val * 100d;
		return val.intValue();
	}
	
	/**
	 * Reloads the current page, for example after a size change; it does nothing in full-screen
	 * mode or after removeAllViews.
	 */
	public void resizeHtml () {
		if (this.webView != null) {			
			this.webView.reload();
		}
	}
	
	private void setActions () {
		
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public boolean isZoomingEnabled() {
		return zoomingEnabled;
	}

	public void setZoomingEnabled(boolean zoomingEnabled) {
		this.zoomingEnabled = zoomingEnabled;
	}

	public boolean isUrl() {
		return isUrl;
	}

	public void setIsUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	@Override
	public void removeAllViews() {
		// Dropping the reference turns resizeHtml into a no-op until processInlineHtml builds a
		// new view.
		if (this.webView != null) {
			this.webView = null;
		}
		
		super.removeAllViews();
	}

}
