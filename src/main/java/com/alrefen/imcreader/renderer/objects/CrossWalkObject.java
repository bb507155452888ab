/*
 * Shows a local HTML page from the issue's download folder inside a WebView and lets its scripts
 * call back into native code. setUpStandardProperties turns the object's JSON path into a local
 * HTML path and, if that file exists, creates and adds the WebView on the UI thread, where
 * setupWebView sizes, configures and loads it. The page stays hidden for 1.5 seconds, then is
 * shown and passed any encoded bitmap held by RendererActivity. Scripts call the
 * JavaScriptInterface registered as "Limpet" to play sound, open the camera, show alerts, forward
 * URIs and save snapshots, sharing path and rootDirectory with the outer object.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CrossWalkObject extends InteractiveObject{

	private WebView webView;
	private String currentSource="";
	private List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Full path of the HTML page; it stays empty until setUpStandardProperties finds path,
	 * objectWidth and objectHeight in the JSON.
	 */
	private String path 				   = "";
	/**
	 * Folder holding the page, used to resolve relative sound paths.
	 */
	private String rootDirectory;
	private boolean paused = false;

	public CrossWalkObject(Context context) {
		super(context);
	}

	// Intentionally does nothing so the web view stays attached
	@Override
	public void removeAllViews(){

	}

	@Override
	public void setUpStandardProperties() {
		super.setUpStandardProperties();

		// All three keys must be present and non-null, since setupWebView later reads objectWidth
		// and objectHeight without checking them.
		if(objectJson.get("path")!=null && !objectJson.get("path").isJsonNull()&&
				objectJson.get("objectWidth")!=null && !objectJson.get("objectWidth").isJsonNull() &&
				objectJson.get("objectHeight")!=null && !objectJson.get("objectHeight").isJsonNull()){

			// The JSON path gets a leading slash, doubled slashes collapse and ".js" becomes
			// ".html". For example "media/app.js" and "/media/app.js" both become
			// "/media/app.html" under the download directory.
			path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled)
					+ ("/" + objectJson.get("path").getAsString()).replace("//", "/").replace(".js", ".html");
			rootDirectory = new File(path).getParent();

			// With no file at that path, no WebView is created and the object stays empty.
			if (FileHelper.fileExists(path)) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					public void run() {
						webView = new WebView(getContext());
						setupWebView(path);
						// The webView field still holds the view strongly, so get() returns that
						// same view.
						SoftReference<WebView> srWebView = new SoftReference<WebView>(webView);
						addView(srWebView.get());
					}
				});
			}

		}
	}

	public void setupWebView(String path){

		// Both dimensions are scaled by objectScale and then by 0.9. For example, a width of 400
		// at scale 1.5 gives round(540.0) = 540 pixels. The same params size both this object and
		// the WebView.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(objectJson.get("objectWidth").getAsInt() * objectScale* 0.9f), Math.round(objectJson.get("objectHeight").getAsInt() * objectScale* 0.9f));
		setLayoutParams(layoutParams);

		((RendererActivity)getContext()).getViewPager().setPagingEnabled(true);
		webView.setLayoutParams(layoutParams);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Enable remote debugging in debuggable builds only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Scripts in the file: page may not read other file: URLs or reach other origins.
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// The interface is registered before loadUrl so the page's scripts can find it as soon as
		// they run.
		webView.addJavascriptInterface(new JavaScriptInterface(), "Limpet");
		webView.loadUrl("file://" + path);
		webView.setVisibility(View.INVISIBLE);

		webView.setWebChromeClient(new WebChromeClient() {
			// Returning true marks each console message as handled after it is sent to the log.
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("IMCReader", "MyApplication" + cm.message() + " -- From line "
						+ cm.lineNumber() + " of " + cm.sourceId() );
				return true;
			}
		});

		// After 1.5 seconds the page is shown and, if RendererActivity holds a non-empty encoded
		// bitmap, it is passed to the page's pictureDataToScreen function.
		webView.postDelayed(new Runnable() {
			public void run() {
				if (webView != null) {
					webView.setVisibility(View.VISIBLE);
					if(RendererActivity.encodedBitmap != null && !RendererActivity.encodedBitmap.equals("")) {
						webView.loadUrl("javascript:pictureDataToScreen(\"" + RendererActivity.encodedBitmap + "\")");
					}
				}
			}
		}, 1500);
	}


	public class JavaScriptInterface{

		@JavascriptInterface
		public void playSound(String audioSrc){
			// Bridge calls normally arrive on a background thread, so a call made on the main
			// thread is ignored.
			if(Looper.myLooper()!=Looper.getMainLooper()) {
				if(!audioSrc.contains("file:///")) {
					audioSrc = rootDirectory + "/" + audioSrc;
				}
				SoundManager.getInstance().initialiseMediaPlayer(currentSource, audioSrc, false);
			}
		}

		@JavascriptInterface
		public void pauseSound(){
			SoundManager.getInstance().stopPlaying();
		}

		@JavascriptInterface
		public void openCamera(final String cameraString){
			if(Looper.myLooper()!=Looper.getMainLooper()) {
				((RendererActivity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
							Intent intent = new Intent(getContext(), CameraActivity.class);
							intent.putExtra("OBJECTJSON", URIHelper.getInstance().decodeURIPath(cameraString));
							// Removing "index.html" leaves the page's folder when the page has
							// that name.
							intent.putExtra("PATH", path.replace("index.html", ""));
							getContext().startActivity(intent);
					}
				});
			}
		}

		@JavascriptInterface
		public int getDeviceWidth(){
			return SupportUtilities.getScreenWidth(getContext());
		}

		@JavascriptInterface
		public int getDeviceHeight(){
			return SupportUtilities.getScreenHeight(getContext());
		}

		@JavascriptInterface
		public void alertWithMessage(final String message){
			if(Looper.myLooper()!=Looper.getMainLooper()) {
				((RendererActivity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
				new AlertDialog.Builder(getContext())
						.setTitle("Alert")
						.setMessage(message)
						.setNeutralButton(getResources().getString(R.string.btn_txt_close), null)
						.show();
					}
				});
			}
		}

		@JavascriptInterface
		public void parseUri(String uri){
			// URIs from the page are dropped once RendererActivity.hasMovedPage is set.
			if(!RendererActivity.hasMovedPage) {
				URIHelper.getInstance().processURIStream(uri, (RendererActivity) getContext());
			}
		}


		@JavascriptInterface
		public void saveSnapshot(String image) {
			FileOutputStream fos = null;
			// This local path hides the outer field and names the PNG by the current time with
			// pattern yyyyMMdd-HHmmss inside the public Snapshots folder.
			String path = Environment.getExternalStoragePublicDirectory("Snapshots") + "/" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(Long.valueOf(System.currentTimeMillis())) + ".png";

			if(!Environment.getExternalStoragePublicDirectory("Snapshots").exists()){
				try{
					Environment.getExternalStoragePublicDirectory("Snapshots").mkdir();
				}catch(SecurityException se){
					Log.v("IMCReader", "Can not create directory: " + Environment.getExternalStoragePublicDirectory("Snapshots"));
				}
			}

			try {
				if(image != null) {
					fos = new FileOutputStream(path);
					// The data-URL prefix is removed before Base64 decoding, so both a bare Base64
					// string and a data:image/png URL decode to the same bytes.
					byte[] decodedString = Base64.decode(image.replace("data:image/png;base64,", ""), Base64.DEFAULT);
					fos.write(decodedString);
					fos.flush();
					fos.close();
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// The media scan runs in finally, whether or not the write succeeded.
				MediaScannerConnection.scanFile(getContext(), new String[]{path}, new String[]{"image/png"}, null);
			}
		}
	}
}
