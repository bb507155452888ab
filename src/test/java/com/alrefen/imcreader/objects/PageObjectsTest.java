/*
 * Robolectric tests that open sample issue 101 through openIssue101 and then check the page
 * objects one at a time, each found by its numeric view id. Most tests tap an object with tap()
 * and then either inspect the inline result or call next(), which takes the matching started
 * intent and builds that activity from it. Private state such as the scrubber fragment and the
 * media players is read by field name with ReflectionHelpers, so renaming those fields breaks
 * these tests. The helpers at the end call the web bridge on another thread and search view trees.
 */
package com.alrefen.imcreader.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.ZoomableImageView;
import com.alrefen.imcreader.renderer.objects.CameraActivity;
import com.alrefen.imcreader.renderer.objects.FullScreenGallery;
import com.alrefen.imcreader.renderer.objects.FullScreenPanZoom;
import com.alrefen.imcreader.renderer.objects.FullScreenPanoramaObject;
import com.alrefen.imcreader.renderer.objects.FullScreenRotatingImage;
import com.alrefen.imcreader.renderer.objects.FullscreenMapView;
import com.alrefen.imcreader.renderer.objects.FullscreenVideoView;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.SoundManager;
import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import stub.WebViews;

/** Job 9: each object on the first page of sample issue 101, reached as a user does (shelf, download, View). */
public class PageObjectsTest extends ReaderTest {

    /**
     * The scrubber's visibility is recorded before the tap, and assertNotEquals then checks that
     * it flipped, so the test passes from either starting state.
     */
    @Test
    public void boxTapHidesTheImageAndTogglesTheScrubber() throws Exception {
        openIssue101();
        View image = reader.findViewById(102);
        // The fragment is read from the private field rendererScrubber, so the test depends on
        // that exact field name.
        Fragment scrubber = ReflectionHelpers.getField(reader, "rendererScrubber");
        boolean scrubberShown = scrubber.isVisible();
        assertEquals(View.VISIBLE, image.getVisibility());
        tap(reader.findViewById(101));
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertNotEquals(scrubberShown, scrubber.isVisible());
    }

    @Test
    public void imageObjectShowsItsPicture() throws Exception {
        openIssue101();
        ViewGroup image = reader.findViewById(102);
        // The only check is this wait, which passes once the first child of object 102 has a
        // drawable.
        settleUntil(() -> ((ImageView) image.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void navigationObjectGoesToItsPage() throws Exception {
        openIssue101();
        tap(reader.findViewById(103));
        // The current item index is zero-based, so 2 is the third page.
        assertEquals(2, reader.getViewPager().getCurrentItem());

        // After returning to page 0, the PDF's own links on that page are followed; only
        // LinkInfoInternal entries are followed and every other kind is skipped.
        reader.goToPage(0);
        for (LinkInfo link : IssuePDF.getInstance().getLinks(0, 0)) {
            if (link instanceof LinkInfoInternal) IssuePDF.getInstance().followLink(link);
        }
        assertEquals("the page's link for the object goes there too", 2, reader.getViewPager().getCurrentItem());
    }

    @Test
    public void hyperlinkObjectWritesAnEmail() throws Exception {
        openIssue101();
        tap(reader.findViewById(104));
        // started() consumes started intents in order until one is ACTION_SEND, so the intents it
        // skips are no longer available to later lookups.
        Intent mail = started(i -> Intent.ACTION_SEND.equals(i.getAction()));
        assertEquals("support@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void videoTapPlaysAndItsControlsOpenFullScreen() throws Exception {
        openIssue101();
        ViewGroup video = reader.findViewById(105);
        tap(video);
        TextureView texture = (TextureView) findInstance(video, TextureView.class);
        // the display gives the TextureView its surface
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 240, 135);
        settle(100);
        MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
        assertTrue(player.isPlaying());
        // While the clip plays, the controller row stays hidden until the TextureView itself is
        // tapped.
        assertEquals(View.INVISIBLE, controllerVisibility(video));
        tap(texture);
        assertEquals(View.VISIBLE, controllerVisibility(video));
        tap(video.findViewById(R.id.media_controller_full_screen));
        Activity full = next(FullscreenVideoView.class);
        // FullscreenVideoView receives the clip's path in the videoFile extra, so only the end of
        // the path is compared.
        assertTrue(full.getIntent().getStringExtra("videoFile").endsWith("/sections/media/clip.mp4"));
    }

    @Test
    public void audioTapOpensTheOverlayPlayer() throws Exception {
        openIssue101();
        tap(reader.findViewById(106));
        // The overlay lives in the platform FragmentManager under its tag constant, not in a
        // support fragment manager.
        OverlayAudioObject overlay = (OverlayAudioObject) reader.getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        assertNotNull(overlay);
        assertEquals("Sample Band", ((TextView) overlay.getView().findViewById(R.id.media_controller_artist)).getText().toString());
        MediaPlayer player = ReflectionHelpers.getField(overlay, "mediaPlayer");
        assertTrue(player.isPlaying());
        // The seek bar's max is 1000, which is also the duration in ms that playMediaFiles reports
        // for every existing file.
        assertEquals(1000, ((SeekBar) overlay.getView().findViewById(R.id.media_controller_seek_bar)).getMax());
        // below the action bar, the whole player shows
        assertTrue(overlay.getView().findViewById(R.id.media_controller_seek_bar).getGlobalVisibleRect(new Rect()));
        overlay.getView().findViewById(R.id.media_controller_stop).performClick();
        settle(100);
        // Stop removes the overlay fragment, and settle(100) lets that removal run before the
        // lookup returns null.
        assertEquals(null, reader.getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
    }

    @Test
    public void galleryTapOpensTheFullScreenGallery() throws Exception {
        openIssue101();
        tap(reader.findViewById(107));
        Activity gallery = next(FullScreenGallery.class);
        ViewGroup pages = gallery.findViewById(R.id.galleryItemWrapper);
        // The full-screen gallery's wrapper must hold exactly two pages.
        assertEquals(2, pages.getChildCount());
    }

    @Test
    public void rotatingImageTapOpensItFullScreen() throws Exception {
        openIssue101();
        tap(reader.findViewById(109));
        Activity full = next(FullScreenRotatingImage.class);
        ImageView image = (ImageView) findInstance(full.getWindow().getDecorView(), ImageView.class);
        assertNotNull(image.getDrawable());
        // the screen draws a frame each 16 ms; the image spins on every 100 ms
        View screen = full.getWindow().getDecorView();
        // The bitmap matches the decor view's size so that draw() can render the whole screen into
        // it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        int steps = 0;
        // There are 12 frames of 16 ms each, so the clock moves 192 ms; at one step per 100 ms, at
        // most 2 image changes can happen, and more means the image spins on each frame.
        for (int frame = 0; frame < 12; frame++) {
            Drawable shown = image.getDrawable();
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 16);
            screen.draw(canvas);
            // Drawables are compared by reference, so a step counts only when a different Drawable
            // object is set.
            if (image.getDrawable() != shown) steps++;
        }
        assertTrue("steps: " + steps, steps <= 2);
    }

    @Test
    public void panZoomZoomsInlineAndOpensFullScreen() throws Exception {
        openIssue101();
        // Object 110 shows its ZoomableImageView inline, while the tap on view 119 is what starts
        // FullScreenPanZoom.
        assertNotNull(findInstance(reader.findViewById(110), ZoomableImageView.class));
        tap(reader.findViewById(119));
        Activity full = next(FullScreenPanZoom.class);
        assertTrue(full.getIntent().getStringExtra("IMAGE_PATH").endsWith("/sections/img/big.png"));
    }

    @Test
    public void scrollingPdfShowsItsContents() throws Exception {
        openIssue101();
        View content = reader.findViewById(111).findViewById(118);
        assertNotNull(content);
        // View 118 must sit inside object 111 directly under the panLayout container.
        assertEquals(R.id.panLayout, ((View) content.getParent()).getId());
        // a finger panning far up and left brings the furthest content into view
        View pdf = reader.findViewById(111);
        long t = SystemClock.uptimeMillis();
        // Both events share downTime t; the move jumps from (100,100) to (-900,-900), a pan of
        // 1000 px on each axis, and no ACTION_UP is sent.
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, -900, -900, 0));
        settle(100);
        // View 125 must be at least partly on screen after the pan.
        assertTrue(pdf.findViewById(125).getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void htmlWidgetLoadsItsPage() throws Exception {
        openIssue101();
        WebView web = (WebView) findInstance(reader.findViewById(108), WebView.class);
        // The shadow WebView records the last URL loaded, so only the end of the local path is
        // checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/101/sections/html/index.html"));
        // the page's scripts may not read other files, nor other sites
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void theCameraScreenHandsItsPictureToThePageInOneLine() throws Exception {
        // Robolectric offers no camera until one is registered, so id 0 is added before
        // CameraActivity is built.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The JSON gives one landscape button with the takePhoto action, and PATH names a file
        // location.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("PATH", "/sdcard/none")
                .putExtra("OBJECTJSON", "[{\"camera\":{\"landscape\":[{\"image\":\"shutter.png\",\"bgColor\":\"#000000\","
                        + "\"x\":900,\"y\":340,\"width\":80,\"height\":80,\"action\":\"takePhoto\"}]}}]");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // the camera delivers a JPEG
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG callback is invoked directly with a 640 by 480 picture; its result lands in the
        // static RendererActivity.encodedBitmap, which is cleared at once so no later test sees
        // it.
        camera.myPictureCallback_JPG.onPictureTaken(jpeg.toByteArray(), null);
        String picture = RendererActivity.encodedBitmap;
        RendererActivity.encodedBitmap = null;
        // Base64 encoders that wrap lines do so every 76 characters, so a string longer than 76
        // with no newline shows the encoding stayed on one line.
        assertTrue(picture.length() > 76);
        assertFalse(picture.contains("\n"));
    }

    @Test
    public void webGameTalksToTheAppThroughItsBridge() throws Exception {
        // Two cameras, ids 0 and 1, are registered before the reader opens the game page.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        openIssue101();
        WebView web = (WebView) findInstance(reader.findViewById(112), WebView.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/sections/game/index.html"));
        // The bridge object is looked up by the name Limpet under which the page reaches it.
        Object limpet = shadowOf(web).getJavascriptInterface("Limpet");
        // the page calls the bridge on its own thread
        onPageThread(limpet, "playSound", "click.mp3");
        // The player list is the private mediaPlayers field of the SoundManager singleton; its
        // first entry is checked after settle(100).
        List<MediaPlayer> sounds = ReflectionHelpers.getField(SoundManager.getInstance(), "mediaPlayers");
        settle(100);
        assertTrue(sounds.get(0).isPlaying());
        onPageThread(limpet, "alertWithMessage", "Well done");
        settle(100);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The JSON holds three landscape buttons, for takePhoto, closeCamera and toggleCamera.
        onPageThread(limpet, "openCamera", "[{\"camera\":{\"landscape\":["
                + "{\"image\":\"shutter.png\",\"bgColor\":\"#000000\",\"x\":900,\"y\":340,\"width\":80,\"height\":80,\"action\":\"takePhoto\"},"
                + "{\"image\":\"close.png\",\"bgColor\":\"#000000\",\"x\":20,\"y\":20,\"width\":60,\"height\":60,\"action\":\"closeCamera\"},"
                + "{\"image\":\"close.png\",\"bgColor\":\"#000000\",\"x\":900,\"y\":20,\"width\":60,\"height\":60,\"action\":\"toggleCamera\"}]}}]");
        settle(100);
        Activity camera = next(CameraActivity.class);
        // cameraLayout holds one child besides the buttons, so the count minus one must equal the
        // three buttons from the JSON.
        assertEquals(3, ((ViewGroup) camera.findViewById(R.id.cameraLayout)).getChildCount() - 1);
        // The snapshot is passed as a data URL, and exactly one file must then exist in the public
        // Snapshots directory.
        onPageThread(limpet, "saveSnapshot", "data:image/png;base64,iVBORw0KGgo=");
        File[] snaps = android.os.Environment.getExternalStoragePublicDirectory("Snapshots").listFiles();
        assertEquals(1, snaps.length);
    }

    @Test
    public void panoramaTapOpensItFullScreen() throws Exception {
        openIssue101();
        tap(reader.findViewById(113));
        Activity full = next(FullScreenPanoramaObject.class);
        RecyclerView strip = (RecyclerView) findInstance(full.getWindow().getDecorView(), RecyclerView.class);
        // The full-screen panorama strip is the first RecyclerView in the decor view, and it must
        // have an adapter set.
        assertNotNull(strip.getAdapter());
    }

    @Test
    public void mapTapOpensTheFullScreenMap() throws Exception {
        openIssue101();
        tap(reader.findViewById(114));
        FullscreenMapView full = next(FullscreenMapView.class);
        // The map comes from the SupportMapFragment with id map.
        GoogleMap map = ((SupportMapFragment) full.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // The latitude is compared with a tolerance of 1e-6.
        assertEquals(51.5007, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void nestedObjectsAreAddedAndOnLoadActionsRun() throws Exception {
        openIssue101();
        View nesting = reader.findViewById(115);
        assertEquals(View.VISIBLE, nesting.getVisibility());
        // View 117 must be inside the visible nesting object 115.
        assertNotNull(nesting.findViewById(117));
    }

    /** Calls a bridge method from a thread of its own, as the WebView's JavaBridge thread does. */
    void onPageThread(Object bridge, String method, Object... args) throws Exception {
        // The one-slot array carries the failure out of the lambda, because a captured local
        // cannot be reassigned; join() finishes the thread before the slot is read.
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                WebViews.callJs(bridge, method, args);
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        t.start();
        t.join();
        if (failed[0] != null) throw new AssertionError(failed[0]);
    }

    static int controllerVisibility(ViewGroup video) {
        View c = video.findViewById(R.id.media_controller_play);
        while (c.getParent() != video) c = (View) c.getParent();
        return c.getVisibility();
    }

    /**
     * Depth-first, pre-order search that returns the first match, v itself included, or null if
     * nothing matches.
     */
    static View findInstance(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findInstance(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
