/*
 * Holds border, corner and background settings given through its setters, and on the first global
 * layout turns them into one BackgroundDrawable installed as its background. The drawable is built
 * only if the border alpha, the background alpha or the corner radius is above zero. The setters
 * must therefore run before the view is first laid out, because the listener reads the fields once
 * and ignores later changes. On platforms older than Jelly Bean it installs the drawable with the
 * older setBackgroundDrawable call.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class ObjectView extends LinearLayout{

    private Float cornerRadius = 0.0f;
    private Float borderWeight = 0.0f, borderAlpha = 0.0f, backgroundAlpha = 0.0f;
    private String borderColor, backgroundColor;
    private BackgroundDrawable backgroundDrawable;
    private Boolean backgroundSet =false;

    public ObjectView(Context context) {

        super(context);

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The listener stays registered and fires on every layout pass, so this flag is
                // what limits the build to the first pass.
                if(!backgroundSet) {

                    // A border weight alone does not trigger a drawable: with all three values at
                    // 0 the view keeps its default background.
                    if(borderAlpha > 0 || backgroundAlpha > 0 || cornerRadius > 0) {

                        backgroundDrawable = new BackgroundDrawable();

                        // The weight is truncated, not rounded, so 2.7f becomes a 2 pixel border.
                        backgroundDrawable.setBorder(borderWeight.intValue(),borderAlpha,borderColor);
                        backgroundDrawable.setCorners(cornerRadius);
                        backgroundDrawable.setBackground(backgroundAlpha, backgroundColor);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            ObjectView.this.setBackgroundDrawable(backgroundDrawable);
                        } else {
                            ObjectView.this.setBackground(backgroundDrawable);
                        }
                    }

                    // Set even when no drawable was made, so a value set after the first layout
                    // never takes effect.
                    backgroundSet=true;

                }

            }
        });
    }

    public void setCornerRadius(Float rad){
        cornerRadius = rad;
    }

    public void setBorderAlpha(Float alpha){
        borderAlpha = alpha;
    }

    public void setBorderColor(String colorString) {
        this.borderColor = colorString;
    }

    public void setBorderWeight(Float weight){
        borderWeight = weight;
    }

    public void setBackgroundAlpha(Float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public void setObjectBackgroundColor(String objectBackgroundColor) {
        this.backgroundColor = objectBackgroundColor;
    }
}
