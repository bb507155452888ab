/*
 * A map object that shows a tappable map icon on the page, unless it is marked full-screen only,
 * and opens the full-screen map activity when tapped. It sets its own click listener during setup,
 * so the default tap handler from InteractiveObject is not installed and onTap actions are not run
 * for it.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrefen.imcreader.R;

public class MapObject extends InteractiveObject {
    private boolean isFullScreen;

    public MapObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        if (this.objectJson.get("fullScreenOnly") != null && !this.objectJson.get("fullScreenOnly").isJsonNull()) {
            // 0 means false and any other number true. Without the key the icon is shown.
            isFullScreen = this.objectJson.get("fullScreenOnly").getAsInt() == 0 ? false : true;
        }

        /* If it is not full screen only -> show map icon */
        if (!isFullScreen) {
            ImageView iv = new ImageView(getContext());
            iv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            iv.setImageDrawable(getResources().getDrawable(R.drawable.mapbutton_text));

            // setBackground exists only from Jelly Bean on, so older systems use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.mapbutton_background));
            else
                iv.setBackground(getResources().getDrawable(R.drawable.mapbutton_background));

            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            addView(iv);
        }

        /* Click handler that opens the full-screen map */
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FullscreenMapView.class);
                // The whole object JSON is passed as text, for the activity to parse.
                intent.putExtra("JSON_STRING", objectJson.toString());
                getContext().startActivity(intent);
            }
        });
    }
}
