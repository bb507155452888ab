/*
 * Shows a full-screen slideshow of the images listed under "images" in the JSON passed as the
 * JSON_STRING extra. Entries are keyed "0", "1", … and each carries a "path" relative to the open
 * issue's download folder. nextImage and previousImage step the shared currentImage index with
 * wrap-around and decode the chosen file into one ImageView. Two things drive them: a horizontal
 * drag on the view, and the repeats of a 100 ms Animation whose listener steps according to
 * autoLoop. Touching down detaches that animation, which pauses the automatic stepping, and
 * lifting the finger hands it back.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

public class FullScreenRotatingImage extends Activity {

    /**
     * Used like a timer: its repeat callback, not any transformation, is what moves the slideshow.
     */
    private Animation animation;

    private ImageView imageView;
    private JsonObject objectJson;
    private JsonObject imageJson;

    /**
     * The sign picks the direction (positive steps to the next image, negative to the previous
     * one) and the magnitude picks the repeat count: 1 repeats once, 99 repeats forever, and 0
     * never steps. Only the constructor assigns it, with 99.
     */
    private int autoLoop;

    // The first nextImage call in onCreate moves this to 0, so image "0" is shown first.
    private int currentImage = -1;
    /**
     * Number of entries in "images". It stays 0 when the key is absent or JSON null, and then both
     * stepping methods return at once.
     */
    private int imageAmount;

    /**
     * Position where the last drag step was counted, so each step needs a fresh SWIPE_MIN_DISTANCE
     * of travel from there.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Compared against raw pixel distances from MotionEvent, not against density-independent
     * units.
     */
    private static final int SWIPE_MIN_DISTANCE = 10;

    public FullScreenRotatingImage() {
        this.autoLoop = 99;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTheme(R.style.AppTheme);

        final Window window = this.getWindow();
        // Window features must be requested before setContentView, which happens further down.
        window.requestFeature(Window.FEATURE_ACTION_BAR);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        final Intent intent = getIntent();
        // Without an open issue (e.g. after the process was restarted) there is no folder to load from.
        if (intent.hasExtra("JSON_STRING") && IssuePDF.getInstance() != null) {
            final JsonParser parser = new JsonParser();
            // The cast assumes the extra's top level is a JSON object.
            this.objectJson = (JsonObject) parser.parse(intent.getStringExtra("JSON_STRING"));

            if (this.objectJson.get("images") != null && !this.objectJson.get("images").isJsonNull()) {
                this.imageJson = this.objectJson.getAsJsonObject("images");
                this.imageAmount = this.imageJson.entrySet().size();
            }

            this.imageView = new ImageView(this);

            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            this.imageView.setLayoutParams(params);
            this.imageView.setBackgroundColor(Color.BLACK);

            // Runs before the animation exists, so the first image is on screen before any repeat
            // fires.
            this.nextImage();

            this.setContentView(this.imageView);

            this.setupAnimation();

            this.imageView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(final View v, final MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:

                            final float x = ev.getX();
                            final float y = ev.getY();

                            // Detaching the animation while the finger is down keeps repeats from
                            // changing the image under the user's touch.
                            imageView.clearAnimation();

                            mLastTouchX = x;
                            mLastTouchY = y;

                            break;
                        case MotionEvent.ACTION_UP:
                            imageView.setAnimation(animation);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Only the first pointer is tracked, so extra fingers do not affect
                            // swiping.
                            final int pointerIndex = 0;

                            final float moveX = ev.getX(pointerIndex);
                            final float moveY = ev.getY(pointerIndex);

                            final float deltaX = moveX - mLastTouchX;
                            final float deltaY = moveY - mLastTouchY;

                            // Only a horizontal move of SWIPE_MIN_DISTANCE or more steps an
                            // image: swiping left shows the previous image, otherwise the next one
                            if (Math.abs(deltaX) >= SWIPE_MIN_DISTANCE) {
                                if (mLastTouchX > moveX) {
                                    previousImage();
                                } else {
                                    nextImage();
                                }

                                // The next step is measured from where this one happened.
                                mLastTouchX = moveX;
                                mLastTouchY = moveY;
                            }

                            break;
                    }
                    // Consuming every event, including the down, keeps the MOVE and UP events
                    // coming to this listener.
                    return true;
                }
            });
        }
    }

    private void setupAnimation() {

        this.animation = new Animation() {
            public void start() {
                super.start();
            }
        };
        this.animation.setDuration(100);
        this.animation.start();

        // With 1 or -1 the cycle runs twice, giving one repeat and one step. With 99 or -99 it
        // repeats without end. Any other value keeps the default of no repeat.
        if (this.autoLoop == 1 || this.autoLoop == -1) {
            this.animation.setRepeatCount(1);
        }
        if (this.autoLoop == 99 || this.autoLoop == -99) {
            this.animation.setRepeatCount(Animation.INFINITE);
        }
        this.animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
                switch (autoLoop) {
                    case 1:
                        nextImage();
                        break;
                    case 99:
                        nextImage();
                        break;
                    case -1:
                        previousImage();
                        break;
                    case -99:
                        previousImage();
                        break;
                    case 0:
                    default:
                        break;
                }
            }
        });
        this.imageView.setAnimation(this.animation);
    }

    /**
     * Steps forward by one and wraps to key "0" after the last image. With imageAmount 3 and
     * currentImage 1, key "2" is shown. At currentImage 2 the test 3 < 3 fails, so key "0" is
     * shown and currentImage becomes 0.
     */
    private void nextImage() {
        // Without images there is nothing to show.
        if (this.imageAmount == 0) {
            return;
        }
        Bitmap nextImageBit;
        if (this.currentImage + 1 < this.imageAmount) {
            final JsonObject contentsJson = this.imageJson.get(String.valueOf(this.currentImage + 1)).getAsJsonObject();
            // Only the "/"+path part has "//" collapsed. A path that starts with a slash, such as
            // "/img/a.jpg", is therefore appended as "/img/a.jpg" rather than "//img/a.jpg". The
            // folder string itself is left as returned.
            final String nextImageFile = (FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + contentsJson.get("path").getAsString()).replace("//", "/"));
            nextImageBit = BitmapFactory.decodeFile(nextImageFile);
            // Incremented only after the lookup and decode, so a missing key throws before the
            // index changes.
            this.currentImage++;
            this.imageView.setImageBitmap(nextImageBit);
        } else {
            this.currentImage = 0;
            final JsonObject contentsJson = this.imageJson.get(String.valueOf(this.currentImage)).getAsJsonObject();
            final String nextImageFile = (FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + contentsJson.get("path").getAsString()).replace("//", "/"));
            nextImageBit = BitmapFactory.decodeFile(nextImageFile);
            this.imageView.setImageBitmap(nextImageBit);
        }
    }

    /**
     * Mirror of nextImage. From index 0 it wraps to the last key: with 3 images it shows key "2"
     * and sets currentImage to 2. Otherwise it decrements first and then loads that key.
     */
    private void previousImage() {
        if (this.imageAmount == 0) {
            return;
        }
        if (this.currentImage == 0) {
            final JsonObject contentsJson = this.imageJson.get(String.valueOf(this.imageAmount - 1)).getAsJsonObject();
            final String previousImageFile = (FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + contentsJson.get("path").getAsString()).replace("//", "/"));
            final Bitmap previousImageBit = BitmapFactory.decodeFile(previousImageFile);
            this.currentImage = this.imageAmount - 1;
            this.imageView.setImageBitmap(previousImageBit);
        } else {

            this.currentImage--;

            final JsonObject contentsJson = this.imageJson.get(String.valueOf(this.currentImage)).getAsJsonObject();
            final String previousImageFile = (FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + contentsJson.get("path").getAsString()).replace("//", "/"));
            final Bitmap previousImageBit = BitmapFactory.decodeFile(previousImageFile);

            this.imageView.setImageBitmap(previousImageBit);
        }
    }

    /**
     * The up arrow enabled in onCreate closes this screen.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
