/*
 * Rewrites an image URL so that its last path segment carries a requested size and a fit or fill
 * mode, and converts pixels to density-independent units using the system display density.
 */
package com.alrefen.imcreader.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

public class ServerImageResizeHelper {

    public static final String TAG = "IMCReader.ReSz";

    public static final String APSIMAGECONTENTMODEFILL = "fill";
    public static final String APSIMAGECONTENTMODEFIT = "fit";

    // grid images are resized, see-inside images are not
    public final static Boolean RESIZE_GRID_IMAGES = true;
    public final static Boolean RESIZE_SEE_INSIDE_IMAGES = false;

    public static String imageURLForString(String imgSrcString, Integer width, Integer height, String imageContentMode) {

        if (imgSrcString != null && !imgSrcString.isEmpty()) {

            // Any other mode returns the URL unchanged and logs a warning, while a null or empty
            // URL returns an empty string.
            if (imageContentMode.equals(APSIMAGECONTENTMODEFILL) || imageContentMode.equals(APSIMAGECONTENTMODEFIT)) {

                String[] imgSrcSubStrings = imgSrcString.split("/");
                String fileName = imgSrcSubStrings[imgSrcSubStrings.length - 1];

                if (imgSrcSubStrings.length == 0 || fileName.isEmpty()) {
                    Log.w(TAG, "Could not split URL properly");
                }

                // prefix the file name with the requested geometry, e.g. w100xh200-fill@name
                String imageURLFormatted = "w" + width + "xh" + height + "-" + imageContentMode + "@" + fileName;
                if (width == 0) {
                    imageURLFormatted = "h" + height + "-" + imageContentMode + "@" + fileName;
                } else if (height == 0) {
                    imageURLFormatted = "w" + width + "-" + imageContentMode + "@" + fileName;
                }

                // replace rewrites every occurrence of the file name text in the URL, not only the
                // last segment.
                imgSrcString = imgSrcString.replace(fileName, imageURLFormatted);
            } else {
                Log.w(TAG, "Image resize mode was not fit nor fill");
            }
        } else {
            Log.w(TAG, "Image URL was null or empty");
            imgSrcString = "";
        }

        return imgSrcString;
    }


    public static int pxToDp(int px) {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates toward zero, so 301 px at density 2.0 gives 150.
        return (int) (px / metrics.density);
    }

}
