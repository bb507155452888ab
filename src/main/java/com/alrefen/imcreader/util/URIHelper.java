/*
 * Turns a link path coming from the renderer into an action on RendererActivity. The path is first
 * partly percent-decoded. It is then either routed through the parent guard's password check or
 * matched against JSON-like keys to change page, close the activity or toggle the scrubber. The
 * singleton holds no state; page state lives in RendererActivity.
 */
package com.alrefen.imcreader.util;

import android.app.Activity;
import android.os.Bundle;

import com.alrefen.imcreader.objects.ParentGuard;
import com.alrefen.imcreader.renderer.RendererActivity;

public class URIHelper
{
	private static URIHelper uriHelper = null;
	
	private URIHelper()
	{
	}
	
	public static URIHelper getInstance()
	{
		if(uriHelper == null)
		{
			// Create and return our single instance.
			uriHelper = new URIHelper();
		}
		
		return uriHelper;
	}
	
	/**
	 * Decodes only the listed escapes, one replace pass each, so any other escape such as %3F
	 * stays encoded; null is returned unchanged.
	 */
	public String decodeURIPath(String uri)
	{
		if(uri != null)
		{
        	return uri.replace("%5B", "[").replace("%5D", "]").replace("%7B", "{").replace("%7D", "}").replace("%22", "\"").replace("%3A", ":").replace("%20", " ").replace("%2F", "/").replace("%2C", ",").replace("%23", "#");
		}
		else
		{
			return uri;
		}
	}
	
	public void processURIStream(String path, Activity activity)
	{
		// Ignores any activity that is not a RendererActivity and any empty path, which guarantees
		// that the casts in goToPage succeed on this route.
		if(!(activity instanceof RendererActivity) || path == null || path.equals(""))
		{
			return;
		}
        	
		String decodedURIPath = decodeURIPath(path);
		
		// Check for parentGuard parameter in the uri.
		if(RendererActivity.parentGuardEnabled && decodedURIPath.contains("parentGuard"))
		{
			Bundle bundle = new Bundle();
			bundle.putSerializable("parent.guard.action", ParentGuard.Action.URI);
			bundle.putString("parent.guard.uri", decodedURIPath);
			
			// Pass in the bundle so we know what to do on correct password.
			((RendererActivity)activity).getParentGuard().checkForCorrectPassword(bundle);
		}
		else
		{
			
			goToPage(activity, decodedURIPath);
		}
	}
	
	/**
	 * Checks are tried in order, so a path holding both a direction and a page follows the
	 * direction. Only left and right set hasMovedPage. Callers must pass a RendererActivity
	 * because the casts are unchecked.
	 */
	public void goToPage(Activity activity, String decodedURIPath)
	{
		if(decodedURIPath.contains("\"direction\":\"left\""))
		{
			((RendererActivity)activity).goToPage(((RendererActivity)activity).getCurrentPage() - 1);
			RendererActivity.hasMovedPage = true;
		}
		else if(decodedURIPath.contains("\"direction\":\"right\""))
		{
			((RendererActivity)activity).goToPage(((RendererActivity)activity).getCurrentPage() + 1);
			RendererActivity.hasMovedPage = true;
		}
		else if(decodedURIPath.contains("\"page\":"))
		{
			// Keeps only digits, '-' and '?', so a path of {"page":12} yields "12" for parseInt.
			String page = decodedURIPath.replaceAll("[^-?0-9]+", "");			
			((RendererActivity)activity).goToPage(Integer.parseInt(page));
		}
		else if(decodedURIPath.contains("\"exitIssue\":"))
		{
			// Close RendererActivity
			activity.finish();
		}
		else if(decodedURIPath.contains("\"toggleScrubber\":"))
		{
			// Show/Hide scrubber.
			((RendererActivity)activity).toggleRendererScrubber();
		}
	}
}
