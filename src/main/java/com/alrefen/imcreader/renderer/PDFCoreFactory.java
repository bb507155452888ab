package com.alrefen.imcreader.renderer;

import android.util.Log;

/**
 * Opens a PDFCore for a file with the named engine; "mupdf" is the only engine.
 */
public class PDFCoreFactory
{
	private static final String TAG = "PDFCoreFactory";
	
	/**
	 * Returns null for an unknown engine or a file that cannot be opened (such as an empty path).
	 */
	public static PDFCore getPDFCore(String engine, String path)
	{
		if ("mupdf".equals(engine))
		{
			try
			{
				return new MuPDFPDFCore(path);
			}
			catch (Exception e)
			{
				Log.w(TAG, "Cannot open " + path + ": " + e.getMessage());
			}
		}
		return null;
	}
}
