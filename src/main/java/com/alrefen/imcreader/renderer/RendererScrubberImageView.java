package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.widget.ImageView;

/**
 * A thumbnail in the RendererScrubber that keeps the view pager positions of its page in
 * portrait and in landscape.
 */
public class RendererScrubberImageView extends ImageView {

    private int portraitPosition;
    private int landscapePosition;

    public RendererScrubberImageView(Context context) {
        super(context);
    }

    public void setPortraitPosition(int portraitPosition) {
        this.portraitPosition = portraitPosition;
    }

    public void setLandscapePosition(int landscapePosition) {
        this.landscapePosition = landscapePosition;
    }
}
