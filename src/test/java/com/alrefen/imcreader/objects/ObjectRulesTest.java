/*
 * Checks the rules that the reader's page objects rest on: event actions, taps, image tiles,
 * rotating images, panoramas, nested objects, web widgets and media. Most tests open issue 101 and
 * build objects from JSON text through build. build runs JsonHelper.getObjects with a PDFPatch,
 * gives the first object the ObjectDelegate of the sample object with id 101, and adds it beside
 * that object on its page. Full-screen screens are instead started directly with Robolectric,
 * using a JSON_STRING or path extra. Private state such as currentImage or mediaPlayer is read
 * through reflection, and media failures or delays are set up beforehand in ShadowMediaPlayer.
 */
package com.alrefen.imcreader.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.VideoView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.FullScreenGallery;
import com.alrefen.imcreader.renderer.objects.FullScreenPanZoom;
import com.alrefen.imcreader.renderer.objects.FullScreenPanoramaObject;
import com.alrefen.imcreader.renderer.objects.FullScreenRotatingImage;
import com.alrefen.imcreader.renderer.objects.FullscreenVideoView;
import com.alrefen.imcreader.renderer.objects.GalleryUtilities;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.VideoObject;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The rules the page objects rest on, with objects built as the reader builds them (JsonHelper.getObjects). */
public class ObjectRulesTest extends ReaderTest {

    @Test
    public void eventActionsShowAndHideGroupsAndFollowUris() throws Exception {
        openIssue101();
        View box = reader.findViewById(101);
        // The page's own delegate is read from its private field, so the actions run exactly as a
        // tap on the page would run them.
        ObjectDelegate page = ReflectionHelpers.getField(box, "objectDelegate");
        page.processEventAction(action("{'action':'hideGroup','groupId':7,'transitionDuration':0}"));
        // Hiding group 7 makes the sample object invisible, so that object belongs to the group. A
        // transitionDuration of 0 lets the change apply without waiting.
        assertEquals(View.INVISIBLE, box.getVisibility());
        page.processEventAction(action("{'action':'showGroup','groupId':7,'transitionDuration':0}"));
        assertEquals(View.VISIBLE, box.getVisibility());
        // A percent-encoded URI string is accepted as well as the plain JSON forms below, and it
        // moves the pager to page 2.
        page.processEventAction(action("{'action':'uriString','uriString':'%7B%22page%22%3A2%7D'}"));
        assertEquals(2, reader.getViewPager().getCurrentItem());
        page.processEventAction(action("{'action':'uriString','uriString':'{\"direction\":\"left\"}'}"));
        // From page 2, the left direction steps back one page, to page 1.
        assertEquals(1, reader.getViewPager().getCurrentItem());
        page.processEventAction(action("{'action':'uriString','uriString':'{\"exitIssue\":1}'}"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void anObjectWithoutInteractionIgnoresTaps() throws Exception {
        openIssue101();
        // The tap action would hide object 102, but userInteractionEnabled 0 must stop it, so 102
        // stays visible.
        InteractiveObject box = build("{'0':{'type':'box','objectId':120,'alpha':1,'objectWidth':50,'objectHeight':50,"
                + "'userInteractionEnabled':0,'onTap':{'0':{'action':'hideObject','objectId':102,'transitionDuration':0}}}}");
        tap(box);
        assertEquals(View.VISIBLE, reader.findViewById(102).getVisibility());
    }

    @Test
    public void largeImagesAreDrawnInTilesOfTheirOwnSize() throws Exception {
        openIssue101();
        // A 1200x1100 image is wider and taller than the 1024 tile, so it needs a 2x2 grid:
        // 1024+176 across and 1024+76 down.
        InteractiveObject image = build("{'0':{'type':'png','objectId':121,'alpha':1,'objectWidth':1200,'objectHeight':1100,"
                + "'backgroundPath':'sections/img/big.png'}}");
        ViewGroup tiles = (ViewGroup) image.getChildAt(0);
        // Tiles are added after layout, so the test waits for all four before measuring them.
        settleUntil(() -> tiles.getChildCount() == 4);
        int[][] sizes = new int[4][];
        for (int i = 0; i < 4; i++) {
            View tile = tiles.getChildAt(i);
            sizes[i] = new int[] {(int) tile.getX(), (int) tile.getY(), tile.getLayoutParams().width, tile.getLayoutParams().height};
        }
        // Sorting by y, then by x, makes the expected string independent of the order in which the
        // tiles were added as children.
        java.util.Arrays.sort(sizes, (a, b) -> a[1] != b[1] ? a[1] - b[1] : a[0] - b[0]);
        assertEquals("[[0, 0, 1024, 1024], [1024, 0, 176, 1024], [0, 1024, 1024, 76], [1024, 1024, 176, 76]]",
                java.util.Arrays.deepToString(sizes));
    }

    @Test
    public void rotatingImagesStepWithTheFingerAndWrapAround() throws Exception {
        openIssue101();
        InteractiveObject spin = build("{'0':{'type':'360','objectId':122,'alpha':1,'objectWidth':200,'objectHeight':150,"
                + "'fullScreenOnly':0,'loop':0,'images':{'0':{'path':'sections/img/a.png'},'1':{'path':'sections/img/b.png'}}}}");
        drag(spin, 10);
        // With two images and loop 0, a 10-pixel drag advances one image.
        assertEquals(1, (int) ReflectionHelpers.getField(spin, "currentImage"));
        drag(spin, 10);
        // A second 10-pixel drag steps past the last image and wraps around to image 0.
        assertEquals(0, (int) ReflectionHelpers.getField(spin, "currentImage"));
        // a finger that jitters in place steps nothing
        drag(spin, 3, 1, 5);
        assertEquals(0, (int) ReflectionHelpers.getField(spin, "currentImage"));

        Intent intent = new Intent(reader, FullScreenRotatingImage.class)
                .putExtra("JSON_STRING", "{\"images\":{\"0\":{\"path\":\"sections/img/a.png\"}}}");
        // A single image still opens at index 0 with a drawable in its view.
        Activity full = Robolectric.buildActivity(FullScreenRotatingImage.class, intent).setup().get();
        assertEquals(0, (int) ReflectionHelpers.getField(full, "currentImage"));
        assertNotNull(((ImageView) ReflectionHelpers.getField(full, "imageView")).getDrawable());
        // with two images the first shows first, and jitter steps nothing
        intent.putExtra("JSON_STRING", "{\"images\":{\"0\":{\"path\":\"sections/img/a.png\"},\"1\":{\"path\":\"sections/img/b.png\"}}}");
        // Only create is run here, and the touch events are sent straight to the image view.
        full = Robolectric.buildActivity(FullScreenRotatingImage.class, intent).create().get();
        assertEquals(0, (int) ReflectionHelpers.getField(full, "currentImage"));
        View image = ReflectionHelpers.getField(full, "imageView");
        long t = SystemClock.uptimeMillis();
        for (int x : new int[] {0, 3, 1, 5}) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + x, x == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        assertEquals(0, (int) ReflectionHelpers.getField(full, "currentImage"));
        // without images the screen opens empty
        intent.putExtra("JSON_STRING", "{}");
        full = Robolectric.buildActivity(FullScreenRotatingImage.class, intent).setup().get();
        assertEquals(null, ((ImageView) ReflectionHelpers.getField(full, "imageView")).getDrawable());
    }

    @Test
    public void anInlineRotatingImageStepsByItself() throws Exception {
        openIssue101();
        // A nonzero loop value makes the inline object turn on its own, so the test only waits for
        // currentImage to leave 0.
        InteractiveObject spin = build("{'0':{'type':'360','objectId':126,'alpha':1,'objectWidth':200,'objectHeight':150,"
                + "'fullScreenOnly':0,'loop':99,'images':{'0':{'path':'sections/img/a.png'},'1':{'path':'sections/img/b.png'}}}}");
        settleUntil(() -> (int) ReflectionHelpers.getField(spin, "currentImage") != 0);
    }

    @Test
    public void panoramasScrollFromTheirOffsetAndLeaveOutMissingImages() throws Exception {
        openIssue101();
        // as on a device, a file that is not there decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // image_2.jpg is missing; at scale 0.5 the 200x120 box is 100x60 and each 320x120 image 160x60
        PDFPatch half = new PDFPatch();
        // An objectScale of 0.5 halves every measured size, which gives the numbers in the comment
        // above.
        half.objectScale = 0.5f;
        InteractiveObject pano = build("{'0':{'type':'panorama','objectId':127,'alpha':1,'objectWidth':200,'objectHeight':120,"
                + "'path':'/sections/pano','imageCount':3,'initialOffset':50,'fullScreen':0}}", half);
        HorizontalScrollView strip = (HorizontalScrollView) PageObjectsTest.findInstance(pano, HorizontalScrollView.class);
        // Two images load at 160 pixels each, giving the 320-pixel strip, and the strip starts
        // scrolled to the initialOffset of 50.
        assertEquals("[100, 60, 320, 50]", java.util.Arrays.toString(new int[] {
                strip.getWidth(), strip.getHeight(), strip.getChildAt(0).getWidth(), strip.getScrollX()}));

        // full screen, three 320-wide tiles (image_3 is there) are wider than the screen
        File tiles = new File(FileHelper.getDownloadDirectory("101", false), "sections/pano");
        // image_3 is copied from image_1 so that three tiles exist for the full-screen view.
        Files.copy(new File(tiles, "image_1.jpg").toPath(), new File(tiles, "image_3.jpg").toPath());
        Intent intent = new Intent(reader, FullScreenPanoramaObject.class).putExtra("JSON_STRING",
                "{\"path\":\"/sections/pano\",\"imageCount\":4,\"initialOffset\":50,\"viewAngleHorizontal\":180}");
        Activity full = Robolectric.buildActivity(FullScreenPanoramaObject.class, intent).setup().get();
        settle(100);
        // The full-screen panorama must also start at the initial offset of 50, on the first child
        // of the content view.
        assertEquals(50, ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0).getScrollX());
    }

    @Test
    public void aFullScreenPanZoomOfAMissingFileOpens() throws Exception {
        openIssue101();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Intent intent = new Intent(reader, FullScreenPanZoom.class).putExtra("IMAGE_PATH", "/sdcard/missing.png");
        // The test passes if setup and the settle after it throw nothing, even though the image
        // path does not exist and decodes to null.
        Robolectric.buildActivity(FullScreenPanZoom.class, intent).setup();
        settle(100);
    }

    @Test
    public void aPagedFullScreenGalleryPages() throws Exception {
        openIssue101();
        Intent intent = new Intent(reader, FullScreenGallery.class).putExtra("ISSUE_ID", 101L).putExtra("JSON_STRING",
                "{\"pagedScrolling\":1,\"images\":{\"0\":{\"path\":\"sections/gal/1.png\",\"captionText\":\"One\"}}}");
        Activity gallery = Robolectric.buildActivity(FullScreenGallery.class, intent).setup().get();
        settle(100);
        // With pagedScrolling set to 1, the gallery's scroll view must use
        // GalleryUtilities.GalleryTouchListener as its touch listener.
        assertTrue(shadowOf((View) gallery.findViewById(R.id.galleryScrollView)).getOnTouchListener() instanceof GalleryUtilities.GalleryTouchListener);
    }

    @Test
    public void nestedObjectsSitInsideTheirParentAndTakeTaps() throws Exception {
        openIssue101();
        // a nested object without objectId that hides the image when tapped
        Files.write(new File(FileHelper.getDownloadDirectory("101", false), "sections/nest/tap.json").toPath(),
                ("{'objects':{'0':{'type':'box','objectLeft':10,'objectTop':10,'objectWidth':60,'objectHeight':40,'alpha':1,"
                + "'onTap':{'0':{'action':'hideObject','objectId':102,'transitionDuration':0}}}}}").getBytes());
        // on a spread's right page (originalLeft 100), and through a second layout pass
        PDFPatch right = new PDFPatch();
        // originalLeft 100 places the patch on the right page of a spread. The nested child must
        // still sit at its own objectLeft of 10 inside its parent.
        right.originalLeft = 100;
        InteractiveObject nesting = build("{'0':{'type':'box','objectId':128,'alpha':1,'objectWidth':180,'objectHeight':60,"
                + "'objectJson':'sections/nest/tap.json'}}", right);
        // A second layout pass must not add the nested object again or move it, so the count stays
        // 1 and x stays 10.
        nesting.requestLayout();
        settle(100);
        assertEquals(1, nesting.getChildCount());
        assertEquals(10f, nesting.getChildAt(0).getX(), 0f);

        InteractiveObject pdf = build("{'0':{'type':'scrollingpdf','objectId':129,'alpha':1,'objectWidth':160,'objectHeight':160,"
                + "'objectJson':'sections/nest/tap.json'}}");
        // In a scrollingpdf object, the nested content sits in the panLayout. Tapping it runs
        // hideObject on 102.
        tap(((ViewGroup) pdf.findViewById(R.id.panLayout)).getChildAt(0));
        assertEquals(View.INVISIBLE, reader.findViewById(102).getVisibility());

        // an object's contents, built before the page gives it its delegate, run their taps too
        InteractiveObject box = build("{'0':{'type':'box','objectId':130,'alpha':1,'objectWidth':80,'objectHeight':60,'contents':{'0':{"
                + "'type':'box','objectWidth':60,'objectHeight':40,'alpha':1,'onTap':{'0':{'action':'showObject','objectId':102,'transitionDuration':0}}}}}}");
        // 102 was hidden by the step above, so seeing it visible again proves the inner box's tap
        // ran. It ran even though build gave the delegate only after getObjects had built the
        // contents.
        tap(box.getChildAt(0));
        assertEquals(View.VISIBLE, reader.findViewById(102).getVisibility());
    }

    @Test
    public void anHtmlWidgetThatIsAUrlLoadsTheUrl() throws Exception {
        openIssue101();
        InteractiveObject html = build("{'0':{'type':'htmlwidget','objectId':123,'alpha':1,'objectWidth':200,'objectHeight':100,"
                + "'isUrl':1,'fullScreen':0,'path':'http://feeds.publisher.example/about.html'}}");
        settle(100);
        assertEquals("http://feeds.publisher.example/about.html", shadowOf((WebView) html.getChildAt(0)).getLastLoadedUrl());
        // one whose size is left to the page
        InteractiveObject unsized = build("{'0':{'type':'htmlwidget','objectId':130,'alpha':1,"
                + "'isUrl':1,'fullScreen':0,'path':'http://feeds.publisher.example/about.html'}}");
        assertEquals("http://feeds.publisher.example/about.html", shadowOf((WebView) unsized.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void inlineAudioWithoutLoopPlaysAndIsReleasedAfterItsEnd() throws Exception {
        openIssue101();
        String clip = "{'0':{'type':'audio','objectId':124,'alpha':1,'objectWidth':50,'objectHeight':50,"
                + "'autoPlay':1,'showControls':0,'loop':0,'path':'sections/media/song.mp3'}}";
        build(clip);
        // Inline audio plays through the reader's single audioPlayer field rather than a player of
        // its own.
        MediaPlayer player = ReflectionHelpers.getField(reader, "audioPlayer");
        assertTrue(player.isPlaying());
        settle(1500);
        // After 1.5 seconds of settling, the clip, which does not loop, is expected to have
        // stopped.
        assertFalse(player.isPlaying());
        // the next clip replaces the one that ended, which is released
        build(clip);
        // Building a second clip must release the player that finished, leaving it in the END
        // state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aTappedInlineVideoKeepsOneViewAndDropsAClipItCannotOpen() throws Exception {
        openIssue101();
        InteractiveObject video = build(video(126, 0, "clip.mp4"));
        // With autoPlay 0, the first tap starts the video. Playback can only begin once
        // showSurface supplies the texture.
        tap(video);
        showSurface(video);
        MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
        assertTrue(player.isPlaying());
        tap(video);
        assertFalse(player.isPlaying());
        int views = 0;
        for (int i = 0; i < video.getChildCount(); i++) if (video.getChildAt(i) instanceof TextureView) views++;
        // Play then pause must reuse one TextureView instead of adding a new one each time.
        assertEquals(1, views);
        // the device cannot open a clip that is not in the issue
        ShadowMediaPlayer.addException(DataSource.toDataSource(issueFile("gone.mp4")), new IOException("no such file"));
        InteractiveObject broken = build(video(127, 1, "gone.mp4"));
        showSurface(broken);
        assertNull(ReflectionHelpers.getField(broken, "mediaPlayer"));
    }

    @Test
    public void theOverlayPlayerBuffersOffTheUiThreadAndGoesWhenItsClipCannotBeRead() throws Exception {
        openIssue101();
        String url = "http://feeds.publisher.example/media/song.mp3";
        // a stream that takes a second to buffer
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 1000));
        long start = SystemClock.uptimeMillis();
        build(audio(128, 1, url));
        assertTrue(SystemClock.uptimeMillis() - start < 1000);
        // The overlay fragment appears only once preparation has finished, so the test waits for
        // both the fragment and playback.
        settleUntil(() -> overlay() != null && ((MediaPlayer) ReflectionHelpers.getField(overlay(), "mediaPlayer")).isPlaying());
        overlay().getView().findViewById(R.id.media_controller_stop).performClick();
        settle(100);
        ShadowMediaPlayer.addException(DataSource.toDataSource(issueFile("gone.mp3")), new IOException("no such file"));
        // A local clip that cannot be read must leave no overlay fragment behind.
        build(audio(129, 0, "sections/media/gone.mp3"));
        assertNull(overlay());
    }

    @Test
    public void theFullScreenVideoStopsFollowingItsPositionOnceClosed() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer prepared = new MediaPlayer();
        prepared.setDataSource("clip");
        prepared.prepare();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenVideoView.class).putExtra(VideoObject.VIDEO_FILE, "clip");
        ActivityController<FullscreenVideoView> screen = Robolectric.buildActivity(FullscreenVideoView.class, intent).setup();
        // Threads that exist before onPrepared are recorded, so the threads started by it can be
        // told apart from them.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        VideoView view = screen.get().findViewById(R.id.videoActivityFullScreen);
        shadowOf(view).getOnPreparedListener().onPrepared(prepared);
        Set<Thread> monitors = new HashSet<>(Thread.getAllStackTraces().keySet());
        monitors.removeAll(before);
        // Exactly one thread, which follows the playback position, is expected to start when the
        // video is prepared.
        assertEquals(1, monitors.size());
        screen.pause().stop().destroy();
        // After pause, stop and destroy, each new thread must end within 3 seconds.
        for (Thread monitor : monitors) {
            monitor.join(3000);
            assertFalse(monitor.isAlive());
        }
    }

    private static String video(int id, int autoPlay, String file) {
        // The video box is 240x135, the same size that showSurface passes for the surface.
        return "{'0':{'type':'video','objectId':" + id + ",'alpha':1,'objectWidth':240,'objectHeight':135,'autoPlay':" + autoPlay
                + ",'showControls':0,'loop':0,'path':'sections/media/" + file + "'}}";
    }

    private static String audio(int id, int isUrl, String path) {
        return "{'0':{'type':'audio','objectId':" + id + ",'alpha':1,'objectWidth':50,'objectHeight':50,"
                + "'autoPlay':1,'showControls':1,'loop':0,'isUrl':" + isUrl + ",'path':'" + path + "'}}";
    }

    private static String issueFile(String name) {
        // The result is a file URI under issue 101's download folder. The exceptions registered in
        // ShadowMediaPlayer use this URI as their key.
        return "file://" + FileHelper.getDownloadDirectory("101", false) + "/sections/media/" + name;
    }

    /** The display gives the video's TextureView its surface. */
    private void showSurface(InteractiveObject video) throws Exception {
        TextureView texture = (TextureView) PageObjectsTest.findInstance(video, TextureView.class);
        // The surface listener is called directly with a SurfaceTexture, playing the part of the
        // display, so that a player waiting for a surface can start.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 240, 135);
        settle(100);
    }

    private OverlayAudioObject overlay() {
        // Returns null when no overlay fragment is attached under its tag. The tests use that null
        // to check that the overlay is gone.
        return (OverlayAudioObject) reader.getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
    }

    /** Builds the objects as the reader does and puts the first on page 1 beside the sample's objects. */
    private InteractiveObject build(String objects) throws Exception {
        return build(objects, new PDFPatch());
    }

    private InteractiveObject build(String objects, PDFPatch patch) throws Exception {
        View box = reader.findViewById(101);
        JsonObject json = new JsonParser().parse(objects).getAsJsonObject();
        InteractiveObject object = new JsonHelper().getObjects(reader, json, patch).get(0);
        // The delegate is given after the objects are built, so contents built inside getObjects
        // run before any delegate is set.
        object.addClickDelegate(ReflectionHelpers.getField(box, "objectDelegate"));
        ((ViewGroup) box.getParent()).addView(object);
        settle(100);
        return object;
    }

    private static EventAction action(String json) {
        // Gson fills EventAction from JSON text that uses single quotes, the same form used by the
        // object strings.
        return new Gson().fromJson(json, EventAction.class);
    }

    /** A finger put down at x=0 inside the object and moved to each x. */
    private void drag(View v, int... xs) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Each move is stamped x milliseconds after the down event. At least one x is needed,
        // because the up event is placed at the last x.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        for (int x : xs) v.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, xs[xs.length - 1], 10, 0));
        settle(50);
    }
}
