package com.alrefen.imcreader.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.alrefen.imcreader.renderer.PDFCore;

/*
Helper methods for the PDF renderer
 */

public class PDFHelper {

    /**
     * This method will scale the size of the first PDF page to fit within the bounds of the screen
     * and return a quarter of that scaled size.
     *
     * @param sCore     A draw-able copy of the desired PDF document.
     * @param context   The activity which the views are in to have scaled.
     * @return          A quarter of the width and height of the page scaled to the screen.
     */
    public static Point getScaledWidthAndHeight(PDFCore sCore, Context context) {
        // The size below is read after moving to page 1.
        sCore.gotoPage(1);

        float pdfWidth = sCore.getWidth();
        float pdfHeight = sCore.getHeight();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float screenWidth = wm.getDefaultDisplay().getWidth();
        float screenHeight = wm.getDefaultDisplay().getHeight();

        // The smaller ratio keeps the aspect ratio and fits both sides. E.g. page 600x800 on a
        // 1200x1920 screen: ratios 2.0 and 2.4, scale 2.0, giving 1200x1600 and a quarter size of
        // 300x400.
        float scale = Math.min(screenWidth / pdfWidth, screenHeight / pdfHeight);

        int newWidth = (int) ((pdfWidth * scale) / 4.0);
        int newHeight = (int) ((pdfHeight * scale) / 4.0);

        return new Point(newWidth, newHeight);
    }

}
