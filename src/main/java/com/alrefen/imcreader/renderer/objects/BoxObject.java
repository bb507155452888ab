package com.alrefen.imcreader.renderer.objects;

import android.content.Context;

/**
 * A "box" object: a plain InteractiveObject, which already draws the background, border and
 * rounded corners, takes onTap actions and holds the "contents" children.
 */
public class BoxObject extends InteractiveObject {

    public BoxObject(Context context) {
        super(context);
    }
}
