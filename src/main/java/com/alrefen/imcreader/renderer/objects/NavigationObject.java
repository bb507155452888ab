/*
 * A page object that turns a touch into navigation: a hyperlink opens its url, and a navigation
 * object goes to a page derived from its stack order. Interaction is always enabled after setup,
 * whatever the JSON says.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.view.MotionEvent;

import com.alrefen.imcreader.renderer.RendererActivity;

import java.io.Serializable;

public class NavigationObject extends InteractiveObject implements Serializable  {
    private int stackOrder;
    private int pageOrder;
    private String url;

    public NavigationObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        if (this.objectJson.get("stackorder") != null && !this.objectJson.get("stackorder").isJsonNull()) {
            this.stackOrder = this.objectJson.get("stackorder").getAsInt();
        }

        if (this.objectJson.get("pageorder") != null && !this.objectJson.get("pageorder").isJsonNull()) {
            this.pageOrder = this.objectJson.get("pageorder").getAsInt();
        }

        if (this.objectJson.get("url") != null && !this.objectJson.get("url").isJsonNull()) {
            this.url = this.objectJson.get("url").getAsString();
        }

        this.enableInteraction();
    }

    @Override
    public void removeAllViews() {
        // Remove objects recursively
        removeObjects();
        destroyDrawingCache();
        removeAllViewsInLayout();

        // Remove this objects view
        super.removeAllViews();
    }

    @Override
    public void removeObjects() {
        super.removeObjects();
        // Clears the link as well, after the shared teardown.
        this.url = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Acts only on this object's first intercepted touch; hasTouched is not reset here.
        if (!hasTouched) {
            // The context must be a RendererActivity. The page passed is stackorder minus 1, so
            // stackorder 3 becomes 2.
            if (objectType.equals("hyperlink")) {
                ((RendererActivity) this.getContext()).goToLink(this.url);
            } else if (objectType.equals("navigation")) {
                ((RendererActivity) this.getContext()).goToPage(this.stackOrder - 1);
            }

            hasTouched = true;
        }

        // Returns false, so the touch still reaches the children and this view's own handling.
        return false;
    }
}
