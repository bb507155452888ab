/*
 * Shows a set of images from the issue's download folder that the reader steps through by dragging
 * sideways, and that an animation's repeats can step through on their own. setUpStandardProperties
 * reads fullScreen, loop and images from objectJson; an inline object gets an ImageView showing
 * image "0" scaled to the screen, while a full-screen object gets no view and opens
 * FullScreenRotatingImage on the first touch. nextImage and previousImage share currentImage and
 * imageAmount and wrap around at both ends. setupAnimation runs last so the animation can be
 * attached to the view just built.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.Serializable;

public class RotatingImageObject extends InteractiveObject implements Serializable
{

    private ImageView imageView;

    private Animation animation;

    /**
     * Images keyed by their index as a string, "0" up to imageAmount - 1; every lookup in
     * nextImage and previousImage relies on that numbering.
     */
    private JsonObject imagesJson;
    /**
     * Position of the last drag step; each move is measured from here, not from where the finger
     * first went down.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Index of the shown image, kept in the range 0 to imageAmount - 1 by the wrap-around in
     * nextImage and previousImage.
     */
    private int currentImage = 0;
    private int imageAmount;

    private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    private boolean isFullScreen;
    /**
     * Loop mode: 1 or -1 repeats the animation once, 99 or -99 repeats it forever, and the sign
     * picks the step direction in onAnimationRepeat; any other value sets no repeat and steps
     * nothing. Defaults to 99.
     */
    private int autoLoop = 99;

    private GestureDetector mGestureDetector;

    public RotatingImageObject(Context context)
    {
        super(context);
    }

    @Override
    public void setUpStandardProperties()
    {
        super.setUpStandardProperties();

        // fullScreen is read after fullScreenOnly, so when both keys are present fullScreen
        // decides; any nonzero value means full screen.
        if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull())
        {
            isFullScreen = (objectJson.get("fullScreenOnly").getAsInt() != 0);
        }
        if (objectJson.get("fullScreen") != null && !objectJson.get("fullScreen").isJsonNull())
        {
            isFullScreen = (objectJson.get("fullScreen").getAsInt() == 0 ? false : true);
        }

        if (objectJson.get("loop") != null)
        {
            autoLoop = objectJson.get("loop").getAsInt();
        }

        if (!isFullScreen)
        {

            this.setBackgroundColor(Color.YELLOW);

            imageView = new ImageView(this.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull())
            {
                imagesJson = objectJson.getAsJsonObject("images");
                // imageAmount counts every entry of images, so the keys must run from 0 without
                // gaps for the stepping to find each image.
                imageAmount = imagesJson.entrySet().size();
                JsonObject imageJson = imagesJson.get(String.valueOf(0)).getAsJsonObject();
                String id = IssuePDF.getInstance().getIssueId().toString();
                String basePath = FileHelper.getDownloadDirectory(id, MainActivity.proofingEnabled);
                String name = imageJson.get("path").getAsString();
                // The name gets a leading slash and doubled slashes are collapsed, so "pics/a.png"
                // and "/pics/a.png" both become basePath + "/pics/a.png".
                String filePath = basePath + ("/" + name).replace("//", "/");

                // scale the first image to fit the screen
                Bitmap bmapOrig = BitmapFactory.decodeFile(filePath);
                // A file that is missing or does not decode leaves the view empty.
                if (bmapOrig != null)
                {
                    // Scale to the screen width first; if that makes the image taller than the
                    // screen, scale to the height instead. E.g. 1000x2000 on a 1080x1920 screen:
                    // scale 1.08 gives height 2160, too tall, so scale becomes 0.96 and the bitmap
                    // is 960x1920.
                    float scale = ((float) (SupportUtilities.getScreenWidth(this.getContext())) / (float) bmapOrig.getWidth());
                    float newHeight = bmapOrig.getHeight() * scale;

                    if (newHeight > SupportUtilities.getScreenHeight(this.getContext()))
                    {
                        scale = ((float) (SupportUtilities.getScreenHeight(this.getContext())) / (float) bmapOrig.getHeight());
                    }

                    int newWidth = Math.round(bmapOrig.getWidth() * scale);
                    newHeight = Math.round(bmapOrig.getHeight() * scale);

                    // Only this first image is scaled; images set later by nextImage and
                    // previousImage keep their decoded size and are left to the ImageView.
                    Bitmap bmapScaled = Bitmap.createScaledBitmap(bmapOrig, newWidth, (int) newHeight, false);
                    imageView.setImageBitmap(bmapScaled);
                }

            }

            // Returning true from onTouch keeps the whole gesture for this listener, so move and
            // up events keep arriving after the down.
            imageView.setOnTouchListener(new OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {

                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {

                        case MotionEvent.ACTION_DOWN:
                        {
                            final float x = event.getX();
                            final float y = event.getY();
                            // Touching stops the automatic stepping; the animation is put back on
                            // the view when the finger lifts.
                            imageView.clearAnimation();
                            mLastTouchX = x;
                            mLastTouchY = y;

                            break;

                        }
                        case MotionEvent.ACTION_UP:
                        {
                            imageView.setAnimation(animation);

                            break;

                        }
                        case MotionEvent.ACTION_MOVE:
                        {
                            // Only the first pointer is followed.
                            final float x = event.getX(0);
                            final float y = event.getY(0);

                            // Calculate the distance moved
                            final float dx = x - mLastTouchX;
                            // E.g. a move from x=100 to x=135 gives dx=35, one step to the next
                            // image; moves of 5 pixels each add up until the distance from the
                            // last step reaches 10.
                            final float dy = y - mLastTouchY;

                            // Only a horizontal move of SWIPE_MIN_DISTANCE or more steps:
                            // dragging left shows the previous image, right the next one
                            if (Math.abs(dx) >= SWIPE_MIN_DISTANCE)
                            {
                                if (mLastTouchX > x)
                                {
                                    previousImage();
                                }
                                else
                                {
                                    nextImage();

                                }
                                // Remember where this step happened for the next move event
                                mLastTouchX = x;
                                mLastTouchY = y;
                            }

                            break;
                        }
                    }
                    return true;
                }
            });

            // Added only for inline objects; full-screen objects show nothing here and rely on
            // onInterceptTouchEvent.
            this.addView(imageView);
        }

        // Runs in both modes; a full-screen object builds the animation but has no view to attach
        // it to.
        setupAnimation();
    }

    private void setupAnimation()
    {
        // An Animation with no transformation of its own; its 100 ms duration works as a timer
        // whose repeats drive the image stepping.
        animation = new Animation()
        {

            @Override
            public void start()
            {
                super.start();

            }
        };

        animation.setDuration(100);
        animation.start();

        if (autoLoop == 1 || autoLoop == -1)
        {
            // A repeat count of 1 gives one repeat, so loop 1 or -1 steps one image per run;
            // INFINITE keeps stepping every 100 ms while the animation runs.
            animation.setRepeatCount(1);
        }
        if (autoLoop == 99 || autoLoop == -99)
        {
            animation.setRepeatCount(Animation.INFINITE);
        }

        animation.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

                // positive loop values step forward, negative ones step back
                switch (autoLoop)
                {
                    case 1:
                        nextImage();
                        break;
                    case -1:
                        previousImage();
                        break;
                    case 99:
                        nextImage();
                        break;
                    case -99:
                        previousImage();
                        break;
                }

            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

        });
        // Full-screen objects have no image view of their own.
        if (imageView != null)
        {
            imageView.setAnimation(animation);
        }
    }

    /**
     * Steps forward one image, going from the last index back to 0.
     */
    private void nextImage()
    {
        if ((currentImage + 1) < imageAmount)
        {
            // Each step decodes the file again, without scaling or caching.
            JsonObject imageJson = imagesJson.get(String.valueOf(currentImage + 1)).getAsJsonObject();

            // The context must be a RendererActivity here, or the cast throws.
            String id = ((RendererActivity) getContext()).getCurrentIssueID().toString();
            String basePath = FileHelper.getDownloadDirectory(id, MainActivity.proofingEnabled);
            String name = imageJson.get("path").getAsString();
            String filePath = basePath + ("/" + name).replace("//", "/");

            Bitmap bmapOrig = BitmapFactory.decodeFile(filePath);

            // The index moves only after the lookup succeeded, so a missing key leaves
            // currentImage unchanged.
            currentImage++;
            imageView.setImageBitmap(bmapOrig);
        }
        else
        {

            // wrap around to the first image
            currentImage = 0;
            JsonObject imageJson = imagesJson.get(String.valueOf(currentImage)).getAsJsonObject();
            String id = IssuePDF.getInstance().getIssueId().toString();
            String basePath = FileHelper.getDownloadDirectory(id, MainActivity.proofingEnabled);
            String name = imageJson.get("path").getAsString();
            String filePath = basePath + ("/" + name).replace("//", "/");

            Bitmap bmapOrig = BitmapFactory.decodeFile(filePath);
            imageView.setImageBitmap(bmapOrig);

        }
    }

    /**
     * Steps back one image; from index 0 it jumps to imageAmount - 1, e.g. with 4 images it goes
     * from 0 to 3.
     */
    private void previousImage()
    {
        if (currentImage == 0)
        {
            // wrap around to the last image
            JsonObject imageJson = imagesJson.get(String.valueOf(imageAmount - 1)).getAsJsonObject();
            String id = IssuePDF.getInstance().getIssueId().toString();
            String basePath = FileHelper.getDownloadDirectory(id, MainActivity.proofingEnabled);
            String name = imageJson.get("path").getAsString();
            String filePath = basePath + ("/" + name).replace("//", "/");

            Bitmap bmapOrig = BitmapFactory.decodeFile(filePath);

            currentImage = imageAmount - 1;
            imageView.setImageBitmap(bmapOrig);
        }
        else
        {
            currentImage--;
            JsonObject imageJson = imagesJson.get(String.valueOf(currentImage)).getAsJsonObject();
            String id = IssuePDF.getInstance().getIssueId().toString();
            String basePath = FileHelper.getDownloadDirectory(id, MainActivity.proofingEnabled);
            String name = imageJson.get("path").getAsString();
            String filePath = basePath + ("/" + name).replace("//", "/");

            Bitmap bmapOrig = BitmapFactory.decodeFile(filePath);
            imageView.setImageBitmap(bmapOrig);

        }
    }

    public void startFullScreenActivity()
    {
        Intent intent = new Intent(this.getContext(), FullScreenRotatingImage.class);
        // The whole object JSON is passed as the JSON_STRING extra for the full-screen activity to
        // read.
        intent.putExtra("JSON_STRING", objectJson.toString());
        this.getContext().startActivity(intent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // full screen objects open their own activity on the first touch
        if (isFullScreen && !hasTouched)
        {
            // hasTouched, once set, stops later touches from opening the full-screen activity
            // again.
            startFullScreenActivity();
            hasTouched = true;
        }
        // Returning false in both modes lets the touch continue to the children.
        return false;
    }

}
